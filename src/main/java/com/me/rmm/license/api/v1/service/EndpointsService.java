/*
 * Serves the endpoint-count operations for the DC and OpManager products: a full refresh of
 * counts, applying a count change that a product reports, one page of the monitoring product's
 * endpoints, and delete requests forwarded to the products. Product ids come from product tags,
 * and outgoing calls go through RestAPI to the APIs named GET_MANAGED_ENDPOINTS and
 * DELETE_MANAGED_ENDPOINTS. Count and limit state lives in the RMMLicenseUtil and
 * RMMLicenseProvider singletons; after counts change, updateManagedEndpointsCount runs before
 * setLicenseLimitExceededParam.
 */
package com.me.rmm.license.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.license.core.RMMLicenseAPI;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.utils.RMMLicenseConstants;
import com.me.rmm.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;

/**
 * Managed endpoint counts of the integrated products against the RMM license.
 */
public class EndpointsService {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Re-reads the counts of every integrated product, clears stale limit flags and answers the
     * license usage.
     */
    public Map updateEndpointsCountDetails() throws Exception {
        // The same two calls, in this order, also follow the deletes in
        // deleteManagedEndpointsDetails; here a failure in either propagates instead of being
        // logged.
        RMMLicenseUtil.getInstance().updateManagedEndpointsCount();
        RMMLicenseUtil.getInstance().setLicenseLimitExceededParam();
        return new RMMLicenseService().getLicenseUsageDetails();
    }

