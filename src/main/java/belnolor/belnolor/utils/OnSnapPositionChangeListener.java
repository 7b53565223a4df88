package belnolor.belnolor.utils;

/**
 * Implementers receive the new index each time the snapped item changes.
 */
public interface OnSnapPositionChangeListener {
    /**
     * Called when snap position is changed.
     *
     * @param position new snap position
     */
    void onSnapPositionChange(int position);
}
