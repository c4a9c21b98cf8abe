/*
 * Collects NAT settings from every integrated product, saves new ones through the parent product,
 * and then records them locally. getRmmNatSettings calls each product's GET_NAT_SETTINGS API and
 * merges the replies into one map. rmmSaveNatSettings runs in a fixed order. It posts to the
 * parent product's SAVE_NAT_SETTINGS API and stores the monitoring port in RmmNATServerInfoExt,
 * keyed by NAT address. It then switches the RMM host and the DC and OpManager integrations to
 * HTTPS on that address, syncs subscribers and may distribute the certificate. If either of the
 * first two steps fails, it throws and nothing after it runs.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.ServerCertificateFetchingUtil;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.RmmIntegrationSettingsUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.CertificateUtil;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.RmmUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class NatSettingsService {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Returns the union of every product's NAT settings. A product whose call fails or returns
     * nothing adds no entries, so a run where every call fails gives an empty map rather than an
     * error.
     */
    public Map<Object, List> getRmmNatSettings() {
        Map<Object, List> responseList = new HashMap<>();
        Map<Long, Object> productIdTagNames = AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
        Set<Long> productIds = productIdTagNames.keySet();
        for (Long productId : productIds) {
            try {
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
                Long apiId = RestAPIUtil.getAPIId(productId, "GET_NAT_SETTINGS");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
                // Only a non-empty JSONObject is merged; a JSONArray, a plain string or a null
                // reply is ignored.
                if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) responseJSON;
                    if (jsonObject.length() != 0) {
                        // Keys are merged with putAll, so when two products return the same key,
                        // the product iterated later wins.
                        responseList.putAll(CommonUtil.jsonObjectToMap(jsonObject));
                    }
                }
            } catch (Exception e) {
                // The catch sits inside the loop, so one product's failure is logged and the
                // remaining products are still queried.
                logger.log(Level.SEVERE, "Error in getting NAT settings for product :: " + AdsCommonUtilExtn.getProductName(productId), e);
            }
        }
        return responseList;
    }

    /**
     * Expects natDetails to hold natAddress and natHttpsPort, and optionally
     * natMonitoringHttpsPort. The caller's map is changed, because the monitoring port is removed
     * from it. Returns the parent product's reply converted to a map.
     */
    public Map<String, Object> rmmSaveNatSettings(HttpServletRequest request, Map natDetails) throws DCAPIException {
        logger.log(Level.INFO, "Updating RMM NAT Settings");

        Map<String, Object> returnMap = new HashMap<>();
        Long parentProductId = AdsCommonUtilExtn.getParentProductId();

        Map dcHost = new HashMap();
        Map opmHost = new HashMap();

        String natAddress = (String) natDetails.get("natAddress");

        Object natMgmtHttpsPort = natDetails.get("natHttpsPort");
        Object natMonitoringHttpsPort = null;
        // The monitoring port is taken out of natDetails before the map is copied into the request
        // parameters, so it is not sent to the parent product; it is kept locally in
        // RmmNATServerInfoExt instead.
        if (natDetails.containsKey("natMonitoringHttpsPort")) {
            natMonitoringHttpsPort = natDetails.get("natMonitoringHttpsPort");
            natDetails.remove("natMonitoringHttpsPort");
        }

        logger.log(Level.INFO, "NAT address : {0}."
                + " Management Port : {1}. Monitoring Port : {2}", new Object[]{natAddress, natMgmtHttpsPort, natMonitoringHttpsPort});

        try {
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            reqParams.putAll(natDetails);
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "SAVE_NAT_SETTINGS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(parentProductId, apiId, reqParams, headerProps, Boolean.TRUE);
            String responseCheck = RmmApiErrorHandling.apiResponseCheck(parentProductId, responseJSON);
            // A null or "Failed" check result turns the reply's errorCode and errorMsg into a
            // BAD_REQUEST error. It falls back to 1112000 and a generic message when those fields
            // are absent.
            if (responseCheck == null || responseCheck.equals("Failed")) {
                JSONObject jsonObject = (JSONObject) responseJSON;
                throw new DCAPIException(Response.Status.BAD_REQUEST, jsonObject.optLong("errorCode", 1112000), jsonObject.optString("errorMsg", "Error in saving NAT settings for the parent product"));
            }

            returnMap = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
			
			dcHost.put("PROTOCOL", "https");
			dcHost.put("HOST", natAddress);
			dcHost.put("PORT", natMgmtHttpsPort);
        } catch (DCAPIException e) {
            // DCAPIException is rethrown untouched, so the BAD_REQUEST built above is not wrapped
            // again by the generic handler below.
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in saving NAT settings for product :: " + AdsCommonUtilExtn.getProductName(parentProductId), e);
            // Any other failure, such as an error in the REST call or the map conversion, becomes
            // code 1112000 with the exception message attached.
            throw new DCAPIException(1112000L, "Error", new String[]{"Error in saving NAT settings for the parent product", e.getLocalizedMessage()});
        }

        try {
            // Keeps one row per NAT address. An existing row is updated in place, otherwise a new
            // row is added, so saving the same address twice does not add a second row.
            DataObject dataObject = SyMUtil.getPersistence().get("RmmNATServerInfoExt", new Criteria(new Column("RmmNATServerInfoExt", "NAT_ADDRESS"), natAddress, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                Row rmmNATRow = new Row("RmmNATServerInfoExt");
                rmmNATRow.set("NAT_ADDRESS", natAddress);
                rmmNATRow.set("MONITORING_PORT", natMonitoringHttpsPort);
                dataObject.addRow(rmmNATRow);
                AdsCommonUtilExtn.getPersistence().add(dataObject);
            } else {
                // If several rows share the address, only the first one is changed.
                Row rmmNATRow = dataObject.getFirstRow("RmmNATServerInfoExt");
                rmmNATRow.set("NAT_ADDRESS", natAddress);
                rmmNATRow.set("MONITORING_PORT", natMonitoringHttpsPort);
                dataObject.updateRow(rmmNATRow);
                AdsCommonUtilExtn.getPersistence().update(dataObject);
            }

            opmHost.put("PROTOCOL", "https");
			opmHost.put("HOST", natAddress);
			opmHost.put("PORT", natMonitoringHttpsPort);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in saving monitoring NAT port", e);
            // This block runs after the parent product has already accepted the settings, so a
            // failure here throws 1112001 while the remote save stays in place.
            throw new DCAPIException(1112001L, "Error in saving monitoring NAT port", new String[]{e.getLocalizedMessage()});
        }

        // The RMM host, the HTTPS flag and the DC and OpManager integration entries are updated
        // only after both saves above have succeeded. Each of them points at natAddress over
        // HTTPS.
        RmmUtil.saveOrUpdateRmmParam("RMM_SERVER_HOST", natAddress);
        RmmUtil.saveOrUpdateRmmParam("RMM_IS_ENABLE_HTTPS", Boolean.TRUE);
        RmmIntegrationSettingsUtil.updateIntegratedProductsToHttps("https", natAddress, AdsCommonUtilExtn.getProductIdByTagName("DC"), false);
        RmmIntegrationSettingsUtil.updateIntegratedProductsToHttps("https", natAddress, AdsCommonUtilExtn.getProductIdByTagName("OpManager"), false);
        // Subscriber sync runs after the host, HTTPS flag and integration entries above have been
        // written.
        DBSynchronizer.syncWithSubscribers();
        
        // The certificate is distributed to OpManager only when the server certificate is not
        // third-party signed; otherwise the step is only logged.
        if(!ServerCertificateFetchingUtil.getInstance().isThirdPartySignedCertificate())
        	{ 
        	 logger.log(Level.INFO,"Distributing certificate to OpManager");
        	 CertificateUtil.distributeCertificate();
        	}
        else
        	{
        	  logger.log(Level.INFO, "No need to distributd certificate, since using third party certificate");
        	 }

        return returnMap;
    }
}
