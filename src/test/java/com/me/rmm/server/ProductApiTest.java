/*
 * Tests the server endpoints that relay calls to the integrated products. TestHost serves canned
 * product replies and records the requests the server sends out. Each test registers replies with
 * reply(), calls an endpoint through TestHost, then checks the response. Through lastRequest it
 * also checks the query, headers or body that were forwarded to a product. Reply files written by
 * a test are tracked in replies and deleted after each test, so one test's replies cannot answer
 * the next. The NAT-settings test also changes database rows and certificate config files,
 * snapshotting them first and restoring them in a finally block.
 */
package com.me.rmm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.api.ProductsStandInServlet;
import com.me.rmm.TestHost;
import com.me.rmm.util.RmmUtil;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Endpoints that relay the integrated products' APIs, answered from reply files. */
class ProductApiTest {

    /**
     * Paths of the reply files this test wrote. Under JUnit's default per-method lifecycle, each
     * test gets a fresh instance, so the list starts empty for every test.
     */
    private final List<Path> replies = new ArrayList<>();

    private void reply(String tag, String api, String json) throws Exception {
        // Text starting with "[" is parsed as a JSON array and anything else as an object.
        // org.json accepts the single-quoted keys and values these tests use.
        TestHost.reply(tag, api, json.startsWith("[") ? new JSONArray(json) : new JSONObject(json));
        // Records <rmm.replies>/<tag>_<api>.json, for example OpManager_GET_REMOTE_OFFICE.json, so
        // deleteReplies can remove it. Registering the same tag and API twice adds the same path
        // twice.
        replies.add(Path.of(System.getProperty("rmm.replies"), tag + "_" + api + ".json"));
    }

    @AfterEach
    void deleteReplies() throws Exception {
        for (Path reply : replies) {
            // deleteIfExists tolerates duplicate paths in the list: the second delete finds
            // nothing and does not fail.
            Files.deleteIfExists(reply);
        }
    }

    private static Map<String, Object> map(String json) {
        return new JSONObject(json).toMap();
    }

    private static JSONObject get(String path, String... headers) throws Exception {
        HttpResponse<String> response = TestHost.get(path, headers);
        // Any status other than 200 fails the test with the response body as the message, so the
        // server's error payload shows in the report. A 200 body must be a JSON object.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static JSONObject lastRequest(String tag, String api) {
        // requests(api) holds the recorded calls for one API name across every product. The filter
        // keeps only those whose "tag" matches, and the last entry is the most recent call. If no
        // call matches, get(-1) throws IndexOutOfBoundsException.
        List<JSONObject> requests = TestHost.requests(api);
        requests.removeIf(r -> !tag.equals(r.getString("tag")));
        return requests.get(requests.size() - 1);
    }

    private static Properties productConf() throws Exception {
        Properties conf = new Properties();
        // Expectations are read from conf/rmm-product.conf under server.home rather than
        // hard-coded, so they follow whatever that file configures.
        conf.load(Files.newBufferedReader(Path.of(System.getProperty("server.home"), "conf/rmm-product.conf")));
        return conf;
    }

    @Test
    void probeWithSeverity7GetsTheDownloadUrl() throws Exception {
        reply("OpManager", "GET_REMOTE_OFFICE", "{'PRIMARY': {'severity': '7', 'probeZipLink': '/p.zip'}}");
        String url = downloadUrl();
        // Only the text on either side of the space in the probe name is pinned, so the exact
        // encoding of that space in the URL is left open.
        assertTrue(url.startsWith("http://localhost:" + TestHost.port() + "/products/OpManager/api/json/probe/downloadProbeZip?probeName=Acme")
                && url.endsWith("Chennai&selCustomerID=-1"), url);
        // The probe name "Acme Chennai" reached the product form-encoded, with the space written
        // as "+".
        assertEquals("probeName=Acme+Chennai", lastRequest("OpManager", "GET_REMOTE_OFFICE").getString("query"));

        // Registering again under the same tag and API must replace the earlier reply, or this
        // call would still see severity 7.
        reply("OpManager", "GET_REMOTE_OFFICE", "{'PRIMARY': {'severity': '5', 'probeZipLink': '/p.zip'}}");
        assertEquals("--", downloadUrl());
    }

