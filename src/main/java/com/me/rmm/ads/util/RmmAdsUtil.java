/*
 * Helpers for handshake-key authentication with an integrated product and for reading the
 * credential of the logged-in user. validateHandshake sends the key to the product's
 * HSKEY_AUTHENTICATOR API and accepts only a reply of Success. getHandshakeKey reads the key from
 * a request parameter, or from the Authorization header for GET requests.
 * getValueFromCredentialInfo copies the current user credential into Properties.
 */
package com.me.rmm.ads.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.api.RestAPIUtil;
import com.manageengine.ads.fw.common.api.RestAPI;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RmmAdsUtil {

    private static Logger logger = Logger.getLogger("RmmLogger");

    public static boolean validateHandshake(String handshakeKey, String productName) throws Exception {
        // A null key fails before any network call, and the exception message is this code string.
        if (handshakeKey == null) {
            throw new Exception("00000007");
        }

        String url = RestAPIUtil.getAPIURL(productName, "HSKEY_AUTHENTICATOR");
        String result;
        // ServiceNow gets a JSON body sent by POST with a UTF-8 content type, while other products
        // get form-style text. In both cases the values are URL-encoded with the platform's
        // default charset.
        if (productName.equalsIgnoreCase("ServiceNow")) {
            JSONObject payLoad = new JSONObject();
            payLoad.put("PRODUCT_NAME", URLEncoder.encode(AdsCommonUtilExtn.getProductName()));
            payLoad.put("HANDSHAKE_KEY", URLEncoder.encode(handshakeKey));
            Properties requestHeaders = new Properties();
            requestHeaders.put("Content-Type", "application/json;charset=UTF-8");
            Properties params = new Properties();
            params.put("header", requestHeaders);
            params.put("rawPayLoad", payLoad.toString());
            params.put("method", "post");
            result = RestAPIUtil.getConnectionResult(url, params);
        } else {
            String params = "PRODUCT_NAME=" + URLEncoder.encode(AdsCommonUtilExtn.getProductName()) + "&HANDSHAKE_KEY=" + URLEncoder.encode(handshakeKey);
            result = RestAPIUtil.getConnectionResult(url, params);
        }
        // The match ignores case, so "SUCCESS" also passes; any other reply yields false.
        if (result.equalsIgnoreCase("Success")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getHandshakeKey(HttpServletRequest httpServletRequest){

        String handshakeKey = httpServletRequest.getParameter("HANDSHAKE_KEY");
        // The header form is used only for GET requests and only when the parameter is absent. The
        // header must start with "HANDSHAKE_KEY " in exactly that case, so "HANDSHAKE_KEY abc"
        // yields "abc" and "Bearer abc" yields null.
        if(handshakeKey == null && httpServletRequest.getMethod().equalsIgnoreCase(RestAPI.HTTPMethod.GET.toString())) {
            String authzType = "HANDSHAKE_KEY ";
            String authz = httpServletRequest.getHeader("Authorization");
            handshakeKey =  authz != null && authz.startsWith(authzType) ? authz.substring(authzType.length()) : null;
        }
        return handshakeKey;
    }

    public static Properties getValueFromCredentialInfo(){
        Properties props=new Properties();
        // Without a user credential, a warning is logged and empty Properties are returned.
        if (AuthUtil.getUserCredential() != null) {
            String appDN=AdsCommonUtilExtn.getApplicationDomainName();
            Credential userCredential = AuthUtil.getUserCredential();
            String domainName=userCredential.getDomainName();
            props.put("userName", userCredential.getLoginName());
            props.put("serviceName",userCredential.getServiceName());
            props.put("domainName",domainName);
            // isProductUser is stored as a Boolean, not a String, so Properties.getProperty
            // returns null for it and readers must use get.
            props.put("isProductUser",domainName.equals(appDN)?true:false);
        }else{
            logger.log(Level.WARNING,"Credential object is null");
        }
        return props;
    }
}
