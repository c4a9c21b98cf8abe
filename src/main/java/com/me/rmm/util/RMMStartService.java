/*
 * Starts dependent products on start through SingleStartUpExtn and stops them on both stop and
 * destroy through SingleShutDownExtn; create does nothing. Exceptions from these calls are not
 * caught, so they propagate out of start, stop and destroy.
 */
package com.me.rmm.util;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.rmm.server.SingleShutDownExtn;
import com.me.rmm.server.SingleStartUpExtn;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMStartService implements Service {

    private static Logger logger = Logger.getLogger("RmmLogger");

    public RMMStartService() {
    }

    @Override
    public void create(DataObject dataObject) throws Exception {

    }

    @Override
    public void start() throws Exception {
        logger.log(Level.INFO, "Starting dependent products");
        new SingleStartUpExtn().startServer();
    }

    @Override
    public void stop() throws Exception {
        logger.log(Level.INFO, "Stopping dependent products");
        new SingleShutDownExtn().stopServer();
    }

    @Override
    public void destroy() throws Exception {
        logger.log(Level.INFO, "Stopping dependent products");
        // Because stop and destroy both call stopServer, a stop followed by destroy calls it
        // twice.
        new SingleShutDownExtn().stopServer();
    }

}
