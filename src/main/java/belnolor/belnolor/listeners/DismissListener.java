package belnolor.belnolor.listeners;

/**
 * A single callback through which a component tells its host it was dismissed.
 */
public interface DismissListener {

    void onDismiss();
}
