/*
 * Fetches one content item's details by asynchronous GET from the CMS host, sending movieId as the
 * id query parameter with the shared access token; the listener receives the result. Call setData
 * before execute.
 */
package jp.dalrezo.sdk.cms;

import jp.dalrezo.sdk.util.ApiConnection;

public class ApiAppGetContentDetail implements CmsApi {

	private static final String API_PATH = "/api/v1/app/content/detail";
	private static final String REQUEST_METHOD = "GET";

	private ConnectionListener listener;

	private String movieId;

	public ApiAppGetContentDetail(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setData(String movieId) {
		this.movieId = movieId;
	}

	@Override
	public boolean execute() {
		ApiConnection con = new ApiConnection(DalrezoApi.accessToken);
		con.setHost(DalrezoApi.CMS_DOMAIN);
		con.setPath(API_PATH + "?id=" + movieId);
		con.setConnectionListener(listener);
		con.getAsync();

		return true;
	}
}
