package com.me.rmm.ads.license;

import com.manageengine.ads.fw.license.LicenseXMLParser;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.RmmUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LicenseHandler handles various actions related to Licensing. 
 *
 */
public class LicenseHandler extends com.manageengine.ads.fw.license.LicenseHandler {
	
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * These static arrays are shared across calls and reset by upgradeLicense, so concurrent
	 * upgrades would mix their results.
	 */
	private static JSONArray appliedComponents         = null;
	private static JSONArray failedComponents          = null;
	private static JSONArray failedComponentsDetails  = null;
	private static JSONArray availableComponents       = null;
	private static JSONArray availableComponentsDetails= null;

	private static JSONObject components = null;
	static {
		// Maps component name to product name; loaded once when the class is initialised.
		components = AdsCommonUtilExtn.getLicenseComponents();
	}
	
	/**
	 * Apply full columbus license to all the componenets integrated in the column
	 * 
	 * @param licenseJson json object with licensefile name, customer Id, file Id
	 * @throws Exception
	 */
	public static void upgradeLicense(JSONObject licenseJson) throws Exception { 
		
		/*
		 * Initialize the params for storing applied and failed components
		 */
		appliedComponents         = new JSONArray();
		failedComponents          = new JSONArray();
		failedComponentsDetails  = new JSONArray();
		availableComponents       = new JSONArray();
		availableComponentsDetails= new JSONArray();
		try {
			
			/*
			 * Method call to apply full columbus license for all the componenets
			 */
			applyComponentsLicense(licenseJson);
			} catch (Exception ex) {
				out.log(Level.SEVERE,"Exception while upgrading the license file ",ex);
				// Returns without rethrowing; the finally block still copies whatever results were
				// gathered into licenseJson.
				return;
			}
		finally{
			    // Written back into the caller's licenseJson so results reach it even on failure;
			    // the "available" lists are not exported.
			    licenseJson.put("appliedComponents", appliedComponents);
			    licenseJson.put("failedComponents" , failedComponents); 
			    licenseJson.put("failedComponentsDetails" , failedComponentsDetails); 
				}
	}
	
	/**
	 * Runs upgradeLicense and answers the product ids of the applied components as JSON array text
	 * 
	 * @param licenseJson json object with licensefile name, customer Id, file Id
	 * @return String
	 * @throws Exception
	 */
	public static String upgrade(JSONObject licenseJson) throws Exception {
		upgradeLicense(licenseJson);
		JSONArray applied = licenseJson.optJSONArray("appliedComponents");
		return applied != null ? applied.toString() : null;
	}
	
	/**
	 * Apply full columbus license to all the componenets from the components json 
	 * 
	 * @param licenseJson json object with licensefile name, customer Id, file Id
	 * @throws Exception
	 */
	private static void applyComponentsLicense(JSONObject licenseJson) throws Exception {
		try {
			JSONArray productList = RmmUtil.getProductList();
			
			/*
			 * Iterate each product and get its license and apply
			 */
			for(int i = 0; i < productList.length(); i++) {
				
				JSONObject productDetails = productList.getJSONObject(i);
				String componentName = productDetails.getString("COMPONENT_NAME");
				String productName = productDetails.getString("PRODUCT_NAME");
				Long productId = productDetails.getLong("PRODUCT_ID");
				// Products not listed in the components map are skipped entirely.
				if(!components.has(componentName)){
					continue;
				}
				if(AdsCommonUtilExtn.isProductIntegrated(productName)) {
					Object responseResult = null;
					// When the API is missing, responseResult stays null, so the success check
					// fails and the product is recorded as failed.
					boolean isAPIPresent=RestAPIUtil.checkApiExists(productId, "UPGRADE_BUNDLED_LICENSE");
					try {
						if(isAPIPresent){
					    responseResult =  LicenseManager.applyBundledParentLicense(productId, licenseJson);
					    }
					} catch (Exception ex) {
						out.log(Level.INFO,"Unable to upgrade license for component  in "+componentName,ex);
						failedComponents.put(productId.toString());
						// The first failing product stops the loop; later products are neither
						// applied nor reported.
						return;
					}
					if(isLicenseUpdateSuccess(productId, responseResult)){
						out.log(Level.INFO,"License applied successfully for the component: "+componentName);
						appliedComponents.put(productId.toString());
					}else{
						out.log(Level.INFO,"Invalid License File! Component Name : "+componentName);
						failedComponents.put(productId.toString());
						failedComponentsDetails.put(responseResult);
						return;
					}
				}
			}
		} catch (Exception ex) {
			out.log(Level.INFO,"Exception in applyComponentsLicense:",ex);
			throw ex;
		}
	}
	
