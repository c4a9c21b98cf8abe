/*
 * Checks the helpers that read the installed services, the module and product files, role and
 * home-page lookups, and the RmmParams table. ServiceUtil answers are driven by files beside and
 * under server.home. The param test writes a TEST_PARAM row and deletes it in a finally block.
 */
package com.me.rmm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceStore;
import com.me.rmm.TestHost;
import com.me.rmm.server.util.AdminUtil;
import com.me.rmm.server.util.ServiceUtil;
import com.me.rmm.util.RmmConstants;
import com.me.rmm.util.RmmUtil;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class ServerUtilTest {

    /**
     * All file expectations are resolved from the server.home system property.
     */
    private static final Path HOME = Path.of(System.getProperty("server.home"));

    @Test
    void serviceUtilReadsTheInstalledServices() throws Exception {
        assertEquals(new File(HOME.toFile(), "bin").getCanonicalPath(), ServiceUtil.getInstallationPath("RmmCentral"));
        // An unknown service gives an empty path, not null.
        assertEquals("", ServiceUtil.getInstallationPath("NoSuchService"));
        assertEquals("100", ServiceUtil.getProductProperty("rmm_fw_buildnumber"));
        // The services file lives in bin beside server.home, not under it.
        Path services = HOME.resolveSibling("bin/sc-services.properties");
        String before = Files.readString(services);
        try {
            assertEquals(RmmConstants.serviceStatus.RUNNING, ServiceUtil.getServiceStatus("OpManager"));
            // Appending OpManager=1 is enough to switch the reported status from RUNNING to
            // STOPPED. The original text is written back in the finally block.
            Files.writeString(services, before + "\nOpManager=1\n");
            assertEquals(RmmConstants.serviceStatus.STOPPED, ServiceUtil.getServiceStatus("OpManager"));
            // A service with no entry reports OTHERS.
            assertEquals(RmmConstants.serviceStatus.OTHERS, ServiceUtil.getServiceStatus("NoSuchService"));
        } finally {
            Files.writeString(services, before);
        }
    }

    @Test
    void adminAndRmmUtilAnswerModuleFilesRolesParamsProductsAndMonitoringProperties() throws Exception {
        TestHost.port();
        List<FileReader> files = new AdminUtil().getModuleFiles();
        assertEquals(2, files.size());
        // Each returned reader is closed so the test leaves no open file handles behind.
        for (FileReader file : files) {
            file.close();
        }
        assertEquals(1L, RmmUtil.getRmmRoleId(1L));
        Criteria param = new Criteria(new Column("RmmParams", "PARAM_NAME"), "TEST_PARAM", 0);
        try {
            RmmUtil.saveOrUpdateRmmParam("TEST_PARAM", "two");
            assertEquals("two", RmmUtil.getValueFromRmmParam("TEST_PARAM"));
            // Saving the same name again with false updates the existing row instead of adding
            // one: a row count of 1 proves it. The inactive value then reads as null.
            RmmUtil.saveOrUpdateRmmParam("TEST_PARAM", "two", false);
            assertNull(RmmUtil.getValueFromRmmParam("TEST_PARAM"), "an inactive param reads as unset");
            assertEquals(1, PersistenceStore.getInstance().get("RmmParams", param).size("RmmParams"));
        } finally {
            PersistenceStore.getInstance().delete(param);
        }
        // Role id 2 maps to the inventory page of the web client.
        assertEquals("/apiclient/ember/index.jsp#/Inventory", RmmUtil.getHomeURI(2L));
        JSONArray products = RmmUtil.getProductList();
        assertEquals(2, products.length());
        // Products are listed in a fixed order, with the DC tag first.
        assertEquals("DC", products.getJSONObject(0).getString("TAG_NAME"));
        assertEquals("OpManager", products.getJSONObject(1).getString("TAG_NAME"));
        assertEquals("100", RmmUtil.getProductPropertyFromMonitoring("rmm_fw_buildnumber"));
        // A key absent from the monitoring conf gives "" rather than null.
        assertEquals("", RmmUtil.getProductPropertyFromMonitoring("no_such_key"));
    }
}
