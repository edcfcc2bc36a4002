/*
 * Implements the video facade for DRM content: openAsync starts an asynchronous LoadBranch that
 * reads the DCF header, and LoadBranch then calls checkRights. checkRights looks up the stored
 * RightsRecord for the content URI and takes one of three paths: it asks the sink to acquire
 * rights, reports an error, or uses up one play from the count and starts a local DcfHttpServer
 * whose URL goes to the sink. An HDMI observer is registered so that plugging in a display closes
 * playback when the open parameters forbid HDMI output. The flags rightsAcquired and
 * countDecremented survive saveInstanceState/restoreInstanceState, so a recreated host does not
 * request rights or use a play a second time in the same session.
 */
package jp.co.ixnerex.drm.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.co.ixnerex.drm.android.dcfpack.DcfMetaHeader;
import jp.co.ixnerex.drm.android.os.hdmi.HdmiPlugObserver;
import jp.co.ixnerex.drm.android.os.hdmi.HdmiRegistry;
import jp.co.ixnerex.drm.android.proxy.DcfHttpServer;
import jp.co.ixnerex.drm.android.proxy.DcfInputSource;
import jp.co.ixnerex.drm.android.proxy.InputBranch;
import jp.co.ixnerex.drm.android.pub.WsdAcquireRightsInteraction;
import jp.co.ixnerex.drm.android.pub.WsdMetadata;
import jp.co.ixnerex.drm.android.pub.WsdVideoInteraction;
import jp.co.ixnerex.drm.android.pub.exceptions.AcquireRightsFailureException;
import jp.co.ixnerex.drm.android.pub.exceptions.HdmiOutputForbiddenException;
import jp.co.ixnerex.drm.android.pub.exceptions.SchemeNotSupportedException;
import jp.co.ixnerex.toolbox.util.TbLog;

public class DrmActivity implements WsdVideoInteraction.Facade {

    /**
     * Created lazily by getPlugObserver, which is the only place it is assigned, so it always
     * holds a PlugObserver.
     */
    private HdmiPlugObserver plugObserver;

    /**
     * Non-null only from a successful checkRights until close; PlugObserver ignores plug events
     * while it is null.
     */
    private DcfHttpServer server;

    private final TbLog log = TbLog.from(this);

    private final Context context;

    /**
     * Receives every outcome: errors, requests to acquire rights, and the URI to play.
     */
    final WsdVideoInteraction.Sink sink;

    /*
     * XXX:変数スコープは同パッケージのクラス(LoadBranch)から参照するために広めになってます。
     * 外側から呼び出さないでください。
     */

    DcfInputSource inputSource;

    /**
     * Replaced on each openAsync, where null falls back to standard, so LoadBranch and
     * handleHdmiPlug always read a non-null value.
     */
    WsdVideoInteraction.OpenParams openParams =
        WsdVideoInteraction.OpenParams.standard;

    /**
     * Set by LoadBranch only when a load succeeds or falls back; openAsync compares against it
     * once inputSource exists.
     */
    Uri sourceUri;

    /**
     * Marks the one load whose result is still wanted; close clears it so a late LoadBranch result
     * is dropped.
     */
    InputBranch pendingBranch;

    private boolean countDecremented, rightsAcquired;

    /**
     * The class-name prefix keeps these keys apart from other entries in the host's Bundle.
     */
    private static final String

        ALREADY_ACQUIRED_KEY = DrmActivity.class.getName() +
        ".is_rights_already_acquired",

        COUNT_DECREMENTED_KEY = DrmActivity.class.getName() +
        ".is_rights_count_decremented";

    public DrmActivity(final Context context,
            final WsdVideoInteraction.Sink sink) {
        this.context = context;
        this.sink = sink;
    }

    /**
     * Requests rights at most once per session. Asking for reacquisition, or a second attempt,
     * ends in AcquireRightsFailureException. Otherwise it passes the content URI and the header's
     * RightsIssuer value to the sink.
     */
    private void acquireRights(final boolean reacquireRights) {

        if (reacquireRights || this.rightsAcquired) {
            this.sink.onError(new AcquireRightsFailureException());

            return;
        }

        // Set before the sink call, so a later checkRights that still finds no usable record
        // reports failure instead of looping on requests.
        this.rightsAcquired = true;

        this.sink.onAcquireRights(new WsdAcquireRightsInteraction.StartParam(
            this.getContentUri(),
            this.inputSource.getDcfHeader().meta
                .get(DcfMetaHeader.Key.RightsIssuer)));

    }

