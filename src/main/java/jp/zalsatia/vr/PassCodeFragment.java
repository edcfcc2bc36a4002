/*
 * Shows a passcode popup over a background layer and, when OK is pressed with a passcode of 1 to
 * 20 non-blank characters, first signs in with the address and passcode through ExternalAPISender,
 * then checks the passcode with ApiAppApprovalPasscode. The caller sets the fragment up through
 * its setters before it is shown: type selects channel ("ch") or content ("c") handling, and
 * channel, content, scheme, id and authUrl feed the request and the success step. On success the
 * popup is hidden on the main thread. For a channel opened through a scheme, the channel id is
 * added to the open channel list in AppPreference; for content, the activity's goPlayer starts
 * playback. Failures open an error dialog through Util.
 */
package jp.zalsatia.vr;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppApprovalPasscode;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.util.ConnectionBase;

public class PassCodeFragment extends Fragment implements View.OnTouchListener {


    private EditText addressText; //アドレス入力欄
    private EditText passcodeText; //パスコード入力欄
    private Button passcodeSender;//OKボタン
    private Button passcodeCancel;//キャンセルボタン
    private RelativeLayout passcodeView;//ポップアップ全体のViewGroup
    private FrameLayout passcodeBackground;//ポップアップ背景
    private InputMethodManager inputMethodManager;
    private Content content;

    /**
     * Index passed in by the list screen; the constructor sets -1, and the content success branch
     * treats a value of 0 or more as opened from the main list.
     */
    private int adapter_num;
    /**
     * Chooses request and success handling: "ch" for a channel, "c" for content; with any other
     * value a successful check hides nothing and opens nothing.
     */
    private String type = ""; //コンテンツかチャンネルか
    private Channel channel;
    /**
     * Sent with the passcode; for "ch" both this and id are overwritten from channel in
     * authenticate, so setId and setAuthUrl only matter for other types.
     */
    private String authUrl; //コンテンツかチャンネルのAUTH URL

    private String id = ""; //チャンネルもしくはコンテンツのID
    /**
     * Unboxed in the channel success branch, so it has to be set through setScheme before a
     * channel passcode succeeds.
     */
    private Boolean scheme;

    private MoviePlayerData moviePlayerData;

    /**
     * Replaced by the list read from AppPreference on a scheme channel success; the empty list
     * made by the constructor is never saved itself.
     */
    private ArrayList<String> OpenChannelId;
    private AppPreference appPreference;

    private ContentListAdapter contentListAdapter;
    private ChannelContentListAdapter channelContentListAdapter;

    public PassCodeFragment()
    {
        adapter_num = -1;
        authUrl="";

        OpenChannelId = new ArrayList<String>();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null root, the layout_ attributes on the layout's root element are not applied;
        // the framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_passcode, null);

        initPasscode(view);

        return view;
    }
    private void initPasscode(View view)
    {
        addressText = (EditText) view.findViewById(R.id.address_editText);
        passcodeText = (EditText) view.findViewById(R.id.passcode_editText);
        passcodeSender = (Button) view.findViewById(R.id.passcode_sender);
        passcodeCancel = (Button) view.findViewById(R.id.passcode_cancel);
        passcodeView = (RelativeLayout) view.findViewById(R.id.passcode_view);
        passcodeBackground = (FrameLayout) view.findViewById(R.id.passcode_bg);

        inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);


        // Only the background gets this listener; onTouch consumes its touches so they do not
        // reach the screen beneath the popup.
        passcodeBackground.setOnTouchListener(this);

