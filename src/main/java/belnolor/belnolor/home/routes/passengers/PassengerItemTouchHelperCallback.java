/*
 * Handles drag and swipe gestures on the passenger list and passes the results to an
 * ItemTouchHelperListener: moves become onItemMove and left swipes become onItemDismiss, both with
 * adapter positions. Which gestures are allowed depends on the RecyclerView's layout manager, not
 * on the constructor directions. While a row is swiped, onChildDraw paints a red delete strip
 * behind it, fades the row and translates it; clearView restores full opacity when the gesture
 * ends. The Context supplies colors, the delete label and the dp conversion.
 */
package belnolor.belnolor.home.routes.passengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperListener;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperViewHolder;

public class PassengerItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Uses a predefined alpha constants for this effect
     */
    public static final float ALPHA_FULL = 1.0f;

    /**
     * Receives moves and dismissals as adapter positions taken at the moment of each callback.
     */
    private final ItemTouchHelperListener mAdapter;
    private Context context;

    /**
     * dragDirs and swipeDirs go to SimpleCallback, but getMovementFlags below builds its own
     * flags, so they do not decide which gestures can start.
     */
    public PassengerItemTouchHelperCallback(int dragDirs, int swipeDirs, ItemTouchHelperListener mAdapter, Context context) {
        super(dragDirs, swipeDirs);
        this.mAdapter = mAdapter;
        this.context = context;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {

        // A grid allows drag in all four directions and no swipe. Any other layout manager (the
        // LinearLayoutManager in PassengersActivity) allows a left swipe only and no drag, so the
        // long-press drag enabled below has no drag direction there.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {

            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            // Set movement flags based on the layout manager
            final int dragFlags = 0;
            final int swipeFlags = ItemTouchHelper.LEFT;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {


        // Rows swap only with rows of the same view type; returning false tells ItemTouchHelper
        // that the move did not happen.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        // Runs once the swipe passes the threshold; the adapter is expected to remove the row at
        // this position.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX,
                            float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            Paint p = new Paint();
            // dX is 0 or negative for a left swipe, the only swipe direction allowed; a positive
            // dX skips the red strip and only fades and moves the row.
            if (!(dX > 0)) {
                /* Set your color for negative displacement */
                p.setColor(ContextCompat.getColor(context,R.color.red));

                // Draw Rect with varying left side, equal to the item's right side plus negative displacement dX
                RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                c.drawRect(background, p);

                p.setColor(Color.WHITE);
                p.setAntiAlias(true);
                p.setTextSize(Utils.convertDpToPixel(14));
                String text = context.getString(R.string.delete).toUpperCase();
                // The label is right-aligned 17 dp from the item's right edge, with its baseline
                // half the 14 dp text size below the strip's center. The red strip grows leftward
                // from the right edge as dX becomes more negative, while the text stays in place.
                float xTextWidth = p.measureText(text);
                c.drawText(text,(float) itemView.getRight()- convertDpToPx(17) - xTextWidth,background.centerY() + Utils.convertDpToPixel(14)/2f,p);
            }
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            // Example: a 1000 px row swiped to dX = -250 gets alpha 1 - 250/1000 = 0.75, and it
            // reaches 0 at the full width.
            viewHolder.itemView.setAlpha(alpha);
            // The translation is applied here because super.onChildDraw, which would otherwise
            // move the view, is skipped for swipes.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drags keep the library's default drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    private int convertDpToPx(int dp) {
        // Scales by the horizontal screen dpi over DENSITY_DEFAULT (160), for example 17 dp at
        // xdpi 320 becomes round(17 * 2) = 34 px; the text size uses Utils.convertDpToPixel
        // instead.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // When a drag or swipe starts, the holder is told it is selected if it implements
        // ItemTouchHelperViewHolder; the idle state at the end of a gesture is not passed on here.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // onChildDraw faded the row while it was swiped; it is opaque again once the swipe ends.
        viewHolder.itemView.setAlpha(ALPHA_FULL);
    }
}
