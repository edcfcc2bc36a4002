/*
 * Shows one channel's header and its list of contents. onCreate sizes the header image, wires the
 * back button, puts a MenuFragment in the container, reads the channel id and scheme flag from the
 * launching intent, and then starts two independent requests: one for the channel detail and one
 * for its content list. The detail callback fills in the title, description and images. For a
 * channel that needs a passcode and is not yet assigned, it also stacks a PassCodeFragment over
 * the screen. The list callback parses each entry and rebuilds the list adapter, and the callbacks
 * post their toasts and view changes through runOnUiThread.
 */
package jp.zalsatia.vr;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppGetChannelDetail;
import jp.dalrezo.sdk.cms.ApiAppGetContentsList;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.util.ConnectionBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * チャンネルに所属するコンテンツ一覧クラス
 */
public class ChannelContentListActivity extends BaseActivity {
    /**
     * Kept so the anonymous listeners can hand the activity itself to Util.showNetworkErrorDialog,
     * where this would mean the listener.
     */
    ChannelContentListActivity self;
    /**
     * Extra keys read in onCreate: the channel id as a String and the scheme flag as a boolean; a
     * launcher must use these names and types.
     */
    public static final String INTENT_CHANNELID_NAME = "channelId";
    public static final String INTENT_SCHEME = "scheme";

    /**
     * Stays null until onCreate reads the intent; loadContentList reads this field, while
     * loadChannelInfo gets the same value as a parameter.
     */
    private String channelId = null;
    private Boolean scheme = false;

    //人気の動画表示フラグ
    private boolean rankingList = false;
    //ライブ、ライブ予定のフラグ
    private boolean liveList = false;

    /**
     * Set to "ch" in onCreate and only passed on to PassCodeFragment when a passcode is needed.
     */
    private String type = "";

    /**
     * Replaced by each initContent call, so it refers to the adapter built from the newest copy of
     * the list.
     */
    private ChannelContentListAdapter adapter = null;

