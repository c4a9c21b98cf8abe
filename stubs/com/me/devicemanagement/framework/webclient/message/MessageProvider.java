// Stand-in for the host server's UI message provider: a message's hidden state in the HostMessages table.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageProvider {

    private static final Logger LOGGER = Logger.getLogger("MessageLogger");
    private static final MessageProvider INSTANCE = new MessageProvider();

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    /** Marks the message as shown (IS_HIDDEN false), adding its row when it has none. */
    public void unhideMessage(String messageName) {
        try {
            Row row = new Row("HostMessages");
            row.set("MSG_NAME", messageName);
            PersistenceStore.getInstance().setOrAdd("HostMessages", new Criteria(new Column("HostMessages", "MSG_NAME"), messageName, 0), row, "IS_HIDDEN", false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in showing message " + messageName, e);
        }
    }
}
