// Stand-in for the host server's free-edition limits that a product registers (the product subclass sets its own).
package com.me.devicemanagement.framework.server.license;

public class FreeEditionCount {

    /** Computers the free edition manages; none unless the product says otherwise. */
    public int getFreeEditionComputers() {
        return 0;
    }

    public int getFreeEditionMobileDevices() {
        return 0;
    }

    /** Technicians (users with a login) the free edition allows: the one administrator. */
    public int getFreeEditionUsers() {
        return 1;
    }
}
