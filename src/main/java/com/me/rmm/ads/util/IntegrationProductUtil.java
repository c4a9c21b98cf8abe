/*
 * Validates and applies the integration settings for one connected product.
 * initProductSettingsUpdate first loads the settings-change listener named in the product params
 * and updates the product status. It then calls preIntegrationSettings to build productSettings
 * and check the credentials and the product. Next, updateProductDetails turns productSettings into
 * string params, and update writes or deletes the ADSProductDetails row, registers or removes the
 * parent product, and syncs the subscribers. Finally the credentials are stripped from
 * productSettings before the jump-to settings are updated and the listener's postUpdate runs. A
 * failure at any step comes back as a Failed status object that carries a message key.
 */
package com.me.rmm.ads.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.api.RestAPIErrorHandlerImpl;
import com.manageengine.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.manageengine.ads.fw.dbsync.DBSyncLogHandler;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.manageengine.ads.fw.ha.HAHandler;
import com.manageengine.ads.fw.integration.IntegrationChangeListener;
import com.manageengine.ads.fw.integration.IntegrationHandler;
import com.manageengine.ads.fw.integration.IntegrationSettingsChangeListener;
import com.manageengine.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.manageengine.ads.fw.util.ADSErrorHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.IntegrationUtil;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.manageengine.ads.startup.util.StartupUtil;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Applies integration settings for a product; state passes between steps through the
 * productSettings of this instance, so each call needs its own instance.
 */
public class IntegrationProductUtil {

    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * Replaced by preIntegrationSettings on each call and then read and changed by the later
     * steps; it is null until that first step runs.
     */
    private JSONObject productSettings;