    private static String downloadUrl() throws Exception {
        // Asks about remote office 2 with an X-Customer header of 1 and reads
        // PRIMARY.downloadProbeKeyUrl from the answer.
        return get("/api/som/remote-offices/probeDetails?remoteOfficeID=2", "X-Customer", "1").getJSONObject("PRIMARY").getString("downloadProbeKeyUrl");
    }

    @Test
    void probeExeDownloadLinkComesFromTheProductConf() throws Exception {
        // No reply is registered, so the link can only come from probe_exe_download_link in the
        // local product conf.
        assertEquals(productConf().getProperty("probe_exe_download_link"), get("/api/som/remote-offices/getProbeExeDownloadInfo").getString("downloadLink"));
    }

    @Test
    void monitoringEndpointListIsPagedByTheMonitoringProduct() throws Exception {
        reply("OpManager", "MONITORING_DEVICE_API", "[{'name': 'sw-1'}]");
        // The array reply is passed back verbatim, re-serialized compactly as [{"name":"sw-1"}].
        HttpResponse<String> response = TestHost.get("/api/som/remote-offices/getMonitoringEndpointList?searchKey[]=name&searchValue[]=sw&sortOrder=DESC&pageNo=2&opmCustomerID=7");
        assertEquals("[{\"name\":\"sw-1\"}]", response.body());
        // Wrapping the query in "&" on both ends makes each check match a whole parameter. Without
        // it, "CustomerID=7" would also match inside "opmCustomerID=7", and "pageNo=2" would match
        // "pageNo=20".
        String query = "&" + lastRequest("OpManager", "MONITORING_DEVICE_API").getString("query") + "&";
        // The parameters are rewritten on the way out. The [] suffixes are dropped, DESC becomes
        // desc, opmCustomerID becomes CustomerID, and pageSize=10 is added even though the caller
        // sent none.
        for (String param : new String[] {"searchKey=name", "searchValue=sw", "sortOrder=desc", "pageNo=2", "pageSize=10", "CustomerID=7"}) {
            assertTrue(query.contains("&" + param + "&"), query);
        }
    }

    @Test
    void natSettingsMergeEveryProductsReply() throws Exception {
        reply("DC", "GET_NAT_SETTINGS", "{'natAddress': 'nat.localhost', 'natHttpsPort': 9443}");
        reply("OpManager", "GET_NAT_SETTINGS", "{'natMonitoringHttpsPort': 9061}");
        // The two products' objects are merged into one flat object. Their keys are disjoint here,
        // so what happens on a key clash is not exercised. Comparing toMap results ignores key
        // order.
        assertEquals(map("{'natAddress': 'nat.localhost', 'natHttpsPort': 9443, 'natMonitoringHttpsPort': 9061}"), get("/api/rmmNatSettings").toMap());
    }

