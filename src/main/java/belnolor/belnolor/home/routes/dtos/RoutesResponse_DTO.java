/*
 * Carries a routes result as an outgoing route and a return route, both set by the constructor and
 * replaceable through the setters.
 */
package belnolor.belnolor.home.routes.dtos;

import belnolor.belnolor.routes.dto.Route_DTO;

public class RoutesResponse_DTO {

    private Route_DTO outgoingRoute;
    private Route_DTO returnRoute;

    public RoutesResponse_DTO(Route_DTO outgoingRoute, Route_DTO returnRoute) {
        this.outgoingRoute = outgoingRoute;
        this.returnRoute = returnRoute;
    }

    public Route_DTO getOutgoingRoute() {
        return outgoingRoute;
    }

    public void setOutgoingRoute(Route_DTO outgoingRoute) {
        this.outgoingRoute = outgoingRoute;
    }

    public Route_DTO getReturnRoute() {
        return returnRoute;
    }

    public void setReturnRoute(Route_DTO returnRoute) {
        this.returnRoute = returnRoute;
    }
}