    private HdmiRegistry createHdmiRegistry() {
        return new HdmiRegistry(this.context);
    }

    private PlugObserver getPlugObserver() {

        if (this.plugObserver == null) {
            this.plugObserver = new PlugObserver();
        }

        return (PlugObserver)this.plugObserver;

    }

    final void checkRights(final boolean reacquireRights) {

        // With no content URI there are no rights to check, so the original source URI is handed
        // over directly; the observer is registered but does nothing because server stays null.
        if (this.getContentUri() == null) {
            this.getPlugObserver().register(this.createHdmiRegistry());

            this.sink.onRightsChecked(this.sourceUri);

            return;
        }

        // 保存済の権利情報を取得し、切り替えが必要ならローカルプロキシサーバを起動しURIを返す。

        final RightsStore.RightsRecord r = this.loadRightsRecord();

        // No record covers both "never saved" and "unreadable", because loadRightsRecord maps
        // IOException to null.
        if (r == null) {
            this.acquireRights(false);

            return;
        }

        // The flag is inverted. With reacquireRights=false, acquireRights(true) reports failure at
        // once. With reacquireRights=true, acquireRights(false) requests fresh rights, unless they
        // were already requested in this session.
        if (! r.isValid()) {
            this.acquireRights(!reacquireRights);

            return;
        }

        // Checked before a play is used, so a forbidden HDMI connection closes playback without
        // decrementing the count.
        if (this.handleHdmiPlug(this.createHdmiRegistry().isPluggedIn())) {
            return;
        }

        // Decrements once per session; for example, a stored count of 3 is saved as 2. If saving
        // fails, the flag stays false and the next check tries again. A null count means isValid
        // applies no count limit, so nothing is decremented.
        if (! this.countDecremented && r.getRemainingCount() != null) {
            r.setRemainingCount(r.getRemainingCount() - 1);

            try {
                (new RightsStore(this.context)).saveRights(this
                    .getContentUri(), r);

                this.countDecremented = true;
            } catch (final IOException e) {   /* noop */
            }
        }

        this.server =
            new DcfHttpServer(this.context, this.inputSource, r.getPayload());

        this.server.start();

        // Registered after the server is running, so handleHdmiPlug can react to plug changes
        // during playback.
        this.getPlugObserver().register(this.createHdmiRegistry());

        this.sink.onRightsChecked(Uri.parse(this.server.getUrl()));

        return; // 完了

    }

    /**
     * Null if the input source, its header or the header's uri is missing.
     */
    private String getContentUri() {
        return (this.inputSource != null) &&
            (this.inputSource.getDcfHeader() != null) ?
                    this.inputSource.getDcfHeader().uri : null;
    }

    /**
     * Returns true only when playback was closed and the error was reported; callers must stop at
     * that point.
     */
    private boolean handleHdmiPlug(final boolean plugged) {

        if (plugged && this.openParams.forbidHdmiOutput) {
            this.closeSilently();

            this.sink.onError(new HdmiOutputForbiddenException());

            return true;
        }

        return false;

    }

    private RightsStore.RightsRecord loadRightsRecord() {

        try {
            return (new RightsStore(this.context)).loadRights(this
                .getContentUri());
        } catch (final IOException e) {
            return null;
        }

    }

    /**
     * Keeps inputSource and sourceUri, so reopening the same URI skips loading and goes straight
     * to checkRights.
     */
    @Override
    public void close() throws IOException {

        this.pendingBranch = null;

        // The field is cleared before shutdown so PlugObserver stops reacting while the server
        // stops.
        final DcfHttpServer svr = this.server;
        this.server = null;

        if (svr != null) {
            svr.shutdown();
        }

        // getPlugObserver creates an observer if none exists, so this runs even when nothing was
        // registered.
        this.getPlugObserver().unregister(this.createHdmiRegistry());

    }

