/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its caller WSDrmLicenseActivity (and the manifest, which declares it).
 */
package jp.co.ixnerex.drm.typical;

import jp.co.ixnerex.drm.android.browser.AcquireRightsActivity;

/**
 * The rights acquisition browser as it is started from an app: the library's
 * AcquireRightsActivity, which reads its StartParam from the Intent and sets a ResultCode.
 */
public class AcquireRightsActivityLv8 extends AcquireRightsActivity {
}