    /**
     * Applies a count change sent by a product: productTag (DC or OpManager), managedStatus (1
     * managed, the default, or 0 unmanaged), endpointType (101 computers or 201 mobile devices, DC
     * only) and countDetails, a list of {customerName, endpointsCount}. Answers whether that
     * product's limit is now reached or exceeded.
     */
    public Map updateEndpointsCount(Map detailsMap) throws DCAPIException {
        // A null map gives nulls for all three values, so the check below answers BAD_REQUEST
        // instead of failing on the null map.
        Object productTag = detailsMap == null ? null : detailsMap.get("productTag");
        Object countDetails = detailsMap == null ? null : detailsMap.get(RMMLicenseConstants.COUNT_DETAILS);
        Object endpointType = detailsMap == null ? null : detailsMap.get("endpointType");
        boolean isDC = RMMLicenseConstants.DC_PRODUCT_TAG.equals(productTag);
        // For example, productTag OpManager with a countDetails list passes without endpointType.
        // DC with the same list but no endpointType is rejected. countDetails sent as text rather
        // than a List is rejected for either tag.
        if (!(isDC || RMMLicenseConstants.OPM_PRODUCT_TAG.equals(productTag)) || !(countDetails instanceof List) || (isDC && endpointType == null)) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "productTag (DC or OpManager), countDetails and, for DC, endpointType are required", new String[]{});
        }
        String tag = productTag.toString();
        try {
            // A non-numeric managedStatus or endpointType throws NumberFormatException here; it
            // and any other RuntimeException from the update become BAD_REQUEST. An endpointType
            // of "101" becomes 101L, and for OpManager without one, null is passed.
            int managedStatus = detailsMap.get("managedStatus") == null ? RMMManagedEndpoints.MANAGED : Integer.parseInt(detailsMap.get("managedStatus").toString());
            RMMManagedEndpoints.getInstance().updateEndpointsCount(managedStatus, tag, (List) countDetails, endpointType == null ? null : Long.valueOf(endpointType.toString()));
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Invalid endpoints count details " + detailsMap, e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid endpoints count details", new String[]{});
        }
        // The answer is read after the update and covers only the tag that sent the change.
        RMMLicenseAPI licenseAPI = RMMLicenseProvider.getInstance().getRMMLicenseAPI();
        Map responseMap = new HashMap();
        responseMap.put("productTag", tag);
        responseMap.put(RMMLicenseConstants.MANAGED_END_POINTS, licenseAPI.getManagedEndpointsCount(tag));
        responseMap.put("isEndpointsLicenseReached", licenseAPI.isEndpointsLicenseReached(tag));
        responseMap.put("isEndpointsLicenseExceeded", licenseAPI.isEndpointsLicenseExceeded(tag));
        return responseMap;
    }

    /**
     * The monitoring product's managed endpoints, one page; empty when the product is missing or
     * its reply is not a list.
     */
    public List getOPMManagedEndpointsDetails(int pageNo, int pageSize, String endpointTypeID, String customerID, String endpointDisplayName, String sortOrder) throws Exception {
        // A missing product answers an empty list without a call, whereas an unknown API name or
        // URL below throws out of this method.
        Long productId = AdsCommonUtilExtn.getProductIdByTagName(RMMLicenseConstants.OPM_PRODUCT_TAG);
        if (productId == null) {
            logger.log(Level.SEVERE, "ProductID is null for tagname - OpManager");
            return new ArrayList();
        }
        Properties params = new Properties();
        // Zero or negative paging falls back to defaults: (0, -5) sends pageNo 1 and pageSize 10.
        params.put("pageNo", pageNo > 0 ? pageNo : 1);
        params.put("pageSize", pageSize > 0 ? pageSize : 10);
        // Each pair is the parameter name sent and the caller's value; null or empty values are
        // left out, so no filter is sent for them.
        String[][] filters = {{"endpointTypeID", endpointTypeID}, {"CustomerID", customerID}, {"endpointDisplayName", endpointDisplayName}, {"sortOrder", sortOrder}};
        for (String[] filter : filters) {
            if (filter[1] != null && !filter[1].isEmpty()) {
                params.put(filter[0], filter[1]);
            }
        }
        Object response = new RestAPI().execute(productId, "GET_MANAGED_ENDPOINTS", params, new Properties());
        // Only a JSON array reply counts; an object, text or null reply is logged and answered as
        // an empty list.
        if (response instanceof JSONArray) {
            return CommonUtil.jsonArrayToList((JSONArray) response);
        }
        logger.log(Level.SEVERE, "Monitoring managed endpoints error - " + response);
        return new ArrayList();
    }

    /**
     * Asks the chosen products (deleteMgmtEndpoints: DC, deleteMonitoringEndpoints: OpManager) to
     * delete all their endpoints (isDeleteAll), the listed ones, or with inverseDelete all but the
     * listed ones; the lists are managementEndpoints and monitoringEndpoints. Then re-reads the
     * counts. Answers each product's status and the managed count.
     */
    public Map deleteManagedEndpointsDetails(Boolean inverseDelete, Map deleteMap) {
        Map responseMap = new HashMap();
        // Each row holds the deleteMap flag that selects the product, its product tag (also the
        // key of its status in the answer) and the deleteMap key of its endpoint ID list.
        String[][] products = {{"deleteMgmtEndpoints", RMMLicenseConstants.DC_PRODUCT_TAG, RMMLicenseConstants.MANAGEMENT_ENDPOINTS},
                {"deleteMonitoringEndpoints", RMMLicenseConstants.OPM_PRODUCT_TAG, RMMLicenseConstants.MONITORING_ENDPOINTS}};
        for (String[] product : products) {
            // deleteMap must not be null. The flag is read through String.valueOf, so Boolean true
            // or "true" in any case selects the product, and a missing flag reads as "null", which
            // is false.
            if (!Boolean.parseBoolean(String.valueOf(deleteMap.get(product[0])))) {
                continue;
            }
            Long productId = AdsCommonUtilExtn.getProductIdByTagName(product[1]);
            try {
                Properties params = new Properties();
                // isDeleteAll applies to both products; a null inverseDelete is sent as false.
                params.put("isDeleteAll", Boolean.parseBoolean(String.valueOf(deleteMap.get("isDeleteAll"))));
                params.put("inverseDelete", Boolean.TRUE.equals(inverseDelete));
                // Anything other than a List, such as comma-separated text, sends an empty ID
                // list.
                params.put("endpointIDs", deleteMap.get(product[2]) instanceof List ? deleteMap.get(product[2]) : new ArrayList());
                Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_MANAGED_ENDPOINTS");
                // With isJSON true the params go as a JSON body unless the API's method is GET,
                // e.g. {"isDeleteAll":false,"inverseDelete":true,"endpointIDs":[3,7]}; the API's
                // configured headers are also passed as the caller's headers.
                Object response = new RestAPI().execute(productId, apiId, params, RestAPIUtil.getAPIHeaders(apiId), true);
                responseMap.put(product[1], RmmApiErrorHandling.apiResponseCheck(productId, response));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in deleting managed endpoints in product :: " + product[1], e);
                responseMap.put(product[1], "Failed");
            }
        }
        // Counts are refreshed even when a delete failed, and a failure here is only logged, so
        // the per-product statuses are still answered.
        try {
            RMMLicenseUtil.getInstance().updateManagedEndpointsCount();
            RMMLicenseUtil.getInstance().setLicenseLimitExceededParam();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updating managed endpoints count after delete", e);
        }
        responseMap.put(RMMLicenseConstants.MANAGED_END_POINTS, RMMLicenseProvider.getInstance().getManagedEndpointsCount());
        return responseMap;
    }
}
