// Stand-in for the host server's scheduler task interface.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

    void executeTask(Properties props);
}
