package jp.co.ixnerex.drm.android.dcfpack;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import jp.co.ixnerex.drm.android.pub.WsdMetadata;
import jp.co.ixnerex.drm.android.pub.WsdcfPackage;
import jp.co.ixnerex.drm.android.pub.utility.ClientIdStore;
import jp.co.ixnerex.drm.android.pub.utility.HttpUserAgent;
import jp.co.ixnerex.toolbox.util.TbLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Reads DCF header metadata from a local file or, for any URI whose scheme is not file, from the
 * start of an HTTP response. downloadMetadata tries the file route first, because readFileUri
 * returns null for other schemes, and then falls back to an HTTP GET; the readMetadata variants
 * open files directly. Every route ends in a DcfInputStream whose constructor parses the header,
 * wrapped in WsdMetadata. The OrNull variants turn IOException into null.
 */
public class MetadataExtractor implements WsdcfPackage.WsdcfExtractor {

    private WsdMetadata readFileUri(Uri contentUri) throws IOException {
        if ("file".equals(contentUri.getScheme())) {
            File path = new File(URI.create(contentUri.toString()));
            return readMetadata(path);
        }
        return null;
    }

    private WsdMetadata downloadHttpMetadata(Uri contentUri, String userAgent)
            throws IOException {

        HttpGet request = new HttpGet(contentUri.toString());
        // When the server honours this range, the whole DCF header must lie within these first
        // 65536 bytes.
        request.addHeader("Range", "bytes=0-65535");

        try {
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            if (userAgent != null) {
                params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            }
            TbLog log = TbLog.from("MetadataExtractor", this);
            log.v("user-agent: " + params.getParameter(CoreProtocolPNames.USER_AGENT));
            // Connecting may take up to 3 seconds and each socket read up to 30 seconds before the
            // call fails.
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            HttpResponse response = client.execute(request);
            InputStream inputStream = response.getEntity().getContent();

            // useBrook selects InputBrook.readFull for the network stream; the header is fully
            // parsed in this constructor before finally aborts the request.
            return new WsdMetadata(new DcfInputStream(inputStream, true));
        }
        finally {
            try {
                request.abort();
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * Closes the parsed stream once WsdMetadata has been built, while fromStream closes it on a
     * parse failure, so the file is released on both paths.
     */
    private static WsdMetadata readMetadataStream(FileInputStream stream)
            throws IOException {

        DcfInputStream inputStream = DcfInputStream.fromStream(stream);
        try {
            return new WsdMetadata(inputStream);
        }
        finally {
            inputStream.close();
        }
    }

    @Override
    public WsdMetadata downloadMetadata(Context context, Uri contentUri) throws IOException {
        WsdMetadata metadata = readFileUri(contentUri);
        if (metadata != null) {
            return metadata;
        }
        else {
            // The user agent is built from the client ID stored for the default app, unlike the
            // deprecated overload, which leaves the HTTP client's default user agent in place.
            return downloadHttpMetadata(contentUri,
                    new HttpUserAgent(context, ClientIdStore.fromDefaultApp(context).getId())
                            .makeString("header"));
        }
    }

    @Override
    @Deprecated
    public WsdMetadata downloadMetadata(Uri contentUri) throws IOException {
        WsdMetadata metadata = readFileUri(contentUri);
        if (metadata != null) {
            return metadata;
        }
        else {
            return downloadHttpMetadata(contentUri, null);
        }
    }

    @Override
    @Deprecated
    public WsdMetadata downloadMetadataOrNull(Uri contentUri) {
        try {
            return downloadMetadata(contentUri);
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    public WsdMetadata readMetadata(File path) throws IOException {
        return readMetadataStream(new FileInputStream(path));
    }

    @Override
    public WsdMetadata readMetadataOrNull(File path) {
        try {
            return readMetadataStream(new FileInputStream(path));
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    public WsdMetadata readMetadataOrNull(String path) {
        try {
            return readMetadataStream(new FileInputStream(path));
        }
        catch (IOException e) {
            return null;
        }
    }
}
