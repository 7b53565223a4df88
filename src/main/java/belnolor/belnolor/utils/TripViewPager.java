/*
 * A ViewPager that reports horizontal drags to a SwipeListener while leaving paging itself to the
 * base class. onInterceptTouchEvent records the x position where a touch went down. On each move
 * beyond the system touch slop in a direction the pager can follow, it calls onSwiped, so one
 * gesture can trigger it several times. Up and cancel events are never intercepted.
 */
package belnolor.belnolor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class TripViewPager extends ViewPager{


    private SwipeListener mListener;
    /**
     * Field initializers run after the ViewPager constructor, so getContext already works here.
     * mSlop is how many pixels a touch must travel before it counts as a drag.
     */
    ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
    private int mSlop = viewConfiguration.getScaledTouchSlop();
    private float mDownX = 0;
    private boolean mStartDrag = false;

    public TripViewPager(@NonNull Context context) {
        super(context);
    }

    public TripViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeListener(SwipeListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Save the start place
                mDownX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // Check if we can move pager left or right
                if (calculateDistanceX(ev) > mSlop && ((mDownX < ev.getX() && getCurrentItem() != 0)
                        || (mDownX > ev.getX() && getAdapter() != null && getCurrentItem()
                        != getAdapter().getCount() - 1) )&& mListener != null) {
                            Log.d("TripViewPager","ONSWIPED ");
                            mListener.onSwiped();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Returning false here lets children keep the end of the gesture; super is not
                // consulted for these two actions.
                return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Method that calculate horizontal movement
     *
     * @param ev touch event
     * @return horizontal distance
     */
    private int calculateDistanceX(MotionEvent ev) {
        // Absolute horizontal distance from the down point, truncated to an int: down at 100.0 and
        // now at 130.7 give 30.
        return (int) (Math.max(mDownX, ev.getX()) - Math.min(mDownX, ev.getX()));
    }


    public interface SwipeListener {
        void onSwiped();
    }
}
