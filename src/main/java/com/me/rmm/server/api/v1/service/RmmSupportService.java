/*
 * Gathers support page data by calling the parent product's GET_SUPPORT_TAB API with that API's
 * configured headers and merging the JSON reply into a map. It then adds local product info into
 * the reply's productInfo entry. Build history is read straight from SupportDao.
 */
package com.me.rmm.server.api.v1.service;

import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.server.dao.SupportDao;
import com.me.rmm.util.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RmmSupportService
{
	private static Logger logger = Logger.getLogger("RmmLogger");
	private SupportDao supportDao;

	public RmmSupportService() {
		supportDao = new SupportDao();
	}

	public Map getSupportPageDetails() {
		Map responseMap = new HashMap();
		Long productId = AdsCommonUtilExtn.getParentProductId();
		try {
			RestAPI restAPI = new RestAPI();
			Properties reqParams = new Properties();
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_SUPPORT_TAB");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			Object responseJSON   = restAPI.execute(productId, apiId, reqParams, headerProps);
			// A null reply, an empty-string reply, a non-JSONObject reply or an empty object all
			// leave the map empty.
			if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) responseJSON;
				if (jsonObject.length() != 0) {
					responseMap.putAll(CommonUtil.jsonObjectToMap(jsonObject));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting support tab API in the product :: " + productId, e);
		}
		// Runs even after a failed call; it does nothing when productInfo is absent or not a Map,
		// and local product info overwrites keys of the same name from the reply.
		responseMap.computeIfPresent("productInfo", (key, val) -> {
			if (val instanceof Map) {
				((Map) val).putAll(RmmProductLoader.getInstance().getProductInfo());
			}
			return val;
		});
		return responseMap;
	}

	/**
	 * Unlike getSupportPageDetails, exceptions from the DAO reach the caller.
	 */
	public List getBuildHistory() throws Exception
	{
		return supportDao.getBuildHistory();
	}
}
