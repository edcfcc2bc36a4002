/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DcfInputStream, proxy.DcfHttpServer).
 */
package jp.co.ixnerex.drm.android.proxy.io;

import java.io.IOException;
import java.io.InputStream;

public final class InputBrook {

    private InputBrook() {
    }

    /**
     * Reads until the buffer is full or the stream ends.
     *
     * @return the number of bytes read; less than the buffer's length only at end of stream
     */
    public static int readFull(final InputStream in, final byte[] buffer)
            throws IOException {
        int total = 0;
        while (total < buffer.length) {
            final int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

}
