/*
 * One endpoint, rmmCustomer/summary, returns RmmCustomerService's summary for the customer named
 * in the X-Customer header.
 */
package com.me.rmm.server.api.v1.controller;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.rmm.server.api.v1.service.RmmCustomerService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

@Path("rmmCustomer")
public class RmmCustomerController
{
    private RmmCustomerService rmmCustomerService = new RmmCustomerService();

    @HeaderParam("X-Customer")
    private String customerIdStr;

    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "summary")
    public Map getCustomerSummary() throws DCAPIException
    {
        Long customerID = SoMUtil.getRequestCustomerId(customerIdStr);
        // When the header cannot be resolved to an ID, the request ends with a missing-header
        // error rather than calling the service with null.
        if(customerID == null)
        {
            throw new WebApplicationException(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
        }
        return rmmCustomerService.getCustomerSummary(customerID);
    }
}
