/*
 * Checks the per-product endpoint counts kept by the RMMManagedEndpoints singleton and the free
 * edition reached and exceeded rules built on them; each test replaces the singleton's list, and
 * the saved list is put back afterwards.
 */
package com.me.rmm.license.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseCountsTest {

    private List<RmmEndpointEntity> saved;

    @BeforeEach
    void keepCounts() {
        saved = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
    }

    @AfterEach
    void restoreCounts() {
        RMMManagedEndpoints.getInstance().setRmmEndpointEntities(saved);
    }

    /**
     * One customer entry in the shape that updateEndpointsCount takes.
     */
    private static List<Map<String, Object>> count(String customer, int endpoints) {
        return List.of(Map.of("customerName", customer, "endpointsCount", endpoints));
    }

    /**
     * DC counts add across types and customers, 5+2 = 7; the monitoring product's 1 unmanaged is
     * taken from its 4 managed, giving 3; the total of 10 is the same with no tag or with null,
     * and an unknown tag counts 0.
     */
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

    @Test
    void freeEditionLimitsAreReachedAt20ComputersAndExceededPast5MonitoringEndpoints() {
        // Registered before any check, so the checks use the free edition counts.
        FreeEditionHandler.registerFreeEditionCount(new FreeEditionCount());
        RMMManagedEndpoints endpoints = RMMManagedEndpoints.getInstance();
        endpoints.setRmmEndpointEntities(new ArrayList<>());
        RMMLicenseAPI license = RMMLicenseProvider.getInstance().getRMMLicenseAPI();
        endpoints.updateEndpointsCount(RMMManagedEndpoints.MANAGED, "DC", count("Acme", 19), 101L);
        endpoints.updateEndpointsCount(RMMManagedEndpoints.MANAGED, "OpManager", count("Acme", 5), null);
        // 19 of 20 is not reached; 5 monitored reaches that product's limit without exceeding it.
        assertFalse(license.isEndpointsLicenseReached("DC"));
        assertTrue(license.isEndpointsLicenseReached("OpManager"));
        assertFalse(license.isEndpointsLicenseExceeded("OpManager"));

        // One more of another type brings DC to 20, reached but not exceeded; a second customer
        // brings the monitoring product to 6, exceeded, and the provider then reports exceeded
        // overall.
        endpoints.updateEndpointsCount(RMMManagedEndpoints.MANAGED, "DC", count("Acme", 1), 201L);
        endpoints.updateEndpointsCount(RMMManagedEndpoints.MANAGED, "OpManager", count("Globex", 1), null);
        assertTrue(license.isEndpointsLicenseReached("DC"));
        assertFalse(license.isEndpointsLicenseExceeded("DC"));
        assertTrue(license.isEndpointsLicenseExceeded("OpManager"));
        assertTrue(RMMLicenseProvider.getInstance().isEndpointsLicenseExceeded());
    }
}
