/*
 * Runnable that, when run, starts a ReportRequestTask through execute(), holding the Context
 * weakly so a queued runnable does not keep it alive and does nothing once it is collected.
 */
package app.advertising;

import android.content.Context;

import java.lang.ref.WeakReference;

final class DeferredLoader implements Runnable {
    private final WeakReference<Context> contextRef;

    public DeferredLoader(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public final void run() {
        Context context = this.contextRef.get();
        if(context != null) {
            new ReportRequestTask(context).execute();
        }
    }
}
