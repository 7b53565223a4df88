/*
 * Confirmation screen shown after a micromobility trip starts, offering Done or Report problem. It
 * reads the optional "reportProblem" and "activeMicro" parcelables from its launch intent. Done
 * and Back share onBackPressed, which returns to MainActivity with "openBottomSheet" set and the
 * active trip, if any, then finishes. Report problem opens MicromobilityReportProblem and forwards
 * the report data.
 */
package belnolor.belnolor.home.Micromobility;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class MicromobilityConfirmStart extends PickActivity {

    private ReportProblem_DTO reportProblem;
    /**
     * Handed on to MainActivity on exit; when the launch intent lacks "activeMicro", MainActivity
     * only receives the openBottomSheet flag.
     */
    private ActiveMicromobility_DTO activeMicromobility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micromobility_confirm_start);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View decorView = findViewById(R.id.bottomMainLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, decorView);

        if (getIntent().hasExtra("reportProblem"))
            reportProblem = getIntent().getParcelableExtra("reportProblem");
        if (getIntent().hasExtra("activeMicro"))
            activeMicromobility = getIntent().getParcelableExtra("activeMicro");

        SolidButton positiveTV = findViewById(R.id.positiveTV);
        positiveTV.setButton(R.string.done, SolidButton.TextSize.LARGE);
        GhostButton negativeTV = findViewById(R.id.negativeTV);
        negativeTV.setLabel(R.string.report_problem_, SolidButton.TextSize.LARGE);

        positiveTV.setOnClickListener((v) -> {
            // Done delegates to onBackPressed so both exits follow one path back to MainActivity.
            onBackPressed();
        });

        negativeTV.setOnClickListener((v) -> {
            Intent intent = new Intent(MicromobilityConfirmStart.this, MicromobilityReportProblem.class);
            if (reportProblem != null)
                intent.putExtra("reportProblem", reportProblem);
            ActivityOptions options = ActivityOptions.makeCustomAnimation(MicromobilityConfirmStart.this, R.anim.slide_up, R.anim.fade_none);
            startActivity(intent, options.toBundle());
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MicromobilityConfirmStart.this, MainActivity.class);
        intent.putExtra("openBottomSheet", true);

        if (activeMicromobility != null)
            intent.putExtra("activeMicro", activeMicromobility);

        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has everything above
        // it finished and receives this intent through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing after startActivity keeps this screen off the back stack even when no
        // MainActivity existed and a new one was started.
        finish();
    }
}
