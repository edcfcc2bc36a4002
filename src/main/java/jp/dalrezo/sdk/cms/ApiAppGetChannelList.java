/*
 * Requests a page of the channel list by asynchronous GET from the CMS host, using the shared
 * access token and reporting to the listener.
 */
package jp.dalrezo.sdk.cms;

import jp.dalrezo.sdk.util.ApiConnection;

public class ApiAppGetChannelList implements CmsApi {

	private static final String API_PATH = "/api/v1/app/channel/list";
	private static final String REQUEST_METHOD = "GET";

	private ConnectionListener listener;

	private String accessToken;
	private int start;
	private int count;

	public ApiAppGetChannelList(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setData(int start, int count) {
		this.start = start;
		this.count = count;
	}

	@Override
	public boolean execute() {
		ApiConnection con = new ApiConnection(DalrezoApi.accessToken);
		con.setHost(DalrezoApi.CMS_DOMAIN);
		String path = API_PATH + "?start=" + start;
		// A count of zero or less leaves the parameter out: start 20 with count 10 gives
		// ?start=20&count=10, and count 0 gives ?start=20.
		if (count > 0) path += "&count=" + count;
		con.setPath(path);
		con.setConnectionListener(listener);
		con.getAsync();

		return true;
	}
}
