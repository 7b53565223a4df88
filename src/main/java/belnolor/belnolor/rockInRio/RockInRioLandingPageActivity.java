/*
 * Shows a full-screen landing screen of three page layouts, each resized to the display height,
 * with text links that open web pages and a close image that finishes the activity. onCreate sets
 * the window flags, measures the display once, and then posts a task that applies that height to
 * every page once the view hierarchy is attached. Every link goes through showRiRPage, which hands
 * its address to Utils.openUrl.
 */
package belnolor.belnolor.rockInRio;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.Utils;

public class RockInRioLandingPageActivity extends PickActivity {

    private ConstraintLayout firstPageLayout;
    private LinearLayout secondPageLayout, thirdPageLayout;
    private TextView lineupTV, learnMoreTV, buyTV, donateTV, termsTV, faqTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rir_landing);
        // Lets the layout extend under the status bar and stay stable as system bars show or hide,
        // and asks for dark status bar icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // The display is measured only once, here. The posted task below reads this captured
        // value, so a later rotation does not resize the pages.
        ScreenResolution resolution = deviceDimensions();

        firstPageLayout = findViewById(R.id.firstPageLayout);
        secondPageLayout = findViewById(R.id.secondPageLayout);
        thirdPageLayout = findViewById(R.id.thirdPageLayout);

        // Each page fills the whole screen height
        firstPageLayout.post(() -> {
            // The cast assumes each page's parent is a LinearLayout. Any other parent type would
            // throw ClassCastException when this task runs.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstPageLayout.getLayoutParams();
            layoutParams.height = resolution.height;
            firstPageLayout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) secondPageLayout.getLayoutParams();
            layoutParams2.height = resolution.height;
            secondPageLayout.setLayoutParams(layoutParams2);

            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) thirdPageLayout.getLayoutParams();
            layoutParams3.height = resolution.height;
            thirdPageLayout.setLayoutParams(layoutParams3);
        });


        final ImageView closeIV = findViewById(R.id.closeIV);
        closeIV.setOnClickListener(view -> finish());

        lineupTV = findViewById(R.id.lineupTV);
        // Five of the six links open rir_url. Only buyTV opens rir_tickets_url.
        lineupTV.setOnClickListener(view -> showRiRPage(getResources().getString(R.string.rir_url)));

        learnMoreTV = findViewById(R.id.learnMoreTV);
        learnMoreTV.setOnClickListener(view -> showRiRPage(getResources().getString(R.string.rir_url)));

        buyTV = findViewById(R.id.buyTV);
        buyTV.setOnClickListener(view -> showRiRPage(getResources().getString(R.string.rir_tickets_url)));

        donateTV = findViewById(R.id.donateTV);
        donateTV.setOnClickListener(view -> showRiRPage(getResources().getString(R.string.rir_url)));

        faqTV = findViewById(R.id.faqTV);
        faqTV.setOnClickListener(view -> showRiRPage(getResources().getString(R.string.rir_url)));

        termsTV = findViewById(R.id.termsTV);
        termsTV.setOnClickListener(view -> showRiRPage(getResources().getString(R.string.rir_url)));
    }

    /**
     * Passes -1 as the second argument of Utils.openUrl, with this activity as the context.
     */
    private void showRiRPage(String pageUrl) {
        Utils.openUrl(pageUrl, -1, this);
    }

    ScreenResolution deviceDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point with the display width and height in pixels for the current
        // rotation.
        display.getSize(size);
        return new ScreenResolution(size.x, size.y);
    }

    private class ScreenResolution {
        int width, height;

        public ScreenResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
