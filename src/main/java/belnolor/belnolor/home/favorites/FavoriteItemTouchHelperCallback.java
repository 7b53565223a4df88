/*
 * Decides which favorite rows can be dragged or swiped, passes each move and swipe to the
 * listener, and draws the swiped row itself. Permitted directions come from the layout manager and
 * the swipe option. A grid allows drag in four directions and no swipe. A list in EDIT mode allows
 * only a left swipe. A list in DELETE mode allows vertical drag plus a left swipe. Rows of type
 * FavoriteToSetViewHolder never swipe in a list. While a row is swiped, onChildDraw paints a
 * coloured strip with an icon behind it and fades the row; clearView makes it opaque again.
 */
package belnolor.belnolor.home.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import belnolor.belnolor.adapters.FavouriteAdapter;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperListener;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperViewHolder;

/**
 * Callback that manages the swipes of favorite cards.
 */
public class FavoriteItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
    /**
     * Fully opaque.
     */
    public static final float ALPHA_FULL = 1.0f;
    /**
     * Receives the position changes from drags and the position of each swiped row; this class
     * never changes the data itself.
     */
    private final ItemTouchHelperListener mAdapter;
    private Context context;
    /**
     * Public and mutable. It is read again on every getMovementFlags and onChildDraw call, so a
     * change applies from the next gesture or frame.
     */
    public SwipeOption swipeOption;

    public FavoriteItemTouchHelperCallback(int dragDirs, int swipeDirs, ItemTouchHelperListener adapter, Context context, SwipeOption swipeOption) {
        super(dragDirs, swipeDirs);

        mAdapter = adapter;
        this.context = context;
        this.swipeOption = swipeOption;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        if (viewHolder instanceof FavouriteAdapter.FavoriteToSetViewHolder)
            return 0;

        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // For a grid, items can be dragged to any neighbour and swiping is off, whatever
        // swipeOption is.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else if (swipeOption == SwipeOption.EDIT) {
            // Swipe Direction is left
            return makeMovementFlags(0, viewHolder instanceof FavouriteAdapter.FavoriteToSetViewHolder ? 0 : ItemTouchHelper.LEFT);
        } else {
            // Swipe Direction is left
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, viewHolder instanceof FavouriteAdapter.FavoriteToSetViewHolder ? 0 : ItemTouchHelper.LEFT);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // A row can only trade places with a row of the same view type. Returning false leaves
        // both rows where they are.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // The listener reorders its data. Returning true tells ItemTouchHelper the move took
        // place.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The same callback runs for both swipe options; what a dismissal means is left to the
        // listener.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            Paint p = new Paint();

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.icon_edit);

            // A negative dX is a left swipe. At dX of 0 the strip has zero width but the icon is
            // still drawn.
            if (!(dX > 0)) {
                p.setColor(ContextCompat.getColor(context, swipeOption == SwipeOption.EDIT ? R.color.colorAccent : R.color.red));
                // The strip runs from the right edge back by the swiped distance, for example from
                // 880 to 1080 when dX is -200 on a row ending at 1080.
                RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                c.drawRect(background, p);
                p.setColor(Color.WHITE);
                p.setAntiAlias(true); // set to false to disable antialiasing
                // The icon is placed with its left edge 17dp + 24dp in from the right edge and
                // centred vertically, assuming a 24dp-tall icon. The same edit icon is used for
                // both options.
                c.drawBitmap(icon, (float) itemView.getRight() - convertDpToPx(17) - convertDpToPx(24), background.centerY() - convertDpToPx(24) / 2, p);
            }

            // Fades linearly with the swiped share of the width, for example dX -270 on a 1080px
            // row gives 1 - 0.25 = 0.75.
            final float alpha = ALPHA_FULL - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // The row is moved here instead of by super, so the default swipe drawing does not
            // also run.
            viewHolder.itemView.setTranslationX(dX);

        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Helper.
     *
     * @param dp Display density independent pixels
     * @return Pixels.
     */
    private int convertDpToPx(int dp) {
        // Scales by the physical horizontal dpi over 160, for example xdpi 480 turns 24dp into
        // 72px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe notifies the holder; the return to idle is not passed
        // on here.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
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

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipe is on for every row here, yet getMovementFlags still limits each row's directions.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press starts a drag wherever the movement flags permit one.
        return true;
    }

    /**
     * EDIT paints the swipe strip in the accent colour; every other value paints it red.
     */
    public enum SwipeOption {
        EDIT, DELETE
    }

}
