/*
 * REST endpoints for admin setting tabs and NAT settings. The two list endpoints take the caller's
 * principal from the SecurityContext, cast it to DCUser and give it to AdminSettingsService, so
 * their results can depend on the user. The NAT endpoints delegate to NatSettingsService, and
 * saving needs the Common_Write role. Endpoints reach services through the getters, so a service
 * set through a setter is the one used.
 */
package com.me.rmm.server.api.v1.controller;

import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.rmm.server.api.v1.service.AdminSettingsService;
import com.me.rmm.server.api.v1.service.NatSettingsService;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * An empty path puts each endpoint directly under the application's base path.
 */
@Path(value = "")
public class RmmAdminController {

    private AdminSettingsService adminSettingsService = new AdminSettingsService();
    private NatSettingsService natSettingsService = new NatSettingsService();
    
    /**
     * Injected per request by JAX-RS and read by the user-dependent endpoints.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Path(value = "rmmAdminTabComponents")
    @Produces(MediaType.APPLICATION_JSON)
    @CustomerSegmented(requireCustomerID = false, hasCustomerScope = false)
    public List rmmAdminTabComponents(@Context HttpServletRequest request) throws DCAPIException, APIException {
        // The cast requires the authenticated principal to be a DCUser; any other principal type
        // throws ClassCastException.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return getAdminSettingsService().getRmmAdminTabComponents(dcUser);
    }

    @GET
    @Path(value = "settingsHomePage")
    @Produces(MediaType.APPLICATION_JSON)
    @CustomerSegmented(requireCustomerID = false, hasCustomerScope = false)
    public List getGeneralSettingsList(@Context HttpServletRequest request) throws DCAPIException, APIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return getAdminSettingsService().getGeneralSettingsList(dcUser);
    }
    
    @GET
    @Path(value = "rmmNatSettings")
    @Produces(MediaType.APPLICATION_JSON)
    @CustomerSegmented(requireCustomerID = false, hasCustomerScope = false)
    public Map<Object, List> rmmNatSettings(@Context HttpServletRequest request) throws DCAPIException, APIException {
        // The request and user are not used, so every caller gets the same settings.
        return getNatSettingsService().getRmmNatSettings();
    }

    /**
     * Only callers in the Common_Write role may save; the request body arrives as natDetails.
     */
    @POST
    @RolesAllowed({"Common_Write"})
    @Path(value = "rmmSaveNatSettings")
    @Produces(MediaType.APPLICATION_JSON)
    @CustomerSegmented(requireCustomerID = false, hasCustomerScope = false)
    public Map<String, Object> rmmSaveNatSettings(@Context HttpServletRequest request, Map natDetails) throws DCAPIException, APIException, com.me.dc.common.api.utils.DCAPIException {
        // The servlet request goes to the service along with the body map.
        return getNatSettingsService().rmmSaveNatSettings(request, natDetails);
    }

    /**
     * Endpoints call this getter instead of the field, so a replacement set below takes effect.
     */
    public AdminSettingsService getAdminSettingsService() {
        return adminSettingsService;
    }

    public void setAdminSettingsService(AdminSettingsService adminSettingsService) {
        this.adminSettingsService = adminSettingsService;
    }

    public NatSettingsService getNatSettingsService() {
        return natSettingsService;
    }

    public void setNatSettingsService(NatSettingsService natSettingsService) {
        this.natSettingsService = natSettingsService;
    }
    
}
