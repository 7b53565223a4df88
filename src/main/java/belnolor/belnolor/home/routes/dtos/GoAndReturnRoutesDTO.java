/*
 * Pairs an outgoing route with its return route, both set by the constructor and replaceable
 * through the setters, with no checks on either value.
 */
package belnolor.belnolor.home.routes.dtos;

import belnolor.belnolor.routes.dto.Route_DTO;

public class GoAndReturnRoutesDTO {

    private Route_DTO goRoute;
    private Route_DTO returnRoute;

    public GoAndReturnRoutesDTO(Route_DTO goRoute, Route_DTO returnRoute) {
        this.goRoute = goRoute;
        this.returnRoute = returnRoute;
    }

    public Route_DTO getGoRoute() {
        return goRoute;
    }

    public void setGoRoute(Route_DTO goRoute) {
        this.goRoute = goRoute;
    }

    public Route_DTO getReturnRoute() {
        return returnRoute;
    }

    public void setReturnRoute(Route_DTO returnRoute) {
        this.returnRoute = returnRoute;
    }
}
