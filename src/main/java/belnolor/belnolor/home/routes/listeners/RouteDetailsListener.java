package belnolor.belnolor.home.routes.listeners;

/**
 * Callbacks a route details view sends back to its host.
 */
public interface RouteDetailsListener {

    void onExpandCollapse();
    void onTicketClick(int pass);
    void seeMore(int pass);
    void seeLegAlert(int arg);


}
