/*
 * Global task that asks RMMLicenseUtil to trigger the OPM free edition migration, logging before
 * and after the call.
 */
package com.me.rmm.license.task;

import com.me.devicemanagement.framework.server.task.GlobalTask;
import com.me.rmm.license.core.RMMLicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMGlobalTask implements GlobalTask {

    RMMLicenseUtil rmmLicenseUtil = new RMMLicenseUtil();
    private Logger logger = Logger.getLogger("RmmLogger");

    @Override
    public void executeTask() {
        logger.log(Level.INFO,"Scheduler task for triggering the OPM free edition migration started");
        try {
            rmmLicenseUtil.triggerOPMFreeEditionMigration();
            logger.log(Level.INFO,"Scheduler task for triggering the OPM free edition migration started");
        }
        catch (Exception ex) {
            // Any exception is logged at WARNING and not rethrown, so the caller of executeTask
            // never sees it.
            logger.log(Level.WARNING,"Exception in updating the managed endpoints count details",ex);
        }
    }
}
