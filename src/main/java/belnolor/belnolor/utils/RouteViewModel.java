/*
 * Holds an outbound route and a return route in one process-wide instance returned by getInstance,
 * so any code that calls getInstance reads and writes the same Route_DTO references.
 */
package belnolor.belnolor.utils;

import androidx.lifecycle.ViewModel;

import belnolor.belnolor.routes.dto.Route_DTO;

public class RouteViewModel extends ViewModel {

    /**
     * Created lazily under the class lock; this instance is separate from any RouteViewModel
     * obtained through a ViewModelProvider.
     */
    private static RouteViewModel instance;

    public static synchronized RouteViewModel getInstance() {
        if (instance == null) {
            instance = new RouteViewModel();
        }
        return instance;
    }

    public Route_DTO route;
    public Route_DTO returnRoute;

    public Route_DTO getRoute() {
        return route;
    }

    public void setRoute(Route_DTO route) {
        this.route = route;
    }

    public Route_DTO getReturnRoute() {
        return returnRoute;
    }

    public void setReturnRoute(Route_DTO returnRoute) {
        this.returnRoute = returnRoute;
    }
}
