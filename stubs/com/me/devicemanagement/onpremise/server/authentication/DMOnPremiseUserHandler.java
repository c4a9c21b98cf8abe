// Stand-in for the host server's on-premise user handler: removes users from the UserLogin table.
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceStore;

public class DMOnPremiseUserHandler {

    /** Deletes every user but the one signed in with loginId (the free edition keeps one technician). */
    public static void deleteDCUsersExceptCurrent(long loginId) throws DataAccessException {
        PersistenceStore.getInstance().delete(new Criteria(new Column("UserLogin", "LOGIN_ID"), loginId, 1));
    }
}
