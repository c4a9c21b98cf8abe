// Stand-in for the host server's notification handler: records each notification action in ADSNotificationLog.
package com.manageengine.ads.fw.common.notifications;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stores one ADSNotificationLog row for each named action, holding the params as JSON text and the
 * current time. It answers Failed for a missing name or any store error.
 */
public class NotificationHandler {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    /** Records the action (NOTIFICATION_NAME and its params) and answers {STATUS, NOTIFICATION_NAME}. */
    public static JSONObject executeAction(JSONObject params) {
        String name = params.optString("NOTIFICATION_NAME", null);
        JSONObject result = new JSONObject().put("NOTIFICATION_NAME", name);
        if (name == null) {
            return result.put("STATUS", "Failed");
        }
        try {
            Row row = new Row("ADSNotificationLog");
            row.set("NOTIFICATION_NAME", name);
            row.set("PARAMS", params.toString());
            row.set("ACTION_TIME", System.currentTimeMillis());
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            logger.log(Level.INFO, "Notification action {0}: {1}", new Object[] {name, params});
            return result.put("STATUS", "Success");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in recording notification " + name, e);
            return result.put("STATUS", "Failed");
        }
    }
}
