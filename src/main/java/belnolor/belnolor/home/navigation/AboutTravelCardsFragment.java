/*
 * Lists the travel cards passed in its arguments under "travelCardsList" and opens a card's URL in
 * an external viewer when that card is tapped. The title names the Cascais or the hub brand,
 * depending on the isCascais string resource. The toolbar arrow pops this fragment off the parent
 * back stack.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;
import belnolor.belnolor.utils.DialogUtils;

public class AboutTravelCardsFragment extends Fragment {

    private Toolbar toolbar;
    private RecyclerView travelCardRV;
    private TextView titleTV;

    public AboutTravelCardsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.about_travel_cards_fragment, container, false);
        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        // Pops immediately, so the previous fragment is restored within this click.
        toolbar.setNavigationOnClickListener(view -> getParentFragmentManager().popBackStackImmediate());

        travelCardRV = v.findViewById(R.id.travelCardRV);
        titleTV = v.findViewById(R.id.titleTV);
        String isCascais = getString(R.string.isCascais);
        // The brand inserted into the title is chosen by comparing the isCascais resource with
        // "true", ignoring case.
        titleTV.setText(String.format(getString(R.string.check_the_available_cards_on_pick_and_their_conditions, isCascais.equalsIgnoreCase("true") ? getString(R.string.mobi_cascais) : getString(R.string.pick_hub))));

        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(
                getContext(), LinearLayoutManager.VERTICAL, false);
        travelCardRV.setLayoutManager(linearLayoutManager);
        travelCardRV.setHasFixedSize(true);
        ArrayList<TravelCard_DTO.Card_DTO> cardList = null;
        // Without arguments or that key, cardList stays null and the adapter receives null.
        if(getArguments() != null && getArguments().containsKey("travelCardsList")) {
            cardList = getArguments().getParcelableArrayList("travelCardsList");
        }

        // Copied into a final local so the click lambda can capture it.
        final ArrayList<TravelCard_DTO.Card_DTO> finalCardList = cardList;
        InfoTravelCardsAdapter adapter = new InfoTravelCardsAdapter(finalCardList, position -> {
            // A missing list, an empty list, a null card or a card without a URL shows the default
            // error dialog instead of launching a view intent.
            if(finalCardList == null || finalCardList.isEmpty() || finalCardList.get(position) == null || finalCardList.get(position).getUrl() == null){
                DialogUtils.showDefaultErrorDialog(getContext(), getLayoutInflater());
            }else{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalCardList.get(position).getUrl())));
            }
        });
        travelCardRV.setAdapter(adapter);

        return v;
    }
}
