package jp.co.ixnerex.drm.android.browser;

/**
 * Posted runnable that removes the rights-acquisition progress dialog; dialogId is fixed to
 * IDP_ACQUIRING_RIGHTS, and callers test destroyed before posting.
 */
final class RemoveDialogRunnable implements Runnable {

    final AcquireRightsActivity activity;
    final int dialogId;

    RemoveDialogRunnable(AcquireRightsActivity activity) {
        this.activity = activity;
        this.dialogId = AcquireRightsActivity.IDP_ACQUIRING_RIGHTS;
    }

    @Override
    public final void run() {
        activity.log.v("removeDialog id=" + dialogId);
        activity.removeDialog(dialogId);
    }
}
