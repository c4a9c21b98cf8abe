// Stand-in for the host server's global task handler: keeps the tasks added to it and runs them on request.
package com.me.devicemanagement.framework.server.task;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalTaskHandler {

    private static final Logger LOGGER = Logger.getLogger("GlobalTaskLogger");
    private static final GlobalTaskHandler INSTANCE = new GlobalTaskHandler();
    private final List<GlobalTask> tasks = new ArrayList<>();

    public static GlobalTaskHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addGlobalTaskListener(GlobalTask task) {
        tasks.add(task);
    }

    /** Runs every task added so far, in order; a failing task does not stop the others. */
    public void runGlobalTasks() {
        List<GlobalTask> current;
        synchronized (this) {
            current = new ArrayList<>(tasks);
        }
        for (GlobalTask task : current) {
            try {
                task.executeTask();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Global task failed: " + task, e);
            }
        }
    }
}
