/*
 * Fetches dashboard figures from other products through RestAPI: alarm and device counts by
 * severity and category from the product tagged OpManager, device counts by category from the
 * product tagged DC, and a list of remote office primary probes with their last contact time. Each
 * fetch looks up the product id by tag, sends a named API call with the customer id in params or
 * headers, and turns a JSONObject reply into a String-to-Long map. getDeviceByCategory joins the
 * two category counts under the keys "DC" and "OpManager". When the product id is missing, the
 * reply has another type or any exception is thrown, the methods log and return an empty map or
 * list, not null.
 */
package com.me.rmm.server.api.v1.service;

import com.me.devicemanagement.framework.server.util.Utils;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RmmDashboardService
{
	private static Logger logger = Logger.getLogger("RmmLogger");


	/**
	 * Worked example: a reply of {"Critical":3,"Trouble":"5"} becomes {Critical=3, Trouble=5},
	 * since each value goes through toString and then Long.parseLong; a non-numeric value throws
	 * NumberFormatException, which the catch turns into an empty map.
	 */
	public HashMap<String, Long> getOpmActiveAlarmCount(Long customerID)
	{
		try
		{
			Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
			if(productId == null)
			{
				logger.log(Level.SEVERE, "ProductID is null for tagname - OpManager");
			}
			else
			{
				final RestAPI restAPI = new RestAPI();

				Properties params = new Properties();
				// Properties is a Hashtable, so a null customerID throws NullPointerException
				// here, which is caught and yields an empty map.
				params.put("CustomerID", customerID);

				// The customer id travels as a request param here; the headers are left empty.
				final Object responseJSON = restAPI.execute(productId, "OPM_ACTIVE_ALARM_COUNT_BY_SEVERITY", params,new Properties());

				// A reply of any other type, such as a JSONArray or null, falls through to the
				// empty map.
				if(responseJSON instanceof JSONObject)
				{
					// convert json obj to map
					Map<Object, Object> respDashboardService = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);

					// convert into <String, Long> format
					return (HashMap<String, Long>) respDashboardService.entrySet().stream().collect(
							Collectors.toMap(e -> e.getKey().toString(), e -> Long.parseLong(e.getValue().toString())));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in getting monitoring active alarm count by severity", e);
		}
		return new HashMap<>();
	}

	/**
	 * Same flow as the alarm count, with classification sent as a second request param; a null
	 * classification also throws in Properties.put and ends in an empty map.
	 */
	public HashMap<String, Long> getOpmDeviceBySeverity(Long customerID, String classification)
	{
		try
		{
			Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
			if(productId == null)
			{
				logger.log(Level.SEVERE, "ProductID is null for tagname - OpManager");
			}
			else
			{
				final RestAPI restAPI = new RestAPI();

				Properties params = new Properties();
				params.put("classification", classification);
				params.put("CustomerID", customerID);

				final Object responseJSON = restAPI.execute(productId, "OPM_DEVICE_COUNT_BY_SEVERITY", params,new Properties());

				if(responseJSON instanceof JSONObject)
				{
					// convert json obj to map
					Map<Object, Object> deviceBySeverity = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);

					// convert into <String, Long> format
					return (HashMap<String, Long>) deviceBySeverity.entrySet().stream().collect(
							Collectors.toMap(e -> e.getKey().toString(), e -> Long.parseLong(e.getValue().toString())));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in getting monitoring device count by severity", e);
		}
		return new HashMap<>();
	}

	/**
	 * Takes separate customer ids because each product is asked with its own id; neither call
	 * throws, so if one product fails its entry is an empty map while the other is still filled.
	 */
	public HashMap<String, Object> getDeviceByCategory(Long dcCustomerID, Long opmCustomerID, String classification)
	{
		Map<String, Long> dcCount;
		Map<String, Long> opmCount;

		dcCount = this.getDcDeviceCountByCategory(dcCustomerID);
		opmCount = this.getOpmDeviceCountByCategory(opmCustomerID, classification);

		// Double-brace initialisation builds an anonymous HashMap subclass; it can read dcCount
		// and opmCount only because each is assigned exactly once and so is effectively final.
		return new HashMap<String, Object>(){{
			put("DC", dcCount);
			put("OpManager", opmCount);
		}};
	}

	public HashMap<String, Long> getDcDeviceCountByCategory(Long customerID)
	{
		try
		{
			Long productId = AdsCommonUtilExtn.getProductIdByTagName("DC");
			if(productId == null)
			{
				logger.log(Level.SEVERE, "ProductID is null for tagname - DC");
			}
			else
			{
				final RestAPI restAPI = new RestAPI();

				Properties param = new Properties();
				Properties header = new Properties();

				// The DC call carries the customer id as a string in both the X-Customer and
				// customer_id headers; a null customerID fails on toString and is caught.
				header.put("X-Customer", customerID.toString());
				header.put("customer_id", customerID.toString());

				param.put("customer_id", customerID.toString());

				Object responseJSON = restAPI.execute(productId, "DEVICE_COUNT_BY_CATEGORY", new Properties(), header);

				if (responseJSON instanceof JSONObject)
				{
					Map<Object, Object> map = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
					return (HashMap<String, Long>) map.entrySet().stream().collect(
							Collectors.toMap(e -> e.getKey().toString(), e -> Long.parseLong(e.getValue().toString())));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in getting DC device count by category", e);
		}
		return new HashMap<>();
	}

	/**
	 * Uses the same API name as the DC count, but it is resolved against the OpManager product id
	 * and sends its values as params, not headers.
	 */
	public HashMap<String, Long> getOpmDeviceCountByCategory(Long customerID, String classification)
	{
		try
		{
			Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
			if(productId == null)
			{
				logger.log(Level.SEVERE, "ProductID is null for tagname - OpManager");
			}
			else
			{
				final RestAPI restAPI = new RestAPI();

				Properties params = new Properties();
				params.put("classification", classification);
				params.put("CustomerID", customerID);

				final Object responseJSON = restAPI.execute(productId, "DEVICE_COUNT_BY_CATEGORY", params,new Properties());

				if(responseJSON instanceof JSONObject)
				{
					// convert json obj to map
					Map<Object, Object> map = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);

					// convert into <String, Long> format
					return (HashMap<String, Long>) map.entrySet().stream().collect(
							Collectors.toMap(e -> e.getKey().toString(), e -> Long.parseLong(e.getValue().toString())));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in getting monitoring device count by category", e);
		}
		return new HashMap<>();
	}

	/**
	 * Each entry in the result holds lastContact, roName and serverStatus taken from an element's
	 * PRIMARY map; elements without PRIMARY or with an empty one are dropped.
	 */
	public List<Map> getOpmProbeLastContactTime(Long customerID)
	{
		try
		{
			Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
			if(productId == null)
			{
				logger.log(Level.SEVERE, "ProductID is null for tagname - OpManager");
			}
			else
			{
				final RestAPI restAPI = new RestAPI();

				Properties params = new Properties();
				params.put("CustomerID", customerID);

				final Object responseJSON = restAPI.execute(productId, "LIST_REMOTE_OFFICE", params,new Properties());

				// A JSONObject reply is logged only when apiResponseCheck returns "Failed"; any
				// other JSONObject, or a null reply, falls through to the empty list.
				if (responseJSON instanceof JSONObject
						&& RmmApiErrorHandling.apiResponseCheck(productId, responseJSON).equals("Failed")) {
					logger.log(Level.SEVERE, "Monitoring - list probe error - " + responseJSON);
				}
				else if (responseJSON instanceof JSONArray) {
					List<Map> list = (List<Map>) CommonUtil.jsonArrayToList((JSONArray) responseJSON);


					// The cast is unchecked, so a PRIMARY value that is not a Map throws
					// ClassCastException during the stream, and the catch then returns an empty
					// list for the whole call.
					return list.stream().map(item -> (Map<Object, Map<Object, Object>>) item).
							filter(item -> item.containsKey("PRIMARY") && !item.get("PRIMARY").isEmpty()).
							map(item -> item.get("PRIMARY")).
							map(primary -> {
								Map map = new HashMap<>();
								// A missing lastContactTimeInMillis defaults to 0, which gives an
								// empty lastContact string; any non-zero value is formatted by
								// Utils.getTime.
								Long lastContactTimeInMillis = Long.parseLong(Optional.ofNullable(primary.get("lastContactTimeInMillis")).orElse(0).toString());
								String dateString = lastContactTimeInMillis != 0 ? Utils.getTime(lastContactTimeInMillis) : "";
								map.put("lastContact", dateString);
								map.put("roName", primary.get("name"));
								map.put("serverStatus", primary.get("serverStatus"));
								return map;
							}).collect(Collectors.toList());
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in getting monitoring last contact time", e);
		}
		return new ArrayList<>();
	}
}
