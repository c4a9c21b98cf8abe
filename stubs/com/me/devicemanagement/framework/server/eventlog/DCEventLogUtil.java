// Stand-in for the host server's event log: records each event as a row of the HostEventLog table.
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {

    private static final Logger LOGGER = Logger.getLogger("EventLogger");
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    /** Stores the event with its remarks resolved from the message key and argument. */
    public void addEvent(int eventId, Object userName, Object arg2, String remarks, String remarksArgs, boolean arg5, Object arg6) {
        try {
            Row row = new Row("HostEventLog");
            row.set("EVENT_CODE", eventId);
            row.set("USER_NAME", userName == null ? null : userName.toString());
            row.set("REMARKS_KEY", remarks);
            row.set("REMARKS_ARGS", remarksArgs);
            row.set("REMARKS", I18N.getMsg(remarks, new Object[] {remarksArgs}));
            row.set("EVENT_TIME", System.currentTimeMillis());
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            PersistenceStore.getInstance().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in adding event " + eventId, e);
        }
    }
}
