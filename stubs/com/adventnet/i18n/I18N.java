// Stand-in for the host server's message resources: texts of conf/host/i18n.properties under server.home.
package com.adventnet.i18n;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

public class I18N {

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
            messages = FileAccessUtil.readPropertiesOrEmpty(new File(System.getProperty("server.home"), "conf" + File.separator + "host" + File.separator + "i18n.properties"));
        }
        return messages;
    }
}
