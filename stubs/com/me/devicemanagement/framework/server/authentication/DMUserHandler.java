// Stand-in for the host server's user handler: users over the UserLogin table.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUserHandler {

    private static final Logger LOGGER = Logger.getLogger("UserLogger");

    /** Every UserLogin row is a user who can sign in. */
    public static int getUsersCountWithLogin() {
        try {
            return PersistenceStore.getInstance().get("UserLogin", (Criteria) null).size("UserLogin");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in counting users", e);
            return 0;
        }
    }

    public static String getUserName(long loginId) {
        return loginName("LOGIN_ID", loginId);
    }

    public static String getUserNameFromUserID(Long userId) {
        return loginName("USER_ID", userId);
    }

    private static String loginName(String column, Long id) {
        try {
            DataObject dataObject = PersistenceStore.getInstance().get("UserLogin", new Criteria(new Column("UserLogin", column), id, 0));
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("UserLogin", "LOGIN_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in reading the user of " + column + " " + id, e);
            return null;
        }
    }
}
