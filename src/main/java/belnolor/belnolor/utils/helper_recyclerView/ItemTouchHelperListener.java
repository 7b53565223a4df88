package belnolor.belnolor.utils.helper_recyclerView;

/**
 * Adapter side of drag and swipe: an ItemTouchHelper callback reports moves and dismissals here.
 */
public interface ItemTouchHelperListener {

    /**
     * An item was dragged from one adapter position to another.
     *
     * @return true when the adapter moved the item
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * The item at this adapter position was swiped away.
     */
    void onItemDismiss(int position);
}