	/**
	 * From the License file upgraded, get Licenses for every component integrated in the column 
	 * 
	 * @param xmlParser LicenseXMLParser object parsed from the licence XML file
	 * @throws Exception
	 */
	private static JSONObject getComponentsLicense(LicenseXMLParser xmlParser) throws Exception {
		// Components missing from the license, disabled, or throwing on lookup are left out; any
		// exception stops the scan and returns what was collected.
		JSONObject componentVsLicense = new JSONObject();
		try {
			
			/*
			 * Iterate each component from column componentName : componentName mapping
			 */
			Iterator it = components.keys();
			while(it.hasNext()) {
				String componentName = (String) it.next();
				String productName = components.getString(componentName);
				
				JSONObject productDetails = AdsCommonUtilExtn.getADSProductDetails(productName);
				Long productId = productDetails.getLong("PRODUCT_ID");
				Boolean isComponentEnabled = productDetails.getBoolean("IS_ENABLED");
				
				boolean isComponentNamePresent = false;
				String licenseComponentName = productName;
				if(xmlParser.isComponentPresent(componentName) ) { 
					isComponentNamePresent = true;
					licenseComponentName = componentName;
				}
				
				if((isComponentNamePresent || xmlParser.isComponentPresent(licenseComponentName)) && isComponentEnabled) {
					
					/*
					 *  If the component is available and enabled in the column, get its license
					 */
					String componentLicense = xmlParser.getComponentLicense(licenseComponentName);
					
					/*
					 *  Store license in a map with componentName : license 
					 */
					if(AdsCommonUtilExtn.isProductIntegrated(productName)) {
						if(componentLicense != null) {
							componentVsLicense.put(componentName, componentLicense);
						} else {
							failedComponents.put(productId.toString());
							failedComponentsDetails.put(new JSONObject().put(productId.toString(),"ads.header.tab_component.license.invalid_component_license"));
						}
					}else {
						if(componentLicense != null) {
							componentVsLicense.put(componentName, componentLicense);
						} 
						availableComponents.put(productId.toString());
						availableComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_not_integrated"));
						// A non-integrated component is counted as both available and failed, even
						// when its license was found.
						failedComponents.put(productId.toString());
					}
				}
			}
		} catch (Exception ex) {
			out.log(Level.INFO, "Exception in getComponentsLicense:"+ex.getMessage());
		}
		
		return componentVsLicense;
	}
	
	/**
	 * After uploading license for each products, check the status of license upload from the API response  
	 * 
	 * @param productId Product Id
	 * @param responseResult Response from API call
	 * @return boolean
	 * @throws Exception
	 */
	private static boolean isLicenseUpdateSuccess(Long productId, Object responseResult) throws Exception {
		Boolean status = false;
		// Only a JSONObject response can count as success; strings and arrays always give false.
		if(responseResult != null && !responseResult.toString().isEmpty() && responseResult instanceof JSONObject) {
			JSONObject responseJson = (JSONObject)responseResult;
			
			String productTag = AdsCommonUtilExtn.getProductTagName(productId);
			// Each product reports success differently: DC needs licenseUpgradeStatus true,
			// OpManager only needs a "message" key present.
			if(productTag.equalsIgnoreCase("DC") && responseJson.has("licenseUpgradeStatus") && responseJson.getBoolean("licenseUpgradeStatus")) {
				status = true;
			}
			if(productTag.equalsIgnoreCase("OpManager") && responseJson.has("message")) {
				status = true;
			}
		}
		
		return status;
	}
	
