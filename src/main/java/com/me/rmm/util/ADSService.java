/*
 * On start, runs a subscriber sync, updates the integrated product settings, then syncs again;
 * create, stop and destroy do nothing. Any exception from that sequence is logged and swallowed,
 * so service start-up continues.
 */
package com.me.rmm.util;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.me.rmm.ads.RmmIntegrationSettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSService implements Service {

    private static Logger logger = Logger.getLogger("RmmLogger");

    @Override
    public void create( DataObject dataObject ) throws Exception {

    }

    @Override
    public void start() throws Exception {
        logger.log( Level.INFO, "Starting the ASService to host name change..." );
        try {
            logger.log( Level.INFO, "calling the ASService to host name change..." );
            // The sync runs both before and after updateIntegratedProducts, so anything that call
            // writes is picked up by a later sync within this same start.
            DBSynchronizer.syncWithSubscribers();
            RmmIntegrationSettingsUtil.updateIntegratedProducts();
            DBSynchronizer.syncWithSubscribers();
            logger.log( Level.INFO,
                    "ADSProductIntegration pre-populated data has been updated in the logs ..." );
        } catch (Exception e) {
            logger.log( Level.SEVERE, "Exception occurred while updating the host name", e );
        }        
        
    }

    @Override
    public void stop() throws Exception {

    }

    @Override
    public void destroy() throws Exception {

    }

}
