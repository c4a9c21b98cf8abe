/*
 * Starts and stops per-customer endpoint bookkeeping. On start, it optionally turns on HTTPS,
 * registers a global task listener, records server startup, loads endpoint counts from the
 * database into RMMManagedEndpoints, triggers a license migration and compares framework build
 * numbers from two sources. On stop, it writes the in-memory counts back, updating or inserting
 * one row per customer. The two count methods form a round trip: start keys entities by customer
 * name, and stop maps names back to IDs. Start and stop each wrap their work so that exceptions
 * are logged, not thrown.
 */
package com.me.rmm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.api.v1.service.ServerSettingsService;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.core.RmmEndpointEntity;
import com.me.rmm.license.task.RMMGlobalTask;
import com.me.rmm.server.util.RMMServerBuildHistoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMService implements Service {

    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * Read once when the class loads; buildNumberInCompatibilityFound builds its conf and bin
     * paths from it.
     */
    public static String serverHome = System.getProperty("server.home");
    public static String dbSettingsConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "dbSettings.conf";

    @Override
    public void create(DataObject dataObject) throws Exception {

    }

    @Override
    public void start() throws Exception {
        logger.log(Level.INFO, "Starting RMM Service...");
        // All start steps share one try block, so an exception in one step skips every step after
        // it, including the compatibility check.
        try {
            // Boolean.valueOf ignores case, so TRUE or True turns HTTPS on; any other value, or a
            // missing parameter, skips it.
            String isEnableHttps = RmmUtil.getValueFromRmmParam("RMM_IS_ENABLE_HTTPS");
            if(isEnableHttps != null && Boolean.valueOf(isEnableHttps).equals(Boolean.TRUE)) {
                rmmEnableHttps();
                // Writes back the same value that was just read.
                RmmUtil.saveOrUpdateRmmParam("RMM_IS_ENABLE_HTTPS", isEnableHttps, false);
            }
            GlobalTaskHandler.getInstance().addGlobalTaskListener(new RMMGlobalTask());
            RMMServerBuildHistoryProvider.getInstance().updateServerStartup();
            logger.log(Level.INFO, "Getting the managed endpoints count details from DB");
            // This must run before stop can write counts back, since stop reads the list that this
            // call fills.
            updateEndpointsCountInMemory();      
            RMMLicenseUtil.getInstance().triggerOPMFreeEditionMigration();
            rmmOpmCompatibilityCheck();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while Starting the RMM Service", e);

        }
    }

    /**
     * Reads the current settings, drops certificateDetails so that the saved map carries no
     * certificate section, sets enableHttps and saves a HashMap copy. Save failures are logged,
     * while an exception from getServerSettings reaches the caller.
     */
    public static void rmmEnableHttps() {
        Map serverSettings = new ServerSettingsService().getServerSettings();
        if (serverSettings.containsKey("certificateDetails")) {
            serverSettings.remove("certificateDetails");
        }
        serverSettings.put("enableHttps", true);
        try {
            new ServerSettingsService().saveServerSettings(new HashMap<>(serverSettings));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in saving DC server settings", e);
        }
    }

    @Override
    public void stop() throws Exception {
        logger.log(Level.INFO, "Stopping RMMService...");
        try {            
            logger.log(Level.INFO, "Getting the count details from RMMManagedEndpoints Class");
            // Writes back whatever list the singleton holds at stop time.
            updateEndpointsCountInDB();            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating the endpoints count", e);
        }
    }

    @Override
    public void destroy() throws Exception {

    }

    /**
     * Update the endpoint details in memory
     */
    private void updateEndpointsCountInMemory() {
		logger.log(Level.INFO, "Inside updateEndpointsCountInMemory method..");
		try {
			// Replaces the whole in-memory list with one entity per joined row; an empty table
			// yields an empty list, and a query failure leaves the previous list in place.
			List<RmmEndpointEntity> rmmEndpointEntities = new ArrayList<>();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmManagedEndpoints"));
			// The inner join with CustomerInfo limits the rows to those whose customer exists.
			selectQuery.addJoin(new Join("RmmManagedEndpoints", "CustomerInfo", new String[] { "CUSTOMER_ID" },
					new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject detailsDO = SyMUtil.getPersistence().get(selectQuery);
			Iterator itr = detailsDO.getRows("RmmManagedEndpoints");
			int count = 0;
			while (itr.hasNext()) {
				Row productRow = (Row) itr.next();
				// Count columns are read as Long; a null column passes null into the entity
				// setters.
				Long customerID = (Long) productRow.get("CUSTOMER_ID");
				Long computersCount = (Long) productRow.get("MANAGED_COMPUTERS");
				Long mobileDevicesCount = (Long) productRow.get("MANAGED_MOBILE_DEVICES");
				Long opmDevicesCount = (Long) productRow.get("MANAGED_OPM_DEVICES");
				// Entities carry only the customer name, and updateEndpointsCountInDB turns that
				// name back into an ID.
				String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
				RmmEndpointEntity rmmEndpointEntity = new RmmEndpointEntity(customerName);
				rmmEndpointEntity.setOpmEndpointsCount(opmDevicesCount);
				rmmEndpointEntity.setMdmEndpointsCount(mobileDevicesCount);
				rmmEndpointEntity.setDcEndpointsCount(computersCount);
				rmmEndpointEntities.add(rmmEndpointEntity);
			}
			logger.log(Level.INFO, "RmmEndpointEntity.." + rmmEndpointEntities.toString());
			RMMManagedEndpoints.getInstance().setRmmEndpointEntities(rmmEndpointEntities);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updating count details:" + e.getMessage(), e);
		}
    }
    
    /**
     * Update the endpoint details in DB
     */
    private void updateEndpointsCountInDB() {
        try {
            logger.log(Level.INFO, "Inside updateEndpointsCountInDB method..");
            // Loads the existing rows first, so that each entity either updates its loaded row or
            // adds a new one to the same DataObject; all changes are written by one update call at
            // the end.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmManagedEndpoints"));
            selectQuery.addJoin(new Join("RmmManagedEndpoints", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject detailsDO = SyMUtil.getPersistence().get(selectQuery);
            List<RmmEndpointEntity> rmmEndpointEntities = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
            rmmEndpointEntities.stream().forEach((e) -> {
                String customerName = e.getCustomerName();
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
                logger.log(Level.SEVERE, "updating count details for customer" + customerName + "with endpoint entity :: {0}", e.toString());
                try {
                    // Matches the loaded row by the ID looked up from the name; e.g. a customer
                    // whose row was loaded gets that row updated, while a customer without a row
                    // gets a new one with UPDATED_TIME set to now.
                    Criteria criteria = new Criteria(Column.getColumn("RmmManagedEndpoints", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                    Row productRow = detailsDO.getRow("RmmManagedEndpoints", criteria);
                    if (productRow == null) {
                        productRow = new Row("RmmManagedEndpoints");
                        productRow.set("CUSTOMER_ID", customerID);
                        productRow.set("MANAGED_COMPUTERS", e.getDcEndpointsCount());
                        productRow.set("MANAGED_MOBILE_DEVICES", e.getMdmEndpointsCount());
                        productRow.set("MANAGED_OPM_DEVICES", e.getOpmEndpointsCount());
                        productRow.set("UPDATED_TIME", System.currentTimeMillis());
                        detailsDO.addRow(productRow);
                    } else {
                        productRow.set("MANAGED_COMPUTERS", e.getDcEndpointsCount());
                        productRow.set("MANAGED_MOBILE_DEVICES", e.getMdmEndpointsCount());
                        productRow.set("MANAGED_OPM_DEVICES", e.getOpmEndpointsCount());
                        productRow.set("UPDATED_TIME", System.currentTimeMillis());
                        detailsDO.updateRow(productRow);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "DataAccess Exception in updating count details:" + ex.getMessage(), ex);
                }
            });
            // One update persists all added and changed rows at once; if it throws, the outer
            // catch logs the error and nothing is retried.
            SyMUtil.getPersistence().update(detailsDO);
            logger.log(Level.INFO, "Updated the count details in DB");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updating count details:" + e.getMessage(), e);
        }
    }
    
    /**
     * Both build numbers must be present for the comparison to run, and equal numbers do nothing.
     * E.g. 100 against 105 reports dcrmm_build_number_incompatible, and 105 against 100 reports
     * opmrmm_build_number_incompatible. A non-numeric value makes parseInt throw
     * NumberFormatException, which propagates up to start.
     */
    private void rmmOpmCompatibilityCheck() throws Exception {
        logger.log(Level.INFO, "RMM OPM compatability");
        String dcRmmFwBuildNoStr = RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber");
        String opmRmmFwBuildNoStr = RmmUtil.getProductPropertyFromMonitoring("rmm_fw_buildnumber");
        boolean isToProceed = true;
        if (dcRmmFwBuildNoStr == null) {
            logger.log(Level.WARNING, "RMM FW build number for management is empty");
            isToProceed = false;
        }
        if (opmRmmFwBuildNoStr == null) {
            logger.log(Level.WARNING, "RMM FW build number for monitoring is empty");
            isToProceed = false;
        }
        if (isToProceed) {
            int dcRmmFwBuildNo = Integer.parseInt(dcRmmFwBuildNoStr);
            int opmRmmFwBuildNo = Integer.parseInt(opmRmmFwBuildNoStr);
            if (dcRmmFwBuildNo < opmRmmFwBuildNo) {
                logger.log(Level.WARNING, "DC build not compatible. DcRmmFwBuild :: {0} OpmRmmFwBuild :: {1}", new Object[]{dcRmmFwBuildNo, opmRmmFwBuildNo});
                buildNumberInCompatibilityFound("dcrmm_build_number_incompatible");
            } else if(dcRmmFwBuildNo > opmRmmFwBuildNo) {
                logger.log(Level.WARNING, "OPM build not compatible. DcRmmFwBuild :: {0} OpmRmmFwBuild :: {1}", new Object[]{dcRmmFwBuildNo, opmRmmFwBuildNo});
                buildNumberInCompatibilityFound("opmrmm_build_number_incompatible");
            }
        }
    }
    
    /**
     * Method to be called when build number incompatibility is found.
     */
    public void buildNumberInCompatibilityFound(String failureCase) {
        // Copies debugger logs from the conf directory, then copies bin/server.lock only if that
        // file exists, before asking RMMTroubleShooterUtil for the root cause of the given case;
        // errors from that last call are logged together with the case name.
        ServerTroubleshooterUtil.copyDebuggerLogs(RMMService.serverHome + File.separator + "conf");
        String serverLockFileNameFull = RMMService.serverHome + File.separator + "bin" + File.separator + "server.lock";
        if (new File(serverLockFileNameFull).exists()) {
            ServerTroubleshooterUtil.copyFilesToLog(serverLockFileNameFull, "server.lock");
        }
        try {
            RMMTroubleShooterUtil.getInstance().getRootCauseSolutionForStartupFailure(failureCase);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting root cause for a failure :: {0}", failureCase);
        }
    }

}
