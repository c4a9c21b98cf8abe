/*
 * Serves remote-office and monitoring-probe data for the RMM API. The name-availability check and
 * the per-customer office check go through RemoteOfficeDao. getProbeDetails reads the office name
 * from BranchOfficeDetails, asks the OpManager product for the probe with that name, and adds a
 * download URL. getMonitoringEndpointList forwards search, sort and paging values to OpManager's
 * device API. Calls to OpManager log their errors and return empty results, while the database
 * lookups report failures as exceptions.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.server.dao.RemoteOfficeDao;
import com.me.rmm.util.CommonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteOfficeService {

    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * A single DAO instance per service object, shared by the two office checks.
     */
    private RemoteOfficeDao remoteOfficeDao = new RemoteOfficeDao();

    /**
     * Returns isRONameAvailable as reported by the DAO for the trimmed name, so " HQ " and "HQ"
     * are checked as the same name. A null name throws NullPointerException before the try block
     * is reached.
     */
    public Map isRemoteOfficeNameAvailable(String remoteOfficeName) throws DCAPIException {
        Criteria nameCriteria = new Criteria (
                Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),remoteOfficeName.trim(),
                QueryConstants.EQUAL,false);
        Map<String, Boolean> result = new HashMap<>();
        try {
            // The customer-filter flag is set only around the DAO call. The finally block forces
            // it back to "false", whatever it held before, so it does not stay set on this thread
            // after an error.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            result.put("isRONameAvailable", remoteOfficeDao.isRemoteOfficeNameAvailable(nameCriteria));
            return result;
        }  catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAcess Error in checking whether remote office name is available", e);
            // A database error reaches the caller as a DCAPIException carrying the internal-error
            // message key.
            throw new DCAPIException("dc.common.msg.internal_error");
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
    }
    
    /**
     * allowedToCreateRO is the negation of the DAO's isMoreThanOneROForCustomer result for this
     * customer ID. A DataAccessException is logged and rethrown unchanged, unlike the name check,
     * which wraps it.
     */
    public Map isMoreThanOneROForCustomer(Long customerID) throws DataAccessException {
        Criteria customerCriteria = new Criteria (
                Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"),customerID,
                QueryConstants.EQUAL);
        try {
        	Map<String, Boolean>result =new HashMap<>();
        	Boolean isMoreThanOneROForCustomer =remoteOfficeDao.isMoreThanOneROForCustomer(customerCriteria);
        	 result.put("allowedToCreateRO", !isMoreThanOneROForCustomer);
            return result;
        } catch(DataAccessException e) {
            logger.log(Level.SEVERE, "DataAcess Error in checking whether more than one remote office created for customer", e);
            throw e;
        }
    }
    
    /**
     * Returns OpManager's remote-office reply as a map. The map is empty when the ID and customer
     * pair match no office, when no OpManager product is registered, when the reply is not a
     * JSONObject, or when the call fails.
     */
    public Map getProbeDetails(Long remoteOfficeID, Long customerID) throws DCAPIException {
        Map returnMap = new HashMap();
        String remoteOfficeName = null;
        try {
            // Both the office ID and the customer ID must match, so an office that belongs to
            // another customer gives no name and an empty result.
            Criteria criteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                remoteOfficeName = (String) dataObject.getRow("BranchOfficeDetails").get("BRANCH_OFFICE_NAME");
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error in getting remote office name for remoteofficeid - " + remoteOfficeID + ", customerid - " + customerID, e);
            // Only the database read throws; the OpManager call below logs its failures instead.
            throw new DCAPIException(1114000);
        }
        if (remoteOfficeName != null) {
            Map<Long, Object> productIdTagNames = AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
            Set<Long> productIds = productIdTagNames.keySet();
            productIds.remove(AdsCommonUtilExtn.getParentProductId());
            RestAPI restAPI = new RestAPI();
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            if (productId != null) {
                try {
                    Properties params = new Properties();
                    // The office name is sent as OpManager's probe name. URLEncoder.encode without
                    // a charset uses the platform default encoding.
                    params.put("probeName", URLEncoder.encode(remoteOfficeName));
                    Object responseJSON = restAPI.execute(productId, "GET_REMOTE_OFFICE", params, new Properties());
                    if (responseJSON instanceof JSONObject) {
                        Map map = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
                        // A reply without PRIMARY gets a fresh empty map, so the key checks below
                        // need no null test.
                        Map primaryMap = map.containsKey("PRIMARY") ? (Map) map.get("PRIMARY") : new HashMap<>();
                        // The download URL is built only when probeZipLink exists and severity
                        // equals the string "7". Otherwise downloadProbeKeyUrl is set to "--".
                        if (primaryMap.containsKey("probeZipLink") && primaryMap.containsKey("severity") && primaryMap.get("severity").equals("7")) {
                            String probeZipLink = (String) primaryMap.get("probeZipLink");
                            // A link that is present but empty leaves downloadProbeKeyUrl unset
                            // rather than "--".
                            if (probeZipLink != null && !probeZipLink.isEmpty()) {
                                String productURL = RestAPIUtil.getAPIURL(AdsCommonUtilExtn.getProductName(productId), "PROBEZIP_DOWNLOAD");
                                // The office name is URL-encoded like the probeName parameter above.
                                productURL = productURL.concat("?").concat("probeName").concat("=").concat(URLEncoder.encode(remoteOfficeName));
                                // selCustomerID is always -1. For an office named "Branch A", the
                                // URL becomes the PROBEZIP_DOWNLOAD URL followed by
                                // "?probeName=Branch+A&selCustomerID=-1".
                                productURL = productURL.concat("&").concat("selCustomerID").concat("=").concat("-1");
                                primaryMap.put("downloadProbeKeyUrl", productURL);
                            }
                        } else {
                            primaryMap.put("downloadProbeKeyUrl", "--");
                        }
                        // When PRIMARY exists, primaryMap is the object stored in map, so the URL
                        // added above appears in the result. putAll is the last step, so a failure
                        // earlier in the try leaves the result empty.
                        returnMap.putAll(map);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error in getting remote office details for productid - " + AdsCommonUtilExtn.getProductName(productId), e);
                }
            } else {
                logger.log(Level.SEVERE, "ProductID is null for tagname - " + "OpManager");
            }
        }
        return returnMap;
    }

    /**
     * Returns the configured probe_exe_download_link under downloadLink, with no remote call.
     */
    public Map getProbeExeDownloadInfo() {
        Map map = new HashMap();
        map.put("downloadLink", RmmProductLoader.getInstance().getValue("probe_exe_download_link"));
        return map;
    }

    /**
     * Returns a List when OpManager answers with a JSON array and a Map when it answers with a
     * JSON object, which is why the return type is Object. It returns an empty list when no
     * OpManager product is registered, when the reply has another type, or when any step throws.
     */
    public Object getMonitoringEndpointList(List searchKeyList, List searchValueList, String sortColumn, String sortOrder, Integer pageNo, Integer pageSize, long selCustomerID) {
        List returnList = new ArrayList();
        try {
            // Keys and values are joined with commas, so [name, ip] and [srv, 10.1] become
            // "name,ip" and "srv,10.1". A null list or a non-String element throws here and ends
            // in the catch, which returns an empty list.
            String searchKey = (String) searchKeyList.stream().collect(Collectors.joining(","));
            String searchValue = (String) searchValueList.stream().collect(Collectors.joining(","));
            searchKey = searchKeyList.isEmpty() ? "" : searchKey;
            searchValue = searchValueList == null ? "" :searchValue;
            sortColumn = sortColumn == null ? "" : sortColumn;
            sortOrder = sortOrder == null ? "" : sortOrder;
            // Missing paging falls back to page 1 with 10 rows, and missing sort values fall back
            // to empty strings.
            pageNo = pageNo == null ? 1 : pageNo;
            pageSize = pageSize == null ? 10 : pageSize;
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            if (productId == null) {
                logger.log(Level.SEVERE, "ProductID is null for tagname - " + "OpManager");
                return returnList;
            }
            RestAPI restAPI = new RestAPI();
            Properties params = new Properties();
            params.put("searchKey", searchKey);
            params.put("searchValue", searchValue);
            params.put("sortColumn", sortColumn);
            // The sort order is sent in lower case, so "DESC" becomes "desc".
            params.put("sortOrder", sortOrder.toLowerCase());
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            params.put("CustomerID", selCustomerID);
            Object responseJSON = restAPI.execute(productId, "MONITORING_DEVICE_API", params, new Properties());
            if (responseJSON instanceof JSONArray) {
                returnList = CommonUtil.jsonArrayToList((JSONArray) responseJSON);
                return returnList;
            }
            if (!(responseJSON instanceof JSONObject)) {
                return returnList;
            }
            return CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting monitoring endpoint device API", e);
            return returnList;
        }
    }
}
