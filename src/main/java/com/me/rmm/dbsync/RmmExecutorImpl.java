/*
 * Adapts the dbsync executor to rows whose COLUMNS array holds NAME and ORIGINAL_VALUE pairs. It
 * turns them either into a flat name-to-value object or into an AND-joined equality Criteria that
 * matches the row's previous values in the module's table.
 */
package com.me.rmm.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.manageengine.ads.fw.dbsync.ExecutorImpl;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RmmExecutorImpl extends ExecutorImpl{
	private static Logger logger = Logger.getLogger("RmmLogger");

	/**
	 * Maps each column NAME to its ORIGINAL_VALUE. A repeated NAME keeps its last value, and an
	 * empty COLUMNS array gives an empty object.
	 */
	@Override
	protected JSONObject getOldRowDetails(JSONObject row) throws Exception {
		JSONObject rowDetails = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for(int i=0 ;i<columns.length();i++){
			JSONObject column = columns.getJSONObject(i);
			rowDetails.put(column.getString("NAME"), column.getString("ORIGINAL_VALUE"));
		}

		return rowDetails;
	}
	
	/**
	 * Finds the module's table through the inherited moduleTableMap, then adds one EQUAL criterion
	 * for each column that has sync details, after converting the value through
	 * DBSyncModulesContainer. For example, columns A and B with details give (A = a) AND (B = b).
	 * Returns null if jsonRow is null or if no column has details.
	 */
	@Override
	protected Criteria constructCriteriaForOldValue(JSONObject jsonRow) throws Exception {
		Criteria result = null;
		if (jsonRow != null) {
			String moduleName = jsonRow.getString("MODULE_NAME");
			String tableName = (String) moduleTableMap.get(moduleName);
			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
			for (int i = 0; i < jsonColumns.length(); i++) {
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				String columnValue = jsonColumn.getString("ORIGINAL_VALUE");
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
				if (columnSyncDetails != null) {
					String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME"), columnValue, columnSyncDetails);
					Criteria criteria = new Criteria(new Column(tableName, columnSyncDetails.getString("COLUMN_NAME")), value, QueryConstants.EQUAL);
					// The first criterion starts the chain, and each later one is ANDed onto it.
					if (result == null) {
						result = criteria;
					} else {
						result = result.and(criteria);
					}
				}
			}

		}
		return result;
	}

}
