/*
 * Lists active promotions fetched through PromotionsWS_DAL and offers a card that opens
 * OffersAndRewardsActivity. onResume registers a connectivity receiver and fetches promotions
 * whenever the list is still empty; onPause unregisters the receiver, and
 * isConnectionReceiverRegistered keeps the two calls paired. Viewed promotion ids are stored as
 * boolean keys in the "campaigns" preferences so that a reload clears their new tag. isConnected,
 * updated by checkConnectionInternet, decides whether a fetch is attempted.
 */
package belnolor.belnolor.home.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.home.promotion.adapters.SavedPromotionsAdapter;
import belnolor.belnolor.home.promotion.controllers.GetPromotionsListener;
import belnolor.belnolor.home.promotion.dtos.Description_DTO;
import belnolor.belnolor.home.promotion.dtos.Promotions_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Also the base class of OffersAndRewardsActivity, which reuses its EXTRA keys and overrides clear
 * and saveId.
 */
public class PromotionActivity extends PickActivity {
    public PromotionActivity () {

    }
    /**
     * Intent extra keys under which a promotion or an offer is passed to CampaignDetailActivity.
     */
    protected static final String EXTRA_PROMO = "promo";
    protected static final String EXTRA_OFFERS_AND_REWARDS = "offer";
    private RecyclerView campaignsRV;
    private CardView offerAndRewardCV;
    private TextView activeCampaignsTV;
    private ArrayList<Promotions_DTO> promotionsAvailable = new ArrayList<>();
    private ArrayList<Description_DTO> descriptions = new ArrayList<>();
    private boolean isConnected = true;
    public SharedPreferences preferences;
    private boolean mIsStateAlreadySaved = false;
    private boolean hasPromotions = false;
    public static String CAMPAIGNS = "campaigns";
    private View loadingLayout;
    private boolean isConnectionReceiverRegistered = false;

    /**
     * Every connectivity broadcast re-evaluates isConnected; the receiver exists only between
     * onResume and onPause.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();

        }
    };

    /**
     * Counts as connected when either the mobile or the Wi-Fi network reports CONNECTED. Otherwise
     * it sets isConnected false and checks again every 5000 ms until one connects. Reconnecting
     * does not start a fetch; the next onResume does that.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected) {
                    isConnected = true;
                }
                System.out.println("CONNECTED TO WIFI AQUII");
            } else {

                isConnected = false;
                final Handler handler = new Handler();
                handler.postDelayed(this::checkConnectionInternet, 5000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        // Removes every stored promotion id, so all promotions show the new tag again on the next
        // fetch.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

    }

    public void saveId(int id) {
        // Stores the id as a string key, so promotion 12 becomes "12" = true, which getPromotions
        // then reads.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(String.valueOf(id), true);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_promotions);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);
        preferences = getSharedPreferences(CAMPAIGNS, MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Uses a close icon instead of a back arrow, and the navigation click goes through
            // onBackPressed.
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        offerAndRewardCV = findViewById(R.id.offerAndRewardCV);
        activeCampaignsTV = findViewById(R.id.activeCampaignsTV);
        loadingLayout = findViewById(R.id.loadingLayout);
        // The offers card launches OffersAndRewardsActivity with request code 626 and no extras,
        // so that screen loads offers from the service.
        offerAndRewardCV.setOnClickListener(v -> {
            Intent intent = new Intent(PromotionActivity.this, OffersAndRewardsActivity.class);
            startActivityForResult(intent, 626);
        });


        // No data is loaded here; the first fetch happens in onResume once the receiver is
        // registered.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        campaignsRV = findViewById(R.id.campaignsRV);
        campaignsRV.setLayoutManager(mLayoutManager);
        campaignsRV.setItemAnimator(new DefaultItemAnimator());
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
        campaignsRV.setLayoutAnimation(controller);

    }

    private void getPromotions() {
        // Skipped entirely while isConnected is false, in which case the loading view stays as it
        // is.
        if (isConnected) {
            PromotionsWS_DAL.getInstance(this).getPromotions(new GetPromotionsListener() {
                @Override
                public void onGetPromotions(ArrayList<Promotions_DTO> promotions_dtos) {
                    promotionsAvailable = promotions_dtos;

                    for (Promotions_DTO promotions_dto : promotionsAvailable) {
                        // Promotions whose id was saved by saveId lose their new tag before the
                        // adapter is built.
                        if (preferences.getBoolean(String.valueOf(promotions_dto.getId()), false)) {
                            promotions_dto.setNewTag(false);
                        }
                    }

                    setAdapter();
                }

                @Override
                public void onGetPromotionsFail(String errorMessage) {
                    // Failure only hides the loading view; the list stays empty, so the next
                    // onResume tries again.
                    loadingLayout.setVisibility(View.GONE);

                }
            }, this);
        }
    }

    private void setAdapter() {
        SavedPromotionsAdapter campaignsAdapter;
        // With no promotions, the header and loading view are hidden and no adapter is set, so the
        // list area stays blank.
        if (promotionsAvailable.size() > 0) {
            hasPromotions = true;
            // A tap opens the detail screen with request code 666, then records the id as viewed.
            campaignsAdapter = new SavedPromotionsAdapter(promotionsAvailable, pos -> {
                Intent intent = new Intent(this, CampaignDetailActivity.class);
                intent.putExtra(EXTRA_PROMO, promotionsAvailable.get(pos));
                startActivityForResult(intent, 666);
                saveId(promotionsAvailable.get(pos).getId());
            });
            loadingLayout.setVisibility(View.GONE);
            campaignsRV.setAdapter(campaignsAdapter);
            activeCampaignsTV.setVisibility(View.VISIBLE);
        } else {
            activeCampaignsTV.setVisibility(View.GONE);
            hasPromotions = false;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration and unregistration are paired through the flag, so a pause without a
        // matching resume never unregisters twice.
        mIsStateAlreadySaved = true;

        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(internetReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsStateAlreadySaved = false;

        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter mFilter = new IntentFilter();
            // Listens for the system connectivity-change broadcast so that checkConnectionInternet
            // runs on each network change.
            mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, internetReceiver, mFilter, false);
        }

        // Fetches on the first resume and again on any later resume while the list is null or
        // empty, for example after a failed request.
        if (promotionsAvailable == null || promotionsAvailable.size() == 0) {
            getPromotions();
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

}
