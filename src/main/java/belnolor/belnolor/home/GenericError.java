/*
 * Shows a server-sent title and message with up to two buttons, all taken from the Errors
 * parcelable in the "error" extra. Without that extra, the screen closes at once. Both buttons go
 * through onAction with their own action string. onAction may open the error's single link in a
 * viewer, and it always finishes the screen.
 */
package belnolor.belnolor.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;

/**
 * Full-screen message sent by the server (a "full_screen_message" error), passed as the Errors
 * extra "error". Each button opens the error's link when its action is "open_url", and every
 * button closes the screen. A button without a label is hidden.
 */
public class GenericError extends AppCompatActivity {

    private Errors errors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_error);

        errors = getIntent().getParcelableExtra("error");

        TextView titleTV = findViewById(R.id.titleTV);
        TextView msgTV = findViewById(R.id.msgTV);
        SolidButton btn1 = findViewById(R.id.btn1);
        GhostButton btn2 = findViewById(R.id.btn2);

        // The views are looked up first, but when there is no error none of them is filled.
        if (errors == null) {
            finish();
            return;
        }

        titleTV.setText(errors.getTitle());
        msgTV.setText(errors.getMessage());

        // A null or empty label hides the button, so a message with no labels offers no button and
        // can only be closed with back.
        if (errors.getBtn1() == null || errors.getBtn1().isEmpty()) {
            btn1.setVisibility(View.GONE);
        } else {
            btn1.setButton(SolidButton.TextSize.LARGE);
            btn1.setText(errors.getBtn1());
            btn1.setOnClickListener(v -> onAction(errors.getBtn1Action()));
        }

        if (errors.getBtn2() == null || errors.getBtn2().isEmpty()) {
            btn2.setVisibility(View.GONE);
        } else {
            btn2.setLabel(errors.getBtn2(), SolidButton.TextSize.LARGE);
            btn2.setOnClickListener(v -> onAction(errors.getBtn2Action()));
        }
    }

    private void onAction(String action) {
        // Both buttons share the same link. Any other action, or a missing or empty link, just
        // closes the screen.
        if ("open_url".equals(action) && errors.getLink() != null && !errors.getLink().isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(errors.getLink())));
        }
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
