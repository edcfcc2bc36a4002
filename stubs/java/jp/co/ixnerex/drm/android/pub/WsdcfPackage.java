/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its implementer dcfpack.MetadataExtractor.
 */
package jp.co.ixnerex.drm.android.pub;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class WsdcfPackage {

    private WsdcfPackage() {
    }

    /**
     * Reads the metadata of a DCF package from a file or a URI.
     */
    public interface WsdcfExtractor {

        WsdMetadata downloadMetadata(Context context, Uri contentUri) throws IOException;

        @Deprecated
        WsdMetadata downloadMetadata(Uri contentUri) throws IOException;

        @Deprecated
        WsdMetadata downloadMetadataOrNull(Uri contentUri);

        WsdMetadata readMetadata(File path) throws IOException;

        WsdMetadata readMetadataOrNull(File path);

        WsdMetadata readMetadataOrNull(String path);

    }

}
