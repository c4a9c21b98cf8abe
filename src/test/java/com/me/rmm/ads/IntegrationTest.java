package com.me.rmm.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.api.ProductsStandInServlet;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.me.dc.common.util.RmmDbSyncUtil;
import com.me.rmm.TestHost;
import com.me.rmm.ads.listener.IntegrationChangeListenerImpl;
import com.me.rmm.server.api.v1.model.IntegratedProductsDto;
import com.me.rmm.util.ADSService;
import com.me.rmm.util.RmmUtil;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Integration settings, pending HTTPS events and the DB sync plug-ins. */
class IntegrationTest {

    /**
     * RmmParams names the tests change; teardown deletes each one and saves it again only if it
     * had a value before the test.
     */
    private static final String[] PARAMS = {"RMM_SERVER_HOST", "UPDATE_DEFAULT_INTEGRATION_SETTINGS"};
    private final PersistenceStore store = PersistenceStore.getInstance();
    /**
     * Column-by-column copies of the product rows, keyed by PRODUCT_ID and taken before the test
     * runs.
     */
    private final Map<Long, Row> products = new HashMap<>();
    /**
     * A null value means the param did not exist, and teardown then leaves it deleted.
     */
    private final Map<String, String> params = new HashMap<>();
    /**
     * Resolved when the test instance is built, so the server.home system property must be set;
     * Path.of throws on a null first element.
     */
    private final Path details = Path.of(System.getProperty("server.home"), "conf/host/product-details.json");
    /**
     * The details file and parent-products.txt in the same directory; both are saved byte for
     * byte.
     */
    private final Path[] files = {details, details.resolveSibling("parent-products.txt")};
    /**
     * A null entry marks a file that was absent before the test, so teardown deletes it instead of
     * writing it.
     */
    private final Map<Path, byte[]> saved = new HashMap<>();

    /**
     * Builds the one-column criteria that every lookup and delete in this class goes through.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    /**
     * Reads the row fresh from the store on each call, so assertions see what the code under test
     * wrote.
     */
    private Row product(long id) throws Exception {
        return store.get("ADSProductDetails", eq("ADSProductDetails", "PRODUCT_ID", id)).getFirstRow("ADSProductDetails");
    }

    /**
     * Returns the first event for the product; the HTTPS test checks that a repeated switch still
     * leaves one event for product 1.
     */
    private Row event(long productId) throws Exception {
        return store.get("RmmIntegrationUpdateEvent", eq("RmmIntegrationUpdateEvent", "PRODUCT_ID", productId)).getFirstRow("RmmIntegrationUpdateEvent");
    }

    /**
     * store.add takes a data object, so the single row is wrapped in a new writable one.
     */
    private void add(Row row) throws Exception {
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        store.add(dataObject);
    }

    @BeforeEach
    void save() throws Exception {
        TestHost.port();
        // The values go into a new Row, so the copy keeps the values from before the test whatever
        // the test does to the stored rows.
        for (long id : new long[] {1, 2}) {
            Row copy = new Row("ADSProductDetails");
            Row row = product(id);
            for (Object column : row.getColumns()) {
                copy.set(column.toString(), row.get(column.toString()));
            }
            products.put(id, copy);
        }
        for (String name : PARAMS) {
            params.put(name, RmmUtil.getValueFromRmmParam(name));
        }
        for (Path file : files) {
            saved.put(file, Files.exists(file) ? Files.readAllBytes(file) : null);
        }
        // Events left at STATUS 0 by earlier runs would also be applied when a test starts the
        // service, so they are removed before the test queues its own.
        store.delete(eq("RmmIntegrationUpdateEvent", "STATUS", 0));
    }

