package belnolor.belnolor.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the items of a linear list. Along the list, the first item starts edgeSpacing from the
 * list's start, the last ends edgeSpacing before its end, and neighbours are betweenSpacing apart.
 * Across the list every item gets spacing on both sides. displayMode is HORIZONTAL (0) or
 * VERTICAL (1), the LinearLayoutManager orientation values.
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int spacing;
    private final int edgeSpacing;
    private final int betweenSpacing;
    private final int displayMode;

    /**
     * The list's ends get the same spacing as the cross axis.
     */
    public EqualSpacingItemDecoration(int spacing, int betweenSpacing, int displayMode) {
        this(spacing, spacing, betweenSpacing, displayMode);
    }

    public EqualSpacingItemDecoration(int spacing, int edgeSpacing, int betweenSpacing, int displayMode) {
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
        this.betweenSpacing = betweenSpacing;
        this.displayMode = displayMode;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int itemCount = state.getItemCount();
        int start = position == 0 ? edgeSpacing : betweenSpacing;
        int end = position == itemCount - 1 ? edgeSpacing : 0;

        if (displayMode == VERTICAL) {
            outRect.set(spacing, start, spacing, end);
        } else {
            outRect.set(start, spacing, end, spacing);
        }
    }
}
