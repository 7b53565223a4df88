/*
 * A NestedScrollView that never takes touches from its children. It still feeds each down, move,
 * up and cancel event to its own scroll handling, so it scrolls while the children keep receiving
 * the gesture.
 */
package belnolor.belnolor.travels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class CustomScrollView extends NestedScrollView {
    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Feeds the gesture to the scroll handling without ever intercepting it from the children.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                super.onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_UP :
                super.onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE :
                super.onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(ev);
            // ACTION_CANCEL is forwarded and then falls through to default; any other action is
            // not forwarded.
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always reports the event as consumed, so this view keeps receiving the rest of the
        // gesture.
        super.onTouchEvent(ev);
        return true;
    }
}
