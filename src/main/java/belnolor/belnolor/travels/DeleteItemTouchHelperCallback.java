/*
 * An ItemTouchHelper callback whose behaviour depends on the layout manager. In a grid, items can
 * be long-press dragged in four directions and reordered through the adapter listener. In any
 * other layout, rows can only be swiped left to be dismissed. While a row is swiped, a red
 * background with a trash icon is painted behind it and the row fades in proportion to the
 * distance; clearView restores full opacity.
 */
package belnolor.belnolor.travels;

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
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperListener;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperViewHolder;

public class DeleteItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback  {
    public static final float ALPHA_FULL = 1.0f;
    /**
     * Receives moves and dismissals as adapter positions.
     */
    private final ItemTouchHelperListener mAdapter;
    private Context context;

    public DeleteItemTouchHelperCallback(int dragDirs, int swipeDirs, ItemTouchHelperListener adapter, Context context) {
        super(dragDirs, swipeDirs);
        mAdapter = adapter;
        this.context = context;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    /**
     * The grid case allows drag in four directions and no swipe; any other layout allows a left
     * swipe and no drag. Because this override returns its own flags, the dragDirs and swipeDirs
     * passed to the constructor do not decide movement here.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = 0;
            final int swipeFlags = ItemTouchHelper.LEFT;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rejects moves between different view types, so items only swap with items of their own
        // type.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Notify the adapter of the move
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // Only the position reaches the adapter; the swipe direction is ignored.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                            boolean isCurrentlyActive) {
        // The default drawing runs first, and the swipe branch then adds its background and sets
        // the row's alpha and translation.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            final View foregroundView = viewHolder.itemView;


            Paint paint = new Paint();
            // The icon is decoded from resources on every draw call during a swipe.
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_trash_white_eva);

            // Red background with a trash icon behind a row swiped to the left
            if(!(dX>0f)){
                paint.setColor(ContextCompat.getColor(context,R.color.danger_500_default));
                // Covers the strip the row has uncovered: with right = 1080 and dX = -200, it
                // spans x 880 to 1080 over the row's height.
                RectF background = new RectF(foregroundView.getRight() + dX,foregroundView.getTop(),foregroundView.getRight(), foregroundView.getBottom());
                c.drawRect(background, paint);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                // The icon sits 62 dp (38 + 24) in from the right edge, and its top is half of 29
                // dp above the strip's vertical center.
                c.drawBitmap(icon, (float) foregroundView.getRight() - convertDpToPx(38) - convertDpToPx(24),background.centerY()-convertDpToPx(29)/2,paint);
            }
            // Opacity falls linearly with distance: a row 1080 px wide swiped by -540 px gets
            // alpha 0.5.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);

            viewHolder.itemView.setTranslationX(dX);

        } else {
            // Non-swipe states such as dragging use only the default drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    private int convertDpToPx(int dp){
        // Scales by horizontal physical density over 160, so an xdpi of 320 turns 24 dp into 48
        // px.
        return Math.round(dp*(context.getResources().getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Holders implementing ItemTouchHelperViewHolder are told when a drag or swipe starts; a
        // return to idle is not reported here.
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
