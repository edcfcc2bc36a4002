/*
 * Runs a blocking license check over HTTP and keeps two denial flags that callers read afterwards.
 * authStart picks the host, builds an auth_check query from the app's package name and a saved
 * UUID, fetches it and reads result.body. isSdkOk and isPceOk return the negation of those flags.
 * They therefore report true until a successful, parseable response denies use, and flags once set
 * are never cleared.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;

import jp.dalrezo.sdk.Env;
import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.util.ApiConnection;
import jp.dalrezo.sdk.util.ConnectionBase;
import jp.dalrezo.sdk.util.MyUUID;

import org.json.JSONException;
import org.json.JSONObject;

class AuthLicense {
	
	/** ライセンス通信先サーバードメイン */
	static String LICENSE_SERVER_DOMAIN = "stage-license.example";

	/**
	 * コンテキスト
	 */
	private Context context;
	
	/**
	 * SDKが使用不可かどうか
	 */
	private boolean sdkNG = false;
	
	/**
	 * PCEが使用不可かどうか
	 */
	private boolean pceNG = false;

	
	/**
	 * コンストラクタ
	 * @param mContext コンテキスト
	 */
	public AuthLicense(Context mContext){
		this.context = mContext;
	}
	
	/**
	 * ライセンス認証スタート(通信部分は同期通信)
	 */
	public void authStart(){
		// Release builds overwrite the static host before use; the change persists for every later
		// instance.
		if(!Env.DEBUG){
			LICENSE_SERVER_DOMAIN = "api.example";
		}
		Logger.i("AuthLicense authStart come");
		// 準備
		final ApiConnection apiConnection = new ApiConnection();
		final MyUUID myUUID = new MyUUID(context);
		
		
		// 通信
		apiConnection.setHost(LICENSE_SERVER_DOMAIN);
		String authPackage = context.getPackageName();
		String auth_api_path = "/api/license/auth_check?app_os=2&app_code=";
		auth_api_path +=authPackage;
		auth_api_path += "&uuid=";
		auth_api_path += myUUID.getSavedUUID();
		apiConnection.setPath(auth_api_path);
		Logger.i("AuthLicense authPackage="+authPackage);
		
		final ConnectionBase.ResultSet resultSet = apiConnection.getSync();
		
		// レスポンス判定
		int responseCode = resultSet.getResponseCode();
		// A non-200 status leaves both flags unchanged, so both features still report usable.
		if (responseCode != 200) {
			return;
		}else{
				
			try {
				JSONObject jsonRoot = new JSONObject(resultSet.getResultBody());
				Logger.i("AuthLicense result "+resultSet.getResultBody());
				
				// The value is discarded, but a response without "params" throws here and skips
				// the flag checks.
				jsonRoot.getJSONObject("params");
				
				JSONObject jsonBody = jsonRoot.getJSONObject("result")
						.getJSONObject("body");
				// ライセンス状態取り出し
				int licenseState = jsonBody.getInt("invalidate");
				// Both keys are read before any flag is set, so a missing key leaves both flags
				// untouched.
				int pceNotUse = jsonBody.getInt("pce_not_use");
				
				// ライセンス状態から使用判定
				if(licenseState==1){
					Logger.i("AuthLicense License NG!");
					sdkNG = true;
				}
				// SDK use is denied only when invalidate is exactly 1, while any positive
				// pce_not_use denies PCE.
				if(pceNotUse > 0){
					Logger.i("AuthLicense PCE NG!");
					pceNG = true;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public boolean isSdkOk(){
		return !sdkNG;
	}
	public boolean isPceOk(){
		return !pceNG;
	}
	
}
