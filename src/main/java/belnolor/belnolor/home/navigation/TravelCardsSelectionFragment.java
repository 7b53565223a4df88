/*
 * Lists travel cards passed in as a parcelable argument and reports the user's choices to the host
 * activity. onAttach casts the context to TravelCardsSelectionListener, so the host has to
 * implement it. onCreateView fills the RecyclerView through CityTravelCardsAdapter, forwards a
 * picked card to openAvailableOptions and sends the same list to openAbout from the about text.
 * The toolbar back icon pops the parent fragment manager's back stack.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;

public class TravelCardsSelectionFragment extends Fragment {
    /**
     * Argument key under which the caller puts the ArrayList of TravelCard_DTO.
     */
    public static final String TRAVEL_CARDS_LIST = "travelCardsList";

    private Toolbar toolbar;
    private TextView aboutTV;
    private RecyclerView cityRV;

    private TravelCardsSelectionListener mCallBack;


    /**
     * Callbacks the host activity must provide; onAttach fails otherwise.
     */
    public interface TravelCardsSelectionListener {
        void openAvailableOptions(TravelCard_DTO.Card_DTO card);
        void openAbout(ArrayList<TravelCard_DTO> operatorsList);
    }

    public static final String MOBICASCAIS = "mobi";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        View view = inflater.inflate(R.layout.travel_cards_selection, container, false);

        // Toolbar setup
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        toolbar.setNavigationOnClickListener(view12 -> {
            // Pops synchronously, so this fragment is removed before the click handler returns.
            getParentFragmentManager().popBackStackImmediate();
        });

        cityRV = view.findViewById(R.id.cityRV);
        aboutTV = view.findViewById(R.id.aboutTV);

        // Null when there are no arguments or the key is missing; the adapter and openAbout then
        // receive null.
        ArrayList<TravelCard_DTO> operatorsList = getArguments() != null && getArguments().containsKey(TRAVEL_CARDS_LIST) ?
                getArguments().<TravelCard_DTO>getParcelableArrayList(TRAVEL_CARDS_LIST) : null;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        cityRV.setLayoutManager(layoutManager);
        cityRV.setHasFixedSize(true);

        CityTravelCardsAdapter adapter = new CityTravelCardsAdapter(operatorsList, new OnCardPickedListner() {
            @Override
            public void onClickOk(TravelCard_DTO.Card_DTO card) {
                // mCallBack is set in onAttach, which runs before onCreateView, so it is available
                // for clicks.
                mCallBack.openAvailableOptions(card);
            }
        });
        cityRV.setAdapter(adapter);

        aboutTV.setOnClickListener(v -> {
            mCallBack.openAbout(operatorsList);
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host without the interface fails here at attach time rather than on the first
            // click.
            mCallBack = (TravelCardsSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainListener");
        }
    }
}
