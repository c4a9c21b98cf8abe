/*
 * Sends GET requests through TestHost and compares fields of the JSON answers with fixture values,
 * such as customer 1's two offices and three builds in the history. The header checks expect 400
 * when a method that needs one customer gets no X-Customer header, and for one method also when
 * the header is "all".
 */
package com.me.rmm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.rmm.TestHost;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The endpoints that answer from the store's rows over HTTP, and the host's customer check. */
class HostApiTest {

    /**
     * A non-200 answer fails here, with the body as the message, before any parsing.
     */
    private static JSONObject object(String path, String... headers) throws Exception {
        HttpResponse<String> response = TestHost.get("/api/" + path, headers);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * No status check; a body that is not an array fails in the JSONArray constructor.
     */
    private static JSONArray array(String path) throws Exception {
        return new JSONArray(TestHost.get("/api/" + path).body());
    }

    @Test
    void remoteOfficeNameIsCheckedAcrossCustomersIgnoringCase() throws Exception {
        // The first name is URL-encoded, in mixed case and with a trailing space, and still
        // matches; a name no office has answers false.
        String path = "som/remote-offices/isRemoteOfficeNameAvailable?remoteOfficeName=";
        // the module answers true when an office of any customer already has the name
        assertTrue(object(path + "globex%20BOSTON%20").getBoolean("isRONameAvailable"));
        assertFalse(object(path + "Nowhere").getBoolean("isRONameAvailable"));
    }

    @Test
    void moreThanOneOfficeNeedsTheCustomerHeader() throws Exception {
        // Customer 1 may not create another office and customer 2 may; a missing header and the
        // value "all" both give 400.
        String path = "som/remote-offices/isMoreThanOneROForCustomer";
        assertFalse(object(path, "X-Customer", "1").getBoolean("allowedToCreateRO"));
        assertTrue(object(path, "X-Customer", "2").getBoolean("allowedToCreateRO"));
        assertEquals(400, TestHost.get("/api/" + path).statusCode());
        assertEquals(400, TestHost.get("/api/" + path, "X-Customer", "all").statusCode());
    }

    @Test
    void methodsRequiringACustomerAnswer400WithoutOne() throws Exception {
        // Both paths need one customer, and the 400 body names the missing header.
        for (String path : new String[] {"dashboard/rmmDeviceCountByType", "som/remote-offices/probeDetails?remoteOfficeID=2"}) {
            HttpResponse<String> response = TestHost.get("/api/" + path);
            assertEquals(400, response.statusCode(), path);
            assertTrue(response.body().contains("X-Customer"), response.body());
        }
    }

    @Test
    void adminTabsAreTheVisibleOnesWithProductUrls() throws Exception {
        // Only visible tabs are listed, two here; the second's domain is the local host with
        // TestHost's port, and its url is a path relative to that domain.
        JSONArray tabs = array("rmmAdminTabComponents");
        assertEquals(2, tabs.length());
        assertEquals("general", tabs.getJSONObject(0).getString("tabName"));
        JSONObject monitoring = tabs.getJSONObject(1);
        assertEquals("Monitoring Central", monitoring.getString("tabDisplayName"));
        assertEquals("http://localhost:" + TestHost.port(), monitoring.getString("domain"));
        assertEquals("/products/OpManager/admin#settings", monitoring.getString("url"));
    }

    @Test
    void customerSummaryListsOfficesWithPolicyAndDistributionServer() throws Exception {
        JSONObject summary = object("rmmCustomer/summary", "X-Customer", "1");
        assertEquals("Acme Corp", summary.getString("customerName"));
        assertEquals(2, summary.getInt("remoteOfficeCount"));
        // The second office in the list carries its distribution server resource 301 and policy
        // 501.
        JSONObject chennai = summary.getJSONArray("remoteOfficeDetails").getJSONObject(1);
        assertEquals(301, chennai.getLong("disResourceID"));
        assertEquals(501, chennai.getLong("replicationPolicyID"));
        assertEquals(400, TestHost.get("/api/rmmCustomer/summary").statusCode());
    }

    @Test
    void buildHistoryIsNewestFirst() throws Exception {
        // Newest first: 10001, then 9501 of type PPM, then 9001.
        JSONArray history = array("rmmSupportTab/buildHistory");
        assertEquals(10001, history.getJSONObject(0).getInt("buildNumber"));
        JSONObject upgrade = history.getJSONObject(1);
        assertEquals(9501, upgrade.getInt("buildNumber"));
        assertEquals("PPM", upgrade.getString("buildType"));
        assertEquals(9001, history.getJSONObject(2).getInt("buildNumber"));
    }

    @Test
    void rolesAreTheVisibleOnesAndOneIsTheDefaultAdministrator() throws Exception {
        // Two visible roles with Administrator first; role 1 is the default administrator and role
        // 2 is not.
        JSONArray roles = array("getRmmRoles");
        assertEquals(2, roles.length());
        assertEquals("Administrator", roles.getJSONObject(0).getString("roleName"));
        assertTrue(object("isRmmDefaultAdministratorRole/1").getBoolean("isDefaultAdministratorRole"));
        assertFalse(object("isRmmDefaultAdministratorRole/2").getBoolean("isDefaultAdministratorRole"));
    }

    @Test
    void layoutServletsForwardToTheAppShells() throws Exception {
        // Both layout paths answer 200 with an HTML page.
        for (String path : new String[] {"/rmm/admin/general", "/rmmone/home"}) {
            HttpResponse<String> response = TestHost.get(path);
            assertEquals(200, response.statusCode());
            assertTrue(response.body().contains("<html"), response.body());
        }
    }
}
