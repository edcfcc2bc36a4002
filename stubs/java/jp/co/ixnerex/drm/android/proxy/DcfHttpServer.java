/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its caller DrmActivity.
 */
package jp.co.ixnerex.drm.android.proxy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ixnerex.drm.android.proxy.io.InputBrook;
import jp.co.ixnerex.toolbox.util.TbLog;

/**
 * Local HTTP server on 127.0.0.1 that serves the payload of a DCF source decrypted (AES-CBC with
 * the rights key and the header's IV), for GET and HEAD, with byte ranges so players can seek.
 */
public final class DcfHttpServer {

    private static final int BLOCK = 16;

    private final TbLog log = TbLog.from(this);

    private final DcfInputSource source;

    private final byte[] key;

    private final Set<Socket> clients = new HashSet<Socket>();

    private ServerSocket serverSocket;

    public DcfHttpServer(final Context context, final DcfInputSource source,
            final byte[] key) {
        this.source = source;
        this.key = key;
    }

    /**
     * Binds a free port on 127.0.0.1 and accepts on a worker thread.
     */
    public void start() {
        try {
            this.serverSocket = new ServerSocket(0, 8,
                InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        final ServerSocket ss = this.serverSocket;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DcfHttpServer.this.acceptLoop(ss);
            }
        }, "DcfHttpServer");
        t.setDaemon(true);
        t.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.serverSocket.getLocalPort() + "/content";
    }

    /**
     * Stops accepting and closes the connections being served.
     */
    public void shutdown() {
        try {
            this.serverSocket.close();
        } catch (final IOException e) {
            // noop
        }
        synchronized (this.clients) {
            for (final Socket s : this.clients) {
                closeQuietly(s);
            }
            this.clients.clear();
        }
    }

    private void acceptLoop(final ServerSocket ss) {
        while (! ss.isClosed()) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (final IOException e) {
                return;
            }
            synchronized (this.clients) {
                if (ss.isClosed()) {
                    closeQuietly(s);
                    return;
                }
                this.clients.add(s);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DcfHttpServer.this.serve(s);
                    } catch (final IOException e) {
                        DcfHttpServer.this.log.v("serve: " + e);
                    } finally {
                        synchronized (DcfHttpServer.this.clients) {
                            DcfHttpServer.this.clients.remove(s);
                        }
                        closeQuietly(s);
                    }
                }
            }, "DcfHttpServer-client").start();
        }
    }

    /**
     * Answers one request and closes the connection.
     */
    private void serve(final Socket s) throws IOException {
        final ArrayList<String> lines = readHead(new BufferedInputStream(s.getInputStream()));
        final OutputStream out = new BufferedOutputStream(s.getOutputStream());
        final DcfInputSource.DcfHeader header = this.source.getDcfHeader();
        final long total = header.contentLength;

        final String method = lines.isEmpty() ? "" : lines.get(0).split(" ")[0];
        if (! "GET".equals(method) && ! "HEAD".equals(method)) {
            writeHead(out, "405 Method Not Allowed", null, 0, null);
            out.flush();
            return;
        }

        long first = 0, last = total - 1;
        boolean partial = false;
        for (final String line : lines) {
            final String lower = line.toLowerCase(Locale.US);
            if (! lower.startsWith("range:")) {
                continue;
            }
            final long[] range = parseRange(lower.substring(6).trim(), total);
            if (range == null) {
                break; // 読めない指定は無視して全体を返す
            }
            if (range.length == 0) {
                writeHead(out, "416 Range Not Satisfiable", null, 0,
                    "bytes */" + total);
                out.flush();
                return;
            }
            first = range[0];
            last = range[1];
            partial = true;
        }

        InputStream body = null;
        try {
            if ("GET".equals(method)) {
                body = this.openPlain(header, first);
            }
        } catch (final IOException | GeneralSecurityException e) {
            this.log.v("open: " + e);
            writeHead(out, "500 Internal Server Error", null, 0, null);
            out.flush();
            return;
        }

        try {
            final long length = last - first + 1;
            writeHead(out, partial ? "206 Partial Content" : "200 OK",
                header.contentType, length,
                partial ? "bytes " + first + "-" + last + "/" + total : null);
            if (body != null) {
                final byte[] buf = new byte[16 * 1024];
                for (long rest = length; rest > 0; ) {
                    final int n = body.read(buf, 0, (int)Math.min(buf.length, rest));
                    if (n < 0) {
                        throw new EOFException();
                    }
                    out.write(buf, 0, n);
                    rest -= n;
                }
            }
            out.flush();
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * The plain content from an offset on. CBC decrypts from any block given the block before
     * it as the IV, so only the block holding the offset is read from its start.
     */
    private InputStream openPlain(final DcfInputSource.DcfHeader header,
            final long offset) throws IOException, GeneralSecurityException {
        final long block = offset / BLOCK;
        final InputStream raw = this.source.openAt(
            header.contentPosition + Math.max(0, block - 1) * BLOCK);
        try {
            byte[] iv = header.iv;
            if (block > 0) {
                iv = new byte[BLOCK];
                if (InputBrook.readFull(raw, iv) < BLOCK) {
                    throw new EOFException();
                }
            }
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(this.key, "AES"),
                new IvParameterSpec(iv));
            final InputStream in = new CipherInputStream(raw, cipher);
            final byte[] skip = new byte[(int)(offset - block * BLOCK)];
            if (InputBrook.readFull(in, skip) < skip.length) {
                throw new EOFException();
            }
            return in;
        } catch (final IOException | GeneralSecurityException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    /**
     * "bytes=a-b", "bytes=a-" or "bytes=-n", clipped to the content.
     *
     * @return {first, last}; an empty array when not satisfiable; null when not understood
     */
    private static long[] parseRange(final String value, final long total) {
        if (! value.startsWith("bytes=") || (value.indexOf(',') >= 0)) {
            return null;
        }
        final String spec = value.substring(6).trim();
        final int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            final String a = spec.substring(0, dash).trim();
            final String b = spec.substring(dash + 1).trim();
            long first, last;
            if (a.isEmpty()) {
                if (b.isEmpty()) {
                    return null;
                }
                first = Math.max(0, total - Long.parseLong(b));
                last = total - 1;
            } else {
                first = Long.parseLong(a);
                last = b.isEmpty() ? total - 1 : Math.min(Long.parseLong(b), total - 1);
            }
            return (first >= total) || (first > last) ? new long[0] : new long[] { first, last };
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    private static void writeHead(final OutputStream out, final String status,
            final String contentType, final long length, final String contentRange)
            throws IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (contentRange != null) {
            sb.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("ISO-8859-1"));
    }

    /**
     * The request line and header lines, up to the blank line.
     */
    private static ArrayList<String> readHead(final InputStream in) throws IOException {
        final ArrayList<String> lines = new ArrayList<String>();
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        for (int c; (c = in.read()) >= 0; ) {
            if (++total > 64 * 1024) {
                throw new IOException("Request head too long.");
            }
            if (c == '\n') {
                final String text = line.toString("ISO-8859-1").trim();
                line.reset();
                if (text.isEmpty()) {
                    break;
                }
                lines.add(text);
            } else {
                line.write(c);
            }
        }
        return lines;
    }

    private static void closeQuietly(final Socket s) {
        try {
            s.close();
        } catch (final IOException e) {
            // noop
        }
    }

}
