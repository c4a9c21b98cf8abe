/*
 * Thin lookups on the RmmRole table, each matching one column for equality and returning every
 * matching row as a DataObject.
 */
package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.logging.Logger;

public class RoleManagementDao {
	private static Logger logger = Logger.getLogger("RmmLogger");
		
	/**
	 * Filters on STATUS equal to 1. The result may be empty, and callers get an empty DataObject
	 * rather than an error.
	 */
	public DataObject getVisibleRoles() throws DataAccessException{
		Criteria criteria = new Criteria(new Column("RmmRole", "STATUS"), 1, QueryConstants.EQUAL);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
	
	/**
	 * Exact, case-sensitive equality on the name column as the database applies it. More than one
	 * row comes back if the table holds duplicate names.
	 */
	public DataObject getRmmRole(String rmmRoleName) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("RmmRole", "RMM_ROLE_NAME"), rmmRoleName, QueryConstants.EQUAL);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
	
	public DataObject getRmmRole(Long rmmRoleId) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("RmmRole", "RMM_ROLE_ID"), rmmRoleId, QueryConstants.EQUAL);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
	
	/**
	 * Looks a role up by its UM_ROLE_ID column instead of its own RMM_ROLE_ID.
	 */
	public DataObject getRmmRoleByUMRoleId(Long umRoleId) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("RmmRole", "UM_ROLE_ID"), umRoleId, QueryConstants.EQUAL);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
}
