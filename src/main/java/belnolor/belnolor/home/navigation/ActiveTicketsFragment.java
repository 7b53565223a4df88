/*
 * Shows the user's saved travel cards, their active tickets and the first pending invitation, and
 * keeps these lists current. On resume it registers for invitation-update broadcasts, starts the
 * invitations job, and asks the platform for cards and tickets in parallel. Each reply replaces a
 * SharedPreferences cache; offline, failed calls or exceptions fall back to that cache. setAdapter
 * and setTicketsAdapter then rebuild the lists and call setCardsLayout to set section visibility
 * and background. Two flags track which reply is still pending, so the swipe spinner stops only
 * after both finish.
 */
package belnolor.belnolor.home.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.background.InvitationsWorker;
import belnolor.belnolor.checkSystems.Systems_WS;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.navigation.adapters.ActiveTicketsAdapter;
import belnolor.belnolor.home.navigation.adapters.SavedTravelCardsAdapter;
import belnolor.belnolor.home.navigation.listeners.ActiveTicketsListener;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.travelCards.CascaisTravelCardActivity;
import belnolor.belnolor.travelCards.MiFareTravelCardActivity;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.travelCards.enterprise.InvitationsPersistence_DAL;
import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;
import belnolor.belnolor.travels.ScheduledTicketActivity;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.Utils;

public class ActiveTicketsFragment extends Fragment implements WalletActivity.WalletActivityListener {


    private static final String TAG = "ActiveTicketsFragment";


    /**
     * Recomputed from the stored cards in onCreateView and from savedCards on every setAdapter
     * pass, so it reflects the last list shown.
     */
    public boolean isHasMobiCascaisCard() {
        return hasMobiCascaisCard;
    }


    /**
     * Marks both the cards and the tickets request as pending. The list handler that finishes
     * second sees the other flag already false, so it stops the spinner. Example: a swipe sets
     * both true; tickets arrive, set refreshedActiveTickets false and leave the spinner running
     * because cards are still true; cards then arrive, set refreshedTravelCards false, and see
     * tickets false, so the spinner stops.
     */
    public void setRefreshing() {
        this.refreshedActiveTickets = true;
        this.refreshedTravelCards = true;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return this.refreshLayout;
    }

    /**
     * Card id and product name from the arguments. setAdapter opens the matching card screen once,
     * then clears showCardId so later list rebuilds don't open it again.
     */
    private String showCardId;
    private String showProductName;

    /**
     * Packs the card id and product name into the arguments that onCreate reads, so this factory
     * must be used to create the fragment. A null id means no card is opened automatically.
     */
    public static ActiveTicketsFragment newInstance(String cardId, String productName) {
        Bundle args = new Bundle();
        args.putString("cardId", cardId);
        args.putString("productName", productName);
        ActiveTicketsFragment fragment = new ActiveTicketsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment came from newInstance.
        showCardId = getArguments().getString("cardId", null);
        showProductName = getArguments().getString("productName", null);
        // Enables the add-card controls for every layout pass; setCardsLayout and setAdapter read
        // this flag.
        showAddCard = true;
    }

    private RecyclerView activeTicketsRV;
    private ConstraintLayout emptyCardsLayout;
    private CardView passNotLayout;
    private CardView passNotLayoutEmpty;
    private LinearLayout activeTicketsLayout;
    private RecyclerView travelCardsRV;
    private ConstraintLayout addTravelCardLayout;
    private LinearLayout travelCardsLayout;
    private LinearLayout emptyLayout;

    private SolidButton planBtn;
    /**
     * Both lists are replaced wholesale by network or cache loads, never edited in place. Click
     * handlers index into the current list, so a position refers to whatever list the last load
     * installed.
     */
    private List<Pass_DTO> savedCards = new ArrayList<>();
    private List<Fare_DTO> activeTickets = new ArrayList<>();
    private ActiveTicketsListener mCallBack;

    private CardView cascaisCV;

    private TextView addNewCardTV;
    private ConstraintLayout mainLayout;

    private boolean showAddCard = false;

    private boolean hasMobiCascaisCard = false;
    private boolean showMobiCascaisCTA = false;

