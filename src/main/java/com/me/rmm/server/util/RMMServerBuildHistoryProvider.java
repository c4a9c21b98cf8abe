/*
 * Records the RMM build running at server startup. It adds a row to RmmServerBuildHistory for a
 * new build number, or refreshes the detection time of existing rows. It then stores the framework
 * build number in RmmParams. If an OpManager framework build number is already stored there, it
 * copies that value into rmm-product.conf. The class is a lazily created singleton.
 * updateServerStartup sets the shared static fields currentTime and rmmFwBuildNumber, and the
 * private methods read them, so it must run before they do.
 */
package com.me.rmm.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.service.DCServerBuildHistoryProvider;
import com.me.rmm.common.RmmProductLoader;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMServerBuildHistoryProvider {

	/**
	 * Assigned only in the private constructor, so it stays null until getInstance has run once.
	 */
	private static Logger logger = null;
	/**
	 * Stored in BUILD_TYPE for every row this class inserts.
	 */
	private static final int EXE = 1;
	private static RMMServerBuildHistoryProvider rmmSBHProvider = null;
	/**
	 * Startup timestamp in milliseconds, set by updateServerStartup. It is used for every
	 * detection and modified time written in that run.
	 */
	private static Long currentTime = null;
	private static String tableName = null;
	private static Integer rmmFwBuildNumber = null;

	private RMMServerBuildHistoryProvider() {
		logger = Logger.getLogger("RmmLogger");
		logger.log(Level.INFO, "Creating RMM build history provide instance");
	}

	/**
	 * synchronized keeps two threads from each creating an instance on first call.
	 */
	public static synchronized RMMServerBuildHistoryProvider getInstance() {
		if (rmmSBHProvider == null) {
			rmmSBHProvider = new RMMServerBuildHistoryProvider();
		}
		return rmmSBHProvider;
	}

	/**
	 * The Integer conversions below throw out of this method if a build property is missing or not
	 * numeric, because nothing here catches them. The later steps catch their own errors.
	 */
	public void updateServerStartup() {
		currentTime = System.currentTimeMillis();
		logger.log(Level.INFO, "Going to update the RMM Uptime history with startTime: " + currentTime);
		String rmmBuildNoStr = RmmProductLoader.getInstance().getValue("rmm_buildnumber");
		String dcBuildNoStr = SyMUtil.getProductProperty("buildnumber");
		Integer rmmBuildNumber = new Integer(rmmBuildNoStr);
		Integer dcBuildNumber = new Integer(dcBuildNoStr);
		rmmFwBuildNumber = new Integer(RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber").toString());
		// This call also goes on to update RmmParams, using the rmmFwBuildNumber set on the line
		// before.
		addOrUpdateBuildNumber(rmmBuildNumber, dcBuildNumber);
	}

	private void addOrUpdateBuildNumber(Integer rmmBuildNumber, Integer dcBuildNumber) {
		logger.log(Level.INFO, "Update buildnumber is invoked startTime: " + currentTime + " rmmBuildNumber: " + rmmBuildNumber);
		tableName = "RmmServerBuildHistory";
		try {
			// A row with only BUILD_NUMBER set serves as the lookup condition for the matching
			// history row.
			Row bhRow = new Row(tableName);
			bhRow.set("BUILD_NUMBER", rmmBuildNumber);
			DataObject dataObject = SyMUtil.getPersistence().get(tableName, bhRow);
			// If no row has this build number, a new build has been installed, so a full row is
			// inserted. For example, a first start on build 120 adds a row for 120.
			if (dataObject.isEmpty()) {
				bhRow.set("DC_BUILD_NUMBER", dcBuildNumber);
				bhRow.set("BUILD_DETECTED_AT", currentTime);
				bhRow.set("BUILD_DETECTED_AT_STR", DCServerBuildHistoryProvider.getDate(currentTime));
				bhRow.set("REMARKS", "addedBy=RMMService, addedTime=" + DCServerBuildHistoryProvider.getDate(currentTime));
				bhRow.set("BUILD_TYPE", EXE);
				dataObject.addRow(bhRow);
				SyMUtil.getPersistence().add(dataObject);
				logger.log(Level.INFO, "RMMCentral Exe build {0} detected & updated in history", rmmBuildNumber);
			} else {
				// For a build already recorded, this matches rows whose BUILD_DETECTED_AT is -1,
				// plus the current build's row. Each restart on the same build therefore
				// overwrites its detection time and DC build number.
				Criteria criteria = new Criteria(new Column("RmmServerBuildHistory", "BUILD_DETECTED_AT"),
						-1, QueryConstants.EQUAL);
				criteria = criteria.or(new Criteria(new Column("RmmServerBuildHistory", "BUILD_NUMBER"), rmmBuildNumber, QueryConstants.EQUAL));
				dataObject = SyMUtil.getPersistence().get(tableName, criteria);
				logger.log(Level.INFO, "RMMServerBuildHistory - build detected column empty for {0} rows",
						dataObject.size(tableName));
				Iterator dataObjectRows = dataObject.getRows("RmmServerBuildHistory");
				while (dataObjectRows.hasNext()) {
					bhRow = (Row) dataObjectRows.next();
					Object buildNumberFromRow = bhRow.get("BUILD_NUMBER");
					bhRow.set("DC_BUILD_NUMBER", dcBuildNumber);
					bhRow.set("BUILD_DETECTED_AT", currentTime);
					bhRow.set("BUILD_DETECTED_AT_STR", DCServerBuildHistoryProvider.getDate(currentTime));
					dataObject.updateRow(bhRow);
					logger.log(Level.INFO, "RMMServerBuildHistory - updating time entry for build number {0}", buildNumberFromRow);
				}
				SyMUtil.getPersistence().update(dataObject);
			}
			// Runs after either branch, but it is skipped if the history update threw, since it
			// sits inside the same try.
			addOrUpdateRMMBuildNumber(rmmFwBuildNumber);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while updating build number", e);
		}
	}

	/**
	 * Exceptions are logged, not thrown, so a failure here does not stop startup. The subscriber
	 * sync still runs afterwards.
	 */
	private void addOrUpdateRMMBuildNumber(Integer buildNumber) {
		try {
			Row rmmParamsRow = new Row("RmmParams");
			rmmParamsRow.set("PARAM_NAME", "DC_RMM_FW_BUILDNUMBER");
			DataObject rmmDataObject = SyMUtil.getPersistence().get("RmmParams", rmmParamsRow);
			// On the first run, the row is added with the framework build number and the startup
			// time.
			if (rmmDataObject.isEmpty()) {
				rmmParamsRow.set("PARAM_VALUE", buildNumber);
				rmmParamsRow.set("MODIFIED_TIME", currentTime);
				rmmDataObject.addRow(rmmParamsRow);
			} else {
				String existingBuildNo = (String) rmmDataObject.getFirstValue("RmmParams", "PARAM_VALUE");
				// It updates only when the stored value differs. For example, a stored "120" and a
				// current 121 cause an update, while 121 and 121 leave the row unchanged. An empty
				// or null stored value is left as it is.
				if ((existingBuildNo != null) && (!existingBuildNo.isEmpty())
						&& (Integer.parseInt(existingBuildNo) != buildNumber)) {
					rmmParamsRow = rmmDataObject.getFirstRow("RmmParams");
					rmmParamsRow.set("PARAM_VALUE", buildNumber);
					rmmParamsRow.set("MODIFIED_TIME", currentTime);
					rmmDataObject.updateRow(rmmParamsRow);
				}
			}
			Row rmmOpmParamsRow = new Row("RmmParams");
			rmmOpmParamsRow.set("PARAM_NAME", "OpManager_RMM_FW_BUILDNUMBER");
			DataObject rmmOpmDataObject = SyMUtil.getPersistence().get("RmmParams", rmmOpmParamsRow);
			// The OpManager value is only copied when that param row already exists. It is written
			// under the lower-cased key opmanager_rmm_fw_buildnumber.
			if (!rmmOpmDataObject.isEmpty()) {
				String opmRmmBuildNumber = rmmOpmDataObject.getFirstValue("RmmParams", "PARAM_VALUE").toString();
				Properties props = new Properties();
				props.put("OpManager_RMM_FW_BUILDNUMBER".toLowerCase(), opmRmmBuildNumber);
				String productConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator
						+ "rmm-product.conf";
				FileAccessUtil.storeProperties(props, productConfFile, true);
			}
			// This writes whichever add or change was made to rmmDataObject above. The OpManager
			// lookup is a separate object and is not written back.
			SyMUtil.getPersistence().update(rmmDataObject);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while updating build number in RMM params table", e);
		}
		// Sits outside the try, so subscribers are synced even when the params update failed.
		DBSynchronizer.syncWithSubscribers();
	}
}
