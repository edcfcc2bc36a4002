/*
 * Requests a page of the content list by GET from the CMS host and applies one filter: ranking,
 * live, or channel, checked in that order.
 */
package jp.dalrezo.sdk.cms;

import jp.dalrezo.sdk.util.ApiConnection;

public class ApiAppGetContentsList implements CmsApi {
	private static final String API_PATH = "/api/v1/app/content/list";
	private static final String REQUEST_METHOD = "GET";

	private ConnectionListener listener;

	private int start;
	private int num;
	private String channelId;
	private boolean ranking;
	private boolean live;

	public ApiAppGetContentsList(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setData(int start, int num, String channelId, boolean ranking, boolean live) {
		this.start = start;
		this.num = num;
		this.channelId = channelId;
		this.ranking = ranking;
		this.live = live;
	}

	@Override
	public boolean execute() {
		ApiConnection con = new ApiConnection(DalrezoApi.accessToken);
		con.setHost(DalrezoApi.CMS_DOMAIN);

		String path = API_PATH + "?start=" + start;
		// Ranking forces the page size to 10 and overwrites the num field, so it stays 10 until
		// setData runs again. Start 0 with ranking gives ?start=0&count=10&order=c_pv%20desc,
		// whatever live or channelId hold.
		if (ranking) num = 10;
		if (num > 0) path += "&count=" + num;
		if (ranking) {
			path += "&order=c_pv%20desc";
		} else if (live) {
			path += "&c_supply=2";
		} else {
			if (channelId != null) {
				path += "&channelid=" + channelId;
			}
		}

		con.setPath(path);
		con.setConnectionListener(listener);
		con.getAsync();

		return true;
	}
}
