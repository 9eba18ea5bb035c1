package util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask-like task that holds its target weakly. doInBackground runs on a background
 * thread (one task after another); onPreExecute and onPostExecute run on the main thread. When the
 * target is gone, the remaining steps are skipped.
 *
 * @param <A> target
 * @param <B> progress (unused)
 * @param <C> params
 * @param <D> result
 */
public abstract class WeakAsyncTask<A, B, C, D> {

    /**
     * One daemon thread is shared by all tasks, so they run strictly in submission order and do
     * not keep the process alive.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WeakAsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final WeakReference<A> targetRef;

    public WeakAsyncTask(A target) {
        this.targetRef = new WeakReference<>(target);
    }

    protected void onPreExecute(A target) {
    }

    protected abstract D doInBackground(A target, C... params);

    protected void onPostExecute(A target, D result) {
    }

    @SafeVarargs
    public final void execute(final C... params) {
        // From a background thread this is posted, so execute returns before onPreExecute runs.
        runOnMain(() -> {
            A target = targetRef.get();
            if (target == null) {
                return;
            }
            onPreExecute(target);
            EXECUTOR.execute(() -> {
                // Checked again because the target may have been collected while the task waited
                // in the queue.
                A t = targetRef.get();
                if (t == null) {
                    return;
                }
                final D result = doInBackground(t, params);
                // A null result is still delivered; only a lost target drops it.
                MAIN_HANDLER.post(() -> {
                    A t2 = targetRef.get();
                    if (t2 != null) {
                        onPostExecute(t2, result);
                    }
                });
            });
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
