/*
 * Runs the wallet screen. A two-page pager shows active tickets and credits, and the root frame is
 * swapped, through the back stack, for fragments that add or buy travel cards. Adding a card
 * fetches the available cards, opens the selection fragment and then an options sheet; from there
 * the user scans a card over NFC, identifies a pass by number or buys a fare. Anonymous users are
 * sent to registration first, and the sign-in and registration results restart the add-card flow.
 * The `products`, `passDto` and saved-state flags carry data between the asynchronous callbacks
 * and the later listener calls that read them.
 */
package belnolor.belnolor.home.navigation;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.Errors;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.home.navigation.listeners.ActiveTicketsListener;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.myCascais.JoinMyCascaisBottomSheetDialog;
import belnolor.belnolor.myCascais.MyCascaisHelper;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.onBoarding.SignInActivity;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.travelCards.NFCNotSupportedActivity;
import belnolor.belnolor.travelCards.NaveganteMunicipalActivity;
import belnolor.belnolor.travelCards.NewFareBottomSheetDialog;
import belnolor.belnolor.travelCards.ScanCardActivity;
import belnolor.belnolor.travelCards.ScanCompletedActivity;
import belnolor.belnolor.travelCards.TravelCardsBottomSheetDialog;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.TurnNFCActivity;
import belnolor.belnolor.travelCards.controllers.GetProductsListener;
import belnolor.belnolor.travelCards.controllers.UpdateProductsListener;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.Webservices_DAL;
import belnolor.belnolor.travelCards.dal.dto.AvailableCard_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ProdSettings_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;
import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class WalletActivity extends PickActivity implements
        TabLayout.OnTabSelectedListener, ActiveTicketsListener,
        TravelCardsBottomSheetDialog.TravelCardsBottomSheetListener,
        TravelCardsSelectionFragment.TravelCardsSelectionListener,
        IdentifyPassFragment.IdentifyPassListener,
        JoinMyCascaisBottomSheetDialog.JoinMyCascaisSheetListener,
        NewFareBottomSheetDialog.NewFareBottomSheetListener,
        GenericImageWithTwoBtnsFragment.GenericImageWithTwoBtnListener,
        SimpleBottomSheetDialog.SimpleBottomSheetListener {
    /**
     * Request code for ScanCompletedActivity, launched once an identified pass is confirmed; an OK
     * result refreshes the ticket page.
     */
    private static final int DATA_INSERTION_CODE = 784;

    /**
     * Same value under a wider-visible name, so results sent with it are handled by the
     * DATA_INSERTION_CODE branch of onActivityResult.
     */
    protected static final int TRAVEL_CARD_CODE = DATA_INSERTION_CODE;

    /**
     * Request codes for ConfirmationActivity (BUY_FARE2) and for the zone picker
     * NaveganteMunicipalActivity (BUY_VARIATIONS); an OK result for the picker goes on to
     * confirmation.
     */
    protected static final int BUY_FARE2 = 124;
    protected static final int BUY_VARIATIONS = 125;

    private ViewPager viewPager;
    private TabLayout tabsLayout;
    private LinearLayout tabLayout;
    private MainPagerAdapter adapter;
    private ConstraintLayout noAccountLayout;
    private LinearLayout loadingLayout;
    /**
     * Read from the launch intent: showCredits opens page 1 at start, and the card id and product
     * name are handed to ActiveTicketsFragment.newInstance.
     */
    private boolean showCredits = false;
    private boolean showTickets = true;
    private String showCardId;
    private String showProductName;
    /**
     * Full-screen overlay shown during network calls; it is hidden again in each callback and in
     * onResume.
     */
    private ArrayList<AvailableCard_DTO> travelCardsList;
    public ActiveTicketsFragment activeTicketsFragment;
    private CreditsFragment creditsFragment;
    private CardView toast;
    private Handler toastHandler;
    private Runnable toastRunnable;
    /**
     * Set true in onPause and false in onResumeFragments; while true, addNewCard only sets
     * mPendingShowDialog so the selection fragment is not committed after state is saved.
     */
    boolean mIsStateAlreadySaved = false;
    boolean mPendingShowDialog = false;
    /**
     * Time of the last accepted add-card tap, in SystemClock.elapsedRealtime milliseconds, used
     * for the 1000 ms debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Products from the last successful getProducts call, returned to the fare sheet by
     * getAvailablePassFares; null until the first success.
     */
    private List<Product_DTO> products;

    /**
     * Request codes checked in onActivityResult: NFC enabling, card scan, and two codes that
     * refresh or restart the card flow.
     */
    private final int TURN_NFC_CODE = 780;
    private final int BUY_TREVO_CODE = 288;
    private final int SCAN_PASS_CODE = 781;
    private final int ON_BOARD_ADD_PASS_CODE = 783;
    /**
     * When true, closing the screen by the up button or by back also starts MainActivity.
     */
    private boolean loginFromMyCascais360 = false;
    /**
     * Pass returned by a successful verifyPass, handed to ScanCompletedActivity when the user
     * confirms.
     */
    private Pass_DTO passDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_travels_and_wallet);

        View root = findViewById(R.id.root_frame_travels);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, root);

        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.menu_my_wallet);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        viewPager = findViewById(R.id.viewPager);
        tabsLayout = findViewById(R.id.tabsLayout);
        tabLayout = findViewById(R.id.tabLayout);
        noAccountLayout = findViewById(R.id.noAccountLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        // The overlay starts hidden and clickable, so while it is shown it takes the touches meant
        // for the views beneath.
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);

        toast = findViewById(R.id.toastLayout);

        // Must run after the toast view is found, because it sets a behavior on the toast's
        // CoordinatorLayout params.
        implementSwipeDismiss();

        tabsLayout.addOnTabSelectedListener(this);

        // The card id and product name are read only when a "goToTickets" extra is present, while
        // the flag itself comes from the "showTickets" key.
        if (getIntent().getExtras() != null) {
            showCredits = getIntent().getBooleanExtra("goToCredits", false);

            if (getIntent().hasExtra("goToTickets")) {
                showTickets = getIntent().getBooleanExtra("showTickets", false);
                if (getIntent().hasExtra("cardId"))
                    showCardId = getIntent().getStringExtra("cardId");
                if (getIntent().hasExtra("productName"))
                    showProductName = getIntent().getStringExtra("productName");

            }
        }

        // The MobiCascais check reads the travel cards persisted in private shared preferences,
        // then fetches the available cards at once so the selection fragment opens on start.
        if (getIntent().hasExtra("openTravelCardSelection")) {
            boolean hasMobiCascais = TravelCardsUtils.hasMobiCascaisCard(TravelCardsPersistence_DAL.getTravelCards(getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE)));
            getAvailableTravelCards(hasMobiCascais);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        // The adapter must be set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        setupViewPager();

        tabsLayout.setupWithViewPager(viewPager);
        // With a limit of 1 and only two pages, both fragments stay alive while either is shown.
        viewPager.setOffscreenPageLimit(1);

        if (showCredits) {
            // Posted so the page change runs after the pager has been attached and laid out with
            // its adapter.
            viewPager.post(() -> viewPager.setCurrentItem(1));
        }

        viewPager.setVisibility(View.VISIBLE);
        noAccountLayout.setVisibility(View.GONE);
    }


    /**
     * Lets the toast card be swiped away in any direction; on dismiss it is hidden and its pending
     * auto-hide runnable is cancelled. The toast's parent must be a CoordinatorLayout, because its
     * layout params are cast to that type.
     */
    private void implementSwipeDismiss() {
        SwipeDismissBehavior swipe = new SwipeDismissBehavior();
        swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                toast.setVisibility(View.GONE);
                toastHandler.removeCallbacks(toastRunnable);
            }

            @Override
            public void onDragStateChanged(int state) {
            }
        });
        ((CoordinatorLayout.LayoutParams) toast.getLayoutParams()).setBehavior(swipe);
    }

    /**
     * Sign-in uses request code 151 and registration uses 150. Both are handled together in
     * onActivityResult, which can switch between them when the result action is changeToSign or
     * changeToCreate.
     */
    private void signAction() {
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("assignAnonymous", true);
        startActivityForResult(intent, 151, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
    }

    private void registerAction() {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("assignAnonymous", true);
        startActivityForResult(intent, 150, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
    }

    /**
     * Builds the adapter only once. Page 0 is ActiveTicketsFragment and page 1 is CreditsFragment,
     * and onActivityResult relies on index 0 when it casts adapter.getItem(0).
     */
    private void setupViewPager() {
        if (adapter == null || activeTicketsFragment == null || creditsFragment == null) {
            adapter = new MainPagerAdapter(getSupportFragmentManager()) {
                @Override
                public CharSequence getPageTitle(int position) {
                    switch (position) {
                        case 0:
                            return getString(R.string.active_tickets);
                        case 1:
                            return getString(R.string.credits);
                        default:
                            return null;
                    }
                }
            };

            activeTicketsFragment = ActiveTicketsFragment.newInstance(showCardId, showProductName);
            creditsFragment = new CreditsFragment();

            adapter.addFrag(activeTicketsFragment);
            adapter.addFrag(creditsFragment);

            viewPager.setAdapter(adapter);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Every pager fragment must implement WalletActivityListener, because the selected page
        // supplies the tab strip background.
        WalletActivityListener fragment = (WalletActivityListener) adapter.getItem(tab.getPosition());
        tabLayout.setBackgroundResource(fragment.getBackgroundResource());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back and the home button behave alike: both start MainActivity only when
                // loginFromMyCascais360 is set.
                if (loginFromMyCascais360)
                    startActivity(new Intent(this, MainActivity.class));

                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        mIsStateAlreadySaved = false;
        if (mPendingShowDialog) {
            mPendingShowDialog = false;
            addNewCard(activeTicketsFragment.isHasMobiCascaisCard());
        }
    }

    @Override
    protected void onResume() {
        // Clears an overlay left visible when another activity was launched, such as after
        // addNewFare, once the user returns.
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsStateAlreadySaved = true;
    }

    @Override
    public void addNewCard(boolean hasMobiCascais) {
        if (mIsStateAlreadySaved) {
            mPendingShowDialog = true;
            return;
        }

        if (Utils.checkDoubleClick(mLastClickTime, 1000)) {
            mLastClickTime = SystemClock.elapsedRealtime();

            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setClickable(false);
            getAvailableTravelCards(hasMobiCascais);
        }
    }

    /**
     * Both callbacks hide the overlay and make it clickable again. Only a successful fetch opens
     * the selection fragment; on error nothing else is shown.
     */
    private void getAvailableTravelCards(boolean hasMobiCascais) {
        Navigation_WS.availableTravelCards(new UpdatePassListener() {
            @Override
            public void updatePasses(ArrayList<TravelCard_DTO> travelCardsDtos) {
                loadingLayout.setVisibility(View.GONE);
                loadingLayout.setClickable(true);
                openTravelCardSelection(hasMobiCascais, travelCardsDtos);
            }

            @Override
            public void error() {
                loadingLayout.setVisibility(View.GONE);
                loadingLayout.setClickable(true);
            }
        }, this);
    }

    /**
     * Replaces the whole root frame, covering the pager, with the card selection list, and adds it
     * to the back stack so back returns to the pager. If the manager is destroyed or its state is
     * saved, the transaction is dropped rather than deferred.
     */
    public void openTravelCardSelection(boolean hasMobiCascais, ArrayList<TravelCard_DTO> availableCards) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TravelCardsSelectionFragment fragmentTravelCards = new TravelCardsSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("mobi", hasMobiCascais);
        bundle.putParcelableArrayList("travelCardsList", availableCards);
        fragmentTravelCards.setArguments(bundle);
        transaction.setCustomAnimations(R.anim.slide_in_right,  R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        transaction.replace(R.id.root_frame_travels, fragmentTravelCards);
        transaction.addToBackStack(null);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed() && !fragmentManager.isStateSaved())
            transaction.commit();
    }

    /**
     * Walks down ContextWrapper base contexts until it reaches an Activity. It returns null for a
     * null context or a context that is not a wrapper; given this activity, it returns it at once.
     */
    public static Activity getActivity_(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity_(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    @Override
    public void onCompleteActiveTickets() {
        // Re-tints only while the tickets tab is selected, so the credits tab's background is left
        // as it is.
        if (this.tabsLayout.getSelectedTabPosition() == 0)
            tabLayout.setBackgroundResource(activeTicketsFragment.getBackgroundResource());

    }

    /**
     * Tells the caller with RESULT_OK that the user wants to plan a trip, then closes.
     */
    @Override
    public void planNewTrip() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Both invitation callbacks pass the invitation id, plus the company when accepting, to the
     * PickActivity handlers.
     */
    @Override
    public void declineInvitation(Invitation_DTO invitation) {
        super.declineInvitation(invitation.getInviteId());
    }

    @Override
    public void acceptInvitation(Invitation_DTO invitation) {
        super.acceptInvitation(invitation.getInviteId(), invitation.getCompany());
    }

    @Override
    public void joinMyCascais() {
        JoinMyCascaisBottomSheetDialog dialog = JoinMyCascaisBottomSheetDialog.newInstance(getString(R.string.join_cascais_title), getString(R.string.join_cascais_msg), getString(R.string.join_cascais_msg_key), getString(R.string.join_cascais_option), getString(R.string.join_cascais_neg_option));

        dialog.show(getSupportFragmentManager(), "ViverCascais");
    }

    /**
     * Registered users go straight to NFC scanning. Anonymous users log an analytics event and
     * open registration; a successful registration calls addNewCard again, which restarts the flow
     * instead of resuming this scan.
     */
    public void scanPass(TravelCard_DTO.Card_DTO availableCard) {
        if(!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()){
            scanPassAction(availableCard);
        } else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("travelCard_signInRequired", new Bundle());
            registerAction();
        }
    }

    /**
     * Pushes the identify-pass fragment for the chosen card onto the root frame's back stack.
     */
    private void openMifarePasses(TravelCard_DTO.Card_DTO availableCard) {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            IdentifyPassFragment fragment = new IdentifyPassFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("availableCard", availableCard);
            fragment.setArguments(bundle);
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

            transaction.replace(R.id.root_frame_travels, fragment);
            transaction.addToBackStack(null);
            if (!getSupportFragmentManager().isDestroyed())
                transaction.commit();
        }
    }

    @Override
    public void fare_purchase(TravelCard_DTO.Card_DTO availableCard) {
        if(!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()){
            String operatorAgency = "";

            if (availableCard.getAgencies() != null && availableCard.getAgencies().size() > 0 && availableCard.getAgencies().get(0) != null) {
                if (availableCard.getAgencies().get(0).getName() != null)
                    operatorAgency = availableCard.getAgencies().get(0).getName();
            }
            loadingLayout.setVisibility(View.VISIBLE);
            getProducts(availableCard.getId(), operatorAgency, new UpdateProductsListener() {
                @Override
                public void updatedProducts() {
                    NewFareBottomSheetDialog dialog = NewFareBottomSheetDialog.newInstance();
                    dialog.show(getSupportFragmentManager(), "NewFareBottomSheet");
                }
            });
        } else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("travelCard_signInRequired", new Bundle());
            registerAction();
        }
    }

    @Override
    public void comingSoon() {

    }

    @Override
    public void data_insertion(TravelCard_DTO.Card_DTO availableCard) {
        if(!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()){
            openMifarePasses(availableCard);
        } else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("travelCard_signInRequired", new Bundle());
            registerAction();
        }
    }

    @Override
    public void openWarning(TravelCard_DTO.Card_DTO availableCard) {
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                scanPass(availableCard);
            }

            @Override
            public void onNegativeClick() {

            }
        }, getString(R.string.attention),
                getString(R.string.can_renew,availableCard.getName()),
                null, getString(R.string.add_your_card), getString(R.string.cancel),
                false, true);
    }

    @Override
    public String getOperatorUrl() {
        return null;
    }

    @Override
    public Pass_DTO getTravelCard() {
        return null;
    }

    @Override
    public void onPositiveClick() {

    }

    @Override
    public void onNegativeClick() {

    }

    /**
     * On success the list is cached in products before the listener runs, because the sheet it
     * opens reads it through getAvailablePassFares. The last argument is true only when the
     * isCascais string resource equals "true", ignoring case. The variant that takes no Errors
     * hides the overlay and shows the default error dialog.
     */
    public void getProducts(int id, String operatorAgency, UpdateProductsListener updateProductsListener) {
        Webservices_DAL.getInstance(this).getProducts(new GetProductsListener() {
            @Override
            public void onGetProductsOk(ArrayList<Product_DTO> list) {
                products = list;
                loadingLayout.setVisibility(View.GONE);
                updateProductsListener.updatedProducts();
            }

            @Override
            public void onGetProductsFail(Errors error) {

            }

            @Override
            public void onGetProductsFail() {
                loadingLayout.setVisibility(View.GONE);
                DialogUtils.showDefaultErrorDialog(WalletActivity.this, getLayoutInflater());
            }
        }, "", id, operatorAgency, null, getString(R.string.isCascais).equalsIgnoreCase("true"));
    }

    /**
     * A null NFC adapter means the device has no NFC, so the unsupported screen opens. If NFC is
     * present but off, TurnNFCActivity gets the card id and name, and they come back in its result
     * so the scan can be retried. If NFC is on, ScanCardActivity opens in READ_CARD mode.
     */
    private void scanPassAction(TravelCard_DTO.Card_DTO availableCard) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                Intent intent = new Intent(this, TurnNFCActivity.class);
                intent.putExtra("scannablePassID", availableCard.getId());
                intent.putExtra("cardName", availableCard.getName());
                startActivityForResult(intent, TURN_NFC_CODE);
            } else {
                Intent intent = new Intent(this, ScanCardActivity.class);
                intent.putExtra("cardName", availableCard.getName());
                intent.putExtra("mode", WorkingModes_ENUM.READ_CARD.name());
                intent.putExtra("scannablePassID", availableCard.getId());
                intent.putExtra("infoUrl", availableCard.getUrl());
                startActivityForResult(intent, SCAN_PASS_CODE);
            }
        } else {
            startActivity(new Intent(this, NFCNotSupportedActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TURN_NFC_CODE) {
            if (resultCode == RESULT_OK) {
                TravelCard_DTO.Card_DTO availableCard;
                // Rebuilds the card from only the name and id returned by TurnNFCActivity; the id
                // falls back to -1 if the extra is missing.
                availableCard = new TravelCard_DTO.Card_DTO(data.getStringExtra("cardName"),
                        data.getIntExtra("scannablePassID", -1));

                scanPassAction(availableCard);
            }
        } else if (requestCode == ON_BOARD_ADD_PASS_CODE) {
            // Restarts the add-card flow whatever the result code.
            boolean hasMobiCascais = activeTicketsFragment.isHasMobiCascaisCard();
            addNewCard(hasMobiCascais);

        } else if (requestCode == BUY_VARIATIONS) {
            if (resultCode == Activity.RESULT_OK) {
                // The zone picker returns the completed checkout, which goes on to confirmation
                // under BUY_FARE2.
                Intent intent = new Intent(this, ConfirmationActivity.class);
                intent.putExtra("miFareCheckout", (Checkout_DTO) data.getParcelableExtra("miFareCheckout"));
                getActivity_(this).startActivityForResult(intent, BUY_FARE2);
            }
        } else if (requestCode == SCAN_PASS_CODE) {
            // A scan refreshes the cards whatever its result code, and then the tab strip is
            // tinted again from the ticket page.
            ActiveTicketsFragment fragment = (ActiveTicketsFragment) adapter.getItem(0);
            fragment.updateCards();
            tabLayout.setBackgroundResource(activeTicketsFragment.getBackgroundResource());
        } else if (requestCode == BUY_TREVO_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ((ActiveTicketsFragment) adapter.getItem(0)).updateCards();
            }
            tabLayout.setBackgroundResource(activeTicketsFragment.getBackgroundResource());
        } else if (requestCode == DATA_INSERTION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ((ActiveTicketsFragment) adapter.getItem(0)).updateCards();
                if (activeTicketsFragment != null)
                    activeTicketsFragment.getTravelCards();
            }
            tabLayout.setBackgroundResource(activeTicketsFragment.getBackgroundResource());
        } else if (requestCode == 151 || requestCode == 150) {
            if (data != null && data.getAction() != null && data.getAction().equals("changeToSign")) {
                signAction();
            } else if (data != null && data.getAction() != null && data.getAction().equals("changeToCreate")) {
                registerAction();
            } else if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                if (!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                    activeTicketsFragment.update();
                    creditsFragment.update();
                    boolean hasMobiCascais = activeTicketsFragment.isHasMobiCascaisCard();
                    addNewCard(hasMobiCascais);
                }
                ProfileUtils.userChanged = true;
            } else {
                // With no current user yet, the same handling waits for FirebaseAuth to report a
                // user; FirebaseAuth also calls the listener once when it is registered, with the
                // state at that time.
                FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                        FirebaseUser user = firebaseAuth.getCurrentUser();
                        if (user != null) {
                            if (!user.isAnonymous()) {
                                activeTicketsFragment.update();
                                creditsFragment.update();
                                boolean hasMobiCascais = activeTicketsFragment.isHasMobiCascaisCard();
                                addNewCard(hasMobiCascais);
                            }
                            ProfileUtils.userChanged = true;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed pops a root-frame fragment first when one is stacked, and finishes
        // only when the back stack is empty.
        if (loginFromMyCascais360)
            startActivity(new Intent(this, MainActivity.class));

        super.onBackPressed();
    }

    @Override
    public void addNewFare(Product_DTO product, boolean isRecharge) {
        loadingLayout.setVisibility(View.VISIBLE);

        Checkout_DTO miFare = new Checkout_DTO(product.getScannablePassId(), "Belnolor",
                product.getProductId(), product.getProductName(), product.getPrice(), product.getCardSerialNumber(),
                isRecharge ? Checkout_DTO.Type.RECHARGE : Checkout_DTO.Type.PURCHASE, product.getCanPurchaseName(),  product.getCanPurchasePrice(), product.getCanPurchaseLabel(), product.getAgenciesName(), product.getCurrency());

        if (product.getVariations() != null) {
            ProdSettings_DTO prodSetting;

            if (product.getVariations() != null)
                prodSetting = new ProdSettings_DTO(product.getVariations().getId(), null);
            else
                prodSetting = null;

            miFare.setProdSettings(prodSetting);

            Intent intent = new Intent(this, NaveganteMunicipalActivity.class);
            intent.putExtra("miFareCheckout", miFare);
            intent.putExtra("zones", product.getVariations());
            startActivityForResult(intent, BUY_VARIATIONS);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Intent intent = new Intent(this, ConfirmationActivity.class);
            intent.putExtra("miFareCheckout", miFare);
            getActivity_(this).startActivityForResult(intent, BUY_FARE2);
        }
    }

    @Override
    public List<Product_DTO> getAvailablePassFares() {
        return products;
    }

    @Override
    public void onRequest() {
        Utils.openUrl(getString(R.string.viver_cascais_url), -1, this);
    }

    @Override
    public void onCheckStatus() {
        MyCascaisHelper helper = MyCascaisHelper.getInstance(this);
        helper.setOnCascaisTravelCard(true);
        helper.setTravelCard(null);
        helper.call();
    }

    @Override
    public void openAvailableOptions(TravelCard_DTO.Card_DTO travelCard) {
        onBackPressed();
        TravelCardsBottomSheetDialog dialog = TravelCardsBottomSheetDialog.newInstance(travelCard);

        getSupportFragmentManager().beginTransaction().add(dialog, "TravelCardsBottomSheet").commitAllowingStateLoss();
    }

    @Override
    public void openAbout(ArrayList<TravelCard_DTO> travelCardsDto) {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            AboutTravelCardsFragment fragment = new AboutTravelCardsFragment();

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

            Bundle bundle = new Bundle();

            ArrayList<TravelCard_DTO.Card_DTO> cardsList = new ArrayList<>();

            for (TravelCard_DTO travelCard_dto : travelCardsDto) {
                for (TravelCard_DTO.Card_DTO card_dto : travelCard_dto.getCard()) {
                    TravelCard_DTO.Card_DTO cardDto = new TravelCard_DTO.Card_DTO();
                    cardDto.setUrl(card_dto.getUrl());
                    cardDto.setDescription(card_dto.getDescription());
                    cardDto.setId(card_dto.getId());
                    cardDto.setName(card_dto.getName());

                    cardsList.add(cardDto);
                }
            }

            bundle.putParcelableArrayList("travelCardsList", cardsList);
            fragment.setArguments(bundle);

            transaction.replace(R.id.root_frame_travels, fragment);
            transaction.addToBackStack(null);
            if (!getSupportFragmentManager().isDestroyed())
                transaction.commit();
        }
    }

    @Override
    public void btnClickIdentifyPass(String passId, int id, String url) {
        Navigation_WS.verifyPass(passId, id, new VerifyPassListener() {
            @Override
            public void onSuccess(String title, String message, Pass_DTO passDto) {
                WalletActivity.this.passDto = passDto;
                uhOhErrorPasse(true, title, message, url);
            }

            @Override
            public void onError(String title, String message) {
                uhOhErrorPasse(false,title, message, url);
            }
        }, this);
    }

    /**
     * A success shows a title, falling back to the default success text when the title is empty,
     * with no message or buttons. A failure falls back to default title and message texts, adds
     * Try again and Cancel buttons, and passes the info url when there is one. Title and message
     * must be non-null, because isEmpty is called on them.
     */
    private void uhOhErrorPasse(boolean isSuccess, String title, String message, String url) {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            GenericImageWithTwoBtnsFragment fragment = new GenericImageWithTwoBtnsFragment();
            Bundle bundle = new Bundle();
            if (isSuccess) {
                bundle.putString("title", title.isEmpty() ? getString(R.string.success):title);
                bundle.putString("message", "");
                bundle.putString("firstButton", "");
                bundle.putString("secondButton", "");
                bundle.putInt("image", R.drawable.layer_scan_success);
            } else {
                bundle.putString("title", title.isEmpty() ? getString(R.string.uh_oh):title);
                bundle.putString("message", message.isEmpty() ? getString(R.string.unable_complete_card_migration_process_msg):message);
                bundle.putString("firstButton", getString(R.string.try_again));
                bundle.putString("secondButton", getString(R.string.cancel));
                bundle.putInt("image", R.drawable.bg_pass_not_found);
                if (url != null)
                    bundle.putString("url", url);
            }
            fragment.setArguments(bundle);

            transaction.replace(R.id.root_frame_travels, fragment);
            transaction.addToBackStack(null);
            if (!getSupportFragmentManager().isDestroyed())
                transaction.commit();
        }
    }

    @Override
    public void onTryAgainTwoBtnListener() {
        onBackPressed();
    }

    @Override
    public void onCancelTwoBtnListener() {
        // Two pops remove the result fragment and the identify fragment beneath it.
        onBackPressed();
        onBackPressed();
    }

    @Override
    public void onCompletedTwoBtnListener() {
        // The activity is started before the two pops, so the result fragment and the identify
        // fragment close while it opens; its result returns under DATA_INSERTION_CODE.
        Intent intent = new Intent(this, ScanCompletedActivity.class);
        intent.putExtra("cardData", passDto);
        startActivityForResult(intent, DATA_INSERTION_CODE);
        onBackPressed();
        onBackPressed();
    }

    /**
     * Implemented by both pager pages: getBackgroundResource gives the tab strip tint, and update
     * reloads the page after a sign-in.
     */
    public interface WalletActivityListener {
        int getBackgroundResource();

        void update();
    }
}
