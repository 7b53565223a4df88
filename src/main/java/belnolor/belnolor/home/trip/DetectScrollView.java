/*
 * Callback contract that reports one boolean about touch scrolling on a scroll view.
 */
package belnolor.belnolor.home.trip;

public interface DetectScrollView {
    void detectTouchScrollView (boolean touchScroll);
}
