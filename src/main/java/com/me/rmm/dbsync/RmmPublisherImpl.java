/*
 * Builds one dbsync event for a row. It starts the event with createRow, then adds an entry for
 * each row column that has sync details for the table. Each entry uses the name, value and
 * original value produced by constructColumn.
 */
package com.me.rmm.dbsync;

import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.manageengine.ads.fw.dbsync.PublisherImpl;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RmmPublisherImpl extends PublisherImpl {
	private static Logger logger = Logger.getLogger("RmmLogger");

	@Override
	protected void createEventColumnForAllData(String moduleName,
			String tableName, int operation, Row row) {

		List<Object> columnList = row.getColumns();
		try {
			createRow(moduleName, operation);
			for (Object columnName : columnList) {
				JSONObject columnSyncDetails = DBSyncModulesContainer
						.getColumnSyncDetails(tableName,
								columnName.toString());
				// Columns with no sync details for this table are left out of the event.
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row,
							columnSyncDetails);

					// optString gives an empty string when constructColumn supplied no
					// ORIGINAL_VALUE.
					addColumn(String.valueOf(column.get("NAME")),
							String.valueOf(column.get("VALUE")),
							column.optString("ORIGINAL_VALUE"));
				}
			}
		} catch (Exception e) {
			// Any failure is logged with the exception, and the partly built event is not undone.
			logger.log(Level.SEVERE, "Error in creating event for all columns. Table - " + tableName, e);
		}

	}

}
