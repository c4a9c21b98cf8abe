package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.logging.Logger;

public class RoleManagementDao {
	private static Logger logger = Logger.getLogger("RmmLogger");
		
	/**
	 * Visible roles are those whose STATUS equals 1.
	 */
	public DataObject getVisibleRoles() throws DataAccessException{
		Criteria criteria = new Criteria(new Column("RmmRole", "STATUS"), Integer.valueOf(1), 0);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
	
	/**
	 * Each lookup returns an empty DataObject, not null-free results, when nothing matches;
	 * callers must check isEmpty.
	 */
	public DataObject getRmmRole(String rmmRoleName) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("RmmRole", "RMM_ROLE_NAME"), rmmRoleName, 0);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
	
	public DataObject getRmmRole(Long rmmRoleId) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("RmmRole", "RMM_ROLE_ID"), rmmRoleId, 0);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
	
	public DataObject getRmmRoleByUMRoleId(Long umRoleId) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("RmmRole", "UM_ROLE_ID"), umRoleId, 0);
		return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
	}
}