    @AfterEach
    void restore() throws Exception {
        // Each saved column is written onto the current row, and the row is updated in place
        // rather than deleted and added again.
        for (Map.Entry<Long, Row> saved : products.entrySet()) {
            DataObject dataObject = store.get("ADSProductDetails", eq("ADSProductDetails", "PRODUCT_ID", saved.getKey()));
            Row row = dataObject.getFirstRow("ADSProductDetails");
            for (Object column : row.getColumns()) {
                row.set(column.toString(), saved.getValue().get(column.toString()));
            }
            dataObject.updateRow(row);
            store.update(dataObject);
        }
        for (String name : PARAMS) {
            // Deleting first means a param the test created, but that was absent before, does not
            // survive.
            store.delete(eq("RmmParams", "PARAM_NAME", name));
            if (params.get(name) != null) {
                RmmUtil.saveOrUpdateRmmParam(name, params.get(name));
            }
        }
        // Removes every event for both products whatever its status, including ones queued by the
        // test or written by the code under test.
        for (long id : new long[] {1, 2}) {
            store.delete(eq("RmmIntegrationUpdateEvent", "PRODUCT_ID", id));
        }
        for (Path file : files) {
            if (saved.get(file) == null) {
                Files.deleteIfExists(file);
            } else {
                Files.write(file, saved.get(file));
            }
        }
    }

    /**
     * Adds a pending event whose STATUS of 0 is the one setup clears; REQUEST_PARAM is a JSON
     * string, so queue(1L, "ftp", "dc.invalid", 21) stores PROTOCOL ftp, HOST dc.invalid and PORT
     * 21 for product 1.
     */
    private void queue(long productId, String protocol, String host, int port) throws Exception {
        Row event = new Row("RmmIntegrationUpdateEvent");
        event.set("PRODUCT_ID", productId);
        event.set("REQUEST_PARAM", new JSONObject().put("PROTOCOL", protocol).put("HOST", host).put("PORT", port).toString());
        event.set("STATUS", 0);
        event.set("MODIFIED_TIME", 0L);
        add(event);
    }

    /**
     * Product 2's https event is applied and marked STATUS 1. Product 1's ftp event fails its
     * precheck, so its host stays "localhost" and the event gets STATUS 2 with a message key in
     * ERROR_RESPONSE.
     */
    @Test
    void adsServiceStartAppliesPendingEvent() throws Exception {
        queue(2L, "https", "opm.invalid", 8443);
        queue(1L, "ftp", "dc.invalid", 21);

        new ADSService().start();

        Row row = product(2);
        assertEquals("https", row.get("PROTOCOL"));
        assertEquals("opm.invalid", row.get("HOST"));
        assertEquals(8443, row.get("PORT"));
        assertEquals(1, event(2).get("STATUS"));
        assertEquals("localhost", product(1).get("HOST"));
        assertEquals(2, event(1).get("STATUS"), "a failed precheck is marked failed");
        assertEquals("ads.admin.integration_settings.message.invalid_product_details", event(1).get("ERROR_RESPONSE"));
    }

    /**
     * With the flag at "true", start gives both products the local host name, port 8383 and http,
     * stores that name in RMM_SERVER_HOST and sets the flag to "false".
     */
    @Test
    void adsServiceStartResetsHostsFromXmlWhenFlagged() throws Exception {
        RmmUtil.saveOrUpdateRmmParam("UPDATE_DEFAULT_INTEGRATION_SETTINGS", "true");

        new ADSService().start();

        // The expected host is the local name in lowercase.
        String host = InetAddress.getLocalHost().getHostName().toLowerCase();
        for (long id : new long[] {1, 2}) {
            assertEquals(host, product(id).get("HOST"));
            assertEquals(8383, product(id).get("PORT"));
            assertEquals("http", product(id).get("PROTOCOL"));
        }
        assertEquals(host, RmmUtil.getValueFromRmmParam("RMM_SERVER_HOST"));
        assertEquals("false", RmmUtil.getValueFromRmmParam("UPDATE_DEFAULT_INTEGRATION_SETTINGS"));
    }