        passcodeSender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("debug: PassCodeFragment OK push");
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Validation looks only at the passcode field; the address is sent as typed, even
                // when empty.
                if(checkValidate())
                {
                    externalLogin();
                }
                else
                {
                    Logger.d("debug:PassCodeFragment error");
                    Toast.makeText(v.getContext(), "パスワード入力方法が不正です", Toast.LENGTH_SHORT).show();
                }

            }
        });

        passcodeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // For a channel the hosting activity is also finished; in either case the popup is
                // hidden after 500 ms.
                if(type.equals("ch")){ //コンテンツリスト画面の時
                    getActivity().finish();
                }
                // A Handler made without a looper binds to the click thread's looper, the UI
                // thread, so the delayed hide runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //BGとViewを隠す
                        passcodeBackground.setVisibility(View.INVISIBLE);
                        passcodeView.setVisibility(View.INVISIBLE);
                    }
                }, 500);
            }
        });

    }

    /**
     * 空文字・文字数チェック
     **/
    private boolean checkValidate(){
        // Trims both ends before counting: "  ab  " counts as 2 and passes, while 21 or more
        // characters, or only spaces, fail. The untrimmed text is what gets sent.
        if(this.passcodeText.getText().toString().trim().length() > 0 && this.passcodeText.getText().toString().trim().length() <= 20){
            return true;
        }else{
            return false;
        }
    }

    private void authenticate(){
        // Read again here rather than passed in, so it is whatever the field holds when the
        // external login completes.
        String passcode = passcodeText.getText().toString();

        Logger.d("debug:PassCodeFragmentで入力された文字数:" + passcode.length());
        Logger.d("debug:PassCodeを使って、API確認を開始（ApiAppPasscodeを呼ぶ）");
        final ApiAppApprovalPasscode apiAppPasscode = new ApiAppApprovalPasscode(new ConnectionListener() {
            @Override
            public void onCompleted(ConnectionBase.ResultSet resultSet) {
                // A missing /status/code is handled as a network error, 0 as success, and any
                // other number as a wrong passcode with the server's /status/message appended.
                final String code = resultSet.getData("/status/code");
                if (code != null) {
                    int code_int = Integer.parseInt(code);
                    final String message = resultSet.getData("/status/message");
                    if (code_int == 0) {
                        Logger.d("パスコードが認証できたため、チャンネルもしくはコンテンツを表示");
                        // Posted to the main looper so the visibility changes and activity calls
                        // run on the UI thread, whichever thread delivers onCompleted.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                switch (type) {
                                    case "ch":
                                        //BGとViewを隠す
                                        passcodeBackground.setVisibility(View.INVISIBLE);
                                        passcodeView.setVisibility(View.INVISIBLE);

                                        if (scheme) { //SchemeからOpeningActivity経由でPassCodeを出したパターン
                                            Logger.d("debug:Scheme判定がTrueのため、値保存開始");

                                            // The stored list is read fresh, the channel id
                                            // appended and the whole list written back, so ids
                                            // saved by earlier successes are kept.
                                            appPreference = new AppPreference(getActivity().getApplicationContext());
                                            OpenChannelId = appPreference.getSharedOpenChannelId();

                                            Logger.d("debug:OpeningActivity チャンネルID:" + String.valueOf(OpenChannelId));

                                            OpenChannelId.add(channel.getId());
                                            appPreference.setSharedOpenChannelId(OpenChannelId);

                                        }
                                        break;
                                    case "c":
                                        //BGとViewを隠す
                                        passcodeBackground.setVisibility(View.INVISIBLE);
                                        passcodeView.setVisibility(View.INVISIBLE);
                                        if (adapter_num >= 0) { //MAINからPassCodeを出したパターン
                                            ((BaseActivity) getActivity()).goPlayer(content);

                                        } else{ //スキーム経由で読み込んだパターン
                                            ((BaseActivity) getActivity()).goPlayer(content);
                                        }
                                        break;
                                }
                            }
                        });
                    } else {
                        Util.showSetErrorDialog(getActivity(), "ログインエラー", "パスワードが違います。\n" + message, false);
                    }

                }else{
                    Util.showNetworkErrorDialog(getActivity());
                }

            }

            @Override
            public void onFailed(ConnectionBase.ResultSet resultSet) {
                Logger.d("パスコードが認証できないため、ログを表示:" + resultSet.getResultBody());
                // HTTP 401 means the passcode was refused; every other failure shows the network
                // error dialog.
                if (resultSet.getResponseCode() == 401) {
                    Util.showSetErrorDialog(getActivity(), "ログインエラー", "パスワードが違います。", false);
                }else{
                    Util.showNetworkErrorDialog(getActivity());
                }

            }
        });

        //type　が”ch”の場合、ChannelのID、CmsのURLも入れる
        if(type.equals("ch")){
            // channel has to be set when type is "ch", since its id and auth URL replace whatever
            // setId and setAuthUrl stored.
            id = channel.getId();
            authUrl = channel.getAuthurl();
            Logger.d("debug: PassCodeFragment channel id:" + this.id);
            Logger.d("debug: PassCodeFragment channel authUrl:" + this.authUrl);
        }
        // For "c", id and authUrl are the values given through the setters, with authUrl
        // defaulting to empty.
        apiAppPasscode.setData(passcode, type, id, authUrl);
        Logger.d("debug: PassCodeFragment passcode length:" + passcode.length());
        Logger.d("debug: PassCodeFragment type:" + type);
        Logger.d("debug: PassCodeFragment id:" + id);
        Logger.d("debug: PassCodeFragment authUrl:" + authUrl);

        apiAppPasscode.execute();
    }

    //外部APIでログインし、成功したらパスコード認証を行う
    private void externalLogin(){
        String address = addressText.getText().toString();
        // The passcode field serves as the password for the external login, and the same text is
        // later checked as the passcode.
        String passcode = passcodeText.getText().toString();

        ExternalAPISender externalAPISender = new ExternalAPISender();
        externalAPISender.setConnectionListener(new ConnectionListener() {
            @Override
            public void onCompleted(ConnectionBase.ResultSet resultSet) {
                // Completion starts the passcode check directly; the response code and body are
                // only logged.
                Logger.d("onCompleted:" + resultSet.getResponseCode());
                Logger.d("result:" + resultSet.getResultBody());
                authenticate();
            }

            @Override
            public void onFailed(ConnectionBase.ResultSet resultSet) {
                Logger.d("onFailed:" + resultSet.getResponseCode());
                // Failure ends the chain here, so ApiAppApprovalPasscode is not called.
                Util.showSetErrorDialog(getActivity(), "ログインエラー", "アドレスまたはパスワードが違います。\n", false);
            }
        });

        externalAPISender.sendLogin(address, passcode);
    }

    /**
     * タッチした時に背景が透過しないようにする
     * */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Logger.d("debug:PassCodeFragment onTouch!!");
        int id = view.getId();
        Logger.d("debug:PassCodeFragment id = " + id);
        // Returning true consumes the whole gesture on the background, so taps beside the popup
        // neither pass through nor close it; touches on other views return false.
        if(id == R.id.passcode_bg){
            Logger.d("debug:PassCodeFragment BackGround Touched!");
            return true;
        }
        Logger.d("debug:PassCodeFragment bg以外");
        return false;
    }


    public void setChannel(Channel channel){
        this.channel = channel;
    }

    public void setType(String type){
        this.type = type;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setContentListAdapter(ContentListAdapter contentListAdapter){
        this.contentListAdapter = contentListAdapter;
    }

    public void setChannelContentListAdapter(ChannelContentListAdapter channelContentListAdapter){
        this.channelContentListAdapter = channelContentListAdapter;
    }

    public void setAdapter_num(int adapter_num){
        this.adapter_num = adapter_num ;
    }

    public void setScheme(Boolean scheme){
        Logger.d("setScheme時のschemeフラグの結果：" + scheme);
        this.scheme = scheme;
    }

    public void setAuthUrl(String authUrl){
        this.authUrl = authUrl;
    }

    public void setMovieData(MoviePlayerData moviePlayerData){
        this.moviePlayerData = moviePlayerData;
    }

    /**
     * Handed to goPlayer after a successful content check.
     */
    public void setContent(Content content){
        this.content = content;
    }

}
