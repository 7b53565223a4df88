package belnolor.belnolor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider for a row of chips: in a HORIZONTAL list the divider keeps its own height and is
 * centred on each item, instead of spanning the whole list, and none follows the last chip.
 * Other orientations draw as MyDividerItemDecoration does.
 */
public class MyHorizontalDividerItemDecoration extends MyDividerItemDecoration {

    public MyHorizontalDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mOrientation != HORIZONTAL) {
            super.onDraw(c, parent, state);
            return;
        }
        if (mDivider == null) {
            return;
        }
        int dividerHeight = mDivider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerAfter(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int centreY = (child.getTop() + child.getBottom()) / 2;
            int top = dividerHeight > 0 ? centreY - dividerHeight / 2 : child.getTop();
            int bottom = dividerHeight > 0 ? top + dividerHeight : child.getBottom();
            int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            mDivider.setBounds(left, top, left + mDivider.getIntrinsicWidth(), bottom);
            mDivider.draw(c);
        }
    }
}