	/**
	 * Fetch non confidential details of the license of a product
	 * 
	 * @param productId Product Id
	 * @return JSONObject
	 */
	public static JSONObject getComponentDetails(Long productId) {
		JSONObject responseResult = null;
		try {
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_LICENSE_DETAILS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			
			RestAPI api = new RestAPI();
			// Customer "1" is sent as the fixed customer header for the details call.
			headerProps.setProperty("X-Customer", "1");
			api.execute(productId,"GET_LICENSE_DETAILS", new Properties(),headerProps);
			responseResult = api.getResponseJSON();
			
			// A null response throws here and is caught below, so the method returns null.
			out.log(Level.FINE,responseResult.toString());
		} catch (Exception ex) {
			out.log(Level.FINE,"exception in getting license details",ex);
		}
		return responseResult;
	}
	
	/**
	 * Get running status and license details for all the components
	 * 
	 * @return
	 */
	public static Map getLicenseComponentDetails(){
		Map componentsDetails=new HashMap();
		try{
			JSONObject settings = JumpToHandler.getProductSettingsWOPC();
			Map componentList=CommonUtil.jsonObjectToMap(components);
			Set<String> componentNames = componentList.keySet();
			for(String componentName:componentNames){
				try{
					JSONObject productInfo = AdsCommonUtilExtn.getADSProductDetails(components.getString(componentName));
					Long priorityId = productInfo.getLong("PRIORITY_ID");
					Long productId = productInfo.getLong("PRODUCT_ID");
					JSONObject productDetails = settings.getJSONObject(priorityId.toString());
					JSONObject responseResult = null;
					if(productDetails.has("IS_INTEGRATED") && productDetails.getBoolean("IS_INTEGRATED")){
						responseResult = getComponentDetails(productId);
					}
					if(responseResult == null) {
						responseResult = new JSONObject();
					}
					// Each component is probed with a 2500 timeout, so the total time grows with
					// the number of components.
					responseResult.put("RUNNING_STATUS", JumpToHandler.testConnection(AdsCommonUtilExtn.getProductURL(productInfo.getLong("PRODUCT_ID")),2500));
					responseResult.put("IS_INTEGRATED", productDetails.has("IS_INTEGRATED") ? productDetails.getBoolean("IS_INTEGRATED") : false);
					componentsDetails.put(componentName, CommonUtil.jsonObjectToMap(responseResult));
				}
				catch(Exception ex){
					// A failure for one component is logged and skipped; the others are still
					// reported.
					out.log(Level.FINE,"Error Occured while fetching License Details of Component : "+componentName,ex);
				}
			}
		}
		catch(Exception ex){
			out.log(Level.FINE, "", ex);
		}
		return componentsDetails;
	}
	
	/**
	 * Check for running status for all the components
	 * 
	 * @return
	 */
	public static List checkforRunningStatus(){
		List statusList=new ArrayList();
		try{
			JSONObject settings = JumpToHandler.getProductSettingsWOPC();
			Map componentList=CommonUtil.jsonObjectToMap(components);
			Set<String> componentNames = componentList.keySet();
			for(String componentName:componentNames){
				try{
					JSONObject productInfo = AdsCommonUtilExtn.getADSProductDetails(components.getString(componentName));
					Long priorityId = productInfo.getLong("PRIORITY_ID");
					Long productId = productInfo.getLong("PRODUCT_ID");
					JSONObject productDetails = settings.getJSONObject(priorityId.toString());
					Map responseResult = null;
					// Always true; the map is created fresh for each component.
					if(responseResult == null) {
						responseResult = new HashMap();
					}
					responseResult.put("RUNNING_STATUS", JumpToHandler.testConnection(AdsCommonUtilExtn.getProductURL(productInfo.getLong("PRODUCT_ID")),2500));
					responseResult.put("IS_INTEGRATED", productDetails.has("IS_INTEGRATED") ? productDetails.getBoolean("IS_INTEGRATED") : false);
					responseResult.put("PRODUCT_ID", productId);
					statusList.add(responseResult);
				}
				catch(Exception ex){
					out.log(Level.FINE,"Error occured while fetching running status Details of Component : "+componentName,ex);
				}
			}
		}
		catch(Exception ex){
			out.log(Level.FINE, "", ex);
		}
		return statusList;
	}
}
