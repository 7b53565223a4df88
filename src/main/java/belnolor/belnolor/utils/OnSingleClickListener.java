/*
 * Forwards a click to onSingleClick only if more than five seconds have passed since the last
 * forwarded click.
 */
package belnolor.belnolor.utils;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 5000;

    private long mLastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {

        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        Log.d("onSingleClick","Single click elspased time: "+elapsedTime);

        // The check is inclusive, so a click exactly 5000 ms later is dropped; since
        // mLastClickTime starts at 0, so is any click in the first 5000 ms of uptime.
        if (elapsedTime <= MIN_CLICK_INTERVAL){
            return;
        }

        mLastClickTime = currentClickTime;

        onSingleClick(v);

        Log.d("onSingleClick","Clicked");
    }
}
