package belnolor.belnolor.travels;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travels.adapters.ScheduledTicketsAdapter;
import belnolor.belnolor.travels.dto.TicketDesc_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * The tickets of a scheduled trip: a pager with the boarding information of each transit leg (each
 * page with its own map) above one card per ticket. Tapping a ticket asks the host to open it. The
 * route is the one in the shared RouteViewModel; the EXTRA_ROUTE argument only says it is set.
 * The host relays the map callbacks and the boarding pages' resize requests to this fragment.
 */
public class ScheduledTicketsFragment extends Fragment {

    private Route_DTO route;
    private TravelsListener callBack;

    private NestedScrollView scrollView;
    private ViewPager boardingPager;
    private MainPagerAdapter boardingAdapter;
    private View ticketsLayout;

    private final List<TicketDesc_DTO> tickets = new ArrayList<>();
    /** Leg index (in route.getLegs()) of each ticket card. */
    private final List<Integer> ticketLegs = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(TripDetailsActivity.EXTRA_ROUTE)) {
            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            route = new ViewModelProvider(requireActivity(), factory).get(RouteViewModel.class).getRoute();
        }
        if (route == null) {
            route = new Route_DTO();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scheduled_tickets, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.arrow_back_purple_eva);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        scrollView = view.findViewById(R.id.scrollView);
        ticketsLayout = view.findViewById(R.id.ticketsLayout);
        boardingPager = view.findViewById(R.id.boardingPager);

        // One boarding page per transit leg. A leg right after another transit leg is a transfer.
        // Only legs still to depart can be given directions.
        boardingAdapter = new MainPagerAdapter(getChildFragmentManager());
        List<RouteLeg_DTO> legs = route.getLegs() != null ? route.getLegs() : new ArrayList<>();
        tickets.clear();
        ticketLegs.clear();
        int page = 0;
        for (int i = 0; i < legs.size(); i++) {
            RouteTransitDetails_DTO transit = legs.get(i).getRecommendedTransitDetails();
            if (transit == null || legs.get(i).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                continue;
            }
            boolean transfer = i > 0 && legs.get(i - 1).getRecommendedTransitDetails() != null
                    && legs.get(i - 1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING;
            boolean enabled = transit.getDepartureTime() != null && transit.getDepartureTime().getDateWithTz() != null
                    && transit.getDepartureTime().getDateWithTz().after(new Date());
            boardingAdapter.addFrag(BoardingInformationFragment.newInstance(page++, i, transfer, enabled));

            if (transit.getFare() != null) {
                tickets.add(new TicketDesc_DTO(transit.getFare(), transit));
                ticketLegs.add(i);
            }
        }
        boardingPager.setAdapter(boardingAdapter);

        RecyclerView ticketsRV = view.findViewById(R.id.ticketsRV);
        ticketsRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        ticketsRV.setAdapter(new ScheduledTicketsAdapter(tickets, route, position -> {
            RouteTransitDetails_DTO transit = tickets.get(position).getTransitDetails();
            String agency = transit.getLine() != null && transit.getLine().getAgencies() != null && !transit.getLine().getAgencies().isEmpty()
                    ? transit.getLine().getAgencies().get(0).getName() : "";
            callBack.onTicketClick(route, ticketLegs.get(position), transit, agency);
        }));
        ticketsLayout.setVisibility(tickets.isEmpty() ? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            callBack = (TravelsListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + "must implement TravelsListener");
        }
    }

    /**
     * The boarding page on screen, or null before the pager has pages.
     */
    @Nullable
    private BoardingInformationFragment currentPage() {
        if (boardingAdapter == null || boardingAdapter.getCount() == 0) {
            return null;
        }
        BoardingInformationFragment page = (BoardingInformationFragment) boardingAdapter.getItem(boardingPager.getCurrentItem());
        return page.isAdded() ? page : null;
    }

    /**
     * A page's map was enlarged: the pager takes the whole visible height and the tickets hide.
     */
    public void expandBoardingInfo() {
        ticketsLayout.setVisibility(View.GONE);
        scrollView.scrollTo(0, 0);
        ViewGroup.LayoutParams params = boardingPager.getLayoutParams();
        params.height = scrollView.getHeight();
        boardingPager.setLayoutParams(params);
    }

    public void collapseBoardingInfo() {
        ticketsLayout.setVisibility(tickets.isEmpty() ? View.GONE : View.VISIBLE);
        setMaxPagerHeight();
    }

    public NestedScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Makes the pager as tall as its tallest page, so no page is cut.
     */
    public void setMaxPagerHeight() {
        if (boardingPager == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(boardingPager.getWidth(), View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int max = 0;
        for (int i = 0; i < boardingPager.getChildCount(); i++) {
            View child = boardingPager.getChildAt(i);
            child.measure(width, height);
            max = Math.max(max, child.getMeasuredHeight());
        }
        if (max > 0) {
            ViewGroup.LayoutParams params = boardingPager.getLayoutParams();
            params.height = max;
            boardingPager.setLayoutParams(params);
        }
    }

    public void loadMapStyle() {
        BoardingInformationFragment page = currentPage();
        if (page != null) {
            page.loadMapStyle();
        }
    }

    public void OnMapLoadedCallback() {
        BoardingInformationFragment page = currentPage();
        if (page != null) {
            page.OnMapLoadedCallback();
        }
    }

    public void onCameraMove() {
        BoardingInformationFragment page = currentPage();
        if (page != null) {
            page.onCameraMove();
        }
    }

    public void onMapClick() {
        BoardingInformationFragment page = currentPage();
        if (page != null) {
            page.onMapClick();
        }
    }
}
