/*
 * Runnable that starts a ReportRequestTask on AsyncTask.THREAD_POOL_EXECUTOR, allowing parallel
 * runs, as long as the weakly held Context has not been collected.
 */
package app.advertising;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

final class ThreadPoolLoader implements Runnable {
    private final WeakReference<Context> contextRef;

    public ThreadPoolLoader(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public final void run() {
        Context context = this.contextRef.get();
        if(context != null) {
            new ReportRequestTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
