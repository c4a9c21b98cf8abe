package com.me.rmm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.api.ProductsStandInServlet;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.TestHost;
import com.me.rmm.ads.license.LicenseHandler;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.core.RmmEndpointEntity;
import com.me.rmm.license.task.ManagedEndpointsLicenseTask;
import com.me.rmm.util.RMMService;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseJobsTest {

    /**
     * Tables that the tests or the code under test write to, all restored after each test.
     */
    private static final String[] TABLES = {"UserLogin", "UserParams", "SyMParams", "HostEventLog", "HostMessages",
        "RmmManagedEndpoints", "RmmServerBuildHistory", "RmmParams", "ADSProductDetails"};
    private static final PersistenceStore STORE = PersistenceStore.getInstance();
    /**
     * The singleton that both the tests and the code under test read counts from.
     */
    private static final RMMManagedEndpoints COUNTS = RMMManagedEndpoints.getInstance();
    private final Map<String, List<Row>> saved = new HashMap<>();
    /**
     * Reply names in the form tag_api, matching the file names deleted in teardown.
     */
    private final List<String> replies = new ArrayList<>();
    private List<RmmEndpointEntity> savedCounts;

    @BeforeEach
    void keepState() throws Exception {
        TestHost.port();
        for (String table : TABLES) {
            List<Row> copies = new ArrayList<>();
            // Raw iterator over all rows of the table, since the criteria is null.
            for (Iterator it = STORE.get(table, (Criteria) null).getRows(table); it.hasNext();) {
                Row row = (Row) it.next(), copy = new Row(table);
                // Column names come back untyped and are cast to String.
                row.getColumns().forEach(c -> copy.set((String) c, row.get((String) c)));
                copies.add(copy);
            }
            saved.put(table, copies);
        }
        savedCounts = COUNTS.getRmmEndpointEntities();
        // An empty list, so the counts in a test come only from the replies or count calls it
        // makes.
        COUNTS.setRmmEndpointEntities(new ArrayList<>());
    }

    @AfterEach
    void restoreState() throws Exception {
        for (String table : TABLES) {
            // The first column of a blank row of the table serves as the column for the delete
            // criteria.
            Column column = new Column(table, (String) new Row(table).getColumns().get(0));
            // Rows matched by either criterion are deleted, then the saved copies are added back
            // in one data object.
            STORE.delete(new Criteria(column, "0", 0).or(new Criteria(column, "0", 1)));
            DataObject dataObject = new WritableDataObject();
            saved.get(table).forEach(dataObject::addRow);
            STORE.add(dataObject);
        }
        COUNTS.setRmmEndpointEntities(savedCounts);
        // The names follow reply(), which records tag_api for each file TestHost.reply writes.
        for (String reply : replies) {
            Files.deleteIfExists(Path.of(System.getProperty("rmm.replies"), reply + ".json"));
        }
    }

    private void reply(String tag, String api, String json) throws Exception {
        TestHost.reply(tag, api, json);
        replies.add(tag + "_" + api);
    }

    /**
     * Builds both products' count replies, each with one customer entry; replyCounts(21, 2, 4)
     * gives the DC tag 21 managed computers and 2 managed devices, and gives the monitoring
     * product 4 endpoints.
     */
    private void replyCounts(int computers, int devices, int monitored) throws Exception {
        String count = "[{\"customerName\":\"Acme Corp\",\"endpointsCount\":%d}]";
        // The entry template appears twice here, so String.format fills its two placeholders with
        // computers and then devices.
        reply("DC", "GET_MANAGED_ENDPOINTS_COUNT", String.format("{\"managedComputerCount\":" + count + ",\"managedDeviceCount\":" + count + "}", computers, devices));
        reply("OpManager", "GET_MANAGED_ENDPOINTS_COUNT", String.format("{\"countDetails\":" + count + "}", monitored));
    }

    /**
     * Sets one product's managed count directly, without a request; type is passed through, and
     * the tests pass null for the monitoring product.
     */
    private static void count(String tag, int count, Long type) {
        COUNTS.updateEndpointsCount(RMMManagedEndpoints.MANAGED, tag, List.of(Map.of("customerName", "Acme Corp", "endpointsCount", count)), type);
    }

    /**
     * Returns the wanted column of the first row whose column equals the value.
     */
    private static Object value(String table, String column, Object value, String wanted) throws Exception {
        return STORE.get(table, new Criteria(new Column(table, column), value, 0)).getFirstValue(table, wanted);
    }

    /**
     * Sends the versioned media type built from type, with X-Customer set to "all".
     */
    private static HttpResponse<String> send(String method, String path, String body, String type) throws Exception {
        return TestHost.call(method, path, body, "Content-Type", "application/" + type + ".v1+json", "X-Customer", "all");
    }

    /** The usage answer's counts as "type=managed/purchased/shortfall ...", sorted by type. */
    private static String counts(String body) {
        // optInt makes a missing shortfall read 0; the TreeSet sorts the entries, which all start
        // with their type, and drops repeats.
        List<String> counts = new ArrayList<>();
        new JSONObject(body).getJSONArray("countDetails").forEach(o -> {
            JSONObject c = (JSONObject) o;
            counts.add(c.get("type") + "=" + c.get("managed") + "/" + c.get("purchased") + "/" + c.optInt("shortfall"));
        });
        return String.join(" ", new TreeSet<>(counts));
    }

    /**
     * The POST rereads counts from both products: 21+2+4 = 27 endpoints against 25, 21+2 = 23
     * managed against 20, and 4 monitored against 5.
     */
    @Test
    void managedEndpointsPostRereadsEveryProductsCounts() throws Exception {
        replyCounts(21, 2, 4);
        // Set first so the last assertion shows the flag stays "true" while the counts are over
        // the limit; value reads the first UserParams row of user 1.
        com.adventnet.sym.server.util.SyMUtil.updateUserParameter(1L, "RMM_LICENSE_LIMIT_EXCEEDED", "true");
        HttpResponse<String> response = TestHost.call("POST", "/api/rmm/managedEndpoints", null);
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("endpoints=27/25/2 managementEndpoints=23/20/3 monitoringEndpoints=4/5/0 users=2/1/1", counts(response.body()));
        assertEquals("F", new JSONObject(response.body()).getString("licenseType"));
        assertEquals("true", value("UserParams", "USER_ID", 1L, "PARAM_VALUE"), "still exceeded");
    }

    /**
     * Six monitored endpoints pass the limit of 5, so both flags come back true; an empty
     * countDetails is answered with 400.
     */
    @Test
    void managedEndpointsPutAppliesAProductsCountChange() throws Exception {
        String body = "{\"productTag\":\"OpManager\",\"countDetails\":[{\"customerName\":\"Acme Corp\",\"endpointsCount\":6}]}";
        HttpResponse<String> response = send("PUT", "/api/rmm/managedEndpoints", body, "managedEndpointsDetails");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(Map.of("productTag", "OpManager", "managedEndpoints", 6, "isEndpointsLicenseReached", true, "isEndpointsLicenseExceeded", true),
                new JSONObject(response.body()).toMap());
        assertEquals(400, send("PUT", "/api/rmm/managedEndpoints", "{\"productTag\":\"DC\",\"countDetails\":[]}", "managedEndpointsDetails").statusCode());
    }

    /**
     * pageNo and pageSize pass through unchanged, customerID reaches the product as CustomerID,
     * and the product's array is returned as it is.
     */
    @Test
    void opManagerEndpointsAsksTheMonitoringProductForOnePage() throws Exception {
        reply("OpManager", "GET_MANAGED_ENDPOINTS", "[{\"deviceName\":\"probe-1\"}]");
        ProductsStandInServlet.clearRequests();
        assertEquals("probe-1", new JSONArray(TestHost.get("/api/rmm/opManager/endpoints?pageNo=2&pageSize=5&customerID=1").body()).getJSONObject(0).get("deviceName"));
        String query = TestHost.requests("GET_MANAGED_ENDPOINTS").get(0).getString("query");
        assertTrue(query.contains("pageNo=2") && query.contains("pageSize=5") && query.contains("CustomerID=1"), query);
    }

    /**
     * Only monitoring endpoints are deleted; the product receives endpointIDs [11,12] and
     * isDeleteAll false from the query, and the recount gives 3+0+1 = 4.
     */
    @Test
    void deleteEndpointsAsksTheChosenProductThenRecounts() throws Exception {
        replyCounts(3, 0, 1);
        reply("OpManager", "DELETE_MANAGED_ENDPOINTS", "{\"message\":\"deleted\"}");
        ProductsStandInServlet.clearRequests();
        HttpResponse<String> response = send("DELETE", "/api/rmm/endpoints?isDeleteAll=false&deleteMonitoringEndpoints=true", "{\"monitoringEndpoints\":[11,12]}", "endpointsList");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(Map.of("OpManager", "Success", "managedEndpoints", 4), new JSONObject(response.body()).toMap());
        JSONObject sent = new JSONObject(TestHost.requests("DELETE_MANAGED_ENDPOINTS").get(0).getString("body"));
        assertEquals("[11,12] false", sent.getJSONArray("endpointIDs") + " " + sent.get("isDeleteAll"));
    }

    /**
     * noOfEndpoints comes back as the string "25", while managedEndpoints is the number 7 set just
     * above.
     */
    @Test
    void licenseDetailsAreTheFreeEdition() throws Exception {
        count("DC", 7, 101L);
        JSONObject license = new JSONObject(TestHost.get("/api/rmm/license").body());
        assertEquals(List.of("F", "Never", "25", 7), List.of(license.get("licenseType"), license.get("licenseExpiryDate"), license.get("noOfEndpoints"), license.get("managedEndpoints")));
        assertTrue(license.getJSONObject("componentDetails").getJSONObject("MonitoringCentral").getBoolean("RUNNING_STATUS"));
    }

    /**
     * Two upgrades with the same body. The first is sent to the products, which refuse it, so the
     * answer is 400 and the license stays F. The second, with 2 endpoints against 3 monitored,
     * stops with error code 200301 and a shortfall of 1 before any upgrade request is sent.
     */
    @Test
    void licenseUpgradeIsRefusedByTheProductsAndTheLicenseStaysFree() throws Exception {
        Path file = Files.createTempFile("license", ".json");
        try {
            Files.writeString(file, "{\"EndpointManagement\":{\"NumberOfEndpoint\":\"100\"},\"Technicians\":{\"NumberOfTechnicians\":\"5\"}}");
            ProductsStandInServlet.clearRequests();
            String body = new JSONObject().put("licensePath", file.toString()).put("fileID", 7).toString();
            HttpResponse<String> response = send("POST", "/api/rmm/license/upgrade", body, "licenseUpgradeDetails");
            assertEquals(400, response.statusCode(), response.body());
            assertEquals("License was not applied", new JSONObject(response.body()).getString("errorMsg"));
            assertFalse(TestHost.requests("UPGRADE_BUNDLED_LICENSE").isEmpty());
            assertEquals("F", new JSONObject(TestHost.get("/api/rmm/license").body()).getString("licenseType"));

            // The same path is rewritten, so body now points at the new contents.
            Files.writeString(file, "{\"EndpointManagement\":{\"NumberOfEndpoint\":\"2\"}}");
            count("OpManager", 3, null);
            ProductsStandInServlet.clearRequests();
            response = send("POST", "/api/rmm/license/upgrade", body, "licenseUpgradeDetails");
            assertEquals("200301", new JSONObject(response.body()).getString("errorCode"), "a shortfall needs the downgrade confirmed");
            assertEquals("endpoints=3/2/1 users=2/1/1", counts(response.body()));
            assertTrue(TestHost.requests("UPGRADE_BUNDLED_LICENSE").isEmpty());
        } finally {
            Files.delete(file);
        }
    }

    /**
     * The migration leaves one login, sets free_edition_computer_defined and logs event 121 under
     * admin.
     */
    @Test
    void freeEditionMigrationKeepsOnlyTheCurrentUser() throws Exception {
        assertTrue(new JSONObject(TestHost.call("POST", "/api/rmm/license/freeEditionMigration", null).body()).getBoolean("conversionStatus"));
        assertEquals(1, STORE.get("UserLogin", (Criteria) null).size("UserLogin"));
        assertEquals("true", SyMUtil.getSyMParameter("free_edition_computer_defined"));
        assertEquals("admin", value("HostEventLog", "EVENT_CODE", 121, "USER_NAME"));
    }

    /**
     * 21 managed of type 101 count toward both endpoints (21 of 25) and managed (21 of 20,
     * shortfall 1).
     */
    @Test
    void usageStatusComparesCountsWithTheFreeEdition() throws Exception {
        count("DC", 21, 101L);
        assertEquals("endpoints=21/25/0 managementEndpoints=21/20/1 monitoringEndpoints=0/5/0 users=2/1/1", counts(TestHost.get("/api/rmm/license/usageStatus").body()));
    }

    /**
     * The update servlet adds 20 of type 101, which reaches the limit of 20 without passing it.
     */
    @Test
    void servletCallsUpdateAndSetTheCounts() throws Exception {
        String update = "{\"productTag\":\"DC\",\"endpointType\":101,\"countDetails\":[{\"customerName\":\"Acme Corp\",\"endpointsCount\":20}]}";
        assertEquals(Map.of("productTag", "DC", "managedEndpoints", 20, "isEndpointsLicenseReached", true, "isEndpointsLicenseExceeded", false),
                new JSONObject(TestHost.call("POST", "/servlet/updateManagedEndpointsCount", update).body()).toMap());

        // With isCustomerDeleted true, only the first entry's 3 is counted, giving 20+3 = 23
        // endpoints and 3 monitored.
        String set = "{\"productTag\":\"OpManager\",\"isCustomerDeleted\":true,\"countDetails\":[{\"customerName\":\"Acme Corp\",\"endpointsCount\":3},"
                + "{\"customerName\":\"Gone Inc\",\"endpointsCount\":2}]}";
        assertEquals("endpoints=23/25/0 managementEndpoints=20/20/0 monitoringEndpoints=3/5/0 users=2/1/1", counts(TestHost.call("POST", "/servlet/setManagedEndpointsCount", set).body()));
    }

    /**
     * The task rereads 10+0+2 = 12 endpoints, under 25, so user 1's exceeded flag goes to "false".
     */
    @Test
    void tasksUpdateCountsAndMoveTheMonitoringProductToFreeEditionOnce() throws Exception {
        replyCounts(10, 0, 2);
        com.adventnet.sym.server.util.SyMUtil.updateUserParameter(1L, "RMM_LICENSE_LIMIT_EXCEEDED", "true");
        new ManagedEndpointsLicenseTask().executeTask(new Properties());
        assertEquals(12, COUNTS.getTotalEndpoints());
        assertEquals("false", value("UserParams", "USER_ID", 1L, "PARAM_VALUE"));

        SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "false");
        reply("OpManager", "MOVE_TO_FREE_EDITION", "{\"status\":\"success\"}");
        ProductsStandInServlet.clearRequests();
        // Two runs that send one request show the migration runs once, guarded by the flag it sets
        // to "true".
        GlobalTaskHandler.getInstance().runGlobalTasks();
        GlobalTaskHandler.getInstance().runGlobalTasks();
        assertEquals(1, TestHost.requests("MOVE_TO_FREE_EDITION").size());
        assertEquals("true", SyMUtil.getSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED"));
    }

    /**
     * A ServerSocket on port 0 takes a free port and is closed before the update, so product 2
     * then points at a port nothing listens on and reads as not running.
     */
    @Test
    void runningStatusComesFromARealConnection() throws Exception {
        assertEquals(Map.of(1L, true, 2L, true), runningStatus());
        UpdateQueryImpl query = new UpdateQueryImpl("ADSProductDetails");
        query.setCriteria(new Criteria(new Column("ADSProductDetails", "PRODUCT_ID"), 2, 0));
        try (ServerSocket socket = new ServerSocket(0)) {
            query.setUpdateColumn("PORT", socket.getLocalPort());
        }
        STORE.update(query);
        assertEquals(Map.of(1L, true, 2L, false), runningStatus());
    }

    /**
     * Maps each PRODUCT_ID to its RUNNING_STATUS from the list of maps that checkforRunningStatus
     * returns.
     */
    private static Map<Object, Object> runningStatus() {
        Map<Object, Object> status = new HashMap<>();
        LicenseHandler.checkforRunningStatus().forEach(c -> status.put(((Map) c).get("PRODUCT_ID"), ((Map) c).get("RUNNING_STATUS")));
        return status;
    }

    /**
     * stop writes the counts into customer 1's RmmManagedEndpoints row: 0 computers, the 7 of type
     * 201 as mobile devices, and 4 monitored. After the list is cleared, start reads 7 and 4 back.
     */
    @Test
    void rmmServiceStopWritesCountsBackAndStartLoadsThem() throws Exception {
        count("OpManager", 4, null);
        count("DC", 7, 201L);
        new RMMService().stop();
        assertEquals(List.of(0L, 7L, 4L), List.of(value("RmmManagedEndpoints", "CUSTOMER_ID", 1L, "MANAGED_COMPUTERS"),
                value("RmmManagedEndpoints", "CUSTOMER_ID", 1L, "MANAGED_MOBILE_DEVICES"), value("RmmManagedEndpoints", "CUSTOMER_ID", 1L, "MANAGED_OPM_DEVICES")));
        COUNTS.setRmmEndpointEntities(new ArrayList<>());
        new RMMService().start();
        assertEquals(List.of(7L, 4L), List.of(COUNTS.getTotalMdmEndpoints("Acme Corp"), COUNTS.getTotalOpmEndpoints("Acme Corp")));
    }
}
