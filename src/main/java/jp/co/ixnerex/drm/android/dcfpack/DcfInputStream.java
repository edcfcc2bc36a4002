/*
 * Parses a DCF header in the constructor and leaves the wrapped stream at the first byte after it
 * for callers to read through. The order is fixed: a version byte that must be 0x01, then one-byte
 * lengths of the content type and URI, then those UTF-8 strings. Variable-length header-block and
 * content lengths, the HTTP-style header lines and a 16-byte IV follow. bytesRead counts only
 * header bytes, so getContentPosition reports the header size; a malformed or short header raises
 * DcfException.
 */
package jp.co.ixnerex.drm.android.dcfpack;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import jp.co.ixnerex.drm.android.proxy.io.InputBrook;

import org.apache.http.Header;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineParser;
import org.apache.http.util.CharArrayBuffer;

public class DcfInputStream extends FilterInputStream {

    private int bytesRead;
    private final boolean useBrook;

    private String contentType;
    private String contentUri;
    private long contentLength;
    private Map<String, String> metaHeaders;
    private byte[] iv;

    private DcfInputStream(InputStream in) throws IOException {
        this(in, false);
    }

    public DcfInputStream(InputStream in, boolean useBrook) throws IOException {
        super(in);

        bytesRead = 0;
        this.useBrook = useBrook;

        try {
            // アクセス順に依存するのでこの順番。
            if (readByte() != 0x01) {
                throw new DcfException("Invalid version.");
            }
            int typeLength = readByte();
            int uriLength = readByte();
            contentType = readString(typeLength);
            contentUri = readString(uriLength);
            long headersLength = readVarLong();
            // The header block is later read into one array, so its length must fit in an int; the
            // content length must be at least 1.
            if (headersLength > Integer.MAX_VALUE) {
                throw new DcfException("Headers length is too long.");
            }
            contentLength = readVarLong();
            if (contentLength <= 0) {
                throw new DcfException("Content length shall be positive.");
            }
            metaHeaders = parseHeaders(readString((int) headersLength));
            iv = readBytes(16);
        }
        catch (RuntimeException e) {
            throw new DcfException(e);
        }
    }

    /**
     * Each line is parsed as a "Name: value" header; an empty block gives an empty map, and a
     * repeated name keeps only its last value.
     */
    private static Map<String, String> parseHeaders(String source)
            throws IOException {

        Map<String, String> metaHeaders = new HashMap<String, String>();

        BufferedReader reader = new BufferedReader(new StringReader(source));
        LineParser parser = new BasicLineParser();
        CharArrayBuffer buffer = new CharArrayBuffer(1024);
        String line;

        while ((line = reader.readLine()) != null) {
            buffer.clear();
            buffer.append(line);
            Header header = parser.parseHeader(buffer);
            metaHeaders.put(header.getName(), header.getValue());
        }

        return metaHeaders;
    }

    private int readByte() throws IOException {
        int result = in.read();
        if (result == -1) {
            throw new DcfException("Unexpected EOF.");
        }
        ++bytesRead;
        return result;
    }

    /**
     * Reads in chunks of at most 8192 bytes, e.g. 20000 bytes as 8192, 8192 and 3616, so an
     * oversized declared length fails at the first short chunk instead of one large up-front
     * allocation.
     */
    private byte[] readBytes(int length) throws IOException {
        assert length >= 0;

        final int chunkSize = 8192;
        if (length <= chunkSize) {
            return readChunk(length);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        int remaining = length;
        while (remaining > 0) {
            byte[] chunk = readChunk(Math.min(remaining, chunkSize));
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    private byte[] readChunk(int length) throws IOException {
        byte[] buffer = new byte[length];
        int readSize;

        // With useBrook, reads go through InputBrook.readFull and any count below the request is
        // treated as EOF; otherwise a single read call must return the whole length.
        if (useBrook) {
            readSize = InputBrook.readFull(in, buffer);
            if (readSize < buffer.length) {
                readSize = -1;
            }
        }
        else {
            readSize = in.read(buffer);
        }

        if (readSize != -1) {
            bytesRead += readSize;
        }
        if (readSize < length) {
            throw new DcfException("Unexpected EOF.");
        }
        return buffer;
    }

    /**
     * Decodes a big-endian base-128 number. Bytes of 0x80 or more add their low seven bits and
     * continue, and the first byte below 0x80 ends it; e.g. 0x81 0x00 gives (1 << 7) + 0 = 128.
     */
    private long readVarLong() throws IOException {
        long l = 0;
        do {
            int b = readByte();
            if (b < 0x80) {
                return (l << 7) + b;
            }
            else {
                l = (l << 7) + (b - 0x80);
            }
        }
        while (true);
    }

    private String readString(int length) throws IOException {
        byte[] buffer = readBytes(length);
        return new String(buffer, "UTF-8");
    }

    public static DcfInputStream from(File path) throws IOException {
        return fromStream(new FileInputStream(path));
    }

    /**
     * If construction fails, the file stream is closed before the failure is rethrown, since the
     * caller never receives an object to close.
     */
    static DcfInputStream fromStream(FileInputStream in)
            throws IOException {

        try {
            return new DcfInputStream(new BufferedInputStream(in));
        }
        catch (Throwable t) {
            try {
                in.close();
            }
            catch (Throwable e) {
            }
            throw t;
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getContentPosition() {
        return bytesRead;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentUri() {
        return contentUri;
    }

    public byte[] getIv() {
        return iv;
    }

    public DcfMetaHeader getMetaHeader() {
        return new DcfMetaHeader(metaHeaders);
    }
}
