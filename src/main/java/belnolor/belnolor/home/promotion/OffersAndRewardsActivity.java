/*
 * Shows either offers and rewards fetched from the service or a list of already-claimed offers
 * passed in the launching intent, both in one RecyclerView. When the intent carries
 * "promoClaimed", the screen works as a picker: the user ticks one checkbox, and Continue returns
 * the list to the caller with assume-use flags set from that position on. Otherwise it loads
 * offers through PromotionsWS_DAL, clears the new tag on ids recorded in the "Offers" preferences,
 * and opens details, claims or a share sheet depending on each offer's status. Back navigation
 * either returns to the caller or, when "yourBoolName" is true, opens MainActivity.
 */
package belnolor.belnolor.home.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.home.promotion.adapters.OfferesAndRewardsAdapter;
import belnolor.belnolor.home.promotion.controllers.ClaimOffersListener;
import belnolor.belnolor.home.promotion.controllers.ClickListener;
import belnolor.belnolor.home.promotion.controllers.GetOffersAndRewardsListener;
import belnolor.belnolor.home.promotion.dtos.Description_DTO;
import belnolor.belnolor.home.promotion.dtos.OffersAndRewards_DTO;
import belnolor.belnolor.home.promotion.dtos.Promotions_DTO;
import belnolor.belnolor.home.trip.dtos.ClaimedOffersAndRewards_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.UiUtils;

/**
 * Inherits the EXTRA_* keys from PromotionActivity and overrides clear and saveId, so that both
 * write to this class's own preferences field rather than the parent's "campaigns" file.
 */
public class OffersAndRewardsActivity extends PromotionActivity {

    /**
     * Name of the preferences file in which viewed offer ids are stored as boolean keys.
     */
    public static String OFFERS = "Offers";
    private LinearLayout loadingLayout;
    private RecyclerView offerAndRewardRV;
    private boolean isConnected = true;
    private Toolbar toolbar;
    public SharedPreferences preferences;
    private LinearLayout emptyLayout;
    /**
     * Single-selection state for the claimed-offers picker; positionLastPressed stays -1 until the
     * first checkbox tick, and Continue stays disabled until then.
     */
    private CheckBox lastCheckBoxPressed;
    private int positionLastPressed = -1;
    /**
     * Whether this list is empty decides which mode setAdapter builds, so it must stay empty in
     * picker mode.
     */
    private ArrayList<OffersAndRewards_DTO> offersAndRewardsList = new ArrayList<>();
    private ArrayList<ClaimedOffersAndRewards_DTO> claimedOffersAndRewardsList = new ArrayList<>();
    private ArrayList<Description_DTO> descriptions = new ArrayList<>();
    private LinearLayout applyLayout;
    private CheckBox checkBox;
    private LinearLayout checkBoxLayout;
    private Button continueTV;
    /**
     * Set from the "yourBoolName" extra; when true, back goes to MainActivity instead of the
     * previous screen.
     */
    Boolean backOpensMain = false;
    private Promotions_DTO promotions;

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

    @Override
    public void clear() {
        // Removes every stored id, so all offers show their new tag again on the next load; commit
        // writes synchronously before returning.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

    }

