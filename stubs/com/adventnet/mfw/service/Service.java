// Stand-in for the host server's service interface: the lifecycle the host drives for each module service.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject dataObject) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
