// Stand-in for the host server's message resources: texts of conf/host/i18n.properties under server.home.
package com.adventnet.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18N {

    private static final Logger LOGGER = Logger.getLogger("I18NLogger");
    private static Properties messages;

    /** The key's text with {n} filled from args; the key itself when it has no text. */
    public static String getMsg(String key, Object[] args) {
        String text = messages().getProperty(key);
        if (text == null) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    private static synchronized Properties messages() {
        if (messages == null) {
            messages = new Properties();
            File file = new File(System.getProperty("server.home"), "conf" + File.separator + "host" + File.separator + "i18n.properties");
            try (InputStream in = new FileInputStream(file)) {
                messages.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            }
        }
        return messages;
    }
}
