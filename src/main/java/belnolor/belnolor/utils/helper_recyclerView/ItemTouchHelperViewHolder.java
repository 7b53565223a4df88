package belnolor.belnolor.utils.helper_recyclerView;

/**
 * View holder side of drag and swipe: told when its row is picked up.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();
}
