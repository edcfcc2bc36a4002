/*
 * Registers the app and device with the CMS by POSTing a JSON body built from package and build
 * information. Unlike the other requests, it creates its connection without the shared access
 * token. The request is sent only when the body could be built; otherwise execute returns false
 * and the listener is never called.
 */
package jp.dalrezo.sdk.cms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.util.ApiConnection;
import jp.dalrezo.sdk.util.MyUUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiAppInitialize implements CmsApi {
	private static final String API_PATH = "/api/v1/app/init";
	private static final String REQUEST_METHOD = "POST";

	private ConnectionListener listener;
	private Context context;

	public ApiAppInitialize(Context context, ConnectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public boolean execute() {
		ApiConnection con = new ApiConnection();
		con.setHost(DalrezoApi.CMS_DOMAIN);
		con.setPath(API_PATH);
		con.setConnectionListener(listener);

		String body = makeBody();
		if (body == null) return false;
		Logger.d("ApiAppInitialize: " + body);
		con.setBody(body);
		con.postAsync();

		return true;
	}

	/**
	 * Builds {appinfo:{apikey,id,ver},deviceinfo:{name,os_name,os_ver,uuid,uuid_check}}, using the
	 * package name as id, versionName as ver, and the UUID saved by MyUUID.
	 */
	private String makeBody() {
		String version = "";
		// A failed package lookup is ignored and leaves ver as an empty string.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		JSONObject parent = null;
		try {
			parent = new JSONObject();
			JSONObject appinfo = new JSONObject();
			JSONObject deviceinfo = new JSONObject();

			appinfo.put("apikey", "YOUR_API_KEY");
			appinfo.put("id", context.getPackageName());
			appinfo.put("ver", version);
			deviceinfo.put("name", Build.MODEL);
			deviceinfo.put("os_name", "Android");
			deviceinfo.put("os_ver", Build.VERSION.SDK_INT);
			deviceinfo.put("uuid", (new MyUUID(context)).getSavedUUID());
			deviceinfo.put("uuid_check", false);

			parent.put("appinfo", appinfo);
			parent.put("deviceinfo", deviceinfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parent.toString();
	}
}
