package belnolor.belnolor.listeners;

/**
 * Reports a click on a list item, identified by its integer position.
 */
public interface ListItemClickListener {

    void onClick(int position);
}
