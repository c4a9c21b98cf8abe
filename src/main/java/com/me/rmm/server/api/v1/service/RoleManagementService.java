/*
 * Reads RMM roles through RoleManagementDao and turns them into plain maps for the API layer.
 * getRmmRoles gives one map per visible RmmRole row, and isDefaultAdministratorRole reports the
 * admin flag of the role linked to a UM role id. A DataAccessException is logged and yields an
 * empty list or false.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.server.dao.RoleManagementDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleManagementService
{

	private static Logger logger = Logger.getLogger("RmmLogger");
	private RoleManagementDao roleManagementDao;

	public RoleManagementService()
	{
		roleManagementDao = new RoleManagementDao();
	}

	public List<Map> getRmmRoles(DCUser dcUser)
	{
		DataObject dataObject;
		List<Map> roleList = new ArrayList<>();
		try
		{
			dataObject = roleManagementDao.getVisibleRoles();
			if (dataObject != null && dataObject.size("RmmRole") > 0)
			{
				Iterator rmmRole = dataObject.getRows("RmmRole");
				while (rmmRole.hasNext())
				{
					Row rmmRoleRow = (Row) rmmRole.next();
					// TreeMap sorts the keys, so each role map comes out as
					// isDefaultAdministratorRole, isEditable, rmmRoleID, roleName, umRoleID.
					TreeMap map = new TreeMap();
					map.put("umRoleID", rmmRoleRow.get("UM_ROLE_ID"));
					map.put("rmmRoleID", rmmRoleRow.get("RMM_ROLE_ID"));
					map.put("isEditable", rmmRoleRow.get("IS_EDITABLE"));
					map.put("isDefaultAdministratorRole",rmmRoleRow.get("IS_DEFAULT_ADMINISTRATOR"));
					map.put("roleName", rmmRoleRow.get("RMM_ROLE_NAME"));
					roleList.add(map);
				}
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "DataAcess Error in getting RMM roles", e);
		}
		return roleList;
	}

	/**
	 * The flag is wrapped in a one-entry map under isDefaultAdministratorRole; no matching row or
	 * a DataAccessException gives false.
	 */
	public Map<String,Boolean> isDefaultAdministratorRole(Long umRoleID)
	{
		DataObject rmmRoleDO;
		boolean isDefaultAdministratorRole = false;
		try {
			rmmRoleDO = roleManagementDao.getRmmRoleByUMRoleId(umRoleID);
			if (rmmRoleDO != null && DBUtil.getDOSize(rmmRoleDO,"RmmRole") > 0) {
				// getRow reads only the first RmmRole row, so only that row's flag is used if more
				// than one row matches.
				isDefaultAdministratorRole = (Boolean) rmmRoleDO.getRow("RmmRole").get("IS_DEFAULT_ADMINISTRATOR");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "DataAcess Error in getting default admin role", e);
		}
		Map<String,Boolean> result = new HashMap<>();
		result.put("isDefaultAdministratorRole", isDefaultAdministratorRole);
		return result;
	}

}
