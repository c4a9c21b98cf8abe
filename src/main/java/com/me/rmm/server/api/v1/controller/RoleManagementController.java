/*
 * Endpoints for RMM roles: one lists the roles for the calling user, taken from the
 * SecurityContext principal as a DCUser, and the other checks whether a role ID is the default
 * administrator role. Both delegate to RoleManagementService through its getter. The setters let
 * the service and the security context be replaced.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.rmm.server.api.v1.service.RoleManagementService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

@Path(value = "")
public class RoleManagementController {
    
    private RoleManagementService roleManagementService = new RoleManagementService();
    
    @Context
    private SecurityContext securityContext;
    
    @GET
    @Path(value = "getRmmRoles")
    @Produces(MediaType.APPLICATION_JSON)
    @CustomerSegmented(requireCustomerID = false, hasCustomerScope = false)
    public List getRmmRoles(@Context HttpServletRequest request) throws DCAPIException {
        // The principal must be a DCUser, or the cast throws ClassCastException.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return getRoleManagementService().getRmmRoles(dcUser);
    }
    
    /**
     * The {umRoleID} path segment is converted to Long. A non-numeric segment fails conversion in
     * JAX-RS before this method runs.
     */
    @GET
    @Path(value = "isRmmDefaultAdministratorRole/{umRoleID}")
    @Produces(MediaType.APPLICATION_JSON)
    @CustomerSegmented(requireCustomerID = false, hasCustomerScope = false)
    public Map<String, Boolean> isRmmDefaultAdministratorRole(@PathParam("umRoleID") Long umRoleID) throws DCAPIException {
        // Returns the service's map of String to Boolean as JSON.
        return getRoleManagementService().isDefaultAdministratorRole(umRoleID);
    }

    public RoleManagementService getRoleManagementService() {
        return roleManagementService;
    }

    public void setRoleManagementService(RoleManagementService roleManagementService) {
        this.roleManagementService = roleManagementService;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    /**
     * Replaces the injected context; getRmmRoles reads the field directly, so it uses the
     * replacement.
     */
    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

}
