/*
 * Runs the launch screen: it shows the app version, waits 800 ms, calls the initialize API, stores
 * the returned access token, and makes sure storage and phone-state permissions are granted before
 * routing onward. Requests that need the user finish in onRequestPermissionsResult, so goNext is
 * reached either directly from the API callback or from that result. goNext picks the next screen
 * from the launching URI, which parseSchemeUrl turns into a player setup, a movie id or a channel
 * id. Without one, it reopens the channel saved in AppPreference or falls back to the content
 * list.
 */
package jp.zalsatia.vr;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import jp.dalrezo.sdk.Env;
import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppGetContentDetail;
import jp.dalrezo.sdk.cms.ApiAppInitialize;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.cms.DalrezoApi;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.util.ConnectionBase;

import org.json.JSONException;
import org.json.JSONObject;

public class OpeningActivity extends BaseActivity {

    /**
     * Prefix stripped from deep-link URIs before parsing; URIs without it are parsed unchanged.
     */
    private static final String APP_SCHEME = "zalsatia.vr://";

    /**
     * Marks a URI that produced no usable target. goNext compares against this exact constant by
     * reference.
     */
    private static final String APP_SCHEME_TYPE_NONE = "";
    private static final String APP_SCHEME_TYPE_MOVIE_ID = "movie_id";
    private static final String APP_SCHEME_TYPE_URL = "url";
    private static final String APP_SCHEME_TYPE_CHANNEL_ID = "channel_id";

    /**
     * Result of parsing one launch URI, where schemeType says whether channelId or playerData is
     * filled. It starts as the none marker and stays so when a movie_id or channel_id link carries
     * no value.
     */
    private class ParseData{
        public String schemeType = APP_SCHEME_TYPE_NONE;
        public String channelId = null;
        public MoviePlayerData playerData = new MoviePlayerData();
    }

    /**
     * Reference to this activity for anonymous listeners and dialogs, where this names the
     * listener instead.
     */
    private OpeningActivity self;

    private AppPreference appPreference;

    /**
     * List read from AppPreference; goNext treats index 1 as the channel id to reopen when the app
     * starts without a deep link.
     */
    private ArrayList<String> OpenChannelId = new ArrayList<>();

    ArrayList<Object> items;

    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before initApplication runs, so the SDK calls made from this screen see the debug
        // flag off.
        Env.DEBUG = false;

        setContentView(R.layout.activity_opening);

        self = this;

