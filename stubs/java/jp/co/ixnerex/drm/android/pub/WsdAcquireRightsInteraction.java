/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, WSDrmUtil, AcquireRightsActivity and its result task).
 */
package jp.co.ixnerex.drm.android.pub;

import android.app.Activity;
import android.content.Intent;

/**
 * What goes to the rights acquisition screen and what comes back from it.
 */
public final class WsdAcquireRightsInteraction {

    private WsdAcquireRightsInteraction() {
    }

    /**
     * The content to acquire rights for and the rights issuer page to open, carried in an
     * Intent's extras.
     */
    public static final class StartParam {

        private static final String

            CONTENT_URI_KEY = StartParam.class.getName() + ".content_uri",

            RIGHTS_ISSUER_KEY = StartParam.class.getName() + ".rights_issuer";

        public final String contentUri;

        public final String rightsIssuer;

        public StartParam(final String contentUri, final String rightsIssuer) {
            this.contentUri = contentUri;
            this.rightsIssuer = rightsIssuer;
        }

        /**
         * @return the same intent, with this parameter in its extras
         */
        public Intent putExtra(final Intent intent) {
            intent.putExtra(CONTENT_URI_KEY, this.contentUri);
            intent.putExtra(RIGHTS_ISSUER_KEY, this.rightsIssuer);
            return intent;
        }

        public static StartParam from(final Intent intent) {
            return new StartParam(intent.getStringExtra(CONTENT_URI_KEY),
                intent.getStringExtra(RIGHTS_ISSUER_KEY));
        }

    }

    /**
     * Activity result of the acquisition screen.
     */
    public enum ResultCode {

        ACQUIRED(Activity.RESULT_OK),

        REJECTED(Activity.RESULT_FIRST_USER),

        /** Left without a result; also what an activity that set none returns. */
        ESCAPING(Activity.RESULT_CANCELED);

        private final int value;

        ResultCode(final int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }

        /**
         * A code that is none of the three is taken as ESCAPING; never null.
         */
        public static ResultCode from(final int value) {
            for (final ResultCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return ESCAPING;
        }

    }

}
