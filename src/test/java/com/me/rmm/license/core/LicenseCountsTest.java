package com.me.rmm.license.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseCountsTest {

    private static List<Map<String, Object>> count(String customer, int endpoints) {
        return List.of(Map.of("customerName", customer, "endpointsCount", endpoints));
    }

    @Test
    void perProductCountsFollowManagedAndUnmanagedChanges() {
        RMMManagedEndpoints endpoints = RMMManagedEndpoints.getInstance();
        endpoints.setRmmEndpointEntities(new ArrayList<>());
        endpoints.updateEndpointsCount(RMMManagedEndpoints.MANAGED, "DC", count("Acme", 5), 101L);
        endpoints.updateEndpointsCount(RMMManagedEndpoints.MANAGED, "DC", count("Globex", 2), 201L);
        endpoints.updateEndpointsCount(RMMManagedEndpoints.MANAGED, "OpManager", count("Acme", 4), null);
        endpoints.updateEndpointsCount(RMMManagedEndpoints.UNMANAGED, "OpManager", count("Acme", 1), null);

        RMMGeneralLicenseImpl license = new RMMGeneralLicenseImpl();
        assertEquals(7, license.getManagedEndpointsCount("DC"));
        assertEquals(3, license.getManagedEndpointsCount("OpManager"));
        assertEquals(10, license.getManagedEndpointsCount());
        assertEquals(10, license.getManagedEndpointsCount(null));
        assertEquals(0, license.getManagedEndpointsCount("Other"));
    }
}
