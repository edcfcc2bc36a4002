/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, WSDrmUtil, WSDrmLicenseActivity), with only the members they use.
 */
package jp.co.ixnerex.drm.android.pub;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import jp.co.ixnerex.drm.android.DrmActivity;
import jp.co.ixnerex.drm.android.MediaSourceInfo;

/**
 * Entry point for playing DRM content: a Facade opens a source, checks its rights and reports
 * through a Sink.
 */
public final class WsdVideoInteraction {

    private WsdVideoInteraction() {
    }

    public static Facade newFacade(final Context context, final Sink sink) {
        return new DrmActivity(context, sink);
    }

    /**
     * Implemented by DrmActivity.
     */
    public interface Facade {

        void close() throws IOException;

        void closeSilently();

        MediaSourceInfo getMediaSourceInfo();

        WsdMetadata getMetadataOrNull();

        String getPackageUrnOrNull();

        Uri getSourceUriOrNull();

        boolean isNetworkErrorOccurred();

        boolean isStreaming();

        /**
         * @return false when the acquisition screen was left without a result (ESCAPING)
         */
        boolean onAcquireRightsResult(int resultCode, Intent data);

        void openAsync(Uri sourceUri);

        void openAsync(Uri sourceUri, OpenParams openParams);

        @Deprecated
        void openAsync(Uri sourceUri, boolean reacquireRights);

        void restoreInstanceState(Bundle state);

        void saveInstanceState(Bundle bundle);

    }

    /**
     * Receives the outcome of an open, on the main thread.
     */
    public interface Sink {

        /**
         * No valid rights are stored: the caller shows the acquisition screen with this.
         */
        void onAcquireRights(WsdAcquireRightsInteraction.StartParam startParam);

        /**
         * @param uri what the player opens: the proxy's URL for DCF content, otherwise the source
         */
        void onRightsChecked(Uri uri);

        void onError(Exception e);

    }

    /**
     * Immutable open options; the renew_ methods return a copy with one flag changed.
     */
    public static final class OpenParams {

        /** Every flag off. */
        public static final OpenParams standard = new OpenParams(false, false, false);

        public final boolean reacquireRights;

        /** A source that is not DCF is handed back for playback as it is. */
        public final boolean allowNonDrmInput;

        public final boolean forbidHdmiOutput;

        private OpenParams(final boolean reacquireRights,
                final boolean allowNonDrmInput, final boolean forbidHdmiOutput) {
            this.reacquireRights = reacquireRights;
            this.allowNonDrmInput = allowNonDrmInput;
            this.forbidHdmiOutput = forbidHdmiOutput;
        }

        public OpenParams renew_reacquireRights(final boolean reacquireRights) {
            return new OpenParams(reacquireRights, this.allowNonDrmInput,
                this.forbidHdmiOutput);
        }

        public OpenParams renew_allowNonDrmInput(final boolean allowNonDrmInput) {
            return new OpenParams(this.reacquireRights, allowNonDrmInput,
                this.forbidHdmiOutput);
        }

    }

}