    /**
     * Order matters here: the layout must be set before any findViewById, and the requests start
     * only after channelId and scheme are read. The two requests run independently, so the header
     * and the list may fill in either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = ChannelContentListActivity.this;
        setContentView(R.layout.activity_channel_content_list);

        final ImageView pagePanel = findViewById(R.id.page_panel );
        final ImageView backBtn = findViewById( R.id.backToChannelSelect );
        // Shared with onResume, which hides it each time the activity returns to the front.
        progressBar = findViewById(R.id.progressBar);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pagePanel.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize( size );
        // The header spans the full display width at a 16:7 ratio; for a 1080-pixel-wide display
        // the height is 1080 * 7 / 16 = 472, with integer division dropping the .5.
        lp.width = size.x;
        lp.height = size.x * 7 / 16;
        pagePanel.setLayoutParams( lp );

        backBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // When more than one open channel id is stored and the second is not empty, the
                // stored ids are cleared before going back; with one id or fewer, nothing is
                // removed.
                AppPreference pf = new AppPreference( v.getContext() );
                if(pf.getSharedOpenChannelId().size() > 1 ) {
                    if ( ! pf.getSharedOpenChannelId().get(1).isEmpty() ) {
                    	Logger.d( "debug:チャンネルが押されたため、APPpreferenceの値を削除" );
                        pf.deleteSharedOpenChannelId();
                    }
                }

                //遷移用のintentを記述
                Intent intent = new Intent( getApplicationContext(), ChannelListActivity.class );
                // Starting an activity from the application context rather than from an activity
                // requires FLAG_ACTIVITY_NEW_TASK; this activity itself is not finished here.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                getApplicationContext().startActivity( intent );
            }
        } );

        // replace drops whatever fragment is in the container first; the passcode path later adds
        // fragments to the same container on top of this one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace( R.id.containar, new MenuFragment() );
        ft.commit();
        channelId = getIntent().getStringExtra( INTENT_CHANNELID_NAME);
        // Defaults to false when the intent carries no scheme extra.
        scheme = getIntent().getBooleanExtra( INTENT_SCHEME, false );
        type = "ch";
        Logger.d("ChannelContentListActivity onCreate Channel="+channelId);
        loadChannelInfo( channelId,type,scheme );
        // A fresh empty list is passed in, and the load callback fills it in place.
        loadContentList(new ArrayList<Content>());
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every return to the front, not only after onCreate.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * コンテンツ一覧取得
     */
    private void loadContentList(final ArrayList<Content> contentList){

        // Fills contentList in place from the server response. The adapter shows a copy of it.
        ApiAppGetContentsList contentsListApi = new ApiAppGetContentsList(new ConnectionListener() {

            @Override
            public void onCompleted(ConnectionBase.ResultSet resultSet) {

                try {
                    JSONObject body = new JSONObject(resultSet.getResultBody());
                    JSONObject status = body.getJSONObject("status");
                    // Only status code 0 counts as success; any other code hands the whole status
                    // object to apiError, and no rows are added.
                    if(status.getInt("code") == 0){
                        JSONArray array = body.getJSONArray("list");

                        // An empty list only shows a toast; the loop below then does nothing and
                        // no adapter is set, so the list view stays as it was.
                        if( array.length() == 0 ) {
							// UIスレッド処理(Content)
							runOnUiThread(new Runnable() {
							    @Override
							    public void run() {
									Logger.d("debug:コンテンツ数が空のためrunOnUiThreadへ移行");

									Toast.makeText( getApplicationContext(),
									        "本チャンネルに\n" +
									                "登録済コンテンツはありません。",
									        Toast.LENGTH_LONG
									).show();
								}
							});
						}

                        // For three entries, initContent runs three times and builds adapters over
                        // one, two and three rows; the last one set on the UI thread is the one
                        // that stays in the list view.
                        for(int i = 0; i < array.length(); i++){
                            JSONObject jsonObject = array.getJSONObject(i);
                            Content content = Content.createFromList(jsonObject);
                            contentList.add(content);
                            // Each call builds a new adapter over a copy of the growing list. After
                            // the last item, the view shows every entry.
                            initContent( contentList );
                        }
                    } else {
                        // 共通エラー処理メソッド
                        apiError(status);
                    }
                } catch(JSONException e) {
                    // Reached when the body is not JSON, when it lacks status, code or list, or
                    // when an entry is not an object; rows added before the failure stay in
                    // contentList.
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( getApplicationContext(),
                                    "システムエラーが発生しました(1520)",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                }
            }

            @Override
            public void onFailed(ConnectionBase.ResultSet resultSet) {
                // A failed connection shows the network error dialog, passing the activity through
                // self.
                Util.showNetworkErrorDialog( self );
            }
        });

        // rankingList and liveList are never changed in this class, so both are false here;
        // channelId is the value read from the intent.
        contentsListApi.setData(0, 0, channelId, rankingList, liveList);
        contentsListApi.execute();
    }


    /**
     * コンテンツ一覧のセット
     */
    private void initContent(final ArrayList<Content> contents){
        // The adapter is built on the calling thread, but it is only attached to the view on the
        // UI thread. It and the click listener share a copy of the list that the loading thread
        // does not change, so positions match the rows.
        final ArrayList<Content> rows = new ArrayList<Content>(contents);
        adapter = new ChannelContentListAdapter(getApplicationContext(), R.layout.listview_item_channel_content, rows, new ListItemViewClickListener(this, rows ));

        // UIスレッド処理(Content)
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setAdapter replaces the previous adapter, so the view shows the rows of
                // whichever copy was set last.
                ChannelContentListView contentListView = findViewById(R.id.channelContentListView);
                contentListView.setAdapter(adapter);
            }
        });
    }

    /**
     * チャンネル情報取得
     */
    private void loadChannelInfo( final String channelId,final String type ,final Boolean scheme ){

        // The parameters are final so the anonymous listener and the Runnables inside it can use
        // them; they carry the same values that onCreate stored in the fields.
        ApiAppGetChannelDetail channelDetailApi = new ApiAppGetChannelDetail(new ConnectionListener() {

            @Override
            public void onCompleted(ConnectionBase.ResultSet resultSet) {

                try {

                    // Unlike the list call, no status code is checked here. A body without a
                    // detail object throws JSONException, which is only printed, so the header
                    // stays empty.
                    JSONObject body = new JSONObject(resultSet.getResultBody());

                    JSONObject channelJSON = body.getJSONObject("detail");
                    Logger.d("<ContentListActivity> detail JSON:" + channelJSON );
                    final Channel channel = Channel.create( channelJSON );
                    // When Channel.create returns null, the error toast is posted and the activity
                    // finishes; return skips every later step, including the header update.
                    if( channel == null ){
                        // エラーの場合はメッセージを表示して終了
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText( getApplicationContext(),
                                        "システムエラーが発生しました(1530)",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        });
                        finish();
                        return;
                    }

                    Logger.d("channelDetail-authType:" + channel.getAuthType() );
                    Logger.d("channelDetail-Assigned:" + channel.getAssined() );

                    // 認証ありの場合
                    if ( channel.getAuthInfoNull() != true ) {
                        Logger.d( "パスコード認証あり" );
                        Logger.d( "パスコード認証を実施するチャネルID：" + channel.getId() );
                        boolean assigned = channel.getAssined();
                        //未認証の場合
                        if( ! assigned ) {
                            runOnUiThread(new Runnable() {
                                                @Override
                                                //UIスレッド処理
                                                public void run() {
													// 表示処理本体
                                                    Logger.d( "PassCode、Menuフラグメントの表示処理を実行" );
                                                    // add, not replace, keeps the MenuFragment from
                                                    // onCreate and puts the passcode screen and a second
                                                    // MenuFragment above it in the same container.
                                                    // commit only schedules the transaction, so the
                                                    // setters below run before it executes.
                                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                    PassCodeFragment passCodeFragment = new PassCodeFragment();
                                                    MenuFragment menuFragment = new MenuFragment();
                                                    ft.add(R.id.containar, passCodeFragment);
                                                    ft.add(R.id.containar, menuFragment);
                                                    ft.commit();

                                                    passCodeFragment.setChannel(channel);
                                                    passCodeFragment.setType(type);
                                                    passCodeFragment.setScheme(scheme);
                                                }
											}
                            );
                        } else {
                            // An assigned channel gets no passcode screen, and the header is still
                            // filled in below.
                            Logger.d("debug:ContentListActivity channel assinged true：認証済のためチャンネル遷移");
						}
                    }

                    Logger.d("ChannelDetail-detail:" + channel.getDescription() );
                    Logger.d("ChannelDetail-thumbnail:" + channel.getThumbnail() );

                    // An empty thumbnail URL only adds a toast; the header update below still runs
                    // and is given that empty URL.
                    if (channel.getThumbnail().equals("") ){

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getApplicationContext(),
										"本チャンネルに\n指定されたサムネイルはありません。",
										Toast.LENGTH_LONG
								).show();
							}
						});
					}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView channelTitle = findViewById(R.id.channelTitle);
                            TextView channelDescription = findViewById(R.id.channelDescription);
                            channelTitle.setText(channel.getChannelName());
                            // The description is parsed as HTML, and LinkMovementMethod makes its
                            // links tappable.
                            channelDescription.setText(Html.fromHtml(channel.getDescription()));
                            channelDescription.setMovementMethod(LinkMovementMethod.getInstance());
                            ImageView pagePanel = findViewById(R.id.page_panel);

                            ImageView channelIcon = findViewById(R.id.channelIcon);

                            // The header panel and the channel icon each get their own ImageAsync,
                            // given the thumbnail URL and the icon URL.
                            ImageAsync imageAsync = new ImageAsync( pagePanel );
                            imageAsync.loadImage( channel.getThumbnail() );
                            ImageAsync iconImageAsync = new ImageAsync( channelIcon );
                            iconImageAsync.loadImage( channel.getIconUrl() );


                        }
                    });

                } catch (JSONException e) {
                    // A JSONException here leaves the activity open without any toast.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(ConnectionBase.ResultSet resultSet) {
                // A failed detail request is only logged; the header keeps its layout defaults
                // while the list may still load.
                Logger.d( "ChannelDetail-onFailed" );

            }
        });

        channelDetailApi.setData(channelId);
        channelDetailApi.execute();
    }

}
