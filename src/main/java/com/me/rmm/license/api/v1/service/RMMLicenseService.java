/*
 * Builds the license maps answered by the license API: usage of the license in force, a checked
 * upgrade from a license file, free edition migration and the license details. Usage and upgrade
 * checks share one shape, a map holding an inner count map under COUNT_DETAILS_MAP. The
 * licenseUtil add calls fill it for a Details object, then addShortfallDetails runs on the filled
 * map, and generateCountsResponse comes last. Usage reads the license in force from the provider's
 * module properties, while an upgrade reads the new license file.
 */
package com.me.rmm.license.api.v1.service;

import com.adventnet.tools.prevalent.Details;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.rmm.ads.license.LicenseHandler;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.license.core.FreeEditionHandler;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.utils.RMMLicenseConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * License details, usage counts, upgrade and free edition migration of the RMM license in force.
 */
public class RMMLicenseService {

    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * Only these modules are read into the license in force; a module the provider has no
     * properties for is left out.
     */
    private static final String[] COUNTED_COMPONENTS = {"EndpointManagement", "Technicians"};
    private RMMLicenseUtil licenseUtil = RMMLicenseUtil.getInstance();

    /**
     * Endpoint and user counts (managed against purchased, with any shortfall) of the license in
     * force; the free edition also gets the per-product limits of management and monitoring
     * endpoints.
     */
    public Map getLicenseUsageDetails() throws DCAPIException {
        Map<String, Object> usageDetails = newCountDetails();
        Details licenseInForce = getLicenseInForce();
        licenseUtil.addMachinesCountDetails(licenseInForce, usageDetails);
        licenseUtil.addUsersCountDetails(licenseInForce, usageDetails);
        RMMLicenseProvider provider = RMMLicenseProvider.getInstance();
        // These entries are put after the add calls, so they replace any entry those calls left
        // under the same keys. Management endpoints are the DC tag's managed count against the
        // free-edition computers, and monitoring endpoints are the OpManager tag's count against
        // the free-edition monitoring limit.
        if (provider.isFreeLicense()) {
            Map countDetailsMap = (Map) usageDetails.get(RMMLicenseConstants.COUNT_DETAILS_MAP);
            countDetailsMap.put(RMMLicenseConstants.MANAGEMENT_ENDPOINTS, countMap(provider.getManagedEndpointsCount(RMMLicenseConstants.DC_PRODUCT_TAG), FreeEditionHandler.getInstance().getFreeEditionComputers()));
            countDetailsMap.put(RMMLicenseConstants.MONITORING_ENDPOINTS, countMap(provider.getManagedEndpointsCount(RMMLicenseConstants.OPM_PRODUCT_TAG), FreeEditionHandler.getInstance().getFreeEditionMonitoringEndpoints()));
        }
        // Runs after the free-edition entries are in place, so they are in the map when the
        // shortfall and the response are built.
        licenseUtil.addShortfallDetails(usageDetails);
        licenseUtil.generateCountsResponse(usageDetails);
        usageDetails.put(RMMLicenseConstants.LICENSE_TYPE, provider.getLicenseType());
        return usageDetails;
    }

