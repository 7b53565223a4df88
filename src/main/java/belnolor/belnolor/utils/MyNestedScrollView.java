/*
 * One flag gates both touch paths. While it is false, the view neither intercepts nor handles
 * touches, so they go to its children or to its parents instead.
 */
package belnolor.belnolor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView that can ignore the user's touches, for content that is only scrolled from
 * code (scrollTo, smoothScrollTo).
 */
public class MyNestedScrollView extends NestedScrollView {

    private boolean enableScrolling = true;

    public MyNestedScrollView(Context context) {
        super(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits: when scrolling is disabled the parent method is never called. It
        // then never starts tracking a drag, and returning false leaves the gesture to the
        // children.
        return enableScrolling && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enableScrolling && super.onTouchEvent(ev);
    }
}
