/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (AcquireRightsTask, dcfpack.MetadataExtractor).
 */
package jp.co.ixnerex.drm.android.pub.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * User-Agent text naming the application, its version, the Android release and the application
 * id.
 */
public final class HttpUserAgent {

    private final String product;

    public HttpUserAgent(final Context context, final String applicationId) {
        String version;
        try {
            version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            version = null;
        }
        this.product = context.getPackageName() + "/" + version +
            " (Linux; Android " + Build.VERSION.RELEASE + "; {" + applicationId + "})";
    }

    /**
     * @param purpose what the requests are for, such as "header"
     */
    public String makeString(final String purpose) {
        return this.product + " " + purpose;
    }

    /**
     * @param base the browser's own User-Agent; may be null
     */
    public String makeStringForBrowser(final String base) {
        return (base != null) ? base + " " + this.product : this.product;
    }

}
