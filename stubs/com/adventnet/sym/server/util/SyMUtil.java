// Stand-in for the host server's older SyMUtil name: the framework SyMUtil's statics plus user parameters.
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

public class SyMUtil extends com.me.devicemanagement.framework.server.util.SyMUtil {

    /** Sets a UserParams value of one user, adding the row when the user has none. */
    public static void updateUserParameter(Long userId, String paramName, String paramValue) {
        Criteria criteria = new Criteria(new Column("UserParams", "USER_ID"), userId, 0)
                .and(new Criteria(new Column("UserParams", "PARAM_NAME"), paramName, 0));
        Row row = new Row("UserParams");
        row.set("USER_ID", userId);
        row.set("PARAM_NAME", paramName);
        setParameter("UserParams", criteria, row, paramValue);
    }
}
