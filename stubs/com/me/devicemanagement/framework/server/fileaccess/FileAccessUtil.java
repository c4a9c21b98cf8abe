// Stand-in for the host server's file access helpers: reads and writes properties files.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAccessUtil {

    /** Fails (FileNotFoundException) when the file is missing. */
    public static Properties readProperties(String fileName) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        return props;
    }

    /** The file's properties; empty, with a warning, when it cannot be read. */
    public static Properties readPropertiesOrEmpty(File file) {
        try {
            return readProperties(file.getPath());
        } catch (IOException e) {
            Logger.getLogger("FileAccessLogger").log(Level.WARNING, "Cannot read " + file, e);
            return new Properties();
        }
    }

    /** Writes props to the file; with append the file's other keys are kept and these replace theirs. */
    public static void storeProperties(Properties props, String fileName, boolean append) throws IOException {
        File file = new File(fileName);
        Properties all = new Properties();
        if (append && file.exists()) {
            all = readProperties(fileName);
        }
        all.putAll(props);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            all.store(out, null);
        }
    }
}
