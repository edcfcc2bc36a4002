/*
 * Carries one open request from DrmActivity through InputBranch's asynchronous header load. On
 * completion it either installs the loaded input source, installs a non-DRM source, or reports the
 * failure, and then continues with checkRights.
 */
package jp.co.ixnerex.drm.android;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.net.URI;

import jp.co.ixnerex.drm.android.proxy.InputBranch;
import jp.co.ixnerex.drm.android.pub.exceptions.HttpStatusCodeException;
import jp.co.ixnerex.drm.android.pub.exceptions.LoadDcfHeaderFailureException;
import jp.co.ixnerex.drm.android.pub.exceptions.SchemeNotSupportedException;

final class LoadBranch extends InputBranch {

    final DrmActivity activity;

    final Uri sourceUri;

    /**
     * Captured at open time and forwarded to checkRights once loading ends.
     */
    final boolean reacquireRights;

    LoadBranch(final DrmActivity activity, final Context context, URI sourceJavaUri,
            final Uri sourceUri, boolean reacquireRights) throws SchemeNotSupportedException {
        super(context, sourceJavaUri);

        this.activity = activity;
        this.sourceUri = sourceUri;
        this.reacquireRights = reacquireRights;
    }

    @Override
    protected final void onLoadResult(final LoadDcfHeaderFailureException error) {

        // The result of a superseded or closed open is ignored.
        if (this.activity.pendingBranch != this) {
            return;
        }

        this.activity.pendingBranch = null;

        if (error == null) {
            this.activity.inputSource = this.inputSource;
        } else if (HttpStatusCodeException.class.isInstance(
                error.getCause())) {
            this.activity.sink.onError((HttpStatusCodeException)error.
                getCause());
            return;
        } else if (FileNotFoundException.class.isInstance(
                error.getCause())) {
            this.activity.sink.onError((FileNotFoundException)error.getCause());
            return;
        } else if (! this.activity.openParams.allowNonDrmInput) {
            this.activity.sink.onError(error);
            return;
        } else {
            this.activity.inputSource = this.newDcfNonInputSource();
        }

        // Reached only on success or fallback, so a failed open leaves the previous sourceUri
        // unchanged.
        this.activity.sourceUri = this.sourceUri;

        this.activity.checkRights(this.reacquireRights);

    }

}