    @Override
    public void saveId(int id) {
        // The id becomes the key, so id 42 is stored as "42" = true; getPromotions reads the same
        // key to drop the new tag.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(String.valueOf(id), true);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first and does its own setup on its layout; the
        // setContentView below then replaces that content with this screen's layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_and_rewards);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Only an explicit boolean extra changes the back behaviour; a missing extra leaves the
        // default of false.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("yourBoolName")) {
            backOpensMain = getIntent().getExtras().getBoolean("yourBoolName");
        }
        setSupportActionBar(toolbar);
        // Both branches show the same up arrow; only the else branch wires the navigation click to
        // onBackPressed.
        if (backOpensMain) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
            }
        } else {


            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
                toolbar.setNavigationOnClickListener(v -> onBackPressed());
            }
        }
        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);
        // Must be assigned before any load or tap, because getPromotions and saveId read and write
        // through this field.
        preferences = getSharedPreferences(OFFERS, MODE_PRIVATE);
        loadingLayout = findViewById(R.id.loadingLayout);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        offerAndRewardRV = findViewById(R.id.offerAndRewardRV);
        offerAndRewardRV.setLayoutManager(mLayoutManager);
        offerAndRewardRV.setItemAnimator(new DefaultItemAnimator());

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
        offerAndRewardRV.setLayoutAnimation(controller);
        emptyLayout = findViewById(R.id.emptyLayout);
        applyLayout = findViewById(R.id.applyLayout);
        checkBox = findViewById(R.id.checkBox);
        checkBoxLayout = findViewById(R.id.checkBoxLayout);
        continueTV = findViewById(R.id.continueTV);
        // Continue starts disabled and the apply bar starts hidden; only picker mode shows the
        // bar, and only a checkbox tick enables Continue.
        continueTV.setEnabled(false);
        applyLayout.setVisibility(View.INVISIBLE);

        // The loading view stays visible until setAdapter, a fetch callback or the empty branch
        // below hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        // Picker mode: offersAndRewardsList is still empty here, so the setAdapter call below
        // takes the claimed-offers branch.
        if (getIntent().hasExtra("promoClaimed")) {
            claimedOffersAndRewardsList = getIntent().getExtras().getParcelableArrayList("promoClaimed");
            if (claimedOffersAndRewardsList != null && claimedOffersAndRewardsList.size() > 0) {
                emptyLayout.setVisibility(View.INVISIBLE);
                applyLayout.setVisibility(View.VISIBLE);
                setAdapter();

                continueTV.setOnClickListener(view -> {
                    // Mark the selected offer and those after it as used
                    for (int i = 0; i < claimedOffersAndRewardsList.size(); i++) {
                        claimedOffersAndRewardsList.get(i).setAssumeUse(true);
                    }
                    // For example, with four items and positionLastPressed 2, items 0 and 1 end up
                    // false and items 2 and 3 true.
                    for (int i = 0; i < claimedOffersAndRewardsList.size(); i++) {
                        if (i < positionLastPressed) {
                            claimedOffersAndRewardsList.get(i).setAssumeUse(false);
                        }
                    }
                    // An anonymous Intent subclass whose initializer block puts the list under the
                    // same "promoClaimed" key it was read from, so the caller gets back the flags
                    // it passed in.
                    Intent returnIntent = new Intent() {
                        {
                            putExtra("promoClaimed", claimedOffersAndRewardsList);
                        }
                    };
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                });

            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }
        } else {
            // No claimed list was passed, so the screen loads offers from the service instead.
            getPromotions();
        }

    }

    private void getPromotions() {
        // Nothing is requested while isConnected is false, and the loading view then stays
        // visible.
        if (isConnected) {
            PromotionsWS_DAL.getInstance(this).getOfferAndRewards(new GetOffersAndRewardsListener() {
                @Override
                public void onGetOffersAndRewards(ArrayList<OffersAndRewards_DTO> offersAndRewards_dtos) {
                    // The service result replaces the list, so the size check below and setAdapter
                    // see only the new data.
                    offersAndRewardsList = offersAndRewards_dtos;
                    loadingLayout.setVisibility(View.GONE);
                    for (OffersAndRewards_DTO offersAndRewards_dto : offersAndRewardsList) {
                        // An id already saved by saveId clears the new tag; for example, offer 7
                        // that was opened earlier finds key "7" true and shows no tag.
                        if (preferences.getBoolean(String.valueOf(offersAndRewards_dto.getId()), false)) {
                            offersAndRewards_dto.setNewTag(false);
                        }
                    }
                    if (offersAndRewardsList.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {

                        setAdapter();
                    }
                }

                @Override
                public void onGetOffersAndRewardsFail(String errorMessage) {
                    // On failure the empty view is shown, and the list keeps its earlier contents.
                    loadingLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);

                }
            }, this);
        }
    }

    private void getCampaignsFromBackend() {
        descriptions.add(new Description_DTO("Starts", "September 1, 2022, 9:00"));
        descriptions.add(new Description_DTO("Expires", "October 12, 2022, 9:00"));
        descriptions.add(new Description_DTO("Valid Days & Times", "Weekdays from 6:00 - 23:00"));
        descriptions.add(new Description_DTO("Payment method", "Mastercard"));
        descriptions.add(new Description_DTO("Number of trips", "2/2"));
        descriptions.add(new Description_DTO("Valid Operator", "Fertagus "));
        setAdapter();
    }

    /**
     * Builds one of two adapters: the service offers list if it has entries, otherwise the
     * claimed-offers picker, or the empty view if there is no claimed list either.
     */
    private void setAdapter() {
        OfferesAndRewardsAdapter campaignsAdapter;
        if (offersAndRewardsList.size() > 0) {
            // A row tap opens the offer's detail screen with request code 636, then saves the id
            // so the new tag is gone on the next load.
            campaignsAdapter = new OfferesAndRewardsAdapter(offersAndRewardsList, pos -> {
                Intent intent = new Intent(this, CampaignDetailActivity.class);
                intent.putExtra(EXTRA_OFFERS_AND_REWARDS, offersAndRewardsList.get(pos));
                startActivityForResult(intent, 636);
                saveId(offersAndRewardsList.get(pos).getId());
            }, new ClickListener() {
                @Override
                public void onPositionClicked(int position) {
                    // For TO_CLAIM offers, the status value is sent as the claim request; an
                    // already-claimed answer shows an info dialog with only an OK action.
                    if (offersAndRewardsList.get(position).getStatus().getType() == OffersAndRewards_DTO.Status.Type.TO_CLAIM) {
                        PromotionsWS_DAL.getInstance(OffersAndRewardsActivity.this).claimOfferAndRewards(new ClaimOffersListener() {
                            @Override
                            public void onClaimOffers() {
                                finish();
                                overridePendingTransition(0, 0);
                                // Finishes and restarts with the same intent, and therefore the
                                // same extras, with transitions suppressed, so the list reloads
                                // with the updated claim state.
                                startActivity(getIntent());
                                overridePendingTransition(0, 0);
                            }

                            @Override
                            public void onClaimOffersFail(String errorMessage) {

                            }

                            @Override
                            public void onClaimOffersAlreadyClaimed() {
                                DialogUtils.showDefaultInfoDialog(OffersAndRewardsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                    @Override
                                    public void onPositiveClick() {

                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                }, getString(R.string.offer_already_claimed), getString(R.string.offer_already_claimed_msg), null, getString(R.string.ok), "", false, true);
                            }
                        }, OffersAndRewardsActivity.this, offersAndRewardsList.get(position).getStatus().getValue());
                    }
                    // TO_GIVE and PENDING_CLAIM offers share their status value as plain text
                    // through the system share sheet; the checks are separate ifs, so at most one
                    // of them acts for a given status type.
                    if (offersAndRewardsList.get(position).getStatus().getType() == OffersAndRewards_DTO.Status.Type.TO_GIVE
                            || offersAndRewardsList.get(position).getStatus().getType() == OffersAndRewards_DTO.Status.Type.PENDING_CLAIM) {
                        String status = offersAndRewardsList.get(position).getStatus().getValue();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, status);
                        intent.setType("text/plain");
                        startActivity(intent);
                    }
                    Log.d("LOG", "LOg");
                }

                @Override
                public void onPositionClicked(int position, CheckBox checkBox) {

                }

                @Override
                public void onPositionClicked(int position, RadioButton radioButton) {

                }

            });
            offerAndRewardRV.setAdapter(campaignsAdapter);
            emptyLayout.setVisibility(View.INVISIBLE);

        } else {
            if (claimedOffersAndRewardsList != null) {
                // Picker mode: the row-tap listener does nothing, and selection is handled
                // entirely through the checkbox callback below.
                campaignsAdapter = new OfferesAndRewardsAdapter(position -> {

                }, new ClickListener() {
                    @Override
                    public void onPositionClicked(int position) {
                    }

                    @Override
                    public void onPositionClicked(int position, CheckBox checkBox) {
                        // Any tick enables Continue, including the first one.
                        continueTV.setEnabled(true);
                        // The first tick only records the box and its position, with nothing to
                        // uncheck.
                        if (lastCheckBoxPressed == null) {
                            lastCheckBoxPressed = checkBox;
                            positionLastPressed = position;
                        }

                        // A tick on a different row unchecks the previously recorded box and
                        // records the new one; for example, ticking row 1 then row 3 unchecks row
                        // 1 and leaves positionLastPressed at 3, while ticking row 3 again changes
                        // nothing.
                        if (position != positionLastPressed) {
                            lastCheckBoxPressed.setChecked(false);
                            positionLastPressed = position;
                            lastCheckBoxPressed = checkBox;
                        }
                    }

                    @Override
                    public void onPositionClicked(int position, RadioButton radioButton) {
                    }

                }, claimedOffersAndRewardsList);
                offerAndRewardRV.setAdapter(campaignsAdapter);
                emptyLayout.setVisibility(View.INVISIBLE);

                loadingLayout.setVisibility(View.GONE);
            } else {
                // A null claimed list, such as from an extra of the wrong type, shows the empty
                // view.
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
        // Hides the loading view on every path, including the empty ones.
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The slide transition below applies to both branches, whether going to MainActivity or
        // back to the previous screen.
        if (backOpensMain) {
            Intent intent = new Intent(OffersAndRewardsActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
