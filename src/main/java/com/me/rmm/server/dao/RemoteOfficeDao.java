/*
 * Answers yes or no questions about branch offices by running small select queries on
 * BranchOfficeDetails and checking how many rows come back. Two methods take a Criteria built by
 * the caller, so the filter is theirs to set. The third builds its own filter and joins the
 * distribution server details.
 */
package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Logger;

public class RemoteOfficeDao  {

	private static Logger logger = Logger.getLogger("RmmLogger");

	/**
	 * Only BRANCH_OFFICE_ID is fetched, since the answer depends only on whether any row matches.
	 * It returns true when at least one office matches the caller's criteria, so true means the
	 * name is already taken, not that it is free.
	 */
	public  Boolean isRemoteOfficeNameAvailable(Criteria nameCriteria) throws DataAccessException {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
		selectQuery.setCriteria(nameCriteria);
		Persistence persistence = SyMUtil.getPersistence();
		DataObject dataObject=persistence.get(selectQuery);
		return !dataObject.isEmpty();
	}

	/**
	 * It returns true only for two or more matching rows. For example, 0 rows gives false because
	 * of the isEmpty check, 1 row gives false, and 3 rows give true.
	 */
	public  Boolean isMoreThanOneROForCustomer(Criteria customerCriteria) throws DataAccessException {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
		selectQuery.setCriteria(customerCriteria);
		Persistence persistence = SyMUtil.getPersistence();
		DataObject dataObject=persistence.get(selectQuery);
		return !dataObject.isEmpty() && dataObject.size("BranchOfficeDetails") > 1;
	}
	
	/**
	 * An office counts only if it is not named "Local Office", has a master agent, and its
	 * DisServerDetails row has DS_STATUS 22.
	 */
	public boolean isManagedRemoteOffices() throws DataAccessException{
		Criteria cri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),"Local Office", QueryConstants.NOT_EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("DisServerDetails", "DS_STATUS"),22, QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"),true, QueryConstants.EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		// An inner join drops offices that have no DisServerDetails row, so those can never make
		// the result true.
		Join disROJoin = new Join("BranchOfficeDetails", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN);
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(cri);
		query.addJoin(disROJoin);
		DataObject data = SyMUtil.getPersistence().get(query);
		if(!data.isEmpty()){
			return true;
		} else {
			return false;
		}
	}
}
