// Stand-in for the host server's web server helper: writes the maintenance page and reads the certificate names.
package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebServerUtil {

    private static final Logger LOGGER = Logger.getLogger("WebServerLogger");

    /** The troubleshooter page, relative to server.home. */
    public static final String MAINTENANCE_MODE_FILE = "webapps" + File.separator + "RMM" + File.separator + "maintenance_mode.html";

    /**
     * File names (relative to server.home/nginx/conf) listed in nginx/conf/certificates.properties
     * under server.crt.loc, server.key.loc, apache.ssl.intermediate.ca.file and apache.ssl.root.ca.file;
     * only entries whose file exists are answered.
     */
    public HashMap getApacheCertificateFileNames() {
        HashMap<String, String> names = new HashMap<>();
        File confDir = new File(getServerHomeCanonicalPath(), "nginx" + File.separator + "conf");
        Properties props = FileAccessUtil.readPropertiesOrEmpty(new File(confDir, "certificates.properties"));
        for (String key : props.stringPropertyNames()) {
            String fileName = props.getProperty(key).trim();
            if (!fileName.isEmpty() && new File(confDir, fileName).isFile()) {
                names.put(key, fileName);
            }
        }
        return names;
    }

    public static String getServerHomeCanonicalPath() {
        File home = new File(System.getProperty("server.home"));
        try {
            return home.getCanonicalPath();
        } catch (IOException e) {
            return home.getAbsolutePath();
        }
    }

    /** The product's address: localhost on the server port setting (rmm.port). */
    public static String getProductUrl() {
        return "http://localhost:" + System.getProperty("rmm.port", "8383");
    }

    /** uploadlogsurl of conf/general_properties.conf, else the product URL. */
    public static String getUploadLogsUrl() {
        String url = FileAccessUtil.readPropertiesOrEmpty(confFile("general_properties.conf")).getProperty("uploadlogsurl");
        return url == null || url.isEmpty() ? getProductUrl() : url;
    }

    /** webserver.name of conf/system_properties.conf (default nginx). */
    public static String getWebServerName() {
        return FileAccessUtil.readPropertiesOrEmpty(confFile("system_properties.conf")).getProperty("webserver.name", "nginx");
    }

    /** The host's own web server is the one already serving this process. */
    public static boolean startWebServer(String serverHome) {
        LOGGER.log(Level.INFO, "Web server for {0} is the running host", serverHome);
        return true;
    }

    /** Writes the maintenance page (MAINTENANCE_MODE_FILE under server.home) with the given texts. */
    public static void generateHtmlRedirectionFile(String pageTitle, String heading, String unReachableMsg, String solution, String solutionDetails, String solutionHeading, String contactSupportMsg) {
        String html = "<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>" + pageTitle + "</title></head>\n<body>\n"
                + "<h1>" + heading + "</h1>\n<p class=\"unreachable\">" + unReachableMsg + "</p>\n"
                + "<h2>" + solutionHeading + "</h2>\n<p class=\"solution\">" + solution + "</p>\n"
                + "<div class=\"details\">" + solutionDetails + "</div>\n<p class=\"support\">" + contactSupportMsg + "</p>\n"
                + "</body>\n</html>\n";
        File page = new File(getServerHomeCanonicalPath(), MAINTENANCE_MODE_FILE);
        try {
            page.getParentFile().mkdirs();
            Files.write(page.toPath(), html.getBytes(StandardCharsets.UTF_8));
            LOGGER.log(Level.INFO, "Wrote troubleshooter page {0}", page);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot write " + page, e);
        }
    }

    /** A port that is free on this machine now. */
    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    /** No browser is opened here; the URL is logged. */
    public static void openBrowserUsingDCWinutil(String url) {
        LOGGER.log(Level.INFO, "Open in a browser: {0}", url);
    }

    private static File confFile(String name) {
        return new File(System.getProperty("server.home"), "conf" + File.separator + name);
    }
}
