/*
 * JAX-RS resource under "rmm" that exposes managed-endpoint operations over versioned vendor media
 * types. Each method passes its inputs to one shared EndpointsService and returns the result, so
 * the counting, listing and deletion logic lives in that service.
 */
package com.me.rmm.license.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.rmm.license.api.v1.service.EndpointsService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("rmm")
public class EndpointsController {
    /**
     * Each resource object creates its own service instance at construction; the service is not
     * injected.
     */
    private EndpointsService endpointsService = new EndpointsService();

    @Context
    private SecurityContext securityContext;
    @Context
    ContainerRequestContext requestContext;

    /**
     * Takes no body or parameters and returns the service's map as the licenseUsageStatus
     * response.
     */
    @POST
    @Path("managedEndpoints")
    @Produces("application/licenseUsageStatus.v1+json")
    public Map updateEndpointsCountDetails() throws Exception {
        return endpointsService.updateEndpointsCountDetails();
    }

    /**
     * Always answers 200 with the service's map, so failures reach the client only as a thrown
     * DCAPIException.
     */
    @PUT
    @Path("managedEndpoints")
    @Consumes("application/managedEndpointsDetails.v1+json")
    @Produces("application/managedEndpoints.v1+json")
    public Response updateEndpointsCount(Map detailsMap) throws DCAPIException {
        Map responseMap = endpointsService.updateEndpointsCount(detailsMap);

        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    /**
     * Primitive int query parameters default to 0 when omitted, so a missing pageNo or pageSize
     * reaches the service as 0. Absent String filters arrive as null.
     */
    @GET
    @Path("opManager/endpoints")
    @Produces("application/endpointsList.v1+json")
    public List getManagedEndpointsDetails(@QueryParam("pageNo") int pageNo, @QueryParam("pageSize") int pageSize, @QueryParam("endpointTypeID") String endpointTypeID, @QueryParam("customerID") String customerID, @QueryParam("endpointDisplayName") String endpointDisplayName, @QueryParam("sortOrder") String sortOrder) throws Exception {
        return endpointsService.getOPMManagedEndpointsDetails(pageNo, pageSize, endpointTypeID, customerID, endpointDisplayName, sortOrder);
    }

    /**
     * Copies the three delete flags into the request body map before the call, overwriting any
     * keys of the same name the client sent. inverseDelete is passed as its own argument instead.
     * With no flags given, isDeleteAll is true and the others are false.
     */
    @DELETE
    @Path("endpoints")
    @Consumes("application/endpointsList.v1+json")
    @Produces("application/deleteStatus.v1+json")
    public Map getManagedEndpointsCount(@DefaultValue("false") @QueryParam("inverseDelete") Boolean inverseDelete, @DefaultValue("true") @QueryParam("isDeleteAll") Boolean isDeleteAll, @DefaultValue("false") @QueryParam("deleteMgmtEndpoints") Boolean deleteMgmtEndpoints, @DefaultValue("false") @QueryParam("deleteMonitoringEndpoints") Boolean deleteMonitoringEndpoints, Map deleteMap) throws Exception {
        deleteMap.put("isDeleteAll", isDeleteAll);
        deleteMap.put("deleteMgmtEndpoints", deleteMgmtEndpoints);
        deleteMap.put("deleteMonitoringEndpoints", deleteMonitoringEndpoints);
        return endpointsService.deleteManagedEndpointsDetails(inverseDelete, deleteMap);
    }
}
