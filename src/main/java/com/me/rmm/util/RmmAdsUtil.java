/*
 * Servlet-side handlers for managed-endpoint counts. Each handler reads the request body as text
 * with getString, passes the parsed data to the license services and writes the resulting map as
 * JSON to the response writer. A single shared instance is created lazily.
 */
package com.me.rmm.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.rmm.license.api.v1.service.EndpointsService;
import com.me.rmm.license.api.v1.service.RMMLicenseService;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RmmAdsUtil {

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile RmmAdsUtil instance;
    private static Logger logger = Logger.getLogger("RmmLogger");

    public static RmmAdsUtil getInstance() {
        if (instance == null) {
            synchronized (RmmAdsUtil.class) {
                if (instance == null) {
                    instance = new RmmAdsUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Parses the body with Jackson into an untyped HashMap, hands it to EndpointsService and
     * writes back the returned map with a vendor JSON content type. The result reaches the client
     * only through the writer, and the method returns null.
     */
    public String updateManagedEndpointsCount(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.log(Level.INFO, "Getting Managed Endpoint Count for all customers");
        try {
            String responseText = getString(request.getInputStream());
            ObjectMapper mapper = new ObjectMapper();
            HashMap detailsMap = mapper.readValue(responseText, HashMap.class);
            EndpointsService endpointsService = new EndpointsService();
            Map responseMap = endpointsService.updateEndpointsCount(detailsMap);
            logger.log(Level.INFO, "Request object for update endpoints API" + detailsMap.toString());
            JSONObject jsonObject = CommonUtil.mapToJSONObject(responseMap);
            logger.log(Level.INFO, "Reponse object for update endpoints API" + jsonObject.toString());
            response.setContentType("application/managedEndpoints.v1+json");
            PrintWriter out = response.getWriter();
            out.println(jsonObject);
            out.flush();

        } catch (Exception ex) {
            // The exception is printed and not rethrown, so the caller still gets null and the
            // response may be empty.
            ex.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Expects a JSON body with a string productTag and a boolean isCustomerDeleted. getBoolean
     * throws if that key is missing or not a boolean, and the catch below absorbs it. Counts are
     * read from the body and stored before any deleted-customer cleanup runs.
     */
    public String setManagedEndpointsCount(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.log(Level.INFO, "Resetting the managed endpoint of DC");
        try {
            String responseText = getString(request.getInputStream());
			JSONObject responseJSON = new JSONObject(responseText);
			String productTag = (String)responseJSON.get("productTag");
			Boolean isCustomerDeleted = responseJSON.getBoolean("isCustomerDeleted");
			Map detailsMap = RMMLicenseUtil.getInstance().getManagedEndpointsCount(productTag, responseJSON);
			RMMLicenseUtil.getInstance().setManagedEndpointsCount(detailsMap,productTag);
			// Counts for deleted customers are removed only when the request sets
			// isCustomerDeleted to true.
			if(isCustomerDeleted) {
				RMMManagedEndpoints.getInstance().removeDeletedCustomersCount();
			}
			RMMLicenseService licenseService = new RMMLicenseService();
			// The response carries the overall license usage details, not just the counts that
			// were sent.
			Map responseMap = licenseService.getLicenseUsageDetails();
            logger.log(Level.INFO, "Response object for update endpoints API" + responseMap.toString());
            JSONObject jsonObject = CommonUtil.mapToJSONObject(responseMap);
            PrintWriter out = response.getWriter();
            out.println(jsonObject);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the String from an InputStream
     *
     * @param is
     * @return String
     * @throws java.lang.Exception
     */
    public static String getString(InputStream is) throws Exception {
		// Lines are joined without separators because readLine strips terminators, so "a\nb"
		// becomes "ab". The reader uses the platform default charset. A read failure is rethrown
		// as a new Exception that keeps only the message. A close failure is logged and not
		// thrown.
		BufferedReader br = null;
		StringBuilder response = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String str = null;
			while ((str = br.readLine()) != null) {
				response.append(str);
			}
		} catch (Exception readEx) {
			throw new Exception(readEx.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception closeEx) {
				logger.log(Level.INFO, " ", closeEx);
			}
		}
		return response.toString();
    }
}
