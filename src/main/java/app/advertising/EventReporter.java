/*
 * Runnable that, when run, starts an EventReportTask with the stored arguments through execute(),
 * or does nothing if the weakly held Context has been collected. The params map is passed on by
 * reference, so changes made to it before run reach the task, which then copies only its String
 * entries.
 */
package app.advertising;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

final class EventReporter implements Runnable {
    private final WeakReference<Context> contextRef;
    private final List<EventReportTask.EventType> events;
    private final Map<String, Object> params;
    private final String placement;
    private final long startTime;
    private final String extra;

    /**
     * startTime arrives as an int and is widened to the long the task takes.
     */
    public EventReporter(Context context, List<EventReportTask.EventType> events, Map<String, Object> params, String placement, int startTime, String extra) {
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
            task.execute();
        }

    }
}
