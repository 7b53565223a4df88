/*
 * Screen that loads usage instructions through Micromobility_Info_WS and lays them out as a
 * vertical stack of styled text views. onCreate registers the activity as the service singleton's
 * how-to-use listener, shows a loading layout and requests content for the partner id from the
 * "reportProblem" extra, or -1 without one. The service answers through onSuccess, which inflates
 * one TextView per entry and chains them top to bottom, or onGenericError, which shows a dialog
 * that closes the screen. Both callbacks hide the loading layout.
 */
package belnolor.belnolor.home.Micromobility;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class MicromobilityHowToUse extends PickActivity
        implements Micromobility_Info_WS.MicromobilityListenerHowToUse {

    /**
     * Shared instance from getInstance; the listener must be set before the request so the
     * callbacks reach this activity.
     */
    private Micromobility_Info_WS micromobility_ws;
    private ConstraintLayout constraintLayout;
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micromobility_how_to_use);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View decorView = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, decorView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            toolbar.setNavigationOnClickListener((clickedView) -> {
                onBackPressed();
            });
        }

        ReportProblem_DTO reportProblemReturn = null;
        if (getIntent().hasExtra("reportProblem"))
            reportProblemReturn = getIntent().getParcelableExtra("reportProblem");

        micromobility_ws = Micromobility_Info_WS.getInstance(MicromobilityHowToUse.this);
        micromobility_ws.setListenerHowToUse(MicromobilityHowToUse.this);
        SolidButton gotItTextView = findViewById(R.id.positiveTV);
        gotItTextView.setButton(R.string.got_it, SolidButton.TextSize.LARGE);

        gotItTextView.setOnClickListener((clickedView) -> {
            onBackPressed();
        });

        constraintLayout = findViewById(R.id.constraintLayout_);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        // The partner id string is parsed as an int; a non-numeric id throws NumberFormatException
        // here.
        micromobility_ws.micromobilityHowToUse(reportProblemReturn != null ? Integer.parseInt(reportProblemReturn.getPartnerId()) : -1);
    }

    @Override
    public void onGenericError() {
        loadingLayout.setVisibility(View.GONE);

        DialogUtils.showDefaultInfoDialog(MicromobilityHowToUse.this, getLayoutInflater(),
                getString(R.string.error_ocurred_title),
                getString(R.string.error_try_again),
                new DialogUtils.PositiveDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        finish();
                    }
                });
    }

    @Override
    public void onSuccess(ArrayList<HowToUse_Dto> howToUseList) {
        ConstraintSet constraintSet = new ConstraintSet();

        // Holds each generated view id by list position so the next view can be attached to the
        // bottom of the one before it; it has room for 50 entries.
        int[] constraints = new int[50];
        int count = 0;
        for (HowToUse_Dto howToUse : howToUseList) {
            TextView textView;
            // SEMIBOLD and BOLD pick their own layouts; any other style falls back to the regular
            // text view.
            if (howToUse.getStyle().equals(HowToUse_Dto.Style.SEMIBOLD)) {
                textView = (TextView) getLayoutInflater().inflate(R.layout.semi_bold_textview, null);
                textView.setText(howToUse.getText());
            } else if (howToUse.getStyle().equals(HowToUse_Dto.Style.BOLD)) {
                textView = (TextView) getLayoutInflater().inflate(R.layout.bold_textview, null);
                textView.setText(howToUse.getText());
            } else {
                textView = (TextView) getLayoutInflater().inflate(R.layout.regular_textview, null);
                textView.setText(howToUse.getText());
            }

            // ConstraintSet addresses views by id, and an inflated view with no parent has none,
            // so each gets a fresh generated id.
            textView.setId(View.generateViewId());
            constraints[count] = textView.getId();
            // Index 0 puts the view first among the children, which only affects drawing order;
            // vertical position comes from the constraints.
            constraintLayout.addView(textView, 0);

            // Chain each text view below the previous one
            constraintSet.clone(constraintLayout);
            // With three entries, the first is pinned 16 px below the layout top, the second 16 px
            // below the first, the third 16 px below the second; cloning each pass keeps earlier
            // connections.
            if (count == 0) {
                constraintSet.connect(textView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 16);
            } else {
                constraintSet.connect(textView.getId(), ConstraintSet.TOP, constraints[count - 1], ConstraintSet.BOTTOM, 16);
            }
            constraintSet.applyTo(constraintLayout);

            count++;
        }

        loadingLayout.setVisibility(View.GONE);
    }
}
