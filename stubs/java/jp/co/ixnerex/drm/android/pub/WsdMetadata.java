/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, dcfpack.MetadataExtractor).
 */
package jp.co.ixnerex.drm.android.pub;

import jp.co.ixnerex.drm.android.dcfpack.DcfInputStream;
import jp.co.ixnerex.drm.android.dcfpack.DcfMetaHeader;
import jp.co.ixnerex.drm.android.proxy.DcfInputSource;

/**
 * The descriptive part of a DCF header.
 */
public final class WsdMetadata {

    public final String contentUri;

    public final String contentType;

    public final DcfMetaHeader meta;

    public WsdMetadata(final DcfInputStream stream) {
        this.contentUri = stream.getContentUri();
        this.contentType = stream.getContentType();
        this.meta = stream.getMetaHeader();
    }

    public WsdMetadata(final DcfInputSource.DcfHeader header) {
        this.contentUri = header.uri;
        this.contentType = header.contentType;
        this.meta = header.meta;
    }

}
