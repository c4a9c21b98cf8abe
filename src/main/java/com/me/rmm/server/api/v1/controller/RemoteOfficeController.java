/*
 * REST endpoints under som/remote-offices that forward to RemoteOfficeService and return JSON maps
 * or objects. The controller only handles the customer: isMoreThanOneROForCustomer parses the
 * X-Customer header itself and rejects missing or "all" values, and getProbeDetails resolves the
 * header through SoMUtil. The other endpoints pass their query values through unchanged and ignore
 * the header.
 */
package com.me.rmm.server.api.v1.controller;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.rmm.server.api.v1.service.RemoteOfficeService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("som/remote-offices")
public class RemoteOfficeController {

    /**
     * One service instance is created with each controller instance and shared by all its
     * endpoints.
     */
    private RemoteOfficeService remoteOfficeService = new RemoteOfficeService();
    /**
     * The raw X-Customer header, injected by JAX-RS. It may be null, empty or "all", so each
     * endpoint that uses it validates or resolves it first.
     */
    @HeaderParam("X-Customer")
    private String customerIdStr;

    /**
     * This method will check if given remote office name is available or not.
     *
     * @param remoteOfficeName
     * @throws DCAPIException
     **/

    @GET
    @CustomerSegmented(hasCustomerScope = false)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "isRemoteOfficeNameAvailable")
    public Map isRemoteOfficeNameAvailable(@QueryParam(value = "remoteOfficeName") String remoteOfficeName) throws DCAPIException {
        // The name is passed as received, so it is null when the query parameter is absent.
        return remoteOfficeService.isRemoteOfficeNameAvailable(remoteOfficeName);

    }

    /**
     * This method will check if the customer has more than one remote office sites.
     *
     * @throws Exception
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "isMoreThanOneROForCustomer")
    public Map isMoreThanOneROForCustomer() throws Exception {
        // Example: a missing, empty or "all" header yields 400 INSUFFICIENT_DATA naming
        // X-Customer. "12" becomes 12L. A non-numeric value throws NumberFormatException from
        // parseLong instead of this error.
        if (customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")) {
            Long customerID = Long.parseLong(customerIdStr);
            return remoteOfficeService.isMoreThanOneROForCustomer(customerID);
        } else {
            throw new com.me.dc.common.api.utils.DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.rest.api_header_missing", new String[]{"X-Customer"});
        }
    }

    /**
     * This method will get the probe details of a particular remote office for the requesting customer.
     *
     * @throws Exception
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "probeDetails")
    public Map getProbeDetails(@QueryParam(value = "remoteOfficeID") Long remoteOfficeID) throws Exception {
        // The customer ID comes from SoMUtil, not from parsing here. The annotation marks this
        // endpoint as needing one.
        Long customerID = SoMUtil.getRequestCustomerId(customerIdStr);
        return remoteOfficeService.getProbeDetails(remoteOfficeID, customerID);
    }

    /**
     * No customer header or parameters are used; the service decides the content alone.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("getProbeExeDownloadInfo")
    public Map getProbeExeDownloadInfo() throws Exception {
        return remoteOfficeService.getProbeExeDownloadInfo();
    }


    /**
     * Repeated searchKey[] and searchValue[] query parameters are collected into lists. Paging and
     * sorting values may be null when absent. opmCustomerID comes from the query string, not the
     * header.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("getMonitoringEndpointList")
    public Object getMonitoringEndpointList(@QueryParam("searchKey[]") List searchKey, @QueryParam("searchValue[]") List searchValue, @QueryParam("sortColumn") String sortColumn,
                                            @QueryParam("sortOrder") String sortOrder, @QueryParam("pageNo") Integer pageNo, @QueryParam("pageSize") Integer pageSize, @QueryParam("opmCustomerID") Long opmCustomerID) throws Exception {
        return remoteOfficeService.getMonitoringEndpointList(searchKey, searchValue, sortColumn, sortOrder, pageNo, pageSize, opmCustomerID);
    }
}
