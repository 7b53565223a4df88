package belnolor.belnolor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView whose touch scrolling can be switched off. While it is off, a drag over the
 * view tells the listener instead (the trip screen expands the legs container then). Scrolling
 * from code, such as smoothScrollTo, still works.
 */
public class LockableNestedScrollView extends NestedScrollView {

    public interface LockedScrollListener {
        void onLockedScroll();
    }

    private boolean scrollingEnabled = true;
    private LockedScrollListener listener;

    public LockableNestedScrollView(Context context) {
        super(context);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    public void setListener(LockedScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                notifyLocked();
            }
            // Children keep their clicks while locked.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                notifyLocked();
            }
            // Taking the down event keeps the moves of the gesture coming here.
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        return super.onTouchEvent(ev);
    }

    private void notifyLocked() {
        if (listener != null) {
            listener.onLockedScroll();
        }
    }
}
