/*
 * Endpoints under rmmSupportTab return support page details and build history from
 * RmmSupportService. Each response is labelled with its own versioned vendor media type. Endpoints
 * call the service through the getter, so a service set through the setter is used.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.rmm.server.api.v1.service.RmmSupportService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path(value = "rmmSupportTab")

public class RmmSupportController {
    
    @Context
    private SecurityContext securityContext;
    
    private RmmSupportService rmmSupportService = new RmmSupportService();
    
    @GET
    @Produces("application/supportTabResponse.v1+json")
    public Map getSupportPageDetails() throws APIException
    {
        return getRmmSupportService().getSupportPageDetails();
    }
    
    /**
     * Exceptions from the service pass to the JAX-RS runtime unchanged.
     */
    @GET
    @Path("buildHistory")
    @Produces("application/buildHistoryResponse.v1+json")
    public List getBuildHistory() throws Exception {
        return getRmmSupportService().getBuildHistory();
    }

    /**
     * @return the rmmSupportService
     */
    public RmmSupportService getRmmSupportService() {
        return rmmSupportService;
    }

    /**
     * @param rmmSupportService the rmmSupportService to set
     */
    public void setRmmSupportService(RmmSupportService rmmSupportService) {
        this.rmmSupportService = rmmSupportService;
    }
}
