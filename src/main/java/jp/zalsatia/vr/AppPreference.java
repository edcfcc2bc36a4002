/*
 * Stores small string lists in one SharedPreferences file, one comma-joined string per key. Each
 * constructor call records itself in the static instance, so getInstance returns the most recently
 * built object, or null before any. It also saves its Context in a static field that saveArray,
 * getArray and deleteArray read. The public getters, setters and delete methods for open channel
 * IDs and the access token all go through these three helpers, and writes use commit.
 */
package jp.zalsatia.vr;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;

/**
 * アプリ全体で使える共有変数を格納するクラス
 *
 */
public class AppPreference {
	static private AppPreference instance;

	public static final String SHAREPREF_NAME = "SaveData";			//保存先の名前
	public static final String SHAREPREF_OPEN_CHANNELID = "openChannelId";	//openChannelのid名
	public static final String SHAREPREF_CH_NAME = "UnlockedChannelId";	//解除済みchannelのid名
	public static final String SHAREPREF_C_NAME = "UnlockedContentId";	//解除済みコンテンツのid名
	private static final String SHAREPREF_WOL_ACCESS_TOKEN = "wolaccesstoken"; // weloveのアクセストークン



	private static ArrayList<String> tmp_channel = new ArrayList();
	private static ArrayList<String> tmp_content = new ArrayList();

	/**
	 * Static and overwritten by each constructor, so every instance reads and writes through the
	 * newest context.
	 */
	private static Context context;

	/**
	 * Filled by the constructor, but the helpers below look the preferences up again through the
	 * static context instead.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	/**
	 * APPで使う変数の初期化をするコンストラクタ
	 */
	public AppPreference(Context context) {
		instance = this;

		prefs = context.getSharedPreferences(SHAREPREF_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();

		this.context = context;
		Logger.d("AppPreferenceインスタンスを作成");
	}

	/**
	 * APPで使っている変数を取得するための静的メソッド
	 * @return AppPreference
	 */
	public static AppPreference getInstance() {
		return instance;
	}

	/**
	 * ChannelIDのgetメソッド
	 * @return channel_id(ArrayList)
	 */
	public ArrayList<String> getSharedOpenChannelId(){
		return getArray(SHAREPREF_OPEN_CHANNELID);
	}

	/**
	 * ChannelIDのsetメソッド
	 */
	public void setSharedOpenChannelId(ArrayList<String> data){
		saveArray(SHAREPREF_OPEN_CHANNELID, data);
	}


	/**
	 * ChannelIdをPreferenceから削除するメソッド
	 */
	public void deleteSharedOpenChannelId() {
		deleteArray(SHAREPREF_OPEN_CHANNELID);
	}

	/**
	 * weloveのアクセストークンをsetする
	 * @param token アクセストークン
	 */
	public void setWolAccessToken(String token) {
		ArrayList<String> accessTokens = new ArrayList<>();
		accessTokens.add(token);
		// The token must not contain a comma, since getArray would split it and getWolAccessToken
		// would return only the part before the first comma.
		saveArray(SHAREPREF_WOL_ACCESS_TOKEN, accessTokens);
	}

	/**
	 * preferenceからweloveのアクセストークンを取得する
	 * @return アクセストークン
	 */
	public String getWolAccessToken() {
		ArrayList<String> accessTokens = getArray(SHAREPREF_WOL_ACCESS_TOKEN);
		// getArray never returns an empty list; with nothing saved its one item is "".
		if (accessTokens.get(0).length() > 0) {
			return accessTokens.get(0);
		} else {
			return null;
		}
	}

	/**
	 * preferenceからアクセストークンを削除する
	 */
	public void deleteWolAccessToken() {
		deleteArray(SHAREPREF_WOL_ACCESS_TOKEN);
	}

	/**
	 * ArrayListをカンマ区切りの文字列としてSharedPreferenceに保存するメソッド
	 * @param key
	 * @param array
	 */
	private void saveArray(String key, ArrayList<String> array ){
		StringBuffer saveString = new StringBuffer("");
		for (String value: array) {
			// Joins with commas and trims the last one: [a, b] is saved as "a,b", and an empty
			// list is saved as "", which getArray reads back as [""].
			saveString.append(value + ",");
		}

		String preferenceString = saveString.toString();
		if (preferenceString.length() > 0) {
			preferenceString = preferenceString.substring(0,preferenceString.length() - 1);
		}

		SharedPreferences prefs = context.getSharedPreferences(SHAREPREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously and blocks the calling thread until the file is written.
		prefs.edit().putString(key, preferenceString).commit();
	}



	/**
	 * APP保存領域からArrayListを取得するメソッド
	 * @param key
	 * @return
	 */
	private ArrayList<String> getArray(String key){
		SharedPreferences prefs = AppPreference.context.getSharedPreferences(SHAREPREF_NAME, Context.MODE_PRIVATE);
		String preferenceString = prefs.getString(key,"");
		ArrayList<String> list = new ArrayList<>();

		// A missing key and a stored "" both give the one-item list [""].
		if(preferenceString == null || preferenceString.length() == 0){
			list.add("");
		}else{
			// split drops trailing empty strings, so "a,b," reads back as [a, b], while "a,,b"
			// keeps its empty middle item.
			String[] datas = preferenceString.split(",");
			for (int i = 0; i < datas.length; i++) {
				list.add(preferenceString.split(",")[i]);
			}
		}

		return list;
	}

	/**
	 * APP保存領域から保存されたkeyを削除するメソッド
	 * @param key
	 */
	private void deleteArray(String key){
		SharedPreferences prefs = context.getSharedPreferences(SHAREPREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(key).commit();
	}


}
