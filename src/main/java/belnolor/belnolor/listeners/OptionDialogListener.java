package belnolor.belnolor.listeners;

/**
 * Reports which option was chosen in a dialog, together with an item position.
 */
public interface OptionDialogListener {

    void onClick(int option, int position);
}