    /**
     * Checks both directions: an outgoing sync carries the changed RmmParams value, and a posted
     * update event changes an existing NAT row.
     */
    @Test
    void dbSyncSendsRmmParamsAndAPostedEventUpdatesTheOldRow() throws Exception {
        RmmUtil.saveOrUpdateRmmParam("RMM_SERVER_HOST", "rmm.one");
        // Clears earlier recorded requests so only this sync's requests are counted.
        ProductsStandInServlet.clearRequests();

        RmmDbSyncUtil.dbSyncWithSubscribers();

        List<JSONObject> requests = TestHost.requests("DBSYNC_EVENT");
        // Exactly two DBSYNC_EVENT requests are expected, and only the first body is searched for
        // the param.
        assertEquals(2, requests.size());
        String sent = null;
        // Finds the event whose COLUMNS mention RMM_SERVER_HOST and takes its PARAM_VALUE; if none
        // matches, sent stays null and the assertion below fails.
        for (Object event : new JSONObject(requests.get(0).getString("body")).getJSONArray("EVENTS")) {
            JSONArray columns = ((JSONObject) event).getJSONArray("COLUMNS");
            if (columns.toString().contains("\"RMM_SERVER_HOST\"")) {
                assertEquals("RMM_PARAMS", ((JSONObject) event).getString("MODULE_NAME"));
                for (Object column : columns) {
                    if ("PARAM_VALUE".equals(((JSONObject) column).getString("NAME"))) {
                        sent = ((JSONObject) column).getString("VALUE");
                    }
                }
            }
        }
        assertEquals("rmm.one", sent);

        // These old values match the ORIGINAL_VALUE entries of the event posted below.
        Row nat = new Row("RmmNATServerInfoExt");
        nat.set("NAT_ADDRESS", "old.invalid");
        nat.set("MONITORING_PORT", 1);
        add(nat);
        // The port goes out as the string "2" but is read back as the number 2, so the receiving
        // side converts it.
        JSONArray columns = new JSONArray()
                .put(new JSONObject().put("NAME", "NAT_ADDRESS").put("VALUE", "new.invalid").put("ORIGINAL_VALUE", "old.invalid"))
                .put(new JSONObject().put("NAME", "MONITORING_PORT").put("VALUE", "2").put("ORIGINAL_VALUE", "1"));
        JSONObject event = new JSONObject().put("MODULE_NAME", "RMM_NAT_SERVER_INFO").put("OPERATION", DBSynchronizer.UPDATE).put("COLUMNS", columns);
        try {
            String body = new JSONObject().put("SEQUENCE_ID", "1").put("PARENT_APP", "RMM").put("EVENTS", new JSONArray().put(event)).toString();
            assertEquals(200, TestHost.call("POST", "/servlet/dbSyncEvent", body).statusCode());
            // A null criteria reads every row; a count of 1 shows the event changed the old row
            // rather than adding a new one.
            DataObject rows = store.get("RmmNATServerInfoExt", (Criteria) null);
            assertEquals(1, rows.size("RmmNATServerInfoExt"));
            assertEquals("new.invalid", rows.getFirstValue("RmmNATServerInfoExt", "NAT_ADDRESS"));
            assertEquals(2, rows.getFirstValue("RmmNATServerInfoExt", "MONITORING_PORT"));
        } finally {
            // Matches either address, so the row is removed whether or not the update was applied.
            store.delete(eq("RmmNATServerInfoExt", "NAT_ADDRESS", "old.invalid").or(eq("RmmNATServerInfoExt", "NAT_ADDRESS", "new.invalid")));
        }
    }

