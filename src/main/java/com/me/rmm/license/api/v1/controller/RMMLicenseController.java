/*
 * JAX-RS resource under "rmm/license" that hands license reads, upgrades and free-edition
 * migration to one RMMLicenseService. It takes the acting user from the SecurityContext principal
 * and, for upgrades, the customer from a request property.
 */
package com.me.rmm.license.api.v1.controller;

import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.rmm.license.api.v1.service.RMMLicenseService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("rmm/license")
public class RMMLicenseController {
	private RMMLicenseService rmmLicenseService = new RMMLicenseService();

	@Context
	private SecurityContext securityContext;
	@Context
	ContainerRequestContext requestContext;

	/**
	 * Turns the X-Customer request property into a customer ID. An empty string or "all" in any
	 * letter case gives null, so "ALL" becomes null and "42" becomes 42L. The property must be
	 * set, and a non-numeric value throws NumberFormatException.
	 */
	private Long getCustomerID(){
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		Long customerID = customerIDStr.equalsIgnoreCase("") || customerIDStr.equalsIgnoreCase("all") ? null: Long.parseLong(customerIDStr);
		return customerID;
	}

	@GET
	@AllowEntityFilter
	@Path("")
	@Produces("application/licenseDetails.v1+json")
	public Map getLicenseDetails() throws DCAPIException {
		return rmmLicenseService.getLicenseDetails();
	}

	/**
	 * The requestContext parameter is never read, because getCustomerID uses the injected field
	 * instead. A response map that contains an errorCode key gives 400; anything else, including a
	 * null or empty map, gives 200.
	 */
	@POST
	@Path("upgrade")
	@Consumes("application/licenseUpgradeDetails.v1+json")
	@Produces("application/licenseUpgradeStatus.v1+json")
	public Response licenseUpgrade(Map<String, Object> licenseUpgradeDetailsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser user = (DCUser) securityContext.getUserPrincipal();
		Map responseMap = rmmLicenseService.upgradeLicense(licenseUpgradeDetailsMap, getCustomerID(), user.getName());
		if (responseMap != null && !responseMap.isEmpty() && responseMap.containsKey("errorCode")) {
			return Response.status(Response.Status.BAD_REQUEST).entity(responseMap).build();
		}

		return Response.status(Response.Status.OK).entity(responseMap).build();
	}
	
	@POST
	@Path("freeEditionMigration")
	@Produces("application/freeEditionMigrationStatus.v1+json")
	public Map migrateToFreeEdition() throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// Passes the principal's login ID, whereas the upgrade method passes the principal's name.
		return rmmLicenseService.migrateToFreeEdition(dcUser.getLoginID()) ;
	}
	
	@GET
	@Path("usageStatus")
	@Produces("application/licenseUsageStatus.v1+json")
	public Map getLicenseUsageDetails() throws Exception {
		return rmmLicenseService.getLicenseUsageDetails();
	}
	
}
