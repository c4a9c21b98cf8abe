// Stand-in for the host server's global task interface.
package com.me.devicemanagement.framework.server.task;

public interface GlobalTask {

    void executeTask();
}
