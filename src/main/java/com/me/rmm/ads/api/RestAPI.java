package com.me.rmm.ads.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Calls an integrated product's API as configured in ADSProductAPIs (URL path and method) over
 * the product's protocol, host and port. The headers configured for the API in
 * ADSProductAPIsVsHeaders are sent with the caller's headers, which win on a clash. The last
 * reply is kept as text and as object (JSONObject, JSONArray or String).
 */
public class RestAPI {

	/**
	 * One instance keeps only the last reply, and every execute overwrites it. An instance shared
	 * by concurrent calls hands back whichever reply came last.
	 */
	private static Logger logger = Logger.getLogger("RmmLogger");
	private String responseText = null;
	private Object responseObject = null;

	public Object execute(Long productId, Long apiId, Properties params, Properties headers) throws Exception {
		return execute(productId, apiId, params, headers, false);
	}

	/**
	 * With isJSON the params are sent as a JSON object body (or as query text for GET), otherwise
	 * as form text in the body (or query text for GET).
	 */
	public Object execute(Long productId, Long apiId, Properties params, Properties headers, boolean isJSON) throws Exception {
		Row apiRow = getAPIRow(apiId);
		String url = getURL(productId, apiRow);
		String method = getMethod(apiRow);
		Properties allHeaders = getHeaders(apiId, headers);
		String paramsStr = toQuery(params);
		String result;
		// For GET the isJSON flag is ignored, and params always travel as query text.
		if (isJSON && !method.equalsIgnoreCase("GET")) {
			// A Content-Type already configured or sent by the caller is kept. The key match is
			// exact-case.
			if (!allHeaders.containsKey("Content-Type")) {
				allHeaders.setProperty("Content-Type", "application/json");
			}
			// Properties is a Map, so Integer, Boolean and List values keep their JSON types. Null
			// params send "{}".
			result = RestAPIUtil.getConnectionResult(url, new JSONObject(params == null ? new Properties() : params).toString(), null, allHeaders, method);
		} else {
			result = RestAPIUtil.getConnectionResult(url, paramsStr, allHeaders, method);
		}
		return setResponse(result);
	}

	/**
	 * Sends the files as multipart parts, each under its map key; params go in the query text.
	 */
	public Object execute(Long productId, Long apiId, Properties params, Properties headers, Map<String, List<File>> files, String boundary) throws Exception {
		Row apiRow = getAPIRow(apiId);
		// Params go into the query text here, while the body carries the multipart parts split by
		// the boundary.
		String result = RestAPIUtil.getConnectionResult(getURL(productId, apiRow), toQuery(params), getHeaders(apiId, headers), getMethod(apiRow), files, boundary);
		return setResponse(result);
	}

	public Object execute(Long productId, String apiName, Properties params, Properties headers) throws Exception {
		return execute(productId, getAPIId(productId, apiName), params, headers);
	}

	public Object execute(Long productId, String apiName, Properties params, Properties headers, String fileParamName, File file, String boundary) throws Exception {
		Map<String, List<File>> files = new HashMap<String, List<File>>();
		List<File> fileList = new ArrayList<File>();
		fileList.add(file);
		files.put(fileParamName, fileList);
		return execute(productId, getAPIId(productId, apiName), params, headers, files, boundary);
	}

	/**
	 * Calls the API of the product the API id belongs to; read the reply with getResponseObject.
	 */
	public void execute(Long apiId, Properties params) throws Exception {
		Row apiRow = getAPIRow(apiId);
		// Null headers: only the headers configured for the API are sent.
		execute(Long.valueOf(apiRow.get("PRODUCT_ID").toString()), apiId, params, null);
	}

	public Object getResponseObject() {
		return responseObject;
	}

	/**
	 * Null when the last reply was not a JSON object.
	 */
	public JSONObject getResponseJSON() {
		return responseObject instanceof JSONObject ? (JSONObject) responseObject : null;
	}

	private Object setResponse(String result) {
		responseText = result;
		// The reply is trimmed before it is parsed, and the untrimmed text is kept in
		// responseText.
		responseObject = RestAPIUtil.getResponseObject(result == null ? null : result.trim());
		logger.log(Level.FINE, "API response: {0}", responseText);
		return responseObject;
	}

	private static Long getAPIId(Long productId, String apiName) throws Exception {
		// A name with no id for the product ends the call with an exception naming both.
		Long apiId = RestAPIUtil.getAPIId(productId, apiName);
		if (apiId == null) {
			throw new Exception("API " + apiName + " not found for product " + productId);
		}
		return apiId;
	}

	private static Row getAPIRow(Long apiId) throws Exception {
		DataObject dataObject = AdsCommonUtilExtn.getPersistence().get("ADSProductAPIs", new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL));
		if (dataObject == null || dataObject.isEmpty()) {
			throw new Exception("API not found for API ID " + apiId);
		}
		// When several rows share the id, only the first is used.
		return dataObject.getFirstRow("ADSProductAPIs");
	}

	private static String getURL(Long productId, Row apiRow) throws Exception {
		String url = RestAPIUtil.getAPIURL(AdsCommonUtilExtn.getProductName(productId), (String) apiRow.get("API_NAME"));
		if (url == null) {
			throw new Exception("No URL for API " + apiRow.get("API_NAME") + " of product " + productId);
		}
		return url;
	}

	private static String getMethod(Row apiRow) {
		Object method = apiRow.get("METHOD");
		// A missing or empty METHOD means GET.
		return method == null || method.toString().isEmpty() ? "GET" : method.toString();
	}

	private static Properties getHeaders(Long apiId, Properties headers) {
		Properties allHeaders = RestAPIUtil.getAPIHeaders(apiId);
		if (headers != null) {
			// Caller headers are put after the configured ones, so on a shared name the caller's
			// value is sent.
			allHeaders.putAll(headers);
		}
		return allHeaders;
	}

	/**
	 * paramsToStr prefixes every pair with "&"; the leading one is dropped.
	 */
	private static String toQuery(Properties params) {
		String paramsStr = params == null ? "" : RestAPIUtil.paramsToStr(params);
		// For example "&a=1&b=2" becomes "a=1&b=2". Null params give "".
		return paramsStr.startsWith("&") ? paramsStr.substring(1) : paramsStr;
	}
}
