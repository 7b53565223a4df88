/*
 * Callbacks for a routes request: the route list, a response code with its VolleyError, or a
 * request exception.
 */
package belnolor.belnolor.communication;

import com.android.volley.VolleyError;

import java.util.List;

import belnolor.belnolor.routes.dto.Route_DTO;

public interface RoutesWSListener {

    void setRoutes(List<Route_DTO> routes);

    void onError(String responseCode, VolleyError error);

    void onRequestError(String nullPointerExceptionResponse, Exception e);
}
