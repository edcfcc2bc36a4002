/*
 * Posts small JSON bodies to an external host: a tap carrying the device's saved UUID, a movie's
 * view count, or login credentials. Each sender builds its object and returns silently if building
 * fails. Otherwise it passes a path and the body to postExternalApi. A listener set beforehand
 * receives the results; without one, a listener that only logs is used.
 */
package jp.zalsatia.vr;

import android.content.Context;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.util.ApiConnection;
import jp.dalrezo.sdk.util.ConnectionBase;
import jp.dalrezo.sdk.util.MyUUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAPISender {
	/**
	 * The host comes from a JVM system property, falling back to a built-in default when the
	 * property is unset.
	 */
	private static final String EXTERNAL_API_DOMAIN = System.getProperty("zalsatia.api", "api.streamapp.example");
	/**
	 * Shared by every later post until replaced; null selects the logging fallback.
	 */
	public ConnectionListener connectionListener = null;
	
	// タップを送信する
	void sendTap(Context context) {
		
		// ユーザ固有のuuidを取得する
		MyUUID myUUID = new MyUUID(context); 
		String uuid = myUUID.getSavedUUID();
		Logger.d("ExternalAPISender send UUID:" + uuid);
    	
		// JSONを作成する
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", uuid);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// APIを叩く
		postExternalApi("/tap", jsonObject);

	}
	
	// 動画の再生回数を送信する
	void sendViewCount(String movieID, int pv) {
		
		Logger.d("ExternalAPISender send movieID:" + movieID + ", pv:" + pv);
    	
		// JSONを作成する
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", movieID);
			jsonObject.put("count", pv);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// APIを叩く
		postExternalApi("/view", jsonObject);

	}

	// ログインを送信する
	void sendLogin(String email, String password) {
			
		Logger.d("ExternalAPISender send Login:" + email);
	    	
		// JSONを作成する
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", email);
			jsonObject.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
			
		// APIを叩く
		postExternalApi("/login", jsonObject);

	}
	/**
	 * Sets host, path, a JSON content-type header and the serialized body, then posts
	 * asynchronously, so this returns before any response.
	 */
	void postExternalApi(String path, JSONObject jsonObject) {

		ApiConnection api = new ApiConnection();
		
		api.setHost(EXTERNAL_API_DOMAIN);
		api.setPath(path);
		api.addHeader("Content-type", "application/json");
		api.setBody(jsonObject.toString());
		
		// The fallback only logs the response code and body.
		if (connectionListener == null) {
			// 仮リスナーセット
			api.setConnectionListener(new ConnectionListener(){
				@Override
				public void onCompleted(ConnectionBase.ResultSet result) {
					Logger.d("onCompleted:" + result.getResponseCode());
					Logger.d("result:" + result.getResultBody());
				}

				@Override
				public void onFailed(ConnectionBase.ResultSet result) {
					Logger.d("onFailed:" + result.getResponseCode());
				}
			});
		} else {
			api.setConnectionListener(connectionListener);
		}
		
		api.postAsync();

	}
	
	public void setConnectionListener(ConnectionListener listener) {
		this.connectionListener = listener;
	}
}