    /**
     * Set by every layout pass and read by getBackgroundResource, so the host can match the
     * background color of this fragment.
     */
    private boolean whiteBackground = true;

    /**
     * Only the success action rebuilds the card list, which re-reads the stored invitations. The
     * failure action in the filter is received but ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Received broadcast with action: " + action);

            if (action.equals(InvitationsWorker.ACTION_INVITATIONS_UPDATE_OK)) {
                setAdapter();
            }
        }
    };

    /**
     * Guards against registering twice across resumes and against unregistering a receiver that
     * was never registered, which Android rejects with an exception.
     */
    private boolean isReceiverRegistered = false;

    private SwipeRefreshLayout refreshLayout;

    /**
     * True means that request is still pending in the current refresh. Both start true, so the
     * first load after creation behaves like a swipe refresh.
     */
    boolean refreshedTravelCards = true;
    boolean refreshedActiveTickets = true;

    private boolean hasTravelCards = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_active_tickets, container, false);

        emptyCardsLayout = (ConstraintLayout) v.findViewById(R.id.emptyCardsLayout);
        passNotLayoutEmpty = (CardView) v.findViewById(R.id.passNotLayoutEmpty);
        activeTicketsLayout = (LinearLayout) v.findViewById(R.id.activeTicketsLayout);
        activeTicketsRV = v.findViewById(R.id.activeTicketsRV);
        addTravelCardLayout = v.findViewById(R.id.addTravelCardLayout);
        travelCardsLayout = v.findViewById(R.id.travelCardsLayout);
        travelCardsRV = v.findViewById(R.id.travelCardsRV);
        addNewCardTV = (TextView) v.findViewById(R.id.addNewCardTV);
        mainLayout = (ConstraintLayout) v.findViewById(R.id.mainLayout);
        emptyLayout = (LinearLayout) v.findViewById(R.id.emptyLayout);
        cascaisCV = (CardView) v.findViewById(R.id.cascaisCV);

        // mCallBack is set in onAttach, which runs before onCreateView, so these listeners can
        // dereference it.
        cascaisCV.setOnClickListener(view -> mCallBack.joinMyCascais());

        addNewCardTV.setOnClickListener(view -> mCallBack.addNewCard(hasMobiCascaisCard));
        addTravelCardLayout.setOnClickListener(view -> mCallBack.addNewCard(hasMobiCascaisCard));

        // Each RecyclerView needs its own layout manager. The divider drawable and fall-down
        // animation are shared by both lists.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        travelCardsRV.setLayoutManager(layoutManager);
        travelCardsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_scheduled_divider, null));

        travelCardsRV.addItemDecoration(itemDecoration);
        LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);
        travelCardsRV.setLayoutAnimation(layoutAnimationController);

        LinearLayoutManager activeTicketsLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        activeTicketsRV.setLayoutManager(activeTicketsLayoutManager);

        activeTicketsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration2 = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration2.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_scheduled_divider, null));

        activeTicketsRV.addItemDecoration(itemDecoration2);
        activeTicketsRV.setLayoutAnimation(layoutAnimationController);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshLayout);

        // A swipe marks both requests pending before starting them, so the spinner waits for both
        // replies.
        SwipeRefreshLayout.OnRefreshListener listener = () -> {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            setRefreshing();
            getTravelCards();
            getActiveTickets();
        };

        refreshLayout.setOnRefreshListener(listener);

        // Draws a first layout from cached cards before any network reply, so the screen isn't
        // empty while the requests run.
        List<Pass_DTO> storedCards = TravelCardsPersistence_DAL.getTravelCards(getContext().getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));
        hasTravelCards = storedCards.size() > 0;
        hasMobiCascaisCard = TravelCardsUtils.hasMobiCascaisCard(storedCards);
        // The promotional card shows only when the string resource isCascais is "true" and no
        // stored card is a MobiCascais card with a benefit.
        showMobiCascaisCTA = getString(R.string.isCascais).equalsIgnoreCase("true") && !TravelCardsUtils.hasMobiCascaisWithBenefit(storedCards);

        setCardsLayout();

        planBtn = (SolidButton) v.findViewById(R.id.planBtn);
        planBtn.setButton(R.string.plan_a_new_trip, SolidButton.TextSize.LARGE);

        planBtn.setOnClickListener(view -> mCallBack.planNewTrip());

        passNotLayout = (CardView) v.findViewById(R.id.passNotLayout);


        // Notifies the host once the view exists; setAdapter and setTicketsAdapter notify it again
        // when data finishes loading.
        mCallBack.onCompleteActiveTickets();


        return v;
    }

    /**
     * Decides visibility from stored cards (hasTravelCards) and from the tickets cache, not from
     * the in-memory ticket list. Example: 2 cards and 0 cached tickets hide the empty layout, show
     * the cards section, hide the tickets section and use basic_200. With no cards and no tickets
     * both sections hide and basic_100 is used. The getContext check skips the pass when the
     * fragment is detached.
     */
    private void setCardsLayout() {
        if (getContext() != null) {

            List<Fare_DTO> loadActiveTickets = ActiveTicketsPersistence_DAL.getActiveTickets(getContext().getSharedPreferences(ActiveTicketsPersistence_DAL.ACTIVE_TICKETS_PREFS, Context.MODE_PRIVATE));
            if (hasTravelCards || loadActiveTickets.size() > 0) {
                emptyLayout.setVisibility(View.GONE);

                if (hasTravelCards) {
                    emptyCardsLayout.setVisibility(View.GONE);
                    travelCardsLayout.setVisibility(View.VISIBLE);
                    addNewCardTV.setVisibility(showAddCard ? View.VISIBLE : View.GONE);
                    cascaisCV.setVisibility(showMobiCascaisCTA ? View.VISIBLE : View.GONE);
                } else {
                    // With tickets but no cards, the empty-cards prompt still appears so the user
                    // can add a card, unless add-card is turned off.
                    emptyCardsLayout.setVisibility(showAddCard ? View.VISIBLE : View.GONE);
                }

                if (loadActiveTickets.size() > 0) {
                    activeTicketsLayout.setVisibility(View.VISIBLE);
                } else {
                    activeTicketsLayout.setVisibility(View.GONE);
                }

                mainLayout.setBackgroundResource(R.color.basic_200);
                whiteBackground = false;
            } else {
                travelCardsLayout.setVisibility(View.GONE);
                activeTicketsLayout.setVisibility(View.GONE);
                emptyCardsLayout.setVisibility(showAddCard ? View.VISIBLE : View.GONE);
                mainLayout.setBackgroundResource(R.color.basic_100);
                whiteBackground = true;
            }
        }
    }

    /**
     * Registering here and unregistering in onPause confines broadcasts to the visible fragment.
     * Both fetches start on every resume, including the return from a card screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerReceiver();

        if (getContext() != null) {
            BackgroundUtils.startInvitationsJob(getContext());
        }

        getTravelCards();
        getActiveTickets();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;

            // The double-brace IntentFilter adds both invitation actions in an anonymous subclass
            // initializer.
            Utils.compatRegisterReceiver(getContext(), mBroadcastReceiver, new IntentFilter() {
                {
                    addAction(InvitationsWorker.ACTION_INVITATIONS_UPDATE_FAILED);
                    addAction(InvitationsWorker.ACTION_INVITATIONS_UPDATE_OK);
                }
            }, false);
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            isReceiverRegistered = false;

            getContext().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Rebuilds the cards section from savedCards, then reapplies the shared layout, the invitation
     * banner and the refresh bookkeeping. It runs after a network reply, after a cache load, and
     * on the invitations broadcast. It reads getContext() without a null check, so callers either
     * guard for a detached fragment or run only while it is attached.
     */
    private void setAdapter() {

        // Cards are now loaded; see setRefreshing for how this flag and refreshedActiveTickets
        // stop the spinner.
        refreshedTravelCards = false;

        List<Invitation_DTO> invitations = InvitationsPersistence_DAL.getInvitations(getContext().getSharedPreferences(InvitationsPersistence_DAL.INVITATIONS_PREFS, Context.MODE_PRIVATE));

        hasMobiCascaisCard = TravelCardsUtils.hasMobiCascaisCard(savedCards);
        showMobiCascaisCTA = getString(R.string.isCascais).equalsIgnoreCase("true") && !TravelCardsUtils.hasMobiCascaisWithBenefit(savedCards);

        if (savedCards.size() > 0) {
            hasTravelCards = true;
            emptyCardsLayout.setVisibility(View.GONE);
            travelCardsLayout.setVisibility(View.VISIBLE);

            whiteBackground = false;

            mainLayout.setBackgroundResource(R.color.basic_200);

            addNewCardTV.setVisibility(showAddCard ? View.VISIBLE : View.GONE);

            // A tap picks the detail screen from the raw scannable-pass id. The deep-link branch
            // below picks among the same three screens through ScannablePassID values, so adding a
            // card type means updating both.
            SavedTravelCardsAdapter adapter = new SavedTravelCardsAdapter(savedCards, (position) -> {

                Intent cardDetails;
                switch (savedCards.get(position).getScannablePassId()) {
                    case 1:
                        cardDetails = new Intent(getContext(), TravelCardActivity.class);
                        break;
                    case 2:
                        cardDetails = new Intent(getContext(), CascaisTravelCardActivity.class);
                        break;
                    default:
                        cardDetails = new Intent(getContext(), MiFareTravelCardActivity.class);
                        break;
                }

                // The suspension check runs before the card screen opens. On error the card still
                // opens, with the error list attached as the "error" extra for that screen to
                // show.
                Systems_WS.suspensionServiceByScannablePassId(getContext(), new Systems_WS.CheckSystems() {
                    @Override
                    public void onSuccess() {
                        openCard(position, cardDetails);
                    }

                    @Override
                    public void onError(ArrayList<Errors> errors, String message) {
                        cardDetails.putExtra("error", errors);
                        openCard(position, cardDetails);
                    }
                }, savedCards.get(position).getScannablePassId(), "");
            });
            travelCardsRV.setAdapter(adapter);

            // Opens only the first card whose id matches case-insensitively. If none match,
            // showCardId stays set and the search runs again on the next rebuild.
            if (showCardId != null) {
                for (Pass_DTO card : savedCards) {

                    if (card.getCardId().equalsIgnoreCase(showCardId)) {

                        Intent intent;

                        if (card.getScannablePassId() == ScannablePassID.NAVEGANTE.getValue()) {
                            intent = new Intent(getContext(), TravelCardActivity.class);
                        } else if (card.getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()) {
                            intent = new Intent(getContext(), CascaisTravelCardActivity.class);
                        } else {
                            intent = new Intent(getContext(), MiFareTravelCardActivity.class);
                        }

                        intent.putExtra("travelCard", card);
                        if (showProductName != null) {
                            intent.putExtra("productName", showProductName);
                        }
                        showCardId = null;

                        // TRAVEL_CARD_CODE is the request code for every card-detail screen. onActivityResult
                        // reloads cached cards when one returns.
                        startActivityForResult(intent, WalletActivity.TRAVEL_CARD_CODE);
                        // The slide transition is applied right after the start, so the new screen
                        // slides in from the right.
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    }
                }
            }
        } else {
            // With no cards, the full-screen empty layout is shown only if there are also no
            // tickets in memory. setCardsLayout then runs on the cached tickets.
            hasTravelCards = false;
            emptyCardsLayout.setVisibility(View.VISIBLE);
            addTravelCardLayout.setVisibility(showAddCard ? View.VISIBLE : View.GONE);
            travelCardsLayout.setVisibility(View.GONE);
            if (activeTickets.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                whiteBackground = true;
                mainLayout.setBackgroundResource(R.color.basic_100);
            }
        }

        setCardsLayout();

        // Only the first stored invitation is ever shown; the rest wait until it is accepted or
        // declined and the list reloads.
        if (invitations.size() > 0) {
            showInvitations(invitations);
        } else {
            passNotLayout.setVisibility(View.GONE);
            passNotLayoutEmpty.setVisibility(View.GONE);
        }

        // The spinner stops here only if the tickets reply has already come in. The host is
        // notified every time.
        if (!refreshedActiveTickets) {
            refreshLayout.setRefreshing(false);
        }

        mCallBack.onCompleteActiveTickets();
    }

    /**
     * Runs from the asynchronous suspension-check callback. isAdded stops it from starting an
     * activity after the fragment has left its host. The size check covers a refresh that emptied
     * savedCards in the meantime.
     */
    private void openCard(int position, Intent cardDetails) {

        if (this.isAdded() && savedCards.size() > 0) {
            cardDetails.putExtra("travelCard", savedCards.get(position));
            startActivityForResult(cardDetails, WalletActivity.TRAVEL_CARD_CODE);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Rebuilds the tickets list, reapplies the shared layout, and stops the spinner and notifies
     * the host only if the cards reply has already come in. With no tickets the old adapter stays
     * attached, but setCardsLayout hides the section when the cache is empty.
     */
    private void setTicketsAdapter() {
        refreshedActiveTickets = false;
        if (activeTickets.size() > 0) {

            ActiveTicketsAdapter adapter = new ActiveTicketsAdapter(activeTickets, new ListItemClickListener() {
                @Override
                public void onClick(int position) {

                    // A tapped ticket opens its viewer with the full fare and its agency name as
                    // extras. This screen returns no result, unlike the card screens.
                    Intent ticketViewerActivity = new Intent(getContext(), ScheduledTicketActivity.class);
                    ticketViewerActivity.putExtra("fare", activeTickets.get(position));
                    ticketViewerActivity.putExtra("agency", activeTickets.get(position).getAgencyName());
                    startActivity(ticketViewerActivity);
                }
            }, new ActiveTicketsAdapter.ExpireListener() {
                @Override
                public void ticketExpired(int position, boolean last) {
                }
            });
            activeTicketsRV.setAdapter(adapter);

        }
        setCardsLayout();

        if (!refreshedTravelCards) {
            refreshLayout.setRefreshing(false);
            mCallBack.onCompleteActiveTickets();
        }
    }

    /**
     * Loads tickets from the SharedPreferences cache only; this is the fallback for offline and
     * failed calls. It does nothing when detached.
     */
    public void updateActiveTickets() {
        if (getContext() != null) {
            activeTickets = ActiveTicketsPersistence_DAL.getActiveTickets(getContext().getSharedPreferences(ActiveTicketsPersistence_DAL.ACTIVE_TICKETS_PREFS, Context.MODE_PRIVATE));
            setTicketsAdapter();
        }
    }


    /**
     * Loads cards from the SharedPreferences cache only. The network path, the return from a card
     * screen and the error fallbacks all end in setAdapter through here or through getTravelCards.
     * It does nothing when detached.
     */
    public void updateCards() {
        if (getContext() != null) {
            savedCards = TravelCardsPersistence_DAL.getTravelCards(getContext().getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));
            setAdapter();
        }
    }

    /**
     * Shows the banner inside the cards section when cards exist, otherwise the banner in the
     * empty state. Both wire the same actions for invitations.get(0): accept goes straight to the
     * host, while decline first asks for confirmation in a danger dialog. Cancel in that dialog
     * does nothing.
     */
    private void showInvitations(List<Invitation_DTO> invitations) {
        if (savedCards.size() > 0) {
            passNotLayout.setVisibility(View.VISIBLE);
            View passNot = passNotLayout.findViewById(R.id.travelCardFareNotificationLayout);
            passNot.setVisibility(View.VISIBLE);

            TextView msg = (TextView) passNotLayout.findViewById(R.id.travelCardFareNotMsgTV);
            TextView action = (TextView) passNotLayout.findViewById(R.id.actionTravelFareNotTV);

            msg.setText(invitations.get(0).getTitle());
            action.setText(R.string.accept);

            action.setOnClickListener(view -> mCallBack.acceptInvitation(invitations.get(0)));

            TextView dismiss = (TextView) passNotLayout.findViewById(R.id.dismissTravelFareNotTV);
            dismiss.setText(R.string.decline);

            dismiss.setOnClickListener(view -> {

                DialogUtils.showDefaultDangerDialog(getContext(), getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onPositiveClick() {
                        mCallBack.declineInvitation(invitations.get(0));
                    }
                }, getString(R.string.decline_invitation_title), getString(R.string.decline_invitation_msg), getString(R.string.decline), getString(R.string.cancel), false, true);
            });
        } else {
            passNotLayoutEmpty.setVisibility(View.VISIBLE);
            passNotLayout.setVisibility(View.GONE);

            View passNot = passNotLayoutEmpty.findViewById(R.id.travelCardFareNotificationLayoutEmpty);
            passNot.setVisibility(View.VISIBLE);

            TextView msg = (TextView) passNotLayoutEmpty.findViewById(R.id.travelCardFareNotMsgTVEmpty);
            TextView action = (TextView) passNotLayoutEmpty.findViewById(R.id.actionTravelFareNotTVEmpty);

            msg.setText(invitations.get(0).getTitle());
            action.setText(R.string.accept);

            action.setOnClickListener(view -> mCallBack.acceptInvitation(invitations.get(0)));

            TextView dismiss = (TextView) passNotLayoutEmpty.findViewById(R.id.dismissTravelFareNotTVEmpty);
            dismiss.setText(R.string.decline);

            dismiss.setOnClickListener(view -> {
                DialogUtils.showDefaultDangerDialog(getContext(), getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onPositiveClick() {
                        mCallBack.declineInvitation(invitations.get(0));
                    }
                }, getString(R.string.decline_invitation_title), getString(R.string.decline_invitation_msg), getString(R.string.decline), getString(R.string.cancel), false, true);
            });
        }
    }

    /**
     * getNetworkInfo returns null for a network type the device lacks, so null counts as not
     * connected. Only the CONNECTED state counts, not CONNECTING.
     */
    private static boolean isConnected(ConnectivityManager connMgr, int type) {
        NetworkInfo info = connMgr.getNetworkInfo(type);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Fetches the user's cards when mobile data or Wi-Fi is connected, otherwise loads the cache.
     * Any exception on the way, such as no host activity or no signed-in Firebase user
     * (getCurrentUser() returns null then), also falls back to the cache through the outer catch.
     * The request is asynchronous; its listener finishes the work.
     */
    public void getTravelCards() {

        try {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (isConnected(connMgr, ConnectivityManager.TYPE_MOBILE) ||
                    isConnected(connMgr, ConnectivityManager.TYPE_WIFI)) {
                try {

                    JSONObject body = new JSONObject();

                    Locale locale = Utils.getCurrentLocale(getContext());

                    // The body identifies the user by Firebase UID and asks for texts in the app's
                    // current language.
                    body.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
                    body.put("language", locale.getLanguage());

                    RESTListener mTravelCardsRESTListener = new RESTListener() {
                        @Override
                        public void onResponse(WSResponse response) {

                            Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");
                            Log.d(TAG, "updateCard " + response.getResponse());

                            JSONObject callResponse = response.getResponse();

                            if (getContext() != null) {

                                List<Pass_DTO> parsedCards;

                                // The cache is cleared before parsing, so the stored list ends up
                                // holding only this reply's cards.
                                TravelCardsPersistence_DAL.clearTravelCards(getContext().getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));

                                try {

                                    parsedCards = new ArrayList<>();

                                    JSONArray data = callResponse.getJSONArray("data");

                                    for (int i = 0; i < data.length(); i++) {

                                        JSONObject cardJSON = data.getJSONObject(i);

                                        Pass_DTO card = new Pass_DTO() {
                                            {
                                                // Each card is parsed in an anonymous Pass_DTO
                                                // subclass whose initializer reads the JSON object.
                                                fromBelnolorPlatform(cardJSON);
                                            }
                                        };
                                        // The order is the card's index in the reply. For example,
                                        // the third element gets order 2, and the same index is
                                        // passed when updating that card's notifications.
                                        card.setOrder(i);

                                        parsedCards.add(card);

                                        TravelCardsNotificationsUtils.updateTravelCardNotifications(card, i, getContext());
                                    }

                                    TravelCardsPersistence_DAL.saveTravelCards(parsedCards, getContext().getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));

                                    savedCards = parsedCards;
                                    setAdapter();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // On a failed call the list is rebuilt from the cache, but only while the
                        // fragment is attached.
                        @Override
                        public void onError(String restCall, VolleyError errorResponse, String error, Exception ex) {
                            if (getContext() != null) {
                                updateCards();
                            }
                        }

                        @Override
                        public void onListResponse(WSListResponse response) {
                        }
                    };

                    // Cards come from the BFF base URL with a 30000 ms timeout. The last argument
                    // is the current time in milliseconds, as a string.
                    CommunicationUtils.makePostCallToPlatform(getContext(), mTravelCardsRESTListener, body,
                            WSConstants.getInstance().getBFFUrl(getContext()) + "/travelCards/user/get", 30000, 0
                            , String.valueOf(System.currentTimeMillis()));


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                updateCards();
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateCards();
        }
    }

    /**
     * Same online, cache and fallback flow as getTravelCards, but for tickets. The body is empty,
     * the server reads the user from elsewhere, and the inner catch takes any exception, so
     * failures before the call also fall back to the cache.
     */
    private void getActiveTickets() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (isConnected(connMgr, ConnectivityManager.TYPE_MOBILE) ||
                    isConnected(connMgr, ConnectivityManager.TYPE_WIFI)) {
                try {

                    JSONObject body = new JSONObject();

                    RESTListener mActiveTicketsRESTListener = new RESTListener() {

                        @Override
                        public void onResponse(WSResponse response) {

                            Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                            JSONObject callResponse = response.getResponse();

                            if (getContext() != null) {

                                List<Fare_DTO> parsedFares;

                                // As with cards, the cache is cleared before parsing, so the
                                // stored list matches this reply only.
                                ActiveTicketsPersistence_DAL.clearActiveTickets(getContext().getSharedPreferences(ActiveTicketsPersistence_DAL.ACTIVE_TICKETS_PREFS, Context.MODE_PRIVATE));
                                try {

                                    parsedFares = new ArrayList<>();

                                    // Tickets are read from the "tickets" array and stored in
                                    // reply order, with no explicit order field.
                                    JSONArray tickets = callResponse.getJSONArray("tickets");


                                    for (int i = 0; i < tickets.length(); i++) {

                                        JSONObject fareJSON = tickets.getJSONObject(i);

                                        Fare_DTO fare = new Fare_DTO() {
                                            {
                                                fromBelnolorPlatform(fareJSON);
                                            }
                                        };

                                        parsedFares.add(fare);
                                    }

                                    ActiveTicketsPersistence_DAL.saveActiveTickets(parsedFares, getContext().getSharedPreferences(ActiveTicketsPersistence_DAL.ACTIVE_TICKETS_PREFS, Context.MODE_PRIVATE));

                                    activeTickets = parsedFares;

                                    setTicketsAdapter();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String restCall, VolleyError errorResponse, String error, Exception ex) {
                            if (getContext() != null) {
                                updateActiveTickets();
                            }
                        }

                        @Override
                        public void onListResponse(WSListResponse response) {
                        }
                    };

                    // Tickets use the main platform URL and a shorter 5000 ms timeout than the
                    // cards call.
                    CommunicationUtils.makePostCallToPlatform(getContext(), mActiveTicketsRESTListener, body,
                            WSConstants.getInstance().getBelnolorUrl(getContext()) + "/wallet/tickets/active", 5000, 0
                            , String.valueOf(System.currentTimeMillis()));

                } catch (Exception e) {
                    e.printStackTrace();
                    updateActiveTickets();
                }

            } else {
                updateActiveTickets();
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateActiveTickets();
        }
    }

    /**
     * Part of the WalletActivity listener contract: reports the color set by the last layout pass,
     * basic_100 for the empty state and basic_200 when cards or tickets are shown.
     */
    @ColorRes
    @Override
    public int getBackgroundResource() {
        if (whiteBackground) {
            return R.color.basic_100;
        } else {
            return R.color.basic_200;
        }
    }

    /**
     * A host-requested update refreshes only the cards. Tickets are left as they are, and the
     * refresh flags are not reset.
     */
    @Override
    public void update() {
        this.getTravelCards();
    }


    /**
     * The host activity must implement ActiveTicketsListener. A host that doesn't fails here when
     * attached, instead of later when a callback is used.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            mCallBack = (ActiveTicketsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement ActiveTicketsListener");
        }

    }

    /**
     * Any card screen started with TRAVEL_CARD_CODE reloads cards from the cache on return.
     * onResume then starts a network refresh as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WalletActivity.TRAVEL_CARD_CODE) {
            updateCards();
        }
    }
}
