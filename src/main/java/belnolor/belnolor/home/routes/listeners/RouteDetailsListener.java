/*
 * Callbacks a route details view raises for expanding or collapsing and for per-leg actions, each
 * identified by leg index.
 */
package belnolor.belnolor.home.routes.listeners;

public interface RouteDetailsListener {

    void onExpandCollapse();
    void onTicketClick(int legIndex);
    void seeMore(int legIndex);
    void seeLegAlert(int legIndex);


}
