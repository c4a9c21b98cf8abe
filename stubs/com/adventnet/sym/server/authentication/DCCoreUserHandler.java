// Stand-in for the host server's core user handler: a user's UM role from the UserLogin table.
package com.adventnet.sym.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;

public class DCCoreUserHandler {

    /** The UM role id of the user, or null for an unknown login id. */
    public static Long getRoleIdForUser(Long loginId) throws DataAccessException {
        DataObject dataObject = PersistenceStore.getInstance().get("UserLogin", new Criteria(new Column("UserLogin", "LOGIN_ID"), loginId, 0));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("UserLogin", "UM_ROLE_ID");
    }
}
