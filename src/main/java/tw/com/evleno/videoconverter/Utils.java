/*
 * Runs AsyncTasks in the background, either one at a time on a private single thread or in
 * parallel on Android's shared pool.
 */
package tw.com.evleno.videoconverter;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Utils {

    private static final Executor _single = Executors.newSingleThreadExecutor();

    // One task at a time, in the order given, on one background thread.
    public static void executorSingle(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(_single);
    }

    /**
     * Tasks here may overlap and finish in any order, so nothing may depend on the order of calls.
     */
    public static void executorPool(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
