package jp.co.ixnerex.drm.android.browser;

/**
 * Posted from onPostCreate to show the rights-acquisition progress dialog. It rechecks destroyed
 * when it runs, because the activity may have been destroyed between posting and execution.
 */
final class ShowDialogRunnable implements Runnable {

    final AcquireRightsActivity activity;
    final int dialogId;

    ShowDialogRunnable(AcquireRightsActivity activity) {
        this.activity = activity;
        this.dialogId = AcquireRightsActivity.IDP_ACQUIRING_RIGHTS;
    }

    @Override
    public final void run() {

        if (activity.destroyed)
            return;

        activity.log.v("showDialog id=" + dialogId);
        activity.showDialog(dialogId);
    }
}
