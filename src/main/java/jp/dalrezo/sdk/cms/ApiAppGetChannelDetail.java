/*
 * Requests one channel's details by GET from the CMS host, with the id as a query parameter and
 * the shared access token; the listener receives the outcome. setData must come before execute.
 */
package jp.dalrezo.sdk.cms;

import jp.dalrezo.sdk.util.ApiConnection;

public class ApiAppGetChannelDetail implements CmsApi {
	private static final String API_PATH = "/api/v1/app/channel/detail/";
	private static final String REQUEST_METHOD = "GET";

	private ConnectionListener listener;

	private String channelId;

	public ApiAppGetChannelDetail(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setData(String channelId) {
		this.channelId = channelId;
	}

	@Override
	public boolean execute() {
		ApiConnection con = new ApiConnection(DalrezoApi.accessToken);
		con.setHost(DalrezoApi.CMS_DOMAIN);
		con.setPath(API_PATH + "?id=" + channelId);
		con.setConnectionListener(listener);
		con.getAsync();

		return true;
	}
}
