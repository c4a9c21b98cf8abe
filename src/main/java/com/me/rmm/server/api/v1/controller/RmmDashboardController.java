package com.me.rmm.server.api.v1.controller;

import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.rmm.server.api.v1.service.RmmDashboardService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path(value = "dashboard")
public class RmmDashboardController {
	    private RmmDashboardService rmmDashboardService=new RmmDashboardService();
	    @HeaderParam("X-Customer")
        private String customerIdStr;
	    
		    /**
		     * This method will get the Opm Active Alarm Count
		     * @param opmCustomerID
		     * @throws Exception
		     */
	    @GET
		@Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    @Path("opmActiveAlarmCount")
		public Map getOpmActiveAlarmCount(@QueryParam(value = "opmCustomerID") Long opmCustomerID) throws Exception {
			// opmCustomerID comes from the query string, not the X-Customer header, and is null
			// when absent.
			return rmmDashboardService.getOpmActiveAlarmCount(opmCustomerID);
	    	
	    }

		/**
		 * This method will retrieve Opm devices based on their severity.
		 * @param opmCustomerID
		 * @param classification
		 * @throws Exception
		 */
	    @GET
		@Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    @Path("opmDeviceBySeverity")
		public Map getOpmDeviceBySeverity(@QueryParam(value = "opmCustomerID") Long opmCustomerID  , @QueryParam(value = "classification") String classification ) throws Exception {
			    return rmmDashboardService.getOpmDeviceBySeverity(opmCustomerID,classification);
	    	
	    }
	    /**
	     * This method will get the device counts by category for the requesting customer.
	     *
	     * @throws Exception
	     */
	    @GET
	    @CustomerSegmented(requireCustomerID = true)
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    @Path(value = "rmmDeviceCountByType")
	     public Map getDeviceByCategory(@QueryParam(value = "opmCustomerID") Long opmCustomerID, @QueryParam(value = "classification") String classification ) throws Exception {
		     // Only this endpoint reads X-Customer. It passes both that ID and the query's
		     // opmCustomerID.
		     Long dcCustomerID=SoMUtil.getRequestCustomerId(customerIdStr);
		     return rmmDashboardService.getDeviceByCategory(dcCustomerID, opmCustomerID,classification);

	     }
	    /**
		     * This method will get the Opm Probe last contact time.
		     *
		     * @throws Exception
		     */
	    @GET
		@Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    @Path("opmProbeLastContactTime")
		     public List<Map> getOpmProbeLastContactTime(@QueryParam(value="opmCustomerID") Long opmCustomerID) throws Exception{
			     // A missing opmCustomerID is passed on as null.
			     return rmmDashboardService.getOpmProbeLastContactTime(opmCustomerID);
	    	
	    }


		
	}
