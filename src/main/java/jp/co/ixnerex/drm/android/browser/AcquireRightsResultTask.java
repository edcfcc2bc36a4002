/*
 * Finishes AcquireRightsActivity with the outcome of a rights acquisition, but only while this
 * task is still the activity's acquireTask; a replaced or cleared task logs and ignores its
 * result. A true result becomes ACQUIRED, while false or null becomes REJECTED. Unless the
 * activity is destroyed, removal of the rights dialog is posted before finishing.
 */
package jp.co.ixnerex.drm.android.browser;

import android.content.Context;

import jp.co.ixnerex.drm.android.AcquireRightsAsyncTask;
import jp.co.ixnerex.drm.android.pub.WsdAcquireRightsInteraction.ResultCode;

final class AcquireRightsResultTask extends AcquireRightsAsyncTask {

    final AcquireRightsActivity activity;

    AcquireRightsResultTask(AcquireRightsActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        activity.log.v("onPostExecute: result=" + result + ", " +
                (this == activity.acquireTask ? "finish Activity" : "ignore result"));

        if (this == activity.acquireTask) {

            if (!activity.destroyed)
                activity.handler.post(new RemoveDialogRunnable(activity));

            ResultCode code = (result != null && result) ? ResultCode.ACQUIRED : ResultCode.REJECTED;
            activity.setResult(code.toInt());
            activity.finish();
        }
    }
}