    @Override
    public void closeSilently() {

        try {
            this.close();
        } catch (final IOException e) {
            // noop
        }

    }

    @Override
    public MediaSourceInfo getMediaSourceInfo() {
        return (this.inputSource != null) ?
            this.inputSource.getMediaSourceInfoOrNull() : null;
    }

    @Override
    public WsdMetadata getMetadataOrNull() {
        return (this.inputSource != null) &&
            (this.inputSource.getDcfHeader() != null) ?
                new WsdMetadata(this.inputSource.getDcfHeader()) : null;
    }

    @Override
    public String getPackageUrnOrNull() {
        return (this.inputSource != null) &&
            (this.inputSource.getDcfHeader() != null) ?
                this.inputSource.getDcfHeader().getPackageUrn() : null;
    }

    @Override
    public Uri getSourceUriOrNull() {
        return this.sourceUri;
    }

    @Override
    public boolean isNetworkErrorOccurred() {
        return (this.inputSource != null) && this.inputSource.isNetworkError();
    }

    @Override
    public boolean isStreaming() {
        return (this.inputSource != null) && this.inputSource.isStreaming();
    }

    /**
     * Only ESCAPING counts as unhandled (false). Every other code returns true; rights are not
     * rechecked here.
     */
    @Override
    public boolean onAcquireRightsResult(final int resultCode, Intent data) {

        switch (WsdAcquireRightsInteraction.ResultCode.from(resultCode)) {
            case ESCAPING:
                // ハンドルしない。
                return false;

            default:
                return true;
        }

    }

    @Override
    public void openAsync(final Uri sourceUri) {
        this.openAsync(sourceUri, null);
    }

    /**
     * Always closes the previous session first. A loaded source is reused only for the same URI;
     * otherwise a new load begins.
     */
    @Override
    public void openAsync(final Uri sourceUri,
            WsdVideoInteraction.OpenParams openParams) {

        this.closeSilently();

        this.openParams =
            openParams != null ? openParams
                : WsdVideoInteraction.OpenParams.standard;

        final boolean reacquireRights = this.openParams.reacquireRights;

        if (this.inputSource != null) {
            if (!sourceUri.equals(this.sourceUri)) {
                // Thrown to the caller synchronously rather than reported through the sink.
                throw new IllegalArgumentException("URI must be same.");
            }

            this.checkRights(reacquireRights);
            return;
        }

        // The field is assigned before loadAsync runs, so the branch's onLoadResult recognises
        // itself as pending.
        try {
            (this.pendingBranch =
                new LoadBranch(this, this.context, new URI(sourceUri
                    .toString()), sourceUri, reacquireRights)).loadAsync();
        } catch (final URISyntaxException | SchemeNotSupportedException e) {
            this.sink.onError(e);
        }

    }

    /**
     * Maps the boolean onto the standard parameters, so any custom OpenParams are lost.
     */
    @Deprecated
    @Override
    public void openAsync(final Uri sourceUri, final boolean reacquireRights) {
        this.openAsync(sourceUri, WsdVideoInteraction.OpenParams.standard
            .renew_reacquireRights(reacquireRights));
    }

    /**
     * A null state keeps the current flags; a missing key reads as false.
     */
    @Override
    public void restoreInstanceState(final Bundle state) {

        if (state == null) {
            return;
        }

        this.rightsAcquired = state.getBoolean(ALREADY_ACQUIRED_KEY, false);
        this.countDecremented = state.getBoolean(COUNT_DECREMENTED_KEY, false);

    }

    @Override
    public void saveInstanceState(final Bundle bundle) {
        bundle.putBoolean(COUNT_DECREMENTED_KEY, this.countDecremented);
        bundle.putBoolean(ALREADY_ACQUIRED_KEY, this.rightsAcquired);
    }

    /**
     * Acts only while the proxy server is running, that is, during DRM playback.
     */
    private final class PlugObserver extends HdmiPlugObserver {

        @Override
        public final void onPlugStateChanged(final boolean plugged) {

            if (DrmActivity.this.server != null) {
                DrmActivity.this.handleHdmiPlug(plugged);
            }

        }

    }

}
