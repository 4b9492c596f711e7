/*
 * Runnable that, when run, starts an EventReportTask with the stored arguments on
 * AsyncTask.THREAD_POOL_EXECUTOR. Several reports can therefore run in parallel, unlike the serial
 * executor that plain execute() uses. Nothing happens if the weakly held Context has been
 * collected.
 */
package app.advertising;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

final class ThreadPoolEventReporter implements Runnable {
    private final WeakReference<Context> contextRef;
    private final List<EventReportTask.EventType> events;
    private final Map<String, Object> params;
    private final String placement;
    private final long startTime;
    private final String extra;

    /**
     * startTime is widened from int to long; params is kept by reference and filtered to String
     * values only when the task is built.
     */
    public ThreadPoolEventReporter(Context context, List<EventReportTask.EventType> events, Map<String, Object> params, String placement, int startTime, String extra) {
        this.contextRef = new WeakReference<>(context);
        this.events = events;
        this.params = params;
        this.placement = placement;
        this.startTime = startTime;
        this.extra = extra;
    }

    public final void run() {
        Context context = this.contextRef.get();
        if(context != null) {
            EventReportTask task = new EventReportTask(context, this.events, this.params, this.placement, this.startTime, this.extra);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
}
