/*
 * Draws a divider line below each visible RecyclerView row except the last one shown, spanning the
 * list's width inside its left and right padding. The line is drawn over the rows, starting at
 * each child's bottom plus its bottom margin, and is as tall as the drawable's intrinsic height.
 */
package belnolor.belnolor.utils;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecorationWithoutLastItem extends RecyclerView.ItemDecoration{

    private Drawable mDivider;

    public DividerItemDecorationWithoutLastItem(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stopping at childCount - 2 skips the last attached child. With zero or one child the
        // loop does not run.
        for (int i = 0; i <= childCount - 2; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