    public JSONObject initProductSettingsUpdate(JSONObject jsonObject) {
        JSONObject statusObj = new JSONObject();
        try {
            // The listener class is chosen at runtime from a product param and must have a public
            // no-argument constructor. A wrong class name makes the call fail before the product
            // status is touched.
            String className = CommonUtil.getProductParamValue("INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL");
            Class<?> cc = Class.forName(className);
            IntegrationSettingsChangeListener integ = (IntegrationSettingsChangeListener) cc.newInstance();
            Long productId = jsonObject.getLong("PRODUCT_ID");
            // This runs before the prechecks, so it happens even when the request later fails or
            // turns out to be a remove.
            IntegrationHandler.updateProductStatus(productId, true);
            // Short-circuits: preUpdate runs only after preIntegrationSettings returns true, and
            // so only once productSettings is filled. When either returns false, for example when
            // mTCall is "remove", statusObj comes back empty.
            if (preIntegrationSettings(jsonObject) && integ.preUpdate(productSettings)) {
                // Keep the password out of the log output
                JSONObject loggedSettings = new JSONObject(productSettings.toString());
                loggedSettings.remove("PASSWORD");
                logger.log(Level.FINE, "Prechecks succeeds. " + loggedSettings.toString());
                // Must run before the credentials are stripped, because updateProductDetails reads
                // USERNAME and PASSWORD from productSettings.
                updateProductDetails(jsonObject);
                // The credentials are removed so that JumpToHandler and the listener's postUpdate
                // receive productSettings without them.
                if(productSettings.has("USERNAME")){
                    productSettings.remove("USERNAME");
                }
                if(productSettings.has("PASSWORD")){
                    productSettings.remove("PASSWORD");
                }
                JumpToHandler.updateSettings(productSettings);
                statusObj.put("STATUS", "Success");
                statusObj.put("MESSAGE", "ads.admin.integration_settings.message.success");
                // Runs after Success is recorded. If it throws, the catch below overwrites STATUS
                // and MESSAGE with Failed.
                integ.postUpdate(productSettings);

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updating RmmIntegrationUpdateEvent", e);
            String errorStatus = null;
            // Messages thrown by preIntegrationSettings are JSON objects with a STATUS_MESSAGE
            // key, so that key is used directly, and it is null if absent. A message that is not
            // JSON is looked up in the REST error properties, and the raw message is used when no
            // properties are found.
            try{
                errorStatus = new JSONObject(e.getMessage()).optString("STATUS_MESSAGE", null);
            }catch(Exception exp){
                Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
                errorStatus = errorProperties != null ? errorProperties.getProperty("STATUS_MESSAGE") : e.getMessage();
            }
            statusObj.put("STATUS", "Failed");
            statusObj.put("MESSAGE", errorStatus);
            statusObj.put("TRACE", e.getStackTrace());
        }
        return statusObj;
    }

    /**
     * Copies the request fields into a new productSettings and decides whether to go on. It
     * returns false for a remove and true when the checks pass, and otherwise throws with a JSON
     * STATUS_MESSAGE. HOST, PROTOCOL, PORT, PRODUCT_ID, IS_ENABLED and mTCall are required, so a
     * missing one throws JSONException.
     */
    private boolean preIntegrationSettings(JSONObject jsonObject) throws Exception {

        String host = jsonObject.getString("HOST");
        String protocol = jsonObject.getString("PROTOCOL");
        int port = jsonObject.getInt("PORT");
        String context = jsonObject.optString("CONTEXT", null);
        Long productId = jsonObject.getLong("PRODUCT_ID");
        String userName = jsonObject.optString("USERNAME", null);
        String password = jsonObject.optString("PASSWORD", null);

        if(CommonUtil.isSameHost(host) && (("localhost").equalsIgnoreCase(host) || host.equals(InetAddress.getLoopbackAddress().getHostAddress()))){
            host = InetAddress.getLocalHost().getHostName();
        }
        productSettings = new JSONObject();
        productSettings.put("HOST", host);
        productSettings.put("PORT", port);
        productSettings.put("PROTOCOL", protocol);
        productSettings.put("CONTEXT", context);
        productSettings.put("PRODUCT_ID", productId);
        // IS_ENABLED is stored as the string "true" or "false", not as a boolean.
        productSettings.put("IS_ENABLED", String.valueOf(jsonObject.getBoolean("IS_ENABLED")));
        productSettings.put("USERNAME", userName);
        productSettings.put("PASSWORD", password);
        productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName(productId));

        String operation = jsonObject.getString("mTCall");
        try {
            if ("remove".equalsIgnoreCase(operation)) {
                return false;
            } else {
                Boolean isSameHost = true;
                // When this server is not the HA master, a null or empty username or password
                // fails with authentication_required. Otherwise the settings must pass
                // IntegrationUtil.isIntegratedProduct, or the call fails with
                // invalid_product_details.
                if (isSameHost && !HAHandler.isMasterServer() && (userName == null || userName.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase(""))) {
                    String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.authentication_required").toString();
                    throw new Exception(failureMsg);
                } else if (!isSameHost && (userName == null || userName.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase(""))) {
                    String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.authentication_required").toString();
                    throw new Exception(failureMsg);
                } else if (!IntegrationUtil.isIntegratedProduct(productSettings)) {
                    String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.invalid_product_details").toString();
                    throw new Exception(failureMsg);
                }
            }
        } catch (Exception e) {
            // Rethrowing only the message keeps the JSON STATUS_MESSAGE text that the caller
            // parses, but drops the original exception type and cause.
            throw new Exception(e.getMessage());
        }

        return true;
    }

