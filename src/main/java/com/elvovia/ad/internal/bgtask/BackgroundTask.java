/*
 * Base for work items that BackgroundTaskRunner executes: execute returns true when done, and
 * false or an exception asks for a retry. Retries are new instances carrying a later runAtMillis
 * and a higher retryCount.
 */
package com.elvovia.ad.internal.bgtask;

public abstract class BackgroundTask {
    public enum TaskType {
        AdRequest,
        AdBeaconRequest,
        ErrorBeaconRequest,
        MediaUserAttributeRequest,
        VastBeaconRequest,
        OmidJsLibRequest,
    }

    public final TaskType type;
    /**
     * Earliest time to run this task, in milliseconds of the runner's clock.
     */
    public final long runAtMillis;
    public final int retryCount;

    public BackgroundTask(TaskType type) {
        this.type = type;
        this.runAtMillis = 0;
        this.retryCount = 0;
    }

    public BackgroundTask(TaskType type, long runAtMillis, int retryCount) {
        this.type = type;
        this.runAtMillis = runAtMillis;
        this.retryCount = retryCount;
    }

    abstract public boolean execute() throws Exception;
}
