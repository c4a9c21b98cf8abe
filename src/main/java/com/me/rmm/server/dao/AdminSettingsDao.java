/*
 * Loads the admin settings tabs that are marked visible, together with their product rows, ordered
 * for display.
 */
package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Logger;

public class AdminSettingsDao  {

	private static Logger logger = Logger.getLogger("RmmLogger");

	/**
	 * Returns the whole joined result as one DataObject, so callers read tab and product rows from
	 * it by table name. The loginID argument plays no part in the query.
	 */
	public  DataObject getRmmAdminTabComponents(Long loginID) throws DataAccessException {
		SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("RmmAdminTab"));
		selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
		// Both are left joins on PRODUCT_ID, so a tab with no product, such as the general settings
		// tab, stays in the result.
		Join adsproductsJoin = new Join("RmmAdminTab", "ADSProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, Join.LEFT_JOIN);
		Join adsproductDetailsJoin = new Join("RmmAdminTab", "ADSProductDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(adsproductsJoin);
		selectQuery.addJoin(adsproductDetailsJoin);

		// Only tabs whose IS_VISIBLE is true are returned. Hidden tabs never reach the caller,
		// even when their product rows exist.
		Criteria rmmAdminTabCriteria = new Criteria(new Column("RmmAdminTab", "IS_VISIBLE"), true, QueryConstants.EQUAL);
		selectQuery.setCriteria(rmmAdminTabCriteria);
		// Ascending sort, so a tab with DISPLAY_ORDER 1 comes before one with 2.
		selectQuery.addSortColumn(new SortColumn("RmmAdminTab", "DISPLAY_ORDER", true));

		Persistence persistence = SyMUtil.getPersistence();
		return persistence.get(selectQuery);
	
	}

}
