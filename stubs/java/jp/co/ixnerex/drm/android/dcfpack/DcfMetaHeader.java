/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DcfInputStream, DrmActivity).
 */
package jp.co.ixnerex.drm.android.dcfpack;

import java.util.Map;
import java.util.TreeMap;

/**
 * The textual headers of a DCF header ("Name: value" lines), looked up by name without regard to
 * case.
 */
public final class DcfMetaHeader {

    public enum Key {

        /** URL of the page where rights for the content are acquired. */
        RightsIssuer("Rights-Issuer");

        final String name;

        Key(final String name) {
            this.name = name;
        }

    }

    private final Map<String, String> headers =
        new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public DcfMetaHeader(final Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    /**
     * @return the value, or null when the header is absent
     */
    public String get(final Key key) {
        return this.headers.get(key.name);
    }

}