    /**
     * preRemove answers false for product 2, and postUpdate rewrites product-details.json.
     */
    @Test
    void listenerVetoesRemovalAndRefreshesDetailsAfterUpdate() throws Exception {
        IntegrationChangeListenerImpl listener = new IntegrationChangeListenerImpl();
        JSONObject settings = new JSONObject().put("PRODUCT_ID", 2L);
        assertFalse(listener.preRemove(settings));

        DataObject dataObject = store.get("ADSProductDetails", eq("ADSProductDetails", "PRODUCT_ID", 2L));
        Row row = dataObject.getFirstRow("ADSProductDetails");
        row.set("HOST", "opm.invalid");
        dataObject.updateRow(row);
        store.update(dataObject);
        // The settings object carries only PRODUCT_ID, yet the file ends up with the new host, so
        // the host comes from the row stored just above; the store update must come first.
        listener.postUpdate(settings);

        assertEquals("opm.invalid", new JSONObject(Files.readString(details)).getJSONObject("2").getString("HOST"));
    }

    /**
     * Three switches: product 2 without a host, whose event takes RMM_SERVER_HOST, and product 1
     * twice with a host, which still leaves one event. Each port comes from the canned
     * GET_WEB_SERVER_PORT reply, 8443 and 9443. The events stay at STATUS 0, and the product rows
     * keep their values until updateProductPort sets both ports to 8383.
     */
    @Test
    void httpsSwitchQueuesEventWithReportedPortAndPortsComeFromXml() throws Exception {
        RmmUtil.saveOrUpdateRmmParam("RMM_SERVER_HOST", "rmm.invalid");
        TestHost.reply("OpManager", "GET_WEB_SERVER_PORT", new JSONObject().put("httpsPort", 8443));
        TestHost.reply("DC", "GET_WEB_SERVER_PORT", new JSONObject().put("httpsPort", 9443));
        try {
            RmmIntegrationSettingsUtil.updateIntegratedProductsToHttps("https", 2L, false);
            RmmIntegrationSettingsUtil.updateIntegratedProductsToHttps("https", "dc.invalid", 1L, false);
            RmmIntegrationSettingsUtil.updateIntegratedProductsToHttps("https", "dc.invalid", 1L, false);
        } finally {
            // The canned replies are files under rmm.replies named tag_GET_WEB_SERVER_PORT.json,
            // deleted even when a switch throws.
            for (String tag : new String[] {"OpManager", "DC"}) {
                Files.deleteIfExists(Path.of(System.getProperty("rmm.replies"), tag + "_GET_WEB_SERVER_PORT.json"));
            }
        }
        assertEquals(1, store.get("RmmIntegrationUpdateEvent", eq("RmmIntegrationUpdateEvent", "PRODUCT_ID", 1L)).size("RmmIntegrationUpdateEvent"));
        assertEquals(0, event(2).get("STATUS"));
        JSONObject opm = new JSONObject(event(2).get("REQUEST_PARAM").toString());
        assertEquals(8443, opm.getInt("PORT"));
        assertEquals("https", opm.getString("PROTOCOL"));
        assertEquals("rmm.invalid", opm.getString("HOST"));
        JSONObject dc = new JSONObject(event(1).get("REQUEST_PARAM").toString());
        assertEquals(9443, dc.getInt("PORT"));
        assertEquals("dc.invalid", dc.getString("HOST"));

        RmmIntegrationSettingsUtil.updateProductPort();
        assertEquals(8383, product(1).get("PORT"));
        assertEquals(8383, product(2).get("PORT"));
        // Product 2's host is still "localhost", so the HTTPS switch only queued its event.
        assertEquals("localhost", product(2).get("HOST"));
    }

    @Test
    void customAppTakesParentProductHost() throws Exception {
        IntegratedProductsDto dto = new IntegratedProductsDto(new JSONObject().put("PRODUCT_ID", 7).put("IS_CUSTOM_APP", true)
                .put("PROTOCOL", "https").put("HOST", "app.invalid").put("PORT", 1).put("CONTEXT", "/app"));
        String parent = "http://localhost:" + TestHost.port();
        assertEquals(parent, dto.getDomainUrl());
        assertEquals(parent + "/app", dto.getUrl());
    }
}
