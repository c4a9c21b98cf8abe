package com.me.rmm.notification;

import com.manageengine.ads.fw.common.notifications.NotificationHandler;
import com.me.rmm.server.SingleShutDownExtn;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NotificationHandlerExtn extends NotificationHandler {

    private static Logger logger = Logger.getLogger("RmmLogger");
    private static NotificationHandlerExtn notificationHandler = null;
    
    /**
     * Creates the single shared instance on the first call; later calls return that same object.
     */
    public static NotificationHandlerExtn getInstance() {
        if (notificationHandler == null) {
            notificationHandler = new NotificationHandlerExtn();
	}
        return notificationHandler;
    }
    
    /**
     * Handles a notification request. The request parameters NOTIFICATION_NAME and
     * NOTIFICATION_PARAMS (a JSON object) are merged into one parameter object and passed on
     * to the notification action. A PRODUCT_DOWN_NOTIFIER notification also stops the
     * integrated products.
     *
     * @param request
     * @param response
     * @return the result of the action, or null on failure
     */
	public static JSONObject executeMethod(HttpServletRequest request,HttpServletResponse response)
	{
   		JSONObject params = new JSONObject();
   		try
   		{
        	// If the request has no NOTIFICATION_NAME, org.json drops a null value, so the key is
        	// absent unless NOTIFICATION_PARAMS supplies it.
        	params.put("NOTIFICATION_NAME", request.getParameter("NOTIFICATION_NAME"));
        	String notificationParams = request.getParameter("NOTIFICATION_PARAMS");
        	if(notificationParams != null)
        	{
        		JSONObject parameter = new JSONObject(notificationParams);
        		// Keys from NOTIFICATION_PARAMS go into the same object, so a NOTIFICATION_NAME
        		// key inside the JSON replaces the request parameter.
        		Iterator it = parameter.keys();
        		while(it.hasNext())
        		{
            		String pName = it.next().toString();
            		// Every value is stored as its string form, so nested objects, numbers and
            		// booleans reach the action as text.
            		params.put(pName, parameter.get(pName).toString());
        		}
        	}
        	JSONObject res = NotificationHandler.executeAction(params);
        	// The shutdown runs only after executeAction returns without throwing. Any exception,
        	// such as malformed NOTIFICATION_PARAMS JSON, returns null and skips it.
        	if(params.has("NOTIFICATION_NAME") && params.get("NOTIFICATION_NAME").equals("PRODUCT_DOWN_NOTIFIER")){
        		SingleShutDownExtn.stopIntegratedProducts("desktopcentralservermsp");
        	}
			return res;
   		}
   		catch(Exception e)
   		{
   			logger.log(Level.SEVERE, "Exception occured in notification handler",e);
   			return null;
   		}
	}
	
}
