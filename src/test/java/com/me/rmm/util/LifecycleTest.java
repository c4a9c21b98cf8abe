/*
 * Drives the server's start-up, shutdown, settings, logout, notification and handshake paths end
 * to end. Launcher scripts append their command lines to a ran.log, and the ran helper returns
 * only the lines one action added before putting the log back. Tests that change params, conf
 * files, server settings or build history save the old values first and restore them in finally
 * blocks. The settings test counts /proc/self/fd entries, which only exist on Linux.
 */
package com.me.rmm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.api.ProductsStandInServlet;
import com.me.dc.server.api.v1.service.ServerSettingsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.rmm.TestHost;
import com.me.rmm.ads.util.RmmAdsUtil;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.core.RmmEndpointEntity;
import com.me.rmm.server.SingleShutDownExtn;
import com.me.rmm.server.SingleStartUpExtn;
import com.me.rmm.server.api.v1.service.AdminSettingsService;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LifecycleTest {

    /**
     * The monitoring install is a sibling of server.home named MonitoringCentral.
     */
    private static final Path HOME = Path.of(System.getProperty("server.home"));
    private static final Path MONITORING = HOME.resolveSibling("MonitoringCentral");
    private static final PersistenceStore STORE = PersistenceStore.getInstance();

    private static Criteria eq(String table, String column, Object value) {
        // Builds a criteria on one column using comparator code 0, the same code used wherever
        // these tests select a row by a single column value.
        return new Criteria(new Column(table, column), value, 0);
    }

    /** The lines the action added to a ran.log, which is then put back as it was. */
    private static String ran(Path log, Executable action) throws Throwable {
        // A missing log counts as empty, so the returned text is the whole file after the action.
        String before = Files.exists(log) ? Files.readString(log) : "";
        try {
            action.execute();
            // substring assumes the action only appended to the log. Anything rewritten before the
            // old length would be cut off or shifted.
            return Files.readString(log).substring(before.length());
        } finally {
            // When the log was missing or empty beforehand, it is deleted rather than written back
            // empty.
            if (before.isEmpty()) {
                Files.deleteIfExists(log);
            } else {
                Files.writeString(log, before);
            }
        }
    }

    private static void setParam(String name, String value) throws Exception {
        // Precondition: a row with this name must already exist. Unlike saveOrUpdateRmmParam, this
        // helper only updates and never inserts.
        DataObject params = STORE.get("RmmParams", eq("RmmParams", "PARAM_NAME", name));
        Row row = params.getFirstRow("RmmParams");
        row.set("PARAM_VALUE", value);
        params.updateRow(row);
        STORE.update(params);
    }

    @Test
    void startAppliesHttpsRecordsBuildAndReportsOlderMonitoringBuild() throws Exception {
        TestHost.port();
        Path page = HOME.resolve("webapps/RMM/maintenance_mode.html");
        // The maintenance page must be absent before start, proving the build numbers matched at
        // the outset.
        assertFalse(Files.exists(page), "matching build numbers");
        Path monitoringConf = MONITORING.resolve("conf/RMM/rmm-product.conf");
        Path productConf = HOME.resolve("conf/rmm-product.conf");
        String monitoringBefore = Files.readString(monitoringConf);
        String productBefore = Files.readString(productConf);
        // Remembers whether logs existed, so the cleanup only removes a logs tree that the start
        // created.
        boolean logsExisted = Files.exists(HOME.resolve("logs"));
        List<RmmEndpointEntity> counts = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
        Object httpsBefore = new ServerSettingsService().getServerSettings().get("enableHttps");
        String fwBefore = RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber");
        try {
            RmmUtil.saveOrUpdateRmmParam("RMM_IS_ENABLE_HTTPS", "true");
            setParam("DC_RMM_FW_BUILDNUMBER", "99");
            RmmUtil.saveOrUpdateRmmParam("OpManager_RMM_FW_BUILDNUMBER", "99");
            // Removing build 10001 lets the check below see a row that start itself wrote.
            STORE.delete(eq("RmmServerBuildHistory", "BUILD_NUMBER", 10001));
            // Build number 99 in the monitoring conf is what the start must report as older than
            // the management build.
            Files.writeString(monitoringConf, "rmm_fw_buildnumber=99\n");

            new RMMService().start();

            assertEquals(true, new ServerSettingsService().getServerSettings().get("enableHttps"));
            // After the flag has been applied to the server settings the param is deleted, so it
            // applies only once.
            assertEquals(null, RmmUtil.getValueFromRmmParam("RMM_IS_ENABLE_HTTPS"), "applied once");
            Row build = STORE.get("RmmServerBuildHistory", eq("RmmServerBuildHistory", "BUILD_NUMBER", 10001)).getFirstRow("RmmServerBuildHistory");
            // Start re-creates build 10001 with a DC_BUILD_NUMBER of 110000.
            assertEquals(110000, build.get("DC_BUILD_NUMBER"));
            // Start overwrites the 99 set above with the value the product loader holds.
            assertEquals(fwBefore, STORE.get("RmmParams", eq("RmmParams", "PARAM_NAME", "DC_RMM_FW_BUILDNUMBER")).getFirstValue("RmmParams", "PARAM_VALUE"));
            // The monitoring conf value is exposed under the lower-cased key
            // opmanager_rmm_fw_buildnumber.
            assertEquals("99", RmmProductLoader.getInstance().getValue("opmanager_rmm_fw_buildnumber"));
            String html = Files.readString(page);
            assertTrue(html.contains("Monitoring server build is older than the management server build"), html);
            assertTrue(html.contains("Upgrade the monitoring server of RMM"), html);
        } finally {
            // The finally block undoes each change made above: https setting, params, endpoint
            // counts, both confs and the page.
            new ServerSettingsService().saveServerSettings(Map.of("enableHttps", httpsBefore));
            STORE.delete(eq("RmmParams", "PARAM_NAME", "RMM_IS_ENABLE_HTTPS"));
            STORE.delete(eq("RmmParams", "PARAM_NAME", "OpManager_RMM_FW_BUILDNUMBER"));
            setParam("DC_RMM_FW_BUILDNUMBER", fwBefore);
            RMMManagedEndpoints.getInstance().setRmmEndpointEntities(counts);
            Files.writeString(monitoringConf, monitoringBefore);
            Files.writeString(productConf, productBefore);
            Files.deleteIfExists(page);
            if (!logsExisted) {
                try (var files = Files.walk(HOME.resolve("logs"))) {
                    // Reverse path order puts every child before its parent directory, so
                    // directories are already empty when their turn comes.
                    files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    @Test
    void startServiceRunsTheMonitoringScripts() throws Throwable {
        TestHost.port();
        RMMStartService service = new RMMStartService();
        String bin = MONITORING.resolve("bin").toFile().getCanonicalPath();
        // stop and destroy each run the shutdown script, giving one startup line and two shutdown
        // lines.
        String lines = ran(MONITORING.resolve("bin/ran.log"), () -> { service.start(); service.stop(); service.destroy(); });
        assertEquals("ADSStartup.bat " + bin + " console false\nADSShutdown.bat " + bin + "\nADSShutdown.bat " + bin + "\n", lines);
    }

    @Test
    void programsStartAndStopTheProducts() throws Throwable {
        TestHost.port();
        String bin = MONITORING.resolve("bin").toFile().getCanonicalPath();
        String products = "[{\"TAG_NAME\":\"OpM\",\"GUID\":\"{C85FFCA7-C613-4F4C-AA3B-79D14FD769C6}\"}]";
        String lines = ran(MONITORING.resolve("bin/ran.log"), () -> {
            SingleStartUpExtn.main(new String[0]);
            // The products argument is a JSON array of TAG_NAME and GUID entries.
            SingleShutDownExtn.main(new String[] {products});
        });
        assertEquals("ADSStartup.bat " + bin + " console false\nADSShutdown.bat " + bin + "\n", lines);
        String home = HOME.toAbsolutePath().toString();
        lines = ran(HOME.resolve("bin/adsf/ran.log"), () -> SingleStartUpExtn.startIntegratedProducts("[\"OpManager\"]"));
        // The product list reaches the script HTML-escaped, with each double quote written as
        // &quot;.
        assertEquals("SingleStartup.bat " + home + "/bin [&quot;OpManager&quot;]\n", lines);
    }

    @Test
    void settingsHomePageLeavesOutPagesOfRolesTheUserLacks() throws Exception {
        String guest = "Basic " + Base64.getEncoder().encodeToString("guest:x".getBytes());
        assertTrue(TestHost.get("/api/settingsHomePage").body().contains("\"natSettings\""));
        // guest has no role for the NAT page, so natSettings is left out, while integratedProducts
        // stays in the list.
        String guestPages = TestHost.get("/api/settingsHomePage", "Authorization", guest).body();
        assertFalse(guestPages.contains("\"natSettings\""), guestPages);
        assertTrue(guestPages.contains("\"integratedProducts\""), guestPages);

        AdminSettingsService service = new AdminSettingsService();
        DCUser admin = new DCUser(1L, "admin", null);
        // A warm-up call, so that files kept open by the first call are not counted.
        service.getGeneralSettingsList(admin);
        long open = openFiles();
        for (int i = 0; i < 10; i++) {
            service.getGeneralSettingsList(admin);
        }
        // Ten more calls must add fewer than ten descriptors. One leaked file per call would reach
        // the limit.
        assertTrue(openFiles() < open + 10, "the settings files are closed after each call");
    }

    private static long openFiles() throws Exception {
        try (var files = Files.list(Path.of("/proc/self/fd"))) {
            return files.count();
        }
    }

    @Test
    void logoutClearsSsoCookiesAndRememberMe() throws Exception {
        HttpResponse<String> all = TestHost.get("/servlet/logoutAll", "Cookie", "ADSSSO=abc");
        // logoutAll answers with url "Success" and clears both the ADSSSO and rememberme cookies
        // by setting them empty.
        assertEquals("Success", new JSONObject(all.body()).getString("url"));
        String cookies = String.join("\n", all.headers().allValues("Set-Cookie"));
        assertTrue(cookies.contains("ADSSSO=;") && cookies.contains("rememberme=;"), cookies);
        HttpResponse<String> one = TestHost.get("/servlet/logout", "Cookie", "ADSSSO=abc");
        // The single logout answers with an empty result and clears ADSSSO.
        assertEquals("", new JSONObject(one.body()).getString("result"));
        assertTrue(String.join("\n", one.headers().allValues("Set-Cookie")).contains("ADSSSO=;"));
    }

    @Test
    void productDownNotificationIsRecordedAndStopsTheProducts() throws Throwable {
        TestHost.port();
        Criteria logged = eq("ADSNotificationLog", "NOTIFICATION_NAME", "PRODUCT_DOWN_NOTIFIER");
        try {
            // A one-element array lets the lambda hand the response body out, since it cannot
            // assign a local variable.
            String[] body = new String[1];
            // The URL-encoded NOTIFICATION_PARAMS carries the JSON {"SERVICE":"OpManager"}.
            String lines = ran(HOME.resolve("bin/adsf/ran.log"), () -> body[0] = TestHost.call("POST",
                    "/servlet/notification?NOTIFICATION_NAME=PRODUCT_DOWN_NOTIFIER&NOTIFICATION_PARAMS=%7B%22SERVICE%22%3A%22OpManager%22%7D", null).body());
            assertEquals("Success", new JSONObject(body[0]).getString("STATUS"));
            DataObject rows = STORE.get("ADSNotificationLog", logged);
            assertEquals(1, rows.size("ADSNotificationLog"));
            assertEquals("OpManager", new JSONObject((String) rows.getFirstValue("ADSNotificationLog", "PARAMS")).getString("SERVICE"));
            // Recording the notification also runs the shutdown script with bin and
            // desktopcentralservermsp.
            assertEquals("SingleShutdown.bat " + HOME.toAbsolutePath() + "/bin desktopcentralservermsp\n", lines);
        } finally {
            // Removes the logged notification rows so a repeat run again finds exactly one.
            STORE.delete(logged);
        }
    }

    @Test
    void handshakeKeyFromAuthorizationHeaderIsValidatedByTheProduct() throws Exception {
        // The proxy answers "GET" for getMethod and "HANDSHAKE_KEY k 1" for the Authorization
        // header, and returns null for every other call.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getMethod") ? "GET"
                        : method.getName().equals("getHeader") && "Authorization".equals(args[0]) ? "HANDSHAKE_KEY k 1" : null);
        String key = RmmAdsUtil.getHandshakeKey(request);
        // The key is the header text after the HANDSHAKE_KEY prefix, with its inner space kept.
        assertEquals("k 1", key);
        // Registered through TestHost directly rather than the reply helper, so its file is not
        // tracked and is deleted by hand in the finally block.
        TestHost.reply("OpManager", "HSKEY_AUTHENTICATOR", "Success");
        try {
            ProductsStandInServlet.clearRequests();
            assertTrue(RmmAdsUtil.validateHandshake(key, "OpManager"));
            List<JSONObject> sent = TestHost.requests("HSKEY_AUTHENTICATOR");
            assertEquals(1, sent.size());
            // The key is sent form-encoded, so its space arrives as "+".
            assertTrue(sent.get(0).getString("body").contains("HANDSHAKE_KEY=k+1"), sent.toString());
        } finally {
            Files.delete(Path.of(System.getProperty("rmm.replies"), "OpManager_HSKEY_AUTHENTICATOR.json"));
        }
    }
}
