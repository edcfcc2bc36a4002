/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its caller browser.AcquireRightsActivity and its subclass AcquireRightsResultTask.
 */
package jp.co.ixnerex.drm.android;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs AcquireRightsTask for one entry off the main thread; the result is whether rights were
 * stored. Cancelling it ends the task's parse early.
 */
public class AcquireRightsAsyncTask
        extends AsyncTask<AcquireRightsTask.Entry, Void, Boolean> {

    private final Context context;

    public AcquireRightsAsyncTask(final Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(final AcquireRightsTask.Entry... entries) {
        return new AcquireRightsTask(this.context) {
            @Override
            public boolean isCancelled() {
                return AcquireRightsAsyncTask.this.isCancelled();
            }
        }.apply(entries[0]);
    }

}
