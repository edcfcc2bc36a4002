/*
 * Sends an asynchronous GET to a caller-supplied authorization URL after substituting the
 * passcode, with the shared access token, and the listener receives the result. setData must run
 * before execute, because execute reads authUrl and passcode directly.
 */
package jp.dalrezo.sdk.cms;

import java.net.MalformedURLException;
import java.net.URL;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.util.ApiConnection;

public class ApiAppApprovalPasscode implements CmsApi {
	private static final String REQUEST_METHOD = "GET";

	private ConnectionListener listener;
	private String passcode, type, id, authUrl;

	public ApiAppApprovalPasscode(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setData(String passcode, String type, String id, String authUrl) {
		this.passcode = passcode;
		this.type = type;
		this.id = id;
		this.authUrl = authUrl;
	}

	@Override
	public boolean execute() {
		String host;
		String protocol = "";
		String tmp_authUrl = authUrl.replace("%PASSCODE%", passcode);
		String tmp_path = "";
		try {
			URL url = new URL(tmp_authUrl);

			tmp_path = url.getFile();
			Logger.d("tmp_path: " + tmp_path);
		} catch (MalformedURLException e) {
			Logger.d("debug: ApiAppApprovalPasscode: Path Error! tmp_authUrl:" + tmp_authUrl);
		}

		host = tmp_authUrl.replace(tmp_path, "");

		Logger.d("host: " + host);
		if (host.indexOf("https://") == 0) {
			protocol = "https://";
			host = host.replace("https://", "");
			Logger.d("host replace後：" + host);
		} else if (host.indexOf("http://") == 0) {
			protocol = "http://";
			host = host.replace("http://", "");
			Logger.d("host replace後：" + host);
		}

		ApiConnection con = new ApiConnection(DalrezoApi.accessToken);
		con.setUrl(protocol, host, tmp_path, 0);
		con.setPath(tmp_path);
		con.setConnectionListener(listener);
		con.getAsync();

		return true;
	}
}
