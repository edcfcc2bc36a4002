/*
 * Uploads the text of a log file as the body of a POST to the CMS, with the shared access token
 * and a 60-second timeout. execute returns false without sending when reading fails or the file is
 * empty, and setData must supply the file first.
 */
package jp.dalrezo.sdk.cms;

import java.io.File;
import java.io.IOException;

import jp.dalrezo.sdk.common.FileUtil;
import jp.dalrezo.sdk.util.ApiConnection;

public class ApiAppLogUpload implements CmsApi {
	private static final String API_PATH = "/api/v1/app/log/upload";
	private static final String REQUEST_METHOD = "POST";
	private static final int TIMEOUT = 60 * 1000;   // 60秒

	private ConnectionListener listener;

	private File file;

	public ApiAppLogUpload(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setData(File file) {
		this.file = file;
	}

	@Override
	public boolean execute() {
		ApiConnection con = new ApiConnection(DalrezoApi.accessToken);
		con.setHost(DalrezoApi.CMS_DOMAIN);
		con.setPath(API_PATH);
		con.setTimeout(TIMEOUT);
		con.setConnectionListener(listener);

		String body;
		try {
			body = FileUtil.fileToString(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (body.equals("")) return false;
		con.setBody(body);
		con.postAsync();

		return true;
	}

	private String makeBody() {
		return null;
	}
}
