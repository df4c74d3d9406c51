/*
 * Starts an AsyncTask, using the shared thread pool on API 11 and later and plain execute before
 * that. If the executor rejects the task, the error is logged and the task never runs.
 */
package jp.obnotia.vamp.config;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.RejectedExecutionException;

public final class TaskExecutor {

    @SuppressWarnings("unchecked")
    public static <Params, Progress, Result> void execute(final AsyncTask<Params, Progress, Result> task,
                                                          final Params... params) {
        try {
            // executeOnExecutor is only available from API level 11
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(params);
                return;
            }
            // THREAD_POOL_EXECUTOR lets tasks run concurrently instead of in execute's default
            // order.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (final RejectedExecutionException e) {
            Logger.error(e.getMessage());
        }
    }
}
