/*
 * Static helpers that read and write RMM data through the persistence layer. They map a login to
 * its RMM role, keep key/value entries in the RmmParams table with an active flag, list the
 * non-custom products and read a property from the monitoring installation's rmm-product.conf.
 * Errors are logged and turned into null or a no-op rather than thrown, except in getProductList.
 */
package com.me.rmm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.manageengine.ads.fw.util.JSONUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.dao.RoleManagementDao;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RmmUtil {

    private static Logger logger = Logger.getLogger("RmmLogger");
    private static RoleManagementDao roleManagementDao = new RoleManagementDao();

    /**
     * Maps the login to its user-management role, then to the matching RmmRole row. Returns null
     * for a null login, when no row exists, or on a data access error.
     */
    public static Long getRmmRoleId(Long loginId) {
    	try {
			if(loginId == null){
				return null;
			}
			Long umRoleId = DCCoreUserHandler.getRoleIdForUser(loginId);
			DataObject dataObject = roleManagementDao.getRmmRoleByUMRoleId(umRoleId);
			if(dataObject != null && dataObject.size("RmmRole") > 0){
				Row row = dataObject.getRow("RmmRole");
				return (Long)row.get("RMM_ROLE_ID");
			}
		} catch (DataAccessException exception) {
			logger.log(Level.SEVERE,"DataAccess Error in getting RMM role ID",exception);
		}
    	return null;
    }
    
    /**
     * Matches only rows whose ACTIVE column is "Y". Returns null when nothing matches or the
     * lookup fails.
     */
    public static String getValueFromRmmParam(String key) {
        Persistence persistence = AdsCommonUtilExtn.getPersistence();
        Criteria criteria = new Criteria(new Column("RmmParams", "PARAM_NAME"), key, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("RmmParams", "ACTIVE"), "Y", QueryConstants.EQUAL));
        try {
            DataObject dataObject = persistence.get("RmmParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            return dataObject.getFirstRow("RmmParams").get("PARAM_VALUE").toString();
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in getting value from RmmParams.KEY=" + key, e);
            return null;
        }
    }
    
    /**
     * Saves the entry as active.
     */
    public static void saveOrUpdateRmmParam(String key, Object value) {
    	saveOrUpdateRmmParam(key, value, Boolean.TRUE);
    }

    /**
     * Looks the entry up by name alone, whatever its ACTIVE value, so an inactive entry is reused
     * rather than duplicated. When isActive is false the row stores "D", which makes it invisible
     * to getValueFromRmmParam.
     */
    public static void saveOrUpdateRmmParam(String key, Object value, Boolean isActive) {
        Persistence persistence = AdsCommonUtilExtn.getPersistence();
        Criteria criteria = new Criteria(new Column("RmmParams", "PARAM_NAME"), key, QueryConstants.EQUAL);
        try {
            DataObject dataObject = persistence.get("RmmParams", criteria);
            Row row = new Row("RmmParams");
            if (!dataObject.isEmpty()) {
                row = dataObject.getRow("RmmParams");
            }
            row.set("ACTIVE", isActive ? "Y" : "D");
            row.set("PARAM_NAME", key);
            row.set("PARAM_VALUE", value);
            // Stores the modification time in epoch milliseconds.
            row.set("MODIFIED_TIME", System.currentTimeMillis());

            // The same emptiness check that chose between the existing row and a new one also
            // chooses between update and add.
            if (!dataObject.isEmpty()) {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            } else {
                dataObject.addRow(row);
                persistence.add(dataObject);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in saving RmmParams. Key=" + key, e);
        }
    }
    
    /**
     * Returns the HOME_URI_FOR_LEFT_PANE product parameter for the given product id.
     */
    public static String getHomeURI(Long productId) {
      String homeURI = AdsCommonUtilExtn.getProductParamValue(productId, "HOME_URI_FOR_LEFT_PANE");
      return homeURI;
    }
    
    /**
     * Selects every ADSProducts column for rows that are not custom apps, in ascending PRIORITY_ID
     * order, and returns them as a JSON array. Data access errors propagate to the caller.
     */
    public static JSONArray getProductList() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
        sq.addSelectColumn(Column.getColumn("ADSProducts", "*"));
        sq.addSortColumn(new SortColumn("ADSProducts", "PRIORITY_ID", true));
        sq.setCriteria(new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, QueryConstants.EQUAL));
        DataObject dataObject = AdsCommonUtilExtn.getPersistence().get(sq);
        return JSONUtil.getTableDataAsJSON(dataObject, "ADSProducts");
    }

    /**
     * Reads conf/RMM/rmm-product.conf under the monitoring folder. A missing key yields "", while
     * any read failure yields null, so callers can tell the two cases apart.
     */
    public static String getProductPropertyFromMonitoring(String key) {
    	logger.log(Level.INFO, "Reading property:{0} from monitoring rmm-product.conf", new Object[]{key});
    	String value = null;
    	try {
    		String fname = RmmConstants.MONITORING_INSTALLATION_FOLDER + File.separator + "conf" + File.separator + "RMM/rmm-product.conf";
    		Properties props = FileAccessUtil.readProperties(fname);
    		value = props.getProperty(key);
    		if (value == null) {
				value = "";
			}
    	}
    	catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while getting product property from monitoring: " + key, ex);
		}
    	return value;
    }
}