    @Test
    void savingNatSettingsSwitchesBothProductsAndSendsTheCertificate() throws Exception {
        // The returned port is not used; the call is made before PersistenceStore.getInstance() is
        // touched.
        TestHost.port();
        PersistenceStore store = PersistenceStore.getInstance();
        Criteria params = new Criteria(Column.getColumn("RmmParams", "PARAM_NAME"), "RMM_SERVER_HOST", 0)
                .or(new Criteria(Column.getColumn("RmmParams", "PARAM_NAME"), "RMM_IS_ENABLE_HTTPS", 0));
        Criteria events = new Criteria(Column.getColumn("RmmIntegrationUpdateEvent", "STATUS"), -1, 1);
        Criteria nat = new Criteria(Column.getColumn("RmmNATServerInfoExt", "NAT_ADDRESS"), "nat.localhost", 0);
        // Snapshots what each criteria matches before the test writes anything. The array order
        // must stay in step with the restore calls in the finally block.
        DataObject[] saved = {store.get("RmmParams", params), store.get("RmmIntegrationUpdateEvent", events), store.get("RmmNATServerInfoExt", nat)};
        // A two-certificate chain is configured, so the import sends it split into one part per certificate.
        Path conf = Path.of(System.getProperty("server.home"), "nginx/conf");
        // The original certificates.properties text is kept in memory and written back in the
        // finally block.
        String certificates = Files.readString(conf.resolve("certificates.properties"));
        String crt = Files.readString(conf.resolve("server.crt")).trim();
        // The server certificate is written twice, so the chain holds two certificates. trim()
        // leaves each copy ending in exactly one "\n".
        Files.writeString(conf.resolve("nat-test-chain.pem"), crt + "\n" + crt + "\n");
        Files.writeString(conf.resolve("certificates.properties"), certificates + "\napache.ssl.intermediate.ca.file=nat-test-chain.pem\n");
        reply("DC", "SAVE_NAT_SETTINGS", "{'status': 'success'}");
        // The two web-server port replies, 9443 and 9061, are the ports later expected in the
        // update events for products 1 and 2.
        reply("DC", "GET_WEB_SERVER_PORT", "{'httpsPort': 9443}");
        reply("OpManager", "GET_WEB_SERVER_PORT", "{'httpsPort': 9061}");
        // Drops earlier recorded requests so the checks below see only the calls made by this
        // save.
        ProductsStandInServlet.clearRequests();
        try {
            String body = "{\"natAddress\": \"nat.localhost\", \"natHttpsPort\": 9443, \"natMonitoringHttpsPort\": 9061}";
            HttpResponse<String> response = TestHost.call("POST", "/api/rmmSaveNatSettings", body);
            assertEquals(200, response.statusCode(), response.body());

            assertEquals(map("{'natAddress': 'nat.localhost', 'natHttpsPort': 9443}"), map(lastRequest("DC", "SAVE_NAT_SETTINGS").getString("body")));
            assertEquals(9061, store.get("RmmNATServerInfoExt", nat).getFirstValue("RmmNATServerInfoExt", "MONITORING_PORT"));
            assertEquals("nat.localhost", RmmUtil.getValueFromRmmParam("RMM_SERVER_HOST"));
            assertEquals("true", RmmUtil.getValueFromRmmParam("RMM_IS_ENABLE_HTTPS"));
            // Product ids 1 and 2 each get an update event with STATUS 0 and a JSON REQUEST_PARAM
            // of https, nat.localhost and a port: 9443 for product 1 and 9061 for product 2.
            for (long product = 1; product <= 2; product++) {
                Row event = store.get("RmmIntegrationUpdateEvent", new Criteria(Column.getColumn("RmmIntegrationUpdateEvent", "PRODUCT_ID"), product, 0))
                        .getFirstRow("RmmIntegrationUpdateEvent");
                assertEquals(0, event.get("STATUS"));
                assertEquals(map("{'PROTOCOL': 'https', 'HOST': 'nat.localhost', 'PORT': " + (product == 1 ? 9443 : 9061) + "}"), map((String) event.get("REQUEST_PARAM")));
            }

            JSONObject ssl = lastRequest("OpManager", "IMPORT_SSL_BY_CERT_KEY");
            // Takes the boundary by stripping the "multipart/form-data; boundary=" prefix. If the
            // header had any other shape, replaceFirst would leave it unchanged and the checks
            // below would fail.
            String boundary = ssl.getJSONObject("headers").getString("Content-Type").replaceFirst("^multipart/form-data; boundary=", "");
            String multipart = ssl.getString("body");
            // The body must end with the closing delimiter and no trailing CRLF.
            // intermediateFetchAuto=false shows that the configured chain was sent rather than
            // left for the product to fetch.
            assertTrue(multipart.endsWith("\r\n--" + boundary + "--") && ssl.getString("query").contains("intermediateFetchAuto=false"), multipart);
            List<String> names = new ArrayList<>();
            // Captures the field name of each part that follows a delimiter line. Pattern.quote
            // keeps any regex characters in the boundary literal.
            Matcher part = Pattern.compile("--" + Pattern.quote(boundary) + "\r\nContent-Disposition: form-data; name=\"(\\w+)\"").matcher(multipart);
            while (part.find()) {
                names.add(part.group(1));
            }
            // Sorting with null uses natural order, so the order in which the parts were written
            // does not matter.
            names.sort(null);
            // Four parts arrive: the key file, the server certificate, and one
            // intermediateCertificates part for each of the two certificates in the chain.
            assertEquals(List.of("certKeyFile", "intermediateCertificates", "intermediateCertificates", "serverCert"), names);
            // Counts the places where the certificate text ends a part, followed by "\n" and then
            // the CRLF before the next delimiter. A split limit of -1 keeps trailing empty pieces,
            // so length - 1 equals the number of matches. The 3 matches are the serverCert part
            // plus the two intermediates.
            assertEquals(3, multipart.split(Pattern.quote(crt + "\n\r\n"), -1).length - 1);

            // With neither a chain nor a root CA file configured, the monitoring product fetches the chain itself.
            Files.writeString(conf.resolve("certificates.properties"), certificates + "\napache.ssl.root.ca.file=\n");
            ProductsStandInServlet.clearRequests();
            assertEquals(200, TestHost.call("POST", "/api/rmmSaveNatSettings", body).statusCode());
            ssl = lastRequest("OpManager", "IMPORT_SSL_BY_CERT_KEY");
            // The auto-fetch flag flips to true and no intermediateCertificates part is sent.
            assertTrue(ssl.getString("query").contains("intermediateFetchAuto=true") && !ssl.getString("body").contains("intermediateCertificates"), ssl.toString());

            // An errorCode reply from the save turns the endpoint's answer into a 400 carrying the
            // same code and message. The numeric 4001 comes back as the string '4001'.
            reply("DC", "SAVE_NAT_SETTINGS", "{'errorCode': 4001, 'errorMsg': 'NAT address is not reachable'}");
            response = TestHost.call("POST", "/api/rmmSaveNatSettings", body);
            assertEquals(400, response.statusCode(), response.body());
            assertEquals(map("{'errorCode': '4001', 'errorMsg': 'NAT address is not reachable'}"), map(response.body()));
        } finally {
            // Config files are put back first, then each table is restored from its snapshot, so a
            // failed assertion never leaves the test's settings in place.
            Files.writeString(conf.resolve("certificates.properties"), certificates);
            Files.deleteIfExists(conf.resolve("nat-test-chain.pem"));
            restore("RmmParams", params, saved[0]);
            restore("RmmIntegrationUpdateEvent", events, saved[1]);
            restore("RmmNATServerInfoExt", nat, saved[2]);
        }
    }

