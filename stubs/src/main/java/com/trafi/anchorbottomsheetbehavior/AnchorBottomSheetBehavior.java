// Stand-in for com.trafi's AnchorBottomSheetBehavior (not served), on top of Material's BottomSheetBehavior: the
// anchored state is STATE_HALF_EXPANDED, with the sheet's top at the anchor offset (px from the parent's top).
// Layouts name it as app:layout_behavior="com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior".
package com.trafi.anchorbottomsheetbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class AnchorBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    private int anchorOffset;

    public AnchorBottomSheetBehavior() {
    }

    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <V extends View> AnchorBottomSheetBehavior<V> from(@NonNull V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams))
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorBottomSheetBehavior))
            throw new IllegalArgumentException("The view is not associated with AnchorBottomSheetBehavior");
        return (AnchorBottomSheetBehavior<V>) behavior;
    }

    /** Where the anchored sheet's top sits, in px from the top of the parent. */
    public void setAnchorOffset(int anchorOffset) {
        this.anchorOffset = anchorOffset;
        // Material ignores STATE_HALF_EXPANDED while fitting to contents, so the anchor needs this
        // off.
        setFitToContents(false);
    }

    public void addBottomSheetCallback(@NonNull BottomSheetCallback callback) {
        addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                callback.onStateChanged(bottomSheet, newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                callback.onSlide(bottomSheet, slideOffset);
            }
        });
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        int height = parent.getHeight();
        // The stub only maps the offset onto Material's half-expanded ratio: parent 2000 px,
        // offset 500 gives 0.75, top 500 px down; an offset of 0 or at least the parent's height
        // keeps Material's ratio.
        if (anchorOffset > 0 && height > anchorOffset) setHalfExpandedRatio(1f - (float) anchorOffset / height);
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
