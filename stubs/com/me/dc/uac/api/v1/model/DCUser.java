// Stand-in for the host server's signed-in user principal: login id, name and role names.
package com.me.dc.uac.api.v1.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCUser implements Principal {

    private static final Logger LOGGER = Logger.getLogger("UserLogger");
    private final Long loginID;
    private final String name;
    private final Set<String> roles;

    public DCUser(Long loginID, String name, Set<String> roles) {
        this.loginID = loginID;
        this.name = name;
        this.roles = roles == null ? Collections.emptySet() : new HashSet<>(roles);
    }

    /** The user of that login name (case ignored) with the role names of its UM role; null when unknown. */
    public static DCUser forLogin(String loginName) {
        try {
            PersistenceStore store = PersistenceStore.getInstance();
            DataObject login = store.get("UserLogin", new Criteria(new Column("UserLogin", "LOGIN_NAME"), loginName, 0, false));
            if (login.isEmpty()) {
                return null;
            }
            Row user = login.getFirstRow("UserLogin");
            Set<String> roles = new HashSet<>();
            Object umRoleId = user.get("UM_ROLE_ID");
            if (umRoleId != null) {
                Iterator rows = store.get("UMRoleRoles", new Criteria(new Column("UMRoleRoles", "UM_ROLE_ID"), umRoleId, 0)).getRows("UMRoleRoles");
                while (rows.hasNext()) {
                    roles.add((String) ((Row) rows.next()).get("ROLE_NAME"));
                }
            }
            return new DCUser((Long) user.get("LOGIN_ID"), (String) user.get("LOGIN_NAME"), roles);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in reading user " + loginName, e);
            return null;
        }
    }

    public Long getLoginID() {
        return loginID;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }
}
