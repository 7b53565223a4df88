/*
 * Shows a full-screen notice whose continue button opens AcceptTermsActivity with a fade
 * transition and then finishes. Because it finishes, pressing back from the terms screen does not
 * return here.
 */
package belnolor.belnolor.onBoarding.termsConditions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.PickActivity;

public class UpdateActivity extends PickActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);

        // These flags let the content draw behind the system bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        SolidButton continueBtn = findViewById(R.id.continueBtn);
        continueBtn.setButton(R.string.continue_, SolidButton.TextSize.LARGE, SolidButton.Type.WHITE);

        continueBtn.setOnClickListener(view -> {
            startActivity(new Intent(this, AcceptTermsActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        });
    }
}
