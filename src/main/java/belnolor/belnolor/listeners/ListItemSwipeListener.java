package belnolor.belnolor.listeners;

/**
 * Adds a swipe callback by position to the inherited click callback.
 */
public interface ListItemSwipeListener extends ListItemClickListener {

    void onSwiped(int position);
}
