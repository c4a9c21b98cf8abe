/*
 * Reads the RMM server build history table and turns each row into a map for display. Before a map
 * is added to the list, SupportUtil gets a chance to reshape it.
 */
package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.server.util.SupportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportDao {
	private static Logger logger = Logger.getLogger("RmmLogger");
	/**
	 * One helper per DAO instance; it is the object that reshapes each history map.
	 */
	private SupportUtil supportUtil = new SupportUtil();

	/**
	 * Returns a list of maps with the keys buildNumber, buildDetectedAt, buildType and remarks.
	 * When the table has no rows, the list is empty, never null.
	 */
	public List getBuildHistory() throws Exception {
		List returnList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmServerBuildHistory"));
		selectQuery.addSelectColumn(Column.getColumn("RmmServerBuildHistory", "BUILD_NUMBER"));
		selectQuery.addSelectColumn(Column.getColumn("RmmServerBuildHistory", "DC_BUILD_NUMBER"));
		selectQuery.addSelectColumn(Column.getColumn("RmmServerBuildHistory", "BUILD_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("RmmServerBuildHistory", "BUILD_DETECTED_AT"));
		selectQuery.addSelectColumn(Column.getColumn("RmmServerBuildHistory", "REMARKS"));
		Column buildNumberCol = Column.getColumn("RmmServerBuildHistory", "BUILD_NUMBER");
		// false makes this a descending sort, so the newest build numbers are requested first.
		SortColumn sortCol = new SortColumn(buildNumberCol, false);
		selectQuery.addSortColumn(sortCol);
		try {
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("RmmServerBuildHistory");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Map buildHistoryDetails = new HashMap();
					// buildNumber first holds the DC build number while
					// transformBuildHistoryDetails runs on the map. After that it is overwritten
					// with the RMM BUILD_NUMBER, so the transform sees the DC value but callers
					// get the RMM one.
					buildHistoryDetails.put("buildNumber", row.get("DC_BUILD_NUMBER"));
					buildHistoryDetails.put("buildDetectedAt", row.get("BUILD_DETECTED_AT"));
					buildHistoryDetails.put("buildType", row.get("BUILD_TYPE"));
					buildHistoryDetails.put("remarks", row.get("REMARKS"));
					supportUtil.transformBuildHistoryDetails(buildHistoryDetails);
					// This put must stay after the transform call. If it ran before, the transform
					// would see the RMM number instead of the DC number.
					buildHistoryDetails.put("buildNumber", row.get("BUILD_NUMBER"));
					returnList.add(buildHistoryDetails);
				}
			}
		} catch (DataAccessException e) {
			// Database errors are logged and then rethrown. Any other exception is rethrown
			// without logging.
			logger.log(Level.SEVERE, "DataException when getting RMM build history", e);
			throw e;
		} catch (Exception e) {
			throw e;
		}
		return returnList;
	}
}
