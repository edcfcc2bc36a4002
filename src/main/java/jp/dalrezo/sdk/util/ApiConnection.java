package jp.dalrezo.sdk.util;

/**
 * Connection to the CMS and its sibling APIs: carries the access token on each request.
 */
public class ApiConnection extends ConnectionBase {

    public ApiConnection() {
    }

    /**
     * @param accessToken sent as "Authorization: Bearer ..."; none when null
     */
    public ApiConnection(String accessToken) {
        if (accessToken != null) {
            addHeader("Authorization", "Bearer " + accessToken);
        }
    }

    /**
     * A host given with a leading "http://" or "https://" (and a port, as "host:8080") sets the
     * protocol too, as ApiAppApprovalPasscode does for passcode URLs.
     */
    @Override
    public void setHost(String host) {
        if (host != null && host.indexOf("https://") == 0) {
            protocol = "https://";
            host = host.substring(protocol.length());
        } else if (host != null && host.indexOf("http://") == 0) {
            protocol = "http://";
            host = host.substring(protocol.length());
        }
        super.setHost(host);
    }
}
