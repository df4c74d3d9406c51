/*
 * Runs background tasks on workerCount threads that each loop in processTasks, sharing a deque of
 * ready tasks and a list of delayed retries. Each pass moves due retries into the deque, polls one
 * task and executes it. A failed task is rescheduled with a doubling delay until it reaches its
 * retry limit. Idle workers block on their own WorkerHandle until a timeout or notifyWorkers; both
 * waiting and waking only act once startWorkers has registered every handle.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class BackgroundTaskRunner {
    public static final String TAG = BackgroundTaskRunner.class.toString();
    /**
     * A failure is rescheduled only while retryCount is below this, so a task runs at most four
     * times.
     */
    private static final int NUM_RETRY = 3;
    private static final long MIN_INTERVAL_MS = 60000L;
    public final int workerCount;
    /**
     * Filled by startWorkers; awaitWorker and notifyWorkers act only when its size equals
     * workerCount.
     */
    public final List<WorkerHandle> workers = Collections.synchronizedList(new ArrayList<WorkerHandle>());
    public final BlockingDeque<BackgroundTask> taskQueue = new LinkedBlockingDeque<>();
    /**
     * Delayed retries of every type but AdBeaconRequest, kept here until runAtMillis is at or
     * before a worker's clock reading.
     */
    public final List<BackgroundTask> waitingTasks = Collections.synchronizedList(new ArrayList<BackgroundTask>());
    public final Clock clock;
    public final Logger logger;


    public BackgroundTaskRunner(int workerCount, Clock clock, Logger logger) {
        this.workerCount = workerCount;
        this.clock = clock;
        this.logger = logger;
    }

    public final void processTasks() {
        while (true) {
            try {
                long now = this.clock.now();
                BackgroundTask nextTask = null;
                ArrayList<BackgroundTask> expiredWaitingTask = new ArrayList<>();
                // The list's lock is held over the scan and the removal, so no other worker adds to
                // it meanwhile or moves the same task to the queue twice.
                synchronized (this.waitingTasks) {
                    for (BackgroundTask waitingTask : this.waitingTasks) {
                        if (waitingTask.runAtMillis <= now) {
                            this.taskQueue.addLast(waitingTask);
                            expiredWaitingTask.add(waitingTask);
                        }
                    }
                    this.waitingTasks.removeAll(expiredWaitingTask);
                }

                // Another worker can empty the deque between isEmpty and poll; poll then returns
                // null and the loop checks again.
                while (nextTask == null && !this.taskQueue.isEmpty()) {
                    nextTask = this.taskQueue.poll();
                }
                if (nextTask == null) {
                    this.waitForTask(now);
                    continue;
                }
                boolean success;
                try {
                    success = nextTask.execute();
                } catch (Exception e) {
                    // a thrown exception counts as a failure, so the task is retried.
                    this.logger.log(e);
                    success = false;
                }
                if (success) {
                    this.logger.log(TAG, Thread.currentThread().getId() + ": success: this task will be going to remove");
                    continue;
                }
                // retryCount counts retries already scheduled: counts 0, 1 and 2 get another
                // retry, and count 3 is dropped.
                if (nextTask.retryCount >= NUM_RETRY) {
                    this.logger.log(TAG, Thread.currentThread().getId() + ": failure: this task will be going to remove because it reached NUM_RETRY (" + NUM_RETRY + ")");
                    continue;
                }
                this.scheduleRetry(nextTask, now);

            } catch (Exception e) {
                // Also catches an interrupted wait or an interrupted scheduleRetry, so the worker
                // keeps looping.
                this.logger.log(e);
            }
        }
    }

    /**
     * Backoff is 60000 ms << retryCount: 60000 for the first retry, 120000 for the second, 240000
     * for the third.
     */
    public final void scheduleRetry(BackgroundTask originalTask, long now) throws InterruptedException {
        // the delay doubles with each retry.
        long delayed = MIN_INTERVAL_MS << (originalTask.retryCount);
        // Delegates to the failed task, so a retry of a retry still ends in the first task's
        // execute, now with the new due time and count.
        BackgroundTask delayedTask = new BackgroundTask(originalTask.type, now + delayed, originalTask.retryCount + 1) {
            @Override
            public boolean execute() throws Exception {
                return originalTask.execute();
            }
        };
        switch (originalTask.type) {
            default:
                this.logger.log(TAG, Thread.currentThread().getId() + ": failure: this task will be going to enqueue to waitingTasks");
                this.waitingTasks.add(delayedTask);
                break;

            // This worker sleeps for the delay itself, then puts the beacon retry at the front of
            // the queue, so no other worker can run it before the delay. A wake-up from
            // notifyWorkers ends the sleep early.
            case AdBeaconRequest: {
                this.logger.log(TAG, Thread.currentThread().getId() + ": failure: this task will be retried after " + delayed + " milliseconds");
                this.awaitWorker(delayed);
                this.taskQueue.addFirst(delayedTask);
            }
        }
    }

    /**
     * The timeout is the first waiting entry's runAtMillis minus now; with no entry it is 0, which
     * Object.wait takes as no timeout, so the worker sleeps until woken.
     */
    public final void waitForTask(long now) throws InterruptedException {
        this.logger.log(TAG, Thread.currentThread().getId() + ": wait");
        if (!this.waitingTasks.isEmpty()) {
            this.awaitWorker(this.waitingTasks.get(0).runAtMillis - now);
        } else {
            this.awaitWorker(0);
        }
        this.logger.log(TAG, Thread.currentThread().getId() + ": wake up");
    }

    public static class WorkerHandle {
        public final Thread thread;
        public final Object lock = new Object();
        // Set by a wake that came while the worker was not waiting, so its next await returns.
        private boolean woken;

        public WorkerHandle(Thread thread) {
            this.thread = thread;
        }

        public void wake() {
            synchronized (this.lock) {
                woken = true;
                lock.notify();
            }
        }

        /**
         * A wake that came earlier makes this return without waiting; the flag is cleared either
         * way, so one wake releases one await.
         */
        public void await(long timeoutMs) throws InterruptedException {
            synchronized (this.lock) {
                if (!woken) {
                    lock.wait(timeoutMs);
                }
                woken = false;
            }
        }
    }

    /**
     * Before all workerCount handles are registered the wake is dropped, not saved.
     */
    public void notifyWorkers() {
        if (this.workers.size() != this.workerCount) {
            // Haven't started yet
            this.logger.log(TAG, "workers have not started yet.");
        } else {
            // Notify each worker to wake up.
            for (WorkerHandle worker : this.workers) {
                worker.wake();
            }
        }
    }

    /**
     * Only the calling thread's handle waits; a thread without a handle returns at once.
     */
    public final void awaitWorker(long timeoutMs) throws InterruptedException {
        if (this.workers.size() != this.workerCount) {
            // Haven't started yet
            return;
        }
        for (WorkerHandle worker : this.workers) {
            if (worker.thread == Thread.currentThread()) {
                worker.await(timeoutMs);
            }
        }
    }

    /**
     * Each thread starts before its handle is added, so its first awaits may return at once until
     * the list reaches workerCount; calling this again grows the list past workerCount and turns
     * off waiting and waking.
     */
    public void startWorkers() {
        for (int i = 0; i < this.workerCount; ++i) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    processTasks();
                }
            });
            t.start();
            this.workers.add(new WorkerHandle(t));
        }
    }
}
