/*
 * Shows a detail screen for either a promotion or an offer/reward passed in the launching intent,
 * filling the same title, body and image views from whichever one is present. A promotion may get
 * a learn-more button that opens its first share link in a browser. An offer hides the conditions
 * views, lists its description items in the RecyclerView and sets the action button from its
 * status. Claimed shows an applied note instead of the button, to-claim calls the claim service
 * and reloads this screen on success, and to-give shares the status value as text. Closing or
 * going back returns RESULT_OK to the caller.
 */
package belnolor.belnolor.home.promotion;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.promotion.adapters.CampaignDetailsAdapter;
import belnolor.belnolor.home.promotion.controllers.ClaimOffersListener;
import belnolor.belnolor.home.promotion.dtos.Description_DTO;
import belnolor.belnolor.home.promotion.dtos.OffersAndRewards_DTO;
import belnolor.belnolor.home.promotion.dtos.Promotions_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class CampaignDetailActivity extends PromotionActivity {

    private TextView titleTV,bodyTV,conditionsTV,termsConditionsTV,appliedTV;
    private ImageView closeBtnIV;
    private View bottomSheetDialog,availableTV,bottomSheet;
    private ImageView image;
    private RecyclerView detailsDescriptionRV;
    /**
     * Starts empty so setAdapter always has a list; replaced by the offer's list only when that
     * list has items.
     */
    private ArrayList<Description_DTO> descriptionList = new ArrayList<>();
    private OffersAndRewards_DTO offersAndRewards;
    /**
     * Takes precedence over offersAndRewards when both extras are present, because the offer
     * branch is an else-if.
     */
    private Promotions_DTO promotions;
    private SolidButton positiveBtn;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_details);
        View rootView = findViewById(R.id.root);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this,R.color.whiteColor,rootView,true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        detailsDescriptionRV = findViewById(R.id.detailsDescriptionRV);
        detailsDescriptionRV.setLayoutManager(layoutManager);
        detailsDescriptionRV.setItemAnimator(new DefaultItemAnimator());
        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(this,R.anim.layout_animation_fall_down);
        detailsDescriptionRV.setLayoutAnimation(controller);
        // Either extra may be missing; with neither, the views keep their layout defaults and only
        // the close button and an empty list are set up.
        if (getIntent().hasExtra("promo")){
            promotions = getIntent().getExtras().getParcelable("promo");
        }
        if (getIntent().hasExtra("offer")){
            offersAndRewards = getIntent().getExtras().getParcelable("offer");
        }

        closeBtnIV = findViewById(R.id.closeBtnIV);
        availableTV = findViewById(R.id.availableTV);
        bodyTV = findViewById(R.id.bodyTV);
        titleTV = findViewById(R.id.titleTV);
        conditionsTV = findViewById(R.id.conditionsTV);
        termsConditionsTV = findViewById(R.id.termsConditionsTV);
        image = findViewById(R.id.imageIV);
        positiveBtn = findViewById(R.id.positiveBtn);
        bottomSheet = findViewById(R.id.bottomSheet);
        appliedTV = findViewById(R.id.appliedTV);


        if (promotions != null){
            if (promotions.getTitle() != null){
                titleTV.setText(promotions.getTitle());
            }
            if (promotions.getConditions() != null){
                conditionsTV.setText(promotions.getConditions());
            }
            if (promotions.getDescription() != null){
                // A description of exactly three lines is shown as the first line followed by the
                // third as a bullet, dropping the middle one; e.g. "Save\n-\nValid today" becomes
                // "Save \n\n• Valid today". Any other line count shows the text as is.
                String[] splitDesc = promotions.getDescription().split("\\n");
                if (splitDesc.length == 3){
                    bodyTV.setText(String.format("%s \n\n\u2022 %s", splitDesc[0], splitDesc[2]));
                }else {
                    bodyTV.setText(promotions.getDescription());
                }
            }
            if (promotions.getPhotoUrl() != null){
                // Repeats the lookup made above and yields the same view.
                image = findViewById(R.id.imageIV);
                Utils.downloadPhoto(promotions.getPhotoUrl(),image,this,-1,false);
            } else if (promotions.getTitle()!= null && promotions.getTitle().contains("50")){
                image = findViewById(R.id.imageIV);
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_promotions_background_tall));
            }
            // The button is wired only when the first share action exists, has a value, and its
            // type's option name matches MORE; otherwise it keeps its layout text and gets no
            // listener here.
            if (promotions.getShare() != null && !promotions.getShare().isEmpty() &&
                    promotions.getShare().get(0) != null && promotions.getShare().get(0).getValue() != null &&
                    promotions.getShare().get(0).getType() != null &&
                    promotions.getShare().get(0).getType().getNameForOption() == Promotions_DTO.Action.Type.MORE.getNameForOption()){
                positiveBtn.setText(R.string.learn_more);
                positiveBtn.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promotions.getShare().get(0).getValue()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Prefer Chrome, fall back to any browser
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        intent.setPackage(null);
                        startActivity(intent);
                    }
                });

            }

        } else if (offersAndRewards != null){
            // Both conditions views are hidden for offers.
            conditionsTV.setVisibility(View.GONE);
            termsConditionsTV.setVisibility(View.GONE);
            // The list and its heading appear only when the offer has at least one description
            // item; getDescriptionContentList must not return null here, since size() is called on
            // it.
            if (offersAndRewards.getDescriptionContentList().size() > 0){
                detailsDescriptionRV.setVisibility(View.VISIBLE);
                availableTV.setVisibility(View.VISIBLE);
            }
            if (offersAndRewards.getName() != null){
                titleTV.setText(offersAndRewards.getName());
            }
            if (offersAndRewards.getDescription() != null){
                bodyTV.setText(offersAndRewards.getDescription());
            }
            if (offersAndRewards.getPhotoUrl() != null){
                image = findViewById(R.id.imageIV);
                Utils.downloadPhoto(offersAndRewards.getPhotoUrl(),image,this,-1,false);
            }
            if (offersAndRewards.getDescriptionContentList().size() > 0){
                descriptionList = offersAndRewards.getDescriptionContentList();
            }
            // Status is matched by integer option value; a status matching none of the three types
            // leaves the button with its layout text and no listener.
            if (offersAndRewards.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.CLAIMED.getIntForOption()){
                // Peek height is fixed at 545 pixels for the claimed layout, which replaces the
                // button, conditions and body with a centered title and the applied note.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(545);
                positiveBtn.setVisibility(View.GONE);
                appliedTV.setVisibility(View.VISIBLE);
                titleTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                appliedTV.setText(getResources().getString(R.string.applied_for_trip));
                conditionsTV.setVisibility(View.GONE);
                bodyTV.setVisibility(View.GONE);
            }else if (offersAndRewards.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.TO_CLAIM.getIntForOption()){
                positiveBtn.setText(R.string.offer_and_reward_to_claim);
                positiveBtn.setOnClickListener(v -> {
                    // Sends the status value as the claim argument; the listener reports success,
                    // failure, or that the offer was already claimed.
                    PromotionsWS_DAL.getInstance(this).claimOfferAndRewards(new ClaimOffersListener() {
                        @Override
                        public void onClaimOffers() {
                            // Restart the activity to show the claimed state
                            finish();
                            // Zero-duration transitions around finish and the relaunch with the
                            // same intent keep the reload from animating.
                            overridePendingTransition(0, 0);
                            startActivity(getIntent());
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onClaimOffersFail(String result) {

                        }

                        @Override
                        public void onClaimOffersAlreadyClaimed() {
                            // Only informs the user; both button callbacks do nothing, so the
                            // dialog just closes.
                            DialogUtils.showDefaultInfoDialog(CampaignDetailActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {

                                }
                                @Override
                                public void onNegativeClick() {

                                }
                            }, getString(R.string.offer_already_claimed), getString(R.string.offer_already_claimed_msg), null, getString(R.string.ok), "", false, true);
                        }

                    }, this, offersAndRewards.getStatus().getValue());

                });
            } else if (offersAndRewards.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.TO_GIVE.getIntForOption()){
                positiveBtn.setText(R.string.offer_and_reward_to_share);
                positiveBtn.setOnClickListener(v -> {

                    // For offers to give, the status value is the text shared; ACTION_SEND with
                    // text/plain lets the user pick any app that accepts plain text.
                    final String codeToShare = offersAndRewards.getStatus().getValue();

                    final Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);

                    sendIntent.putExtra(Intent.EXTRA_TEXT, codeToShare);
                    sendIntent.setType("text/plain");

                    startActivity(sendIntent);

                });
            }
        }

        // Closing goes through onBackPressed so the result and exit animation match the system
        // back action.
        closeBtnIV.setOnClickListener(v -> onBackPressed());

        setAdapter();

    }

    /**
     * Called once at the end of onCreate after descriptionList is settled, so promotions get an
     * empty list; row clicks are ignored.
     */
    private void setAdapter() {
        CampaignDetailsAdapter campaignDetailsAdapter = new CampaignDetailsAdapter(descriptionList, position -> {

        });
        detailsDescriptionRV.setAdapter(campaignDetailsAdapter);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK; the slide animation then replaces the default exit transition.
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
