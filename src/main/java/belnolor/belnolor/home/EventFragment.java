/*
 * Displays one promo, taken by index from either the read or the unread list of the
 * PromoViewModel. newInstance stores the index and flag as arguments, and onCreate reads them and
 * fetches the promo, so onCreateView relies on onCreate having run first. The view shows the promo
 * image, then either a rich body list or a plain title and subtitle, and optionally an action
 * button that opens a URL or starts a route search.
 */
package belnolor.belnolor.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belnolor.belnolor.R;
import belnolor.belnolor.home.adapters.EventsBodyAdapter;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.utils.SingletonPromosViewModelProvider;
import belnolor.belnolor.utils.Utils;

public class EventFragment extends Fragment {
    /**
     * Defaults of 0 and false apply when the fragment has no arguments.
     */
    private int index = 0;
    private boolean isRead = false;
    private Promo_DTO promo;

    //Views
    private LinearLayout actionLayout;

    public EventFragment() {
        // Required empty public constructor
    }


    /**
     * Arguments are used so the index and flag are stored in a Bundle rather than passed to a
     * constructor.
     */
    public static EventFragment newInstance(int index, boolean isRead) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isRead", isRead);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            index = getArguments().getInt("index", 0);
            isRead = getArguments().getBoolean("isRead", false);
        }
        // The factory wraps PromoViewModel.getInstance(). The index must be valid for whichever
        // list isRead selects.
        SingletonPromosViewModelProvider promoFactory = new SingletonPromosViewModelProvider(
                PromoViewModel.getInstance());
        PromoViewModel promoViewModel = new ViewModelProvider(this, promoFactory
        ).get(PromoViewModel.class);
        promo = isRead ?  promoViewModel.readPromos.get(index)
                : promoViewModel.unreadPromos.get(index);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_event, container, false);

        ImageView promoIV = view.findViewById(R.id.promoIV);
        // The promo image arrives as a Base64 string and is decoded to a bitmap.
        promoIV.setImageBitmap(Utils.base64ToBitmap(promo.getImageBase64()));

        TextView headerTV = view.findViewById(R.id.promoTitleTV);
        TextView bodyTV = view.findViewById(R.id.promoMsgTV);

        actionLayout = view.findViewById(R.id.actionLayout);
        TextView actionTV = view.findViewById(R.id.actionTV);

        // The action button is shown whenever an action exists. Action types other than URL and
        // SEARCH_ROUTE leave it visible but with no click listener.
        if (promo.getAction() != null) {
            actionLayout.setVisibility(View.VISIBLE);
            actionTV.setText(promo.getAction().getTitle());

            if (promo.getAction().getType() == Promo_DTO.ActionType.URL)
                actionTV.setOnClickListener(v -> Utils.openUrl(promo.getAction().getContent(),
                        -1, getContext()));
            else if (promo.getAction().getType() == Promo_DTO.ActionType.SEARCH_ROUTE)
                actionTV.setOnClickListener(v -> {
                    // Origin and destination are added as JSON extras only when present, so
                    // RoutesActivity may receive either, both or neither. The host activity is
                    // then finished, so it is closed when route search opens.
                    Intent intent = new Intent(getContext(),
                            RoutesActivity.class);
                    if (promo.getAction().getOrigin() != null)
                        intent.putExtra(RoutesActivity.FROM_KEY,
                                promo.getAction().getOrigin().getJSON());
                    if (promo.getAction().getDestination() != null)
                        intent.putExtra(RoutesActivity.TO_KEY,
                                promo.getAction().getDestination().getJSON());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    getActivity().finish();
                });
        } else {
            actionLayout.setVisibility(View.GONE);
        }

        RecyclerView bodyRV = view.findViewById(R.id.bodyRV);
        // A structured body replaces the plain title and message entirely and is shown as a
        // vertical list through EventsBodyAdapter.
        if (promo.getBody() != null) {
            headerTV.setVisibility(View.GONE);
            bodyTV.setVisibility(View.GONE);
            bodyRV.setVisibility(View.VISIBLE);

            bodyRV.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                    RecyclerView.VERTICAL, false);

            bodyRV.setLayoutManager(layoutManager);
            EventsBodyAdapter adapter = new EventsBodyAdapter(promo.getBody());
            bodyRV.setAdapter(adapter);
        } else {
            // Without a body, the title and subtitle fill the header and message views, and the
            // list stays hidden.
            headerTV.setText(promo.getTitle());
            bodyTV.setText(promo.getSubTitle());
            bodyRV.setVisibility(View.GONE);
        }

        return view;
    }
}
