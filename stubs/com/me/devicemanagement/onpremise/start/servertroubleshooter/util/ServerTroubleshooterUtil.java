// Stand-in for the host server's startup troubleshooter helper: its strings, properties files and log copies.
package com.me.devicemanagement.onpremise.start.servertroubleshooter.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerTroubleshooterUtil {

    private static final Logger LOGGER = Logger.getLogger("ServerTroubleshooterLogger");
    private static final ServerTroubleshooterUtil INSTANCE = new ServerTroubleshooterUtil();
    /** The database settings last read by getDBPropertiesFromFile. */
    private static Properties dbProperties = new Properties();

    public static ServerTroubleshooterUtil getInstance() {
        return INSTANCE;
    }

    /** The file's properties; empty when it cannot be read. */
    public static Properties getProperties(String fileName) {
        return FileAccessUtil.readPropertiesOrEmpty(new File(fileName));
    }

    /** The troubleshooter string of key (conf/host/troubleshooter.properties), "" when absent. */
    public String getString(String key, Object arg) {
        String value = getProperties(hostFile("troubleshooter.properties")).getProperty(key, "");
        return arg == null || value.isEmpty() ? value : MessageFormat.format(value, arg);
    }

    public String getValue(String pattern, Object[] args) {
        return pattern == null || pattern.isEmpty() ? "" : MessageFormat.format(pattern, args);
    }

    /** Reads conf/dbSettings.conf under server.home (absent here: the store is in memory). */
    public static void getDBPropertiesFromFile() {
        File file = new File(System.getProperty("server.home"), "conf" + File.separator + "dbSettings.conf");
        dbProperties = file.exists() ? getProperties(file.getPath()) : new Properties();
        LOGGER.log(Level.INFO, "Database settings read from {0}: {1} keys", new Object[] {file, dbProperties.size()});
    }

    /** Copies the files directly in dir into server.home/logs/debugger. */
    public static void copyDebuggerLogs(String dir) {
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null) {
            LOGGER.log(Level.WARNING, "No such folder {0}", dir);
            return;
        }
        for (File file : files) {
            copy(file, new File(logsDir(), "debugger" + File.separator + file.getName()));
        }
    }

    /** Copies the file into server.home/logs under fileName. */
    public static void copyFilesToLog(String filePath, String fileName) {
        copy(new File(filePath), new File(logsDir(), fileName));
    }

    private static void copy(File from, File to) {
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot copy " + from + " to " + to, e);
        }
    }

    private static File logsDir() {
        return new File(System.getProperty("server.home"), "logs");
    }

    private static String hostFile(String name) {
        return new File(System.getProperty("server.home"), "conf" + File.separator + "host" + File.separator + name).getPath();
    }
}
