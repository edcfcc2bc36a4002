/*
 * Holds one video's metadata parsed from server JSON. createFromList builds it in three stages:
 * the required id, then the basic and auth fields, then the main_channel block with fallback
 * values. createFromDetail reads the same fields from its "info" object and adds the movie URL and
 * alert text. Numeric fields arrive as strings and are parsed to int. The getters return stored
 * values; getDurationText formats seconds as minutes and seconds, and getPlayerType maps the type
 * code to a PlayerConst player type.
 */
package jp.zalsatia.vr;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.player.PlayerConst;

import org.json.JSONException;
import org.json.JSONObject;

public class Content {

    private String id;

    private String title;

    private String description;

    private String thumbnail;

    private String pvr;

    private int supply;

    private int duration;

    private String type;

    private int format;

    private int limit;

    private int playCount;

    private int fishEyeFov;

    private String moviePath;

    private String authType;

    private String authUrl;

    private boolean assined;

    private boolean authInfoNull;

    private String mainChannelId;

    private String mainChannelTitle;

    private String mainChannelDescription;

    private String mainChannelExplain;

    private String mainChannelIconUrl;

    private String alert;


    // コンストラクタ
    public Content(String id_) {
        id = id_;
    }

    /**
     * Returns null when "info" is missing, or when createFromList returns null, because
     * result.moviePath then throws a NullPointerException that the general catch absorbs. If "url"
     * or "alert" is missing, the partly filled object is still returned with the unread fields
     * null.
     */
    public static Content createFromDetail(JSONObject json) {

        Content result = null;
        try {
            JSONObject info = json.getJSONObject("info");
            result = Content.createFromList(info);
            result.moviePath = json.getString("url");
            result.alert = json.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //
    //  from json list
    //
    public static Content createFromList(JSONObject json) {

        Content result = null;
        try {
            // 動画ID
            String id = json.getString("id");

            result = new Content(id);
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
        // Fields are read in order, and the first missing key stops this block, leaving later
        // fields at their defaults. Without "type", for example, format, playCount, duration and
        // all auth fields stay unset and authInfoNull stays false. Integer.parseInt throws
        // NumberFormatException on non-numeric text, which is not caught here.
        try {
            result.title = json.getString("title");
            result.description = json.getString("description");
            result.thumbnail = json.getString("thumbnail");
            result.pvr = json.getString("pvr");
            result.supply = Integer.parseInt(json.getString("supply"));
            result.limit = Integer.parseInt(json.getString("limit"));
            result.type = json.getString("type");
            result.format = Integer.parseInt(json.getString("format"));
            result.playCount = Integer.parseInt(json.getString("pv"));

            // duration is optional; when absent it stays 0, which getDurationText shows as 00:00.
            if (json.has("duration")) {
                result.duration = Integer.parseInt(json.getString("duration"));
            }

            Logger.d("<Content>:authinfo null判定：" + json.isNull("authinfo"));
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // means there is no auth info.
            if (json.isNull("authinfo") == false) {
                JSONObject authinfo = json.getJSONObject("authinfo");
                Logger.d("<Content>:authinfo" + authinfo);
                result.authType = authinfo.getString("type");
                // assigned is read as a string. Boolean.parseBoolean returns true only for "true"
                // in any letter case, so any other text gives false.
                result.assined = Boolean.parseBoolean(authinfo.getString("assigned"));
                result.authUrl = authinfo.getString("url");
                Logger.d("<Content> authurl情報:" + result.authUrl);
            }

            result.authInfoNull = json.isNull("authinfo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // A missing "main_channel" object lands in the catch, which fills the same defaults as
            // the absent-key branches. mainChannelIconUrl has no default and stays null.
            JSONObject channel = json.getJSONObject("main_channel");

            if (channel.has("channel_id")) {
                result.mainChannelId = channel.getString("channel_id");
            } else {
                result.mainChannelId = "0";
            }
            if (channel.has("name")) {
                result.mainChannelTitle = channel.getString("name");
            } else {
                result.mainChannelTitle = "該当チャンネル無し";
            }
            if (channel.has("description")) {
                result.mainChannelDescription = channel.getString("description");
            } else {
                result.mainChannelDescription = "";
            }
            if (channel.has("explain")) {
                result.mainChannelExplain = channel.getString("explain");
            } else {
                result.mainChannelExplain = "";
            }
            if (channel.has("icon_url")) {
                result.mainChannelIconUrl = channel.getString("icon_url");
            }

        } catch (JSONException e1) {
            result.mainChannelId = "0";
            result.mainChannelTitle = "該当チャンネル無し";
            result.mainChannelDescription = "";
            result.mainChannelExplain = "";
            e1.printStackTrace();
        }
        return result;
    }

    //
    // id取得
    //
    public String getId() {
        return id;
    }
    //
    // 動画のパス取得
    //
    public String getMoviePath() {
        return this.moviePath;
    }

    //
    // タイトル取得
    //
    public String getTitle()
    {
        return title;
    }

    //
    // 説明文取得
    //
    public String getDescription()
    {
        return description;
    }


    public int getDuration(){
        return this.duration;
    }

    //
    // 動画の時間
    //
    public String getDurationText(){
        // Minutes are not capped at 59: 2004 seconds gives 33:24 and 3700 gives 61:40. Zero or
        // negative durations give 00:00.
        if (this.duration > 0){
            // 33:24のような
            int m = this.duration / 60;
            int s = this.duration % 60;

            return String.format("%02d", m) + ":" + String.format("%02d", s);
        }
        else{
            return "00:00";
        }
    }

    //
    // サムネイル取得
    //
    public String getThumbnail(){
        return thumbnail;
    }

    //
    // 動画フォーマット取得
    //
    public int getMovieFormat()
    {
        return format;
    }

    //
    // Getting the movie type
    //
    public int getPlayerType() {
        // Codes 1, 2 and 4 map to the panorama player and 3 and 5 to the PCE player. Code 6 falls
        // through with every other code to -1.
        switch (type) {
            case "1":
                // 3d
                return PlayerConst.PLAYER_TYPE_PANORAMA;
            case "2":
                // panorama
                return PlayerConst.PLAYER_TYPE_PANORAMA;
            case "3":
                // fish eye フィッシュレンズ
                return PlayerConst.PLAYER_TYPE_PCE;
            case "4":
                // 3d upload
                return PlayerConst.PLAYER_TYPE_PANORAMA;
            case "5":
                // ダブルフィッシュレンズ
                return PlayerConst.PLAYER_TYPE_PCE;
            case "6":
                // VIOSO
            default:
                return -1;
        }
    }

    //
    // Getting fish eye fov
    //
    public int getFishEyeFov() {
        return this.fishEyeFov;
    }


    //
    // 視聴回数を取得する
    //
    public int getPlayCount() {
        return playCount;
    }

    //
    // authinfoのnull判定取得
    //
    public Boolean getAuthInfoNull() {
        // Logs on every call. The value is true only when parsing reached the authinfo check and
        // found the key missing or null.
        Logger.d("authInfoNullの結果" + authInfoNull);
        return authInfoNull;
    }

    //
    // authtype取得
    //
    public String getAuthType() {
        return authType;
    }

    //
    // assined取得
    //
    public Boolean getAssined() {
        return assined;
    }

    //
    // authurl取得
    //
    public String getAuthUrl() {
        return authUrl;
    }

    public String getMainChannelId() {
        return mainChannelId;
    }

    public String getMainChannelTitle() {
        return mainChannelTitle;
    }

    public String getMainChannelDescription() {
        return mainChannelDescription;
    }

    public String getMainChannelExplain() {
        return mainChannelExplain;
    }

    public String getMainChannelIconUrl() {
        return mainChannelIconUrl;
    }

    public int getSupply() {
        return supply;
    }
}
