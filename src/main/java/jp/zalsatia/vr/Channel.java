/*
 * Holds one channel and builds it from JSON through three factories. createFromList parses an
 * entry of the channel list. createFromDetail parses the "info" object of a detail response, and
 * create then adds "detail", "theme" and "alert" from the outer object. Each factory catches every
 * exception. It returns null when "id" is missing and a partly filled Channel when a later field
 * fails. isLocked combines authType and the assigned flag to decide the lock state.
 */
package jp.zalsatia.vr;

import jp.dalrezo.sdk.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {

    // プレイリストID
    private String id;

    // プレイリスト名
    private String playlistName;

    // プレイリストの説明文
    private String description;

    // サムネイルのURL
    private String thumbnail;

    // 投影方式
    private String pvr;

    // 認証種別
    private String authType;

    // アンロック済＝＞true
    private boolean assined;

    // 認証に使う外部APIサーバーのURL
    private String authurl;

    // null=true は認証のないもののみ
    private boolean authInfoNull;

    // iconのURL
    private String iconUrl;

    // 解除日
    private String openAt;

    // 閉鎖日
    private String closeAt;

    // 詳細ページURL
    private String detail;

    // 詳細ページのテーマ
    private String theme;

    // アラート文
    private String alert;


    /**
     * openAt, closeAt, detail, theme and alert stay null, and authInfoNull is taken as given
     * rather than derived from authType.
     */
    public Channel(String id, String playlistName, String description, String thumbnail, String pvr, boolean authInfoNull, String authtype, boolean assigned, String authUrl,String iconurl) {
        this.id = id;
        this.playlistName = playlistName;
        this.description = description;
        this.thumbnail = thumbnail;
        this.pvr = pvr;
        this.authInfoNull = authInfoNull;
        this.authType = authtype;
        this.assined = assigned;
        this.authurl = authUrl;
        this.iconUrl = iconurl;
    }

    // チャンネルIDのみ持っているコンストラクタ
    public Channel(String id){
        // All other fields keep their defaults, null strings and false booleans, so isLocked
        // returns false until authType is set.
        this.id = id;
    }

    /**
     * チャンネル詳細情報用のJSONパースメソッド
     *
     * @param target
     * @return
     */
    public static Channel create(JSONObject target) {
        Channel result = null;
        try {
            // A missing "info" leaves result null. If "info" lacks "id", createFromDetail returns
            // null and the next line throws NullPointerException, which is caught, so create
            // returns null. A missing "detail", "theme" or "alert" returns the Channel with that
            // field and the later ones null.
            result = createFromDetail(target.getJSONObject("info"));
            result.detail = target.getString("detail");
            result.theme = target.getString("theme");
            result.alert = target.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * チャンネルリスト用のJSONパースメソッド
     *
     * @param target
     * @return
     */
    public static Channel createFromList(JSONObject target) {
        Channel result = null;
        try {
            String id = target.getString("id");
            result = new Channel(id);

            result.playlistName = target.getString("title");
            result.description = target.getString("description");
            result.thumbnail = target.getString("thumbnail");
            result.pvr = target.getString("pvr");
            // has is false only for an absent key, so a present "icon" is always read with
            // getString; only an absent one uses the fixed default URL.
            if (target.has("icon")) {
                result.iconUrl = target.getString("icon");
            } else {
                result.iconUrl = "https://assets.example/header_thumbnail/ico_channel.png";
            }
            boolean authinfoFlag = target.isNull("authinfo");
            Logger.d("<MenuFragment>:authInfo判定" + authinfoFlag);
            // isNull is true for an absent key and for JSON null; either way authType stays null
            // and the channel counts as unlocked.
            if (!target.isNull("authinfo")) {
                JSONObject authinfo = target.getJSONObject("authinfo");
                Logger.d("<MenuFragment>:channel authinfo" + authinfo);
                result.authType = authinfo.getString("type");
                // In a list entry "assigned" is read as a JSON boolean, while createFromDetail
                // reads it as a string and parses it.
                result.assined = authinfo.getBoolean("assigned");
                result.authurl = authinfo.getString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // List entries never set authInfoNull or openAt, so getAuthInfoNull returns false for them
        // even when "authinfo" is null.
        return result;
    }

    /**
     * チャンネル詳細情報用のJSONコンバートメソッド
     *
     * @param target
     * @return
     */
    public static Channel createFromDetail(JSONObject target) {
        Channel result = null;
        try {
            String id = target.getString("id");
            result = new Channel(id);

            result.playlistName = target.getString("title");
            result.description = target.getString("description");
            result.thumbnail = target.getString("thumbnail");
            result.pvr = target.getString("pvr");
            // If "open_at" is missing, the exception skips the icon, authinfo and authInfoNull
            // steps, and the Channel is returned with only id, title, description, thumbnail and
            // pvr set.
            result.openAt = target.getString("open_at");

            if (target.has("icon")) {
                result.iconUrl = target.getString("icon");
            } else {
                result.iconUrl = "https://assets.example/header_thumbnail/ico_channel.png";
            }
            Logger.d("<Channel> authInfo判定：" + target.isNull("authinfo"));
            if (!target.isNull("authinfo")) {
                JSONObject authinfo = target.getJSONObject("authinfo");
                Logger.d("<Channel> authinfo情報:" + authinfo);
                result.authType = authinfo.getString("type");

                // parseBoolean is true only for "true", in any case; "1" or a missing value gives
                // false, so a channel with an auth type stays locked.
                result.assined = Boolean.parseBoolean(authinfo.getString("assigned"));
                result.authurl = authinfo.getString("url");
                Logger.d("<Channel> authurl情報:" + result.authurl);
            }
            // Set last, so any earlier exception leaves it false even when "authinfo" is null.
            result.authInfoNull = target.isNull("authinfo");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * チャンネルIDのゲッター
     *
     * @return チャンネルID
     */
    public String getId() {
        return id;
    }

    /**
     * チャンネルIDの文字列取得メソッド
     *
     * @return チャンネルID
     */
    public String getIdByString() {
        // With a null id, String.valueOf returns the text "null" rather than null.
        return String.valueOf(id);
    }

    /**
     * チャンネル名のゲッター
     *
     * @return チャンネル名
     */
    public String getChannelName() {
        return playlistName;
    }


    /**
     * ストーリーの説明文のゲッター
     *
     * @return ストーリーの説明文
     */
    public String getDescription() {
        return description;
    }

    /**
     * ロック状態を判定するメソッド
     *
     * @return true => ロック済み
     */
    public boolean isLocked() {
        // For example, authType "api" with assigned false is locked, and a null or unlisted
        // authType is unlocked whatever assigned holds.
        boolean result = false;

        if (authType != null) {
            //認証
            if ("common".equals(authType) || "individual".equals(authType) || "api".equals(authType)) {
                //assignedがfalseだったらロック
                result = !assined;
            }
        }

        return result;
    }

    /**
     * サムネURLのゲッター
     *
     * @return サムネURL
     */
    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * 投影方式のゲッター
     *
     * @return 投影方式
     */
    public String getPvr() {
        return pvr;
    }

    /**
     * 認証情報(トークン等)の有無を取得する
     *
     * @return
     */
    public Boolean getAuthInfoNull() {
        // Autoboxed from the primitive field, so it is never null; it is false unless set by the
        // full constructor or by createFromDetail.
        return authInfoNull;
    }

    /**
     * 認証種別を取得する
     *
     * @return authType
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * アンロック済＝＞true　未アンロック＝＞false　を取得する。
     *
     * @return assined
     */
    public Boolean getAssined() {
        return assined;
    }

    /**
     * 認証のために使う外部URLを取得
     *
     * @return 外部URL
     */
    public String getAuthurl() {
        return authurl;
    }

    /**
     * チャンネルIconのURLを取得する
     * @return URL
     */
    public String getIconUrl(){return  iconUrl;}
}
