/*
 * Keeps the connection settings (protocol, host, port) of integrated products in step.
 * updateIntegratedProductsToHttps asks the product for its HTTPS port over a REST API, queues the
 * new settings as a RmmIntegrationUpdateEvent row with STATUS 0, and can drain the queue at once.
 * updateIntegratedProducts drains pending rows by merging each request into the product's current
 * settings and pushing them through IntegrationProductUtil. It marks a row 1 on success or 2 with
 * the error message. When nothing is pending, it may run a one-time refresh of ADSProductDetails
 * from a local XML file and the host name, guarded by the UPDATE_DEFAULT_INTEGRATION_SETTINGS
 * param. Errors are logged and not rethrown.
 */
package com.me.rmm.ads;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.ads.util.IntegrationProductUtil;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.RmmUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RmmIntegrationSettingsUtil {
	private static Logger logger = Logger.getLogger("RmmLogger");

	/**
	 * Takes the host from the RMM_SERVER_HOST param, the value that updateDefaultProductHost
	 * stores.
	 */
	public static void updateIntegratedProductsToHttps(String protocol,Long productId,boolean isUpdateNow) {
		String host = RmmUtil.getValueFromRmmParam("RMM_SERVER_HOST");
		updateIntegratedProductsToHttps(protocol,host,productId,isUpdateNow);
	}

	/**
	 * For each ADSProductDetails element in conf/RMM/ADSProductDetails.xml under server.home, it
	 * writes the file's protocol and port and this machine's lower-cased host name into the
	 * matching table row. A missing file does nothing.
	 */
	private static void updateDefaultProductHost() {
		logger.log(Level.INFO, "Inside update host name method..");
		try {
			String serverHome = System.getProperty("server.home");
			File inputFile = new File(serverHome + File.separator + "conf/RMM/ADSProductDetails.xml");
			if (inputFile.exists()) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// External entities are turned off so parsing the config file never pulls in
				// outside content.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(inputFile);
				doc.getDocumentElement().normalize();
				NodeList nList = doc.getElementsByTagName("ADSProductDetails");
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						logger.log(Level.INFO, eElement.toString());
						String productName = eElement.getAttribute("INTEGRATED_PRODUCT_NAME");
						String port = eElement.getAttribute("PORT");
						String protocol = eElement.getAttribute("PROTOCOL");
						// A non-numeric PORT throws here, and the outer catch then ends the loop,
						// so later elements are not processed.
						int portNumber = Integer.parseInt(port);
						logger.log(Level.INFO, "product : " + productName + " port number : " + port);
						String hostName = InetAddress.getLocalHost().getHostName().toLowerCase();
						// Skips the update when the resolved name is the literal text "null".
						// Otherwise the host param is saved again on every element.
						if (!StringUtils.equalsIgnoreCase(hostName, "null")) {
							RmmUtil.saveOrUpdateRmmParam("RMM_SERVER_HOST", hostName);
							DataObject dataObject = AdsCommonUtilExtn.getPersistence().get("ADSProductDetails",
									new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),
											productName, QueryConstants.EQUAL));
							// Only the first row matching the product name is changed.
							Row adsProductDetails = dataObject.getFirstRow("ADSProductDetails");
							adsProductDetails.set("PROTOCOL", protocol.toLowerCase());
							adsProductDetails.set("HOST", hostName);
							adsProductDetails.set("PORT", portNumber);
							dataObject.updateRow(adsProductDetails);
							AdsCommonUtilExtn.getPersistence().update(dataObject);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem in ADSService:updateProductHost:" + e.getMessage(), e);
		}
	}

	/**
	 * Nothing is queued when the HTTPS port cannot be read. Otherwise the product's single pending
	 * event row is created or refreshed.
	 */
	public static void updateIntegratedProductsToHttps(String protocol,String hostName,Long productId,boolean isUpdateNow) {
		Object httpsPort = null;
		try {
			RestAPI restAPI = new RestAPI();
			restAPI.execute(RestAPIUtil.getAPIId(productId, "GET_WEB_SERVER_PORT"), new Properties());
			Object responseJSON = restAPI.getResponseObject();
			// A response that is not a JSONObject leaves httpsPort null. A JSONObject without
			// httpsPort throws inside the try and is logged. Either way the rest is skipped.
			if (responseJSON instanceof JSONObject) {
				httpsPort = ((JSONObject) responseJSON).get("httpsPort");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Error in getting https port for product :: " + AdsCommonUtilExtn.getProductName(productId), e);
		}

		if(httpsPort != null) {
			// Becomes the REQUEST_PARAM JSON, such as
			// {"PROTOCOL":"https","HOST":"srv1","PORT":8443}. updateIntegratedProducts later lays
			// these keys over the product's current settings.
			Map host = new HashMap();
			host.put("PROTOCOL", protocol);
			host.put("HOST", hostName);
			host.put("PORT", httpsPort);
			try {
				DataObject rmmIntegEventDO = AdsCommonUtilExtn.getPersistence().get("RmmIntegrationUpdateEvent",
						new Criteria(new Column("RmmIntegrationUpdateEvent", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
				// Reuses an existing event row for the product instead of adding a second one,
				// resetting it to pending with a cleared error.
				if (rmmIntegEventDO.isEmpty()) {
					Row row = new Row("RmmIntegrationUpdateEvent");
					row.set("PRODUCT_ID", productId);
					row.set("REQUEST_PARAM", new JSONObject(host).toString());
					// STATUS 0 means pending. updateIntegratedProducts loads only rows with this
					// value.
					row.set("STATUS", 0);
					row.set("ERROR_RESPONSE", "");
					row.set("MODIFIED_TIME", System.currentTimeMillis());
					rmmIntegEventDO.addRow(row);
					AdsCommonUtilExtn.getPersistence().add(rmmIntegEventDO);
				} else {
					Row row = rmmIntegEventDO.getFirstRow("RmmIntegrationUpdateEvent");
					row.set("PRODUCT_ID", productId);
					row.set("REQUEST_PARAM", new JSONObject(host).toString());
					row.set("STATUS", 0);
					row.set("ERROR_RESPONSE", "");
					row.set("MODIFIED_TIME", System.currentTimeMillis());
					rmmIntegEventDO.updateRow(row);
					AdsCommonUtilExtn.getPersistence().update(rmmIntegEventDO);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Error in saving integration settings for product :: " + AdsCommonUtilExtn.getProductName(productId), e);
			}
			// Runs even when saving failed above. It then drains every pending row, not only this
			// product's.
			if(isUpdateNow) {
				updateIntegratedProducts();
			}
		}
		
	}

	/**
	 * Reads the same XML file as updateDefaultProductHost but changes only the PORT column. It
	 * issues one UPDATE per element, keyed by INTEGRATED_PRODUCT_NAME, so host and protocol stay
	 * as they are.
	 */
	public static void updateProductPort() {
		logger.log(Level.INFO, "Inside update product port method..");
		try {
			String serverHome = System.getProperty("server.home");
			File inputFile = new File(serverHome + File.separator + "conf/RMM/ADSProductDetails.xml");
			if (inputFile.exists()) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(inputFile);
				doc.getDocumentElement().normalize();
				NodeList nList = doc.getElementsByTagName("ADSProductDetails");
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;
						logger.log(Level.INFO, eElement.toString());
						String productName = eElement.getAttribute("INTEGRATED_PRODUCT_NAME");
						String port = eElement.getAttribute("PORT");
						int portNumber = Integer.parseInt(port);
						logger.log(Level.INFO, "product : " + productName + " port number : " + port);
						UpdateQuery updateQuery = new UpdateQueryImpl("ADSProductDetails");
						updateQuery.setUpdateColumn("PORT", portNumber);
						updateQuery.setCriteria(new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),
								productName, QueryConstants.EQUAL));
						// Logs the generated SQL before executing it.
						logger.log(Level.INFO, "Query : " + RelationalAPI.getInstance().getUpdateSQL(updateQuery));
						AdsCommonUtilExtn.getPersistence().update(updateQuery);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem in ADSService:updateProductHost:" + e.getMessage(), e);
		}
	}
	
	/**
	 * Rows with a null product id, or whose product settings have no entry for the product's
	 * PRIORITY_ID, are not changed and stay pending for the next call.
	 */
	public static void updateIntegratedProducts() {
        try {
            Criteria criteria = new Criteria(new Column("RmmIntegrationUpdateEvent", "STATUS"),
                    0, QueryConstants.EQUAL);
            DataObject dataObject =
                    AdsCommonUtilExtn.getPersistence().get("RmmIntegrationUpdateEvent", criteria);
            logger.log(Level.INFO, "Update Products - RmmIntegrationUpdateEvent.do size : "
                    + dataObject.size("RmmIntegrationUpdateEvent"));

            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("RmmIntegrationUpdateEvent");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long productId = row.get("PRODUCT_ID") != null ? Long.parseLong(row.get("PRODUCT_ID").toString())
                            : null;
                    JSONObject requestParam = new JSONObject(row.get("REQUEST_PARAM").toString());
                    if (productId != null) {
                        String productName = AdsCommonUtilExtn.getProductName(productId);
                        logger.log(Level.INFO,
                                "Updating RmmIntegrationUpdateEvent for product - " + productName);
                        JSONObject productSettings =
                                JumpToHandler.getProductSettings(productName, null, false, false, false);
                        // Settings are keyed by the PRIORITY_ID as a string. For example, priority
                        // 3 selects productSettings["3"].
                        String priorityId = String
                                .valueOf(AdsCommonUtilExtn.getADSProductDetails(productName).getLong("PRIORITY_ID"));
                        if (productSettings.has(priorityId)) {
                        	productSettings = productSettings.getJSONObject(priorityId);
							Map map = CommonUtil.jsonObjectToMap(productSettings);
							// putAll lets the queued PROTOCOL, HOST and PORT replace the current
							// values. mTCall and UPDATE_TYPE then mark the request as a save of an
							// update.
							map.putAll(CommonUtil.jsonObjectToMap(requestParam));
							map.put("mTCall", "save");
							map.put("UPDATE_TYPE", "update");
							productSettings = CommonUtil.mapToJSONObject(map);
                            JSONObject response = new IntegrationProductUtil().initProductSettingsUpdate(productSettings);
                            logger.log(Level.INFO,
									"Updating RmmIntegrationUpdateEvent response - " + response);
                            // The check is an exact match on "Success". Any other STATUS, or none,
                            // records 2 with the MESSAGE text, which is empty if absent.
                            if (response.optString("STATUS", "").equals("Success")) {
                                row.set("STATUS", 1);
                            } else {
                                row.set("STATUS", 2);
                                row.set("ERROR_RESPONSE", response.optString("MESSAGE", ""));
                            }
                            row.set("MODIFIED_TIME", new Date().getTime());
                            dataObject.updateRow(row);
                        }
                    }
                }
                // The loop only edits rows in memory, and all status changes are written here in
                // one update.
                AdsCommonUtilExtn.getPersistence().update(dataObject);
            } else {
                // With no pending events, the default refresh runs once. The flag is then set to
                // false, even if the refresh logged an error, so later calls skip it until the
                // param is "true" again.
                String valueFromRmmParam = RmmUtil.getValueFromRmmParam("UPDATE_DEFAULT_INTEGRATION_SETTINGS");
                if (valueFromRmmParam != null && valueFromRmmParam.equals("true")) {
                    updateDefaultProductHost();
                    RmmUtil.saveOrUpdateRmmParam("UPDATE_DEFAULT_INTEGRATION_SETTINGS", Boolean.FALSE);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updating RmmIntegrationUpdateEvent", e);
        }
    }
}