        String versionName = "";
        // A missing package only leaves the version label unset; startup continues.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.version)).setText("version "+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Created on the main thread, so the delayed initialization also runs there, 800 ms after
        // the layout is shown.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initApplication();
            }
        }, 800);
    }

    private void initApplication() {
        ApiAppInitialize initApi = new ApiAppInitialize(getApplicationContext(), new ConnectionListener() {
            @Override
            public void onCompleted(ConnectionBase.ResultSet result) {
                // The token is stored before any later API call, such as the content detail
                // request in goNext, is made.
                DalrezoApi.setAccessToken(result.getData("/result/access_token"));
                Logger.d("<OpeningActivity:initApplication:onCompleted> DalrezoApi.accessToken:"+ result.getData("/result/access_token"));
                // the phone state permission is only asked for once storage is granted
                if (requestStoragePermission() && requestPhoneStatePermission()) {
                    goNext();
                }
            }

            @Override
            public void onFailed(ConnectionBase.ResultSet result) {
                // On failure only an error dialog is shown, and goNext is never reached.
                Util.showNetworkErrorDialog(self);
            }
        });
        initApi.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes must match the ones the two request methods pass to requestPermissions,
        // which define the same values locally.
        final int PERMISSIONS_REQUEST_CODE_DISPLAY_DIALOGS = 1;
        final int PERMISSIONS_REQUEST_CODE_PHONE_STATE = 2;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_DISPLAY_DIALOGS:
                // When storage is granted, the flow moves on to the phone-state step, which calls
                // goNext at once if that permission is already held and otherwise waits for its
                // own result. A denial, or an empty result from a cancelled request, closes the
                // screen.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (requestPhoneStatePermission()) {
                        goNext();
                    }
                } else {
                    finish();
                }
                break;
            case PERMISSIONS_REQUEST_CODE_PHONE_STATE:
                Logger.d("OpeningActivity onRequestPermissionsResult PhoneState");
                // goNext runs whether phone state was granted or not; only the storage result can
                // end the screen.
                goNext();
                break;
        }
    }

    /**
     * Returns true only if write access to external storage is already granted. Otherwise it
     * starts the request, showing an explanation dialog first when the system says a rationale is
     * due. It then returns false, so the caller waits for onRequestPermissionsResult with code 1.
     */
    private boolean requestStoragePermission() {
        final int PERMISSIONS_REQUEST_CODE_DISPLAY_DIALOGS = 1;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog must be built on the UI thread; runOnUiThread runs it at once if
                // already there and posts it otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(self)
                                .setTitle("パーミッションの追加説明")
                                .setMessage("品質向上のため、ログファイルをストレージに一時的に保持します。")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(
                                                OpeningActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                PERMISSIONS_REQUEST_CODE_DISPLAY_DIALOGS);
                                    }
                                }).create().show();
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_CODE_DISPLAY_DIALOGS);
            }
            return false;
        }
        return true;
    }

    /**
     * Same pattern as the storage check, for reading phone state, with request code 2; a false
     * return means the result will arrive later.
     */
    private boolean requestPhoneStatePermission() {
        final int PERMISSIONS_REQUEST_CODE_PHONE_STATE = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(self)
                                .setTitle("パーミッションの追加説明")
                                .setMessage("着信時に動画を停止させるために必要です")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(
                                                OpeningActivity.this,
                                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                                PERMISSIONS_REQUEST_CODE_PHONE_STATE);
                                    }
                                }).create().show();
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_REQUEST_CODE_PHONE_STATE);
            }
            return false;
        }
        return true;
    }

    private void goNext() {

        Logger.d("OpeningActivity goNext");
        // The launch intent's data is the deep-link URI. A normal start from the launcher has none
        // and skips parsing.
        Intent intent = getIntent();
        intent.getAction();
        Uri data = intent.getData();
        ParseData p = null;
        if (data != null) {
            p = parseSchemeUrl(data);
        }

        if (p == null || p.schemeType == APP_SCHEME_TYPE_NONE) {
            appPreference = new AppPreference(getApplicationContext());
            OpenChannelId = appPreference.getSharedOpenChannelId();
            Logger.d("debug:OpeningActivity チャンネルID:" + OpenChannelId);
            Logger.d("debug:OpeningActivity:" + OpenChannelId.size());
            // Size is checked first so get(1) cannot throw, and an empty second entry counts as no
            // saved channel. Example: a saved list whose second entry is a channel id opens that
            // channel's content list.
            if ((OpenChannelId.size() > 1) &&
                    (!(OpenChannelId.get(1).isEmpty()))) {

                Logger.d("debug:OpeningActivity チャンネルID :" + OpenChannelId.get(1));

                Intent channelList = new Intent(getApplicationContext(), ChannelContentListActivity.class);
                channelList.putExtra(ChannelContentListActivity.INTENT_CHANNELID_NAME, OpenChannelId.get(1));
                startActivity(channelList);
                // finish() removes the launch screen, so Back from the next screen does not return
                // here; return stops the method at this point.
                finish();
                return;

            } else {


                intent = new Intent(getApplicationContext(), ContentListActivity.class);
                startActivity(intent);
                finish();
            }
        }
        else {
            MoviePlayerData playerData = p.playerData;
            String schemeType = p.schemeType;
            // get movieId of content from movie detail API when intent type is movie_id.
            if (schemeType.equals(APP_SCHEME_TYPE_MOVIE_ID)) {
                // Fetches the detail by movie id so goPlayer receives a full Content. The launch
                // screen closes only after goPlayer. A null Content or unparsable JSON shows an
                // error dialog instead.
                ApiAppGetContentDetail gcd = new ApiAppGetContentDetail(
                        new ConnectionListener() {
                            @Override
                            public void onCompleted(ConnectionBase.ResultSet resultSet) {
                                try {
                                    JSONObject jsonObject = new JSONObject(resultSet.getResultBody());
                                    Content content = Content.createFromDetail(jsonObject.getJSONObject("detail"));
                                    if (content == null) {
                                        Util.showSetErrorDialog(self, "エラー", "コンテンツの取得に失敗しました。アプリを終了します。", true);
                                        return;
                                    }
                                    goPlayer(content);
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Util.showSetErrorDialog(self, "エラー", "コンテンツの取得に失敗しました。アプリを終了します。", true);
                                }
                            }

                            @Override
                            public void onFailed(ConnectionBase.ResultSet resultSet) {

                            }
                        });
                gcd.setData(playerData.movieId);
                gcd.execute();
            }
            // open the channel content list when intent type is channel_id.
            else if (schemeType.equals(APP_SCHEME_TYPE_CHANNEL_ID)) {
                Intent channelIntent = new Intent(getApplicationContext(), ChannelContentListActivity.class);
                channelIntent.putExtra(ChannelContentListActivity.INTENT_CHANNELID_NAME, p.channelId);
                // Flags the launch as coming from a URI scheme, alongside the channel id parsed
                // from it.
                channelIntent.putExtra(ChannelContentListActivity.INTENT_SCHEME, true);
                Logger.d("debug:スキーム起動でのチャンネル表示へ移行!!");
                channelIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(channelIntent);
                finish();
            }
            // jump to player activity
            else if (schemeType.equals(APP_SCHEME_TYPE_URL))
            {
                // The playerData filled by parseSchemeUrl, including moviePath and player type, is
                // passed whole under INTENT_PLAYERDATA_NAME.
                Intent playerIntent = new Intent(getApplicationContext(), SimplePlayerActivity.class);
                playerIntent.putExtra(SimplePlayerActivity.INTENT_PLAYERDATA_NAME, playerData);
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Logger.d("debug:URLでスキーム起動");
                startActivity(playerIntent);
                finish();
            }
            else {
                Intent playerIntent = new Intent(getApplicationContext(), SimplePlayerActivity.class);
                playerIntent.putExtra(SimplePlayerActivity.INTENT_PLAYERDATA_NAME, playerData);
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(playerIntent);
                finish();
            }


        }
    }

    /**
     * Turns a launch URI into a ParseData. After decoding and stripping the app scheme, the first
     * match decides the type: any text containing url, then movie_id, then channel_id. Anything
     * else is taken whole as a movie path. So a link containing both url and movie_id is parsed as
     * a url link.
     */
    private ParseData parseSchemeUrl(Uri uri) {
        ParseData res = new ParseData();
        MoviePlayerData playerData = res.playerData;
        String cut = uri.toString();
        Logger.i("uri ="+cut);
        try {
            // If decoding fails because of an unsupported charset or a malformed percent escape,
            // the raw URI text is parsed instead.
            cut = URLDecoder.decode(cut,"Shift-JIS");
        } catch (UnsupportedEncodingException e) {

        } catch (IllegalArgumentException e) {

        }
        // Removes the scheme wherever it occurs; a URI without it is left as it was.
        cut = cut.replace(APP_SCHEME, "");
        // parse url type

        if (cut.contains("url")) {
            res.schemeType = APP_SCHEME_TYPE_URL;
            // Defaults for a url link are a panorama player, equirectangular format and a fisheye
            // FOV of 0. Each is replaced only by a matching key below.
            playerData.playerType = PlayerConst.PLAYER_TYPE_PANORAMA;
            playerData.movieFormat = PlayerConst.MOVIE_FORMAT_EQUIRECTANGLER;
            playerData.fishEyeFov = 0;
            String[] strList = cut.split("&");
            for (int ii = 0; ii < strList.length; ii++) {
                String[] tmp = strList[ii].split("=", 2);
                // A piece without =, such as the empty piece between &&, is skipped.
                if (tmp.length < 2) {
                    continue;
                }
                if (tmp[0].equals("url")) {
                    playerData.moviePath = tmp[1];
                } else if (tmp[0].equals("cho")) {
                    // Both cho and cinema set playerType, so whichever comes later in the URI
                    // wins. For example, cinema=2&cho=1 ends with PCE.
                    if (tmp[1].equals("1")) {
                        playerData.playerType = PlayerConst.PLAYER_TYPE_PCE;
                    } else {
                        playerData.playerType = PlayerConst.PLAYER_TYPE_PANORAMA;
                    }
                } else if (tmp[0].equals("cinema")) {
                    if (tmp[1].equals("1")) {
                        playerData.playerType = PlayerConst.PLAYER_TYPE_CINEMA;
                    } else if (tmp[1].equals("2")) {
                        playerData.playerType = PlayerConst.PLAYER_TYPE_WIDE_TRAPEZOID;
                    } else if (tmp[1].equals("3")) {
                        playerData.playerType = PlayerConst.PLAYER_TYPE_WIDE_CYLINDER;
                    } else {
                        playerData.playerType = PlayerConst.PLAYER_TYPE_PANORAMA;
                    }
                } else if (tmp[0].equals("mf")) {
                    try {
                        // A non-numeric value is ignored, keeping the default or any earlier
                        // value.
                        playerData.movieFormat = Integer.parseInt(tmp[1]);
                    } catch (Exception e) {
                    }
                } else if (tmp[0].equals("ff")) {
                    try {
                        playerData.fishEyeFov = Integer.parseInt(tmp[1]);
                    } catch (Exception e) {
                    }
                } else if (tmp[0].equals("bg")) {
                    try {
                        playerData.cinemaBgNo = Integer.parseInt(tmp[1]);
                    } catch (NumberFormatException e) {
                    }
                } else if (tmp[0].equals("csp")) {
                    try {
                        playerData.cinemaScreenPos = Integer.parseInt(tmp[1]);
                    } catch (NumberFormatException e) {
                    }
                } else if (tmp[0].equals("wa")) {
                    try {
                        playerData.cinemaWingAngle = Integer.parseInt(tmp[1]);
                    } catch (NumberFormatException e) {
                    }
                } else if (tmp[0].equals("csd")) {
                    try {
                        playerData.cinemaCylinderSectorDeg = Integer.parseInt(tmp[1]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } else if (cut.contains(APP_SCHEME_TYPE_MOVIE_ID)) {
            // Only the text between the first and second = is kept: movie_id=123 gives 123. A bare
            // movie_id leaves the type as none.
            String[] strList = cut.split("=");
            if (strList.length > 1) {
                res.schemeType = APP_SCHEME_TYPE_MOVIE_ID;
                Logger.d("id起動："+strList[1]);
                playerData.movieId = strList[1];
            }
        }
        else if (cut.contains(APP_SCHEME_TYPE_CHANNEL_ID)){
            // channel_id=abc gives channel id abc. Without a value the type stays none, and goNext
            // uses the saved channel instead.
            String[] strList = cut.split("=");
            if (strList.length > 1) {
                res.schemeType = APP_SCHEME_TYPE_CHANNEL_ID;
                res.channelId = strList[1];
            }
        }
        else {
            res.schemeType = APP_SCHEME_TYPE_URL;
            Logger.d("mime起動："+cut);
            playerData.moviePath = cut;
        }
        Logger.d("Scheme起動："+playerData.moviePath);
        return  res;
    }
}