    /** Puts back the rows the criteria matched before. */
    private static void restore(String table, Criteria criteria, DataObject saved) throws Exception {
        // Deletes every row the criteria now match, the test's own rows included, before the
        // snapshot is re-added. With an empty snapshot the delete alone is the whole restore.
        PersistenceStore.getInstance().delete(criteria);
        DataObject rows = new WritableDataObject();
        for (Iterator it = saved.getRows(table); it.hasNext();) {
            Row old = (Row) it.next();
            // Each saved row is copied column by column into a new Row, and all copies are added
            // together in one WritableDataObject.
            Row row = new Row(table);
            for (Object column : old.getColumns()) {
                row.set((String) column, old.get((String) column));
            }
            rows.addRow(row);
        }
        PersistenceStore.getInstance().add(rows);
    }

    @Test
    void activeAlarmCountIsTheMonitoringProductsCount() throws Exception {
        reply("OpManager", "OPM_ACTIVE_ALARM_COUNT_BY_SEVERITY", "{'Critical': 3, 'Major': '4'}");
        // The string '4' in the reply comes back as the number 4, so the counts are normalized to
        // numbers.
        assertEquals(map("{'Critical': 3, 'Major': 4}"), get("/api/dashboard/opmActiveAlarmCount?opmCustomerID=7").toMap());
        // opmCustomerID is forwarded as CustomerID and nothing else is sent.
        assertEquals("CustomerID=7", lastRequest("OpManager", "OPM_ACTIVE_ALARM_COUNT_BY_SEVERITY").getString("query"));
    }

