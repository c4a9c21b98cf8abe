/*
 * Routes an API response to a product-specific checker chosen at runtime. The static
 * apiResponseCheck reads a class name from the product parameter API_ERROR_HANDLING_CLASS, creates
 * it with its no-arg constructor, and calls its one-argument apiResponseCheck. Subclasses supply
 * that instance method, so each product plugs in its own check.
 */
package com.me.rmm.ads;

import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public abstract class RmmApiErrorHandling {

    private static Logger logger = Logger.getLogger("RmmLogger");

    private static final String RESPONSE_CHECK_METHOD = "apiResponseCheck";

    public static String apiResponseCheck(Long productId, Object apiResponse) {
	String returnStr = null;
	String apiErrorHandlingClass = AdsCommonUtilExtn.getProductParamValue(productId, "API_ERROR_HANDLING_CLASS");
	try {
	    Class<?> handlerClass = Class.forName(apiErrorHandlingClass);
	    Object obj = handlerClass.newInstance();
	    Class<?>[] argTypes = { Object.class };
	    // The lookup uses Object.class as the parameter type, so the handler must declare
	    // apiResponseCheck(Object), which the abstract method below provides.
	    Method executionMethod = handlerClass.getMethod(RESPONSE_CHECK_METHOD, argTypes);
	    returnStr = (String) executionMethod.invoke(obj, apiResponse);
	} catch (InstantiationException e) {
	    logger.log(Level.SEVERE, "Could not instantiate class - " + apiErrorHandlingClass + " & product - "
		    + AdsCommonUtilExtn.getProductName(productId), e);
	} catch (IllegalAccessException e) {
	    logger.log(Level.SEVERE,
		    "IllegalAccessException in checking API response for class - " + apiErrorHandlingClass
			    + " & product - " + AdsCommonUtilExtn.getProductName(productId),
		    e);
	} catch (ClassNotFoundException e) {
	    logger.log(Level.SEVERE, "Class not found. class - " + apiErrorHandlingClass + " & product - "
		    + AdsCommonUtilExtn.getProductName(productId), e);
	} catch (NoSuchMethodException e) {
	    logger.log(Level.SEVERE, "Method::" + RESPONSE_CHECK_METHOD + " not found. class - " + apiErrorHandlingClass
		    + " & product - " + AdsCommonUtilExtn.getProductName(productId), e);
	} catch (InvocationTargetException e) {
	    logger.log(Level.SEVERE,
		    "InvocationTargetException in checking API response for class - " + apiErrorHandlingClass
			    + " & product - " + AdsCommonUtilExtn.getProductName(productId),
		    e);
	}
	// Stays null when any reflective step fails; those failures are only logged, so callers get
	// null instead of an exception.
	return returnStr;
    }

    /**
     * A JSONException thrown by an implementation reaches the static caller wrapped in
     * InvocationTargetException and is logged there.
     */
    public abstract String apiResponseCheck(Object apiResponse) throws JSONException;

}