    /**
     * Checks the counts of the new license file; when the managed counts exceed it, the upgrade
     * needs isDowngradeConfirmed true, else the counts come back with an error. The license is then
     * applied to the integrated products.
     */
    public Map upgradeLicense(Map<String, Object> licenseUpgradeDetails, Long customerId, Object userName) throws DCAPIException {
        // LICENSE_PATH wins whenever the key is present, even with a null value, which then fails
        // the check below; licenseFile is read only when that key is absent.
        Object licensePath = licenseUpgradeDetails.containsKey(RMMLicenseConstants.LICENSE_PATH) ? licenseUpgradeDetails.get(RMMLicenseConstants.LICENSE_PATH) : licenseUpgradeDetails.get("licenseFile");
        // The trimmed path must name an existing regular file and a fileID must be sent; missing
        // either gives INVALID_LICENSE with BAD_REQUEST.
        if (licensePath == null || !new File(licensePath.toString().trim()).isFile() || licenseUpgradeDetails.get("fileID") == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "License file not found", new String[]{});
        }
        Details newLicense;
        try {
            // An unreadable or unparsable license is logged and answered as INVALID_LICENSE, not
            // as a server error.
            newLicense = new Details(licensePath.toString().trim());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in reading license file " + licensePath, e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Invalid license file", new String[]{});
        }
        // Counts the new license against what is managed now, before anything is applied.
        Map<String, Object> countDetails = newCountDetails();
        licenseUtil.addMachinesCountDetails(newLicense, countDetails);
        licenseUtil.addUsersCountDetails(newLicense, countDetails);
        licenseUtil.addShortfallDetails(countDetails);
        // Read through String.valueOf, so a missing flag is false and "TRUE" is true.
        boolean isDowngradeConfirmed = Boolean.parseBoolean(String.valueOf(licenseUpgradeDetails.get(RMMLicenseConstants.IS_DOWNGRADE_CONFIRMED)));
        // A shortfall without confirmation returns the counts with errorCode 200301 and
        // isDowngradeConfirmed false, and nothing is applied; once confirmed, a shortfall no
        // longer stops the upgrade.
        if (licenseUtil.isShortfallPresent((Map) countDetails.get(RMMLicenseConstants.COUNT_DETAILS_MAP)) && !isDowngradeConfirmed) {
            licenseUtil.generateCountsResponse(countDetails);
            countDetails.put("errorCode", "200301");
            countDetails.put("errorMsg", "The new license covers fewer endpoints or users than are managed; confirm the downgrade");
            countDetails.put(RMMLicenseConstants.IS_DOWNGRADE_CONFIRMED, false);
            return countDetails;
        }
        JSONObject licenseJson = new JSONObject();
        licenseJson.put("licenseFile", licensePath.toString().trim());
        licenseJson.put("fileID", licenseUpgradeDetails.get("fileID"));
        // -1 stands for all customers
        licenseJson.put("customerID", customerId == null ? -1L : customerId);
        Map status = RMMLicenseUtil.upgradeLicense(licenseJson);
        if (Boolean.TRUE.equals(status.get(RMMLicenseConstants.LICENSE_UPGRADE_STATUS))) {
            // The event records the license type read after the upgrade.
            DCEventLogUtil.getInstance().addEvent(121, userName, null, "dc.admin.license.event.change", RMMLicenseProvider.getInstance().getLicenseType(), true, null);
        } else if (!status.containsKey("errorCode")) {
            status.put("errorCode", "200302");
            status.put("errorMsg", "License was not applied");
        }
        // licenseJson is read back after RMMLicenseUtil.upgradeLicense, the only code after its
        // creation that can have added failedComponents; it is copied into the answer as text.
        if (licenseJson.has("failedComponents")) {
            status.put("failedComponents", licenseJson.get("failedComponents").toString());
        }
        logger.log(Level.INFO, "License upgrade by " + userName + " : " + status);
        return status;
    }

    public Map migrateToFreeEdition(Long loginId) throws DCAPIException {
        // CONVERSION_STATUS is true whenever the conversion returns; a failure reaches the caller
        // only as an exception.
        licenseUtil.convertToFreeEdition(loginId);
        Map result = new HashMap();
        result.put(RMMLicenseConstants.CONVERSION_STATUS, true);
        result.put(RMMLicenseConstants.LICENSE_TYPE, RMMLicenseProvider.getInstance().getLicenseType());
        return result;
    }

    /**
     * The license in force: type, edition, version, endpoints purchased and managed, expiry,
     * installation date, product name and build, and each component's license and running status.
     */
    public Map getLicenseDetails() throws DCAPIException {
        RMMLicenseProvider provider = RMMLicenseProvider.getInstance();
        Map details = new HashMap();
        details.put(RMMLicenseConstants.LICENSE_TYPE, provider.getLicenseType());
        details.put(RMMLicenseConstants.LICENSE_EDITION, provider.getProductType());
        details.put(RMMLicenseConstants.LICENSE_VERSION, provider.getLicenseVersion());
        String purchased = provider.getNoOfWorkstationEndpointLicense();
        // A null or "unlimited" (any case) purchase count answers the UNLIMITED constant;
        // otherwise the provider's text is passed on as is.
        details.put(RMMLicenseConstants.NO_OF_ENDPOINTS, purchased == null || purchased.equalsIgnoreCase("unlimited") ? RMMLicenseConstants.UNLIMITED : purchased);
        details.put(RMMLicenseConstants.MANAGED_END_POINTS, provider.getManagedEndpointsCount());
        Map componentDetails = LicenseHandler.getLicenseComponentDetails();
        // Expiry stays NEVER for a free license. Otherwise it is the first non-null component
        // expiry in the map's iteration order, formatted with "-", and it stays NEVER if no
        // component has one.
        String expiry = RMMLicenseConstants.NEVER;
        if (!provider.isFreeLicense()) {
            for (Object component : componentDetails.values()) {
                Object componentExpiry = ((Map) component).get(RMMLicenseConstants.LICENSE_EXPIRY);
                if (componentExpiry != null) {
                    expiry = licenseUtil.formatDate(componentExpiry.toString(), "-");
                    break;
                }
            }
        }
        details.put(RMMLicenseConstants.LICENSE_EXPIRY_DATE, expiry);
        details.put(RMMLicenseConstants.INSTALLATION_DATE, licenseUtil.getInstallationDate());
        // putAll overwrites any earlier entry whose key matches a product info key.
        details.putAll(RmmProductLoader.getInstance().getProductInfo());
        details.put("componentDetails", componentDetails);
        return details;
    }

    private static Map<String, Object> newCountDetails() {
        Map<String, Object> details = new HashMap<>();
        details.put(RMMLicenseConstants.COUNT_DETAILS_MAP, new HashMap<String, Map<String, Object>>());
        return details;
    }

    /**
     * Example: countMap(12, 25) gives MANAGED 12 and PURCHASED 25, the form used for the
     * free-edition limits.
     */
    private static Map<String, Object> countMap(int managed, int purchased) {
        Map<String, Object> countMap = new HashMap<>();
        countMap.put(RMMLicenseConstants.MANAGED, managed);
        countMap.put(RMMLicenseConstants.PURCHASED, purchased);
        return countMap;
    }

    /**
     * The counted components of the license in force, as the license provider gives them.
     */
    private static Details getLicenseInForce() {
        JSONObject components = new JSONObject();
        for (String component : COUNTED_COMPONENTS) {
            // Each module's Properties becomes a JSON object of its keys, and the collected
            // modules build the Details that the usage counts are computed from.
            Properties props = RMMLicenseProvider.getInstance().getModuleProperties(component);
            if (props != null) {
                components.put(component, new JSONObject(props));
            }
        }
        return new Details(components);
    }
}
