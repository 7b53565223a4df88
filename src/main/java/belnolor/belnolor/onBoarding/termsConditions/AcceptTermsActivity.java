/*
 * Shows the terms-acceptance screen and saves the user's choice for the terms version taken from
 * R.string.terms_version. onCreate loads the user's stored agreement for that version, or starts a
 * new one. When the embedded bottom-sheet fragment reports a button click, the activity stamps the
 * agreement as agreed or "not now", saves it and finishes with RESULT_OK or RESULT_CANCELED. The
 * fragment calls onReady once its views are laid out. onReady then sizes the sheet from measured
 * heights and keeps the fragment's options row aligned with the sheet's visible bottom edge, both
 * at rest and while the sheet slides.
 */
package belnolor.belnolor.onBoarding.termsConditions;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Date;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.TermsAgreement_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetFragment;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;
import belnolor.belnolor.utils.ViewUtils;

public class AcceptTermsActivity extends PickActivity
        implements SimpleBottomSheetFragment.SimpleBottomSheetListener {

    /**
     * Stays null until the success callback of getTermsAgreement runs, and both click handlers do
     * nothing while it is null.
     */
    private TermsAgreement_DTO agreement;
    private AcceptTermsBottomSheetFragment bottomSheetFrag;
    private FrameLayout bottomSheetContainer;
    private BottomSheetBehavior behavior;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_accept_terms);
        final View view = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(
                this,
                R.color.transparent,
                view);


        // The fragment is declared in the layout, so it can be looked up by id only after
        // setContentView, and the cast requires that id to hold an AcceptTermsBottomSheetFragment.
        bottomSheetFrag = (AcceptTermsBottomSheetFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bottomSheetFrag);
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);


        final String termsVersion = getString(R.string.terms_version);
        // getCurrentUser() is dereferenced directly, so a signed-in user is required. If a stored
        // document exists it is deserialized; otherwise a new agreement for termsVersion is built
        // with its other two fields null. If the lookup fails, the activity finishes without
        // setting a result.
        Firebase_DAL.getInstance().getTermsAgreement(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                termsVersion,
                documentSnapshot -> {
                    if(documentSnapshot.exists())
                        agreement = documentSnapshot.toObject(TermsAgreement_DTO.class);
                    else agreement = new TermsAgreement_DTO(termsVersion, null, null);

                },
                e -> finish());
    }


    @Override
    public void onPositiveClick(){
        if(agreement != null){
            // The timestamp pairs the current time with the device's time-zone id. RESULT_OK is
            // set and the activity finishes only inside the update callback, so the screen stays
            // open until the save reports back.
            agreement.setAgreedRaw(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
            Firebase_DAL.getInstance().updateTermsAgreement(FirebaseAuth.getInstance().getCurrentUser().getUid(), agreement, ()->{
                setResult(Activity.RESULT_OK);
                finish();
            });
        }
    }

    @Override
    public void onNegativeClick(){
        if(agreement != null){
            // Records a "not now" timestamp instead of an agreed one. The activity then finishes
            // with RESULT_CANCELED, again only after the update callback runs.
            agreement.setNotNowRaw(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
            Firebase_DAL.getInstance().updateTermsAgreement(FirebaseAuth.getInstance().getCurrentUser().getUid(), agreement, ()->{
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
        }

    }

    /**
     * Called by the fragment after the first global layout of its options row, so the measured
     * heights used below are already set.
     */
    @Override
    public void onReady(){
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        final CoordinatorLayout.LayoutParams bottomSheetContainerLayoutParams = (CoordinatorLayout.LayoutParams) bottomSheetContainer.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int windowHeight = displayMetrics.heightPixels;

        // When the status bar is taller than 24dp, its height is added to the display height. The
        // resulting finalBottomSheetHeight is the reference bottom edge for all options-row
        // positioning below.
        if(ViewUtils.getStatusBarHeight(AcceptTermsActivity.this) > Utils.convertDpToPixel(24))
            windowHeight +=  ViewUtils.getStatusBarHeight(AcceptTermsActivity.this);

            final int finalBottomSheetHeight = windowHeight;
            // The 100 ms delay lets pending layout passes finish before measured heights are read.
            findViewById(R.id.updateTermsTV).postDelayed(new Runnable() {
                @Override
                public void run() {
                    int maxBottomHeight = getMaxBottomHeight();
                    int bottomSheetHeight = bottomSheetFrag.getTotalHeightPx();

                    // Example: with content totalling 1200px and a maximum of 900px, the peek
                    // height becomes 900 and the options row gets elevation. When the content
                    // fits, the peek height equals the content height and no elevation is added.
                    if (bottomSheetHeight > maxBottomHeight) {
                        behavior.setPeekHeight(maxBottomHeight);
                        bottomSheetFrag.setOptionsElevation();
                    }
                    else{
                        behavior.setPeekHeight(bottomSheetHeight);
                    }
                    // The container height is the content height, capped at the reference window
                    // height.
                    bottomSheetContainerLayoutParams.height = Math.min(bottomSheetHeight, finalBottomSheetHeight);
                    bottomSheetFrag.getOptionsLayout().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The expression reduces to peekHeight minus the options-row height,
                            // so the row's bottom meets the peek line. Example: peek 900 and
                            // options 200 give y = 700. A zero duration makes the move immediate.
                            bottomSheetFrag.getOptionsLayout().animate().y(finalBottomSheetHeight - (finalBottomSheetHeight - behavior.getPeekHeight()) - bottomSheetFrag.getOptionsLayout().getHeight()).setDuration(0).start();
                            Log.d("AcceptTermsActivity", "OnReady: windowWeight: " + finalBottomSheetHeight +
                                    " behavior.getPeekHeight(): " + behavior.getPeekHeight() +
                                    " optionsLayout: " + bottomSheetFrag.getOptionsLayout().getHeight() +
                                    "\nY: " + (finalBottomSheetHeight - (finalBottomSheetHeight - behavior.getPeekHeight()) - bottomSheetFrag.getOptionsLayout().getHeight()));
                        }
                    }, 100);

                    // The mutated layout params are applied in a post; setLayoutParams makes the
                    // new height take effect in the next layout.
                    bottomSheetContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            bottomSheetContainer.setLayoutParams(bottomSheetContainerLayoutParams);
                        }
                    });
                }
            }, 100);

        

        // A non-hideable sheet cannot be swiped fully off screen.
        behavior.setHideable(false);

        behavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                        // bottomSheet.getY() is the sheet's top, so the reference height minus
                        // getY() is the visible sheet height. Example: window 2000 and top 1100
                        // leave 900 visible; with options 200, y = 700, which matches the resting
                        // position computed above.
                        bottomSheetFrag.getOptionsLayout().animate().y(finalBottomSheetHeight - bottomSheet.getY() - bottomSheetFrag.getOptionsLayout().getHeight()).setDuration(0).start();
                        Log.d("AcceptTermsActivity", "onSlide: windowWeight: " + finalBottomSheetHeight +
                                " bottomSheet.getY(): " + bottomSheet.getY() +
                                " optionsLayout: " + bottomSheetFrag.getOptionsLayout().getHeight() +
                                "\nY: " + (finalBottomSheetHeight - bottomSheet.getY() - bottomSheetFrag.getOptionsLayout().getHeight())  );

                    }

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {

                    }
                });
    }

    //Max height for bottom sheet in px
    private int getMaxBottomHeight(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int windowHeight = displayMetrics.heightPixels;
        int heightMargins = (int) Utils.convertDpToPixel(44);
        int updateTitleHeight = findViewById(R.id.updateTermsTV).getMeasuredHeight();
        int updateSubtitleHeight = findViewById(R.id.updateTermsTitleTV).getMeasuredHeight();
        int updateSubtitleMargin = (int) Utils.convertDpToPixel(8);

        // Subtracts 44dp of margins, both header text heights and an 8dp gap from the display
        // height. The result is never below 180dp. Measured heights read as 0 before layout, which
        // is why this is called from the delayed runnable.
        int maxBottomHeight = windowHeight - (heightMargins + updateTitleHeight + updateSubtitleHeight+updateSubtitleMargin);
        return Math.max(maxBottomHeight, (int) Utils.convertDpToPixel(180));
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button finishes without setting a result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
