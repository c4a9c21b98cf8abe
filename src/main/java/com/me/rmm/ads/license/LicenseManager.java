/*
 * Uploads a license to one integrated product through its UPGRADE_BUNDLED_LICENSE API and returns
 * that product's reply. The request shape depends on the product tag: DC receives the file id as a
 * parameter and the customer id in an X-Customer header, while OpManager receives the license file
 * itself as a multipart upload. Nothing is sent when the license file does not exist, when the API
 * is not registered, or when the tag is neither of these.
 */
package com.me.rmm.ads.license;

import com.manageengine.ads.fw.util.CommonUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseManager extends com.manageengine.ads.fw.license.LicenseManager {
	private static Logger logger = Logger.getLogger("ADSLogger");

	public LicenseManager() throws Exception {
		super();
	}
	
	/**
	 * Apply built in License for Bundled Parent Products
	 * @param productId 
	 * @param licenseJson 
	 * @throws Exception
	 */
	public static Object applyBundledParentLicense(Long productId, JSONObject licenseJson ) throws Exception {

		// The empty string remains the result whenever no request is made, and the caller's status
		// check treats it as failure.
		Object responseResult  = "";
		String productTag = CommonUtil.getProductTagName(productId);
		Properties params = new Properties();
		String appliedLicensePath=(String)licenseJson.opt("licenseFile");
		
		appliedLicensePath=appliedLicensePath.trim();
		File appliedLicense=new File(appliedLicensePath);
		String fileIDString=String.valueOf(licenseJson.get("fileID"));
		// fileID may arrive as a number or as text; going through String.valueOf and parseLong
		// accepts both, e.g. 42 or "42".
		Long fileID = Long.parseLong(fileIDString);
		Long customerID=licenseJson.getLong("customerID");
		RestAPI api = new RestAPI();
		Long apiId = RestAPIUtil.getAPIId(productId, "UPGRADE_BUNDLED_LICENSE");
		Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
		if(appliedLicense.exists()) {
		if (fileID!=null && RestAPIUtil.checkApiExists(productId, "UPGRADE_BUNDLED_LICENSE")) {
			if(productTag.equalsIgnoreCase("DC")) {
				params.put("fileID", fileID);
				if(customerID!=null){
					headerProps.setProperty("X-Customer", customerID.toString());
				}
				responseResult = api.execute(productId, apiId, params, headerProps, true);
				}
			if(productTag.equalsIgnoreCase("OpManager")){
				// The boundary in this header must match the "ss" passed as the boundary argument
				// below.
				headerProps.put("Content-Type", "multipart/form-data; boundary=ss");
					responseResult = api.execute(productId, "UPGRADE_BUNDLED_LICENSE", new Properties(), headerProps, "licenseFile", appliedLicense, "ss");
			}
			logger.log(Level.INFO, "applyBundledParentLicense("+productTag+") : responseResult : "+responseResult);
		} 
		}
		return responseResult;
	}
}
