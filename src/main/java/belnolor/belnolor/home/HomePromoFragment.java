/*
 * Shows the promos held in an activity-scoped PromoViewModel that are active right now, in a
 * horizontal RecyclerView that snaps to a card. Taps run the promo's action: EXPLORE opens
 * ExploreActivity, and ROCK_IN_RIO asks the host activity, through HomeListener, to show a promo
 * card. The host must implement HomeListener, which onAttach checks before any view is created.
 */
package belnolor.belnolor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.ExploreActivity;
import belnolor.belnolor.listeners.HomeListener;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.Utils;

public class HomePromoFragment extends Fragment {
    /**
     * Host activity set in onAttach; used for the ROCK_IN_RIO action.
     */
    private HomeListener mCallback;
    /**
     * Only the promos active when the view was created; adapter positions index this list.
     */
    private List<Promo_DTO> promosList;

    public static String PROMO_ACTION ="promoAction";
    public static String PROMO_START_DATE ="startDate";
    public static String PROMO_USE_PROMO ="usePromo";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,  @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promo_v3, container, false);

        // Scoped to the host activity, so it returns the same PromoViewModel instance that other
        // code in that activity uses.
        PromoViewModel model = new ViewModelProvider(getActivity()).get(PromoViewModel.class);

        promosList = new ArrayList<>();

        if (model.promos != null) {
            if (model.promos.size() > 0) {
                for (Promo_DTO promo : model.promos) {
                    Calendar c = Calendar.getInstance(Utils.getCurrentLocale(getContext()));
                    // Timestamps are in seconds, and the long cast makes the multiplication by
                    // 1000 run in long arithmetic; 3,000,000 s becomes 3,000,000,000 ms, beyond
                    // int range.
                    Date startDate = new Date(promo.getStartTimestamp() * (long) 1000);
                    Date endDate = new Date(promo.getEndTimestamp() * (long) 1000);

                    // Keeps a promo when now is at or after its start and before its end; a promo
                    // whose end equals now is dropped.
                    if (c.getTime().compareTo(startDate) >= 0 && c.getTime().compareTo(endDate) < 0) {
                        promosList.add(promo);
                    }
                }
            }
        }

        PromosAdapter promosAdapter = new PromosAdapter(promosList, selectedItem -> {
            // Navigate according to different promo actions
            if (promosList.get(selectedItem).getAction() != null && promosList.get(selectedItem).getAction().getType() == Promo_DTO.ActionType.EXPLORE) {
                startActivity(new Intent(getContext(), ExploreActivity.class));
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            }
            if (promosList.get(selectedItem).getAction() != null && promosList.get(selectedItem).getAction().getType() == Promo_DTO.ActionType.ROCK_IN_RIO) {
                mCallback.showPromoCard();
            }
        });
        RecyclerView promosRVH = rootView.findViewById(R.id.promosRV);
        promosRVH.setHasFixedSize(true);
        LinearLayoutManager mLinearLayoutManagerH = new LinearLayoutManager(getContext());
        mLinearLayoutManagerH.setOrientation(RecyclerView.HORIZONTAL);
        promosRVH.setLayoutManager(mLinearLayoutManagerH);
        // Spacing is 8 dp with several cards and 16 dp with a single card, converted to pixels
        // first.
        promosRVH.addItemDecoration(new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(16), (int) Utils.convertDpToPixel(promosList.size() > 1 ? 8 : 16), 0));
        promosRVH.setAdapter(promosAdapter);
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        // After a fling the list settles on the card nearest the center.
        snapHelper.attachToRecyclerView(promosRVH);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Rethrows with a message naming the context, so a host without HomeListener fails on
            // attach rather than on the first ROCK_IN_RIO tap.
            mCallback = (HomeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HomeListener");
        }
    }
}