    /**
     * Builds string-valued params for update; its failures are logged and passed on, so the
     * caller reports the failure.
     */
    private void updateProductDetails(JSONObject jsonObject) throws Exception {
        try {
            Long productId = productSettings.getLong("PRODUCT_ID");
            String protocol = productSettings.optString("PROTOCOL", null);
            String host = productSettings.optString("HOST", null);
            int port = productSettings.getInt("PORT");
            String context = productSettings.optString("CONTEXT", null);
            String updateType = jsonObject.getString("UPDATE_TYPE");
            boolean isRemotelyHosted = false;
            // isRemotelyHosted is the literal false. It is also put into productSettings, so the
            // jump-to settings and the listener receive it too.
            productSettings.put("IS_REMOTELY_HOSTED", isRemotelyHosted);

            JSONObject params = new JSONObject();
            // Values are put as strings wherever the type is known, because update casts each
            // value to String before converting it to the column's type.
            params.put("PRODUCT_ID", String.valueOf(productId));
            params.put("IS_REMOTELY_HOSTED", String.valueOf(isRemotelyHosted));
            params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName(productId));
            params.put("PROTOCOL", protocol);
            params.put("HOST", host);
            params.put("PORT", String.valueOf(port));
            params.put("CONTEXT", context);
            params.put("UPDATE_TYPE", updateType);
            params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
            params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
            params.put("SEQUENCE_ID",ProductUniqueSeqGenerator.getCurrentSeqNumber());
            // The credentials are passed on, but update never writes them into the row.
            if(productSettings.has("USERNAME")){
                params.put("USERNAME", productSettings.optString("USERNAME", null));
            }
            if(productSettings.has("PASSWORD")){
                // The password is URL-encoded as UTF-8; a null password would make encode throw,
                // which is logged, skips the update and fails the request.
                params.put("PASSWORD", URLEncoder.encode(productSettings.optString("PASSWORD", null), "UTF-8"));
            }
            params.put("PARENT_APP", CommonUtil.getProductName());
            update(params);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in forming updateproduct properties", e);
            throw e;
        }
    }

    /**
     * Loads the optional IntegrationChangeListener, then finds the non-custom product by
     * INTEGRATED_PRODUCT_NAME. For a remove it deletes the details rows; for any other update it
     * creates or updates the details row from the params. It returns Success only when the product
     * is found. An unknown name returns Failed without an exception, and the subscribers are still
     * synced.
     */
    private String update(JSONObject properties) throws Exception {

        String responseText = "Failed";
        IntegrationChangeListener integChangeLis = null;
        try {
            String className = CommonUtil.getProductParamValue("INTEGRATION_CHANGE_LISTENER_IMPL");
            if (className != null) {
                Class<?> cc = Class.forName(className);
                integChangeLis = (IntegrationChangeListener) cc.newInstance();
            }
        } catch (Exception e) {
            // A listener that fails to load is only printed, and the update carries on without it.
            e.printStackTrace();
        }
        try {
            String productName = (String) properties.get("INTEGRATED_PRODUCT_NAME");
            String updateType = (String) properties.get("UPDATE_TYPE");
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, QueryConstants.EQUAL));
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // Left joins keep the product row even when it has no details yet, and the insert
            // branch below depends on that.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            if (!dO.isEmpty()) {
                Row row = dO.getRow("ADSProducts");
                Long productId = (Long) row.get("PRODUCT_ID");

                // Every auth token for the product is removed, whether the update is a remove or
                // not.
                ADSAuthTokenHandler.removeAllTokens(productId, (Long) null);

                if (updateType.equalsIgnoreCase("remove")) {
                    Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                    // Deletes the details rows that match either the product ID or the product
                    // name.
                    cri = cri.or(new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), productName, QueryConstants.EQUAL));
                    CommonUtil.getPersistence().delete(cri);
                    StartupUtil.removeParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                    if (integChangeLis !=null) {
                        integChangeLis.postRemove();
                    }
                } else {
                    // When the product has no details row yet, a new row is created and later
                    // added rather than updated.
                    row = !dO.containsTable("ADSProductDetails") ? new Row("ADSProductDetails") : dO.getRow("ADSProductDetails");
                    row.set("PRODUCT_ID", productId);

                    List<String> columns = row.getColumns();
                    Iterator<String> keys = properties.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Only keys that name a column of the row are copied, and the credentials
                        // never are. Each string is converted to the column's type: for example,
                        // PORT "8443" becomes the integer 8443.
                        if((String) properties.get(key) != null && columns.contains(key) && !key.equalsIgnoreCase("USERNAME") && !key.equalsIgnoreCase("PASSWORD")) {
                            row.set(key, MetaDataUtil.convert((String)properties.get(key),row.getColumnType(key)));
                        }
                    }
                    if (!dO.containsTable("ADSProductDetails")) {
                        dO.addRow(row);
                    } else {
                        dO.updateRow(row);
                    }
                    CommonUtil.getPersistence().update(dO);
                    StartupUtil.addParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                    if (integChangeLis !=null){
                        integChangeLis.postUpdate();
                    }
                }
                // Runs after both branches and before Success is set. A failure here makes the
                // whole call fail, even though the database change has already been made.
                CommonUtil.storeProductDetails();
                responseText = "Success";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in UpdateProductDetails:", e);
            // responseText is still Failed at this point, because Success is set only as the last
            // step in the try.
            throw new Exception(ADSErrorHandler.getErrorObject(responseText).toString());
        }
        // Reached only when no exception occurred, which includes the case where the product was
        // not found.
        DBSynchronizer.syncWithSubscribers();

        return responseText;
    }
}
