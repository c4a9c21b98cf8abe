// Stand-in for the host server's API responses: the 400 answer for a missing header.
package com.me.dc.common.api.response;

import com.adventnet.i18n.I18N;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class DCAPIResponse {

    public static Response missingHeaderErrorResponse(String headerName) {
        JSONObject error = new JSONObject().put("errorCode", DCAPIErrorCodes.INSUFFICIENT_DATA)
                .put("errorMsg", I18N.getMsg("dc.rest.api_header_missing", new Object[] {headerName}));
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(error.toString()).build();
    }
}
