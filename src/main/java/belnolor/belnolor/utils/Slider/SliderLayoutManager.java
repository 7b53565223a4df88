/*
 * Items are scaled and faded by their distance from the list's padded centre after each completed
 * layout and each horizontal scroll. The item nearest that centre is reported through the callback
 * once the list goes idle. Selection reports begin only after onAttachedToWindow has registered
 * the scroll listener. Both scaleDownView and notifyCentreItem measure from the same centre.
 */
package belnolor.belnolor.utils.Slider;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout of a horizontal picker wheel: items shrink and fade as they move away from the centre,
 * and when scrolling stops the item nearest the centre is reported as selected.
 */
public class SliderLayoutManager extends LinearLayoutManager {

    /**
     * Told the adapter position of the item that came to rest at the centre.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private static final float MIN_SCALE = 0.7f;

    private RecyclerView recyclerView;
    private OnItemSelectedListener callBack;

    /**
     * Called on every scroll state change but acts only on idle, which follows the end of a drag
     * or fling.
     */
    private final RecyclerView.OnScrollListener idleListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                notifyCentreItem();
            }
        }
    };

    public SliderLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setCallBack(OnItemSelectedListener callBack) {
        this.callBack = callBack;
    }

    /**
     * Remembers the list and listens for it to stop scrolling. Calling it again for the same list
     * does not add a second listener.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Removing the listener from the previously remembered list first means a manager moved to
        // another list stops reporting for the old one.
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(idleListener);
        }
        recyclerView = view;
        recyclerView.addOnScrollListener(idleListener);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        scaleDownView();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        if (getOrientation() == HORIZONTAL) {
            scaleDownView();
        }
        return scrolled;
    }

    private float centreOfList() {
        return getOrientation() == HORIZONTAL
                ? (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f
                : (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
    }

    private float centreOf(View child) {
        return getOrientation() == HORIZONTAL
                ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
    }

    private void scaleDownView() {
        // mid is half the full size, padding included, and is the distance at which an item
        // reaches its smallest size. A view not yet measured has mid 0 and returns early, which
        // also avoids dividing by zero below.
        float mid = getOrientation() == HORIZONTAL ? getWidth() / 2f : getHeight() / 2f;
        if (mid <= 0) {
            return;
        }
        float centre = centreOfList();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            // Example: width 1000 with no padding gives mid 500. An item centred at 750 gets ratio
            // 0.5 and scale 1 - 0.3 * 0.5 = 0.85. From 500 px away on, it stays at 0.7.
            float ratio = Math.min(1f, Math.abs(centre - centreOf(child)) / mid);
            float scale = 1f - (1f - MIN_SCALE) * ratio;
            child.setScaleX(scale);
            child.setScaleY(scale);
            // Alpha uses the same value, so the farthest items are drawn at 70% opacity.
            child.setAlpha(scale);
        }
    }

    private void notifyCentreItem() {
        if (callBack == null || getChildCount() == 0) {
            return;
        }
        float centre = centreOfList();
        View nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            float distance = Math.abs(centre - centreOf(child));
            // Strict less-than keeps the earlier child when two are equally far from the centre.
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        if (nearest != null) {
            // getPosition turns the child view into its adapter position, which is the number the
            // listener receives.
            callBack.onItemSelected(getPosition(nearest));
        }
    }
}
