/*
 * Confirmation screen for ending a micromobility trip: it reuses the start-confirmation layout and
 * fills its three message lines with docking and chain instructions. Done and Back both finish
 * with RESULT_OK and an empty intent, so a caller waiting for a result sees the same outcome
 * either way. Report problem opens MicromobilityReportProblem on top of this screen, forwarding
 * the "reportProblem" parcelable received at launch.
 */
package belnolor.belnolor.home.Micromobility;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class MicromobilityConfirmEnd extends PickActivity {

    /**
     * Set only when the launch intent carries "reportProblem"; while it is null the report screen
     * is opened without that extra.
     */
    private ReportProblem_DTO reportProblemReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micromobility_confirm_start);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View decorView = findViewById(R.id.bottomMainLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, decorView);
        SolidButton positiveTV = findViewById(R.id.positiveTV);
        positiveTV.setButton(R.string.done, SolidButton.TextSize.LARGE);
        GhostButton negativeTV = findViewById(R.id.negativeTV);
        negativeTV.setLabel(R.string.report_problem_, SolidButton.TextSize.LARGE);
        TextView msg1 = findViewById(R.id.msg1TV);
        TextView msg2 = findViewById(R.id.msg2TV);
        TextView msg3 = findViewById(R.id.msg3TV);
        // The third line is made visible here because this screen fills it, unlike the start flow
        // that shares the layout.
        msg3.setVisibility(View.VISIBLE);
        msg1.setText(R.string.place_bike_dock);
        msg2.setText(R.string.secure_chain);
        msg3.setText(R.string.reintroduce_chain);

        if (getIntent().hasExtra("reportProblem"))
            reportProblemReturn = getIntent().getParcelableExtra("reportProblem");

        positiveTV.setOnClickListener((v) -> {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });

        negativeTV.setOnClickListener((v) -> {
            Intent intent = new Intent(MicromobilityConfirmEnd.this, MicromobilityReportProblem.class);
            if (reportProblemReturn != null)
                intent.putExtra("reportProblem", reportProblemReturn);

            // The report screen slides up while this one gets no exit animation, and it stays
            // beneath on the back stack.
            ActivityOptions options = ActivityOptions.makeCustomAnimation(MicromobilityConfirmEnd.this, R.anim.slide_up, R.anim.fade_none);
            startActivity(intent, options.toBundle());
        });
    }

    /**
     * Back counts as confirmation, not cancel, so the caller never receives RESULT_CANCELED from
     * this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
