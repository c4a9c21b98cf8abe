/*
 * Scheduled job that refreshes the managed endpoint counts through RMMLicenseUtil and then sets
 * the license-limit-exceeded parameter, logging start and end.
 */
package com.me.rmm.license.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.rmm.license.core.RMMLicenseUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagedEndpointsLicenseTask implements SchedulerExecutionInterface {

    RMMLicenseUtil rmmLicenseUtil = new RMMLicenseUtil();
    private Logger logger = Logger.getLogger("RmmLogger");

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO,"Scheduler task for updating the managed count details started");
        try {
            rmmLicenseUtil.updateManagedEndpointsCount();
            // Reached only when the count update returned normally.
            rmmLicenseUtil.setLicenseLimitExceededParam();
            logger.log(Level.INFO,"Scheduler task for updating the managed count details ended");
        }
        catch (Exception ex) {
            // Exceptions are logged rather than rethrown, so the scheduler sees the run finish
            // normally.
            logger.log(Level.WARNING,"Exception in updating the managed endpoints count details",ex);
        }
    }
}