    @Test
    void deviceBySeverityIsAskedPerClassification() throws Exception {
        reply("OpManager", "OPM_DEVICE_COUNT_BY_SEVERITY", "{'Clear': 5, 'Trouble': 1}");
        assertEquals(map("{'Clear': 5, 'Trouble': 1}"), get("/api/dashboard/opmDeviceBySeverity?opmCustomerID=7&classification=Server").toMap());
        String query = lastRequest("OpManager", "OPM_DEVICE_COUNT_BY_SEVERITY").getString("query");
        // classification is passed through unchanged next to the renamed customer id.
        assertTrue(query.contains("classification=Server") && query.contains("CustomerID=7"), query);
    }

    @Test
    void deviceCountByTypeJoinsBothProducts() throws Exception {
        reply("DC", "DEVICE_COUNT_BY_CATEGORY", "{'Computers': 6}");
        reply("OpManager", "DEVICE_COUNT_BY_CATEGORY", "{'Router': 2}");
        JSONObject counts = get("/api/dashboard/rmmDeviceCountByType?opmCustomerID=7&classification=Network", "X-Customer", "2");
        // The answer is keyed by product tag, holding each product's own reply.
        assertEquals(map("{'DC': {'Computers': 6}, 'OpManager': {'Router': 2}}"), counts.toMap());
        // The X-Customer header is forwarded as a header to one product, while opmCustomerID
        // reaches the other as a CustomerID query parameter.
        assertEquals("2", lastRequest("DC", "DEVICE_COUNT_BY_CATEGORY").getJSONObject("headers").getString("X-Customer"));
        assertTrue(lastRequest("OpManager", "DEVICE_COUNT_BY_CATEGORY").getString("query").contains("CustomerID=7"));
    }

    @Test
    void probeLastContactTimeListsEachProbe() throws Exception {
        long time = 1710000000000L;
        reply("OpManager", "LIST_REMOTE_OFFICE", "[{'PRIMARY': {'name': 'Chennai', 'serverStatus': 'up', 'lastContactTimeInMillis': " + time + "}},"
                + " {'PRIMARY': {'name': 'Boston', 'serverStatus': 'down'}}, {'PRIMARY': {}}]");
        // Formatted here with the same pattern and the JVM's default zone and locale, so the
        // expectation does not depend on where the test runs.
        String lastContact = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(time);
        // name becomes roName and serverStatus is kept. A missing lastContactTimeInMillis gives an
        // empty lastContact, and the entry whose PRIMARY is empty is dropped, so three entries
        // yield two.
        assertEquals(new JSONArray("[{'roName': 'Chennai', 'serverStatus': 'up', 'lastContact': '" + lastContact + "'},"
                + " {'roName': 'Boston', 'serverStatus': 'down', 'lastContact': ''}]").toList(),
                new JSONArray(TestHost.get("/api/dashboard/opmProbeLastContactTime?opmCustomerID=7").body()).toList());

        reply("OpManager", "LIST_REMOTE_OFFICE", "{'errorCode': 500, 'errorMsg': 'down'}");
        // An error reply yields an empty array rather than an error status.
        assertEquals("[]", TestHost.get("/api/dashboard/opmProbeLastContactTime?opmCustomerID=7").body());
    }

    @Test
    void supportTabMergesLocalProductInfo() throws Exception {
        reply("DC", "GET_SUPPORT_TAB", "{'supportEmail': 'help@localhost', 'productInfo': {'productName': 'Remote', 'edition': 'Free'}}");
        Properties conf = productConf();
        // productName and buildNumber come from the local conf, overriding the reply's 'Remote'.
        // edition and supportEmail pass through from the reply.
        assertEquals(map("{'supportEmail': 'help@localhost', 'productInfo': {'edition': 'Free', 'productName': '" + conf.getProperty("productname")
                + "', 'buildNumber': '" + conf.getProperty("rmm_buildnumber") + "'}}"), get("/api/rmmSupportTab").toMap());
    }
}
