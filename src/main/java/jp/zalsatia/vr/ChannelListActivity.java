/*
 * Shows the channel list screen: onCreate sizes the header image to the screen width, puts a
 * MenuFragment in the container and starts loadChannelList. loadChannelList fetches channels with
 * ApiAppGetChannelList. On a zero status code, each entry in "list" becomes a Channel appended to
 * one shared list, and initChannel hands a snapshot of that list to a new ChannelListAdapter. An
 * empty list raises a dialog that returns home, a non-zero code goes to apiError, unparsable JSON
 * gives a toast, and a failed connection shows the network error dialog. Callback work that
 * touches views or shows dialogs is posted to the main thread.
 */
package jp.zalsatia.vr;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppGetChannelDetail;
import jp.dalrezo.sdk.cms.ApiAppGetChannelList;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.util.ConnectionBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListActivity extends BaseActivity {

    /**
     * Kept so the anonymous listeners can pass this activity as the Context for dialogs and call
     * goHome on it.
     */
    ChannelListActivity self;

    private int mainImageHeight = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.self = this;
		setContentView(R.layout.activity_channel_list);


        // ImageViewのサイズを調整
        ImageView mainImage = findViewById(R.id.page_panel);
        // The header keeps a 2160:688 aspect ratio at full screen width. For a screen 1080 px wide
        // the height is 1080 * 688 / 2160 = 344 px. Multiplying before dividing means integer
        // division drops only the final fraction.
        LinearLayout.LayoutParams cParam = (LinearLayout.LayoutParams) mainImage.getLayoutParams();
        Display disp = this.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        cParam.width = point.x;
        cParam.height = point.x * 688 / 2160;
        mainImage.setLayoutParams(cParam);

        mainImageHeight = cParam.height;

        // メニューフラグメントを追加
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        MenuFragment fragment = new MenuFragment();
        // replace rather than add, so any fragment already in the container is removed and only
        // this menu remains.
        transaction.replace(R.id.containar, fragment);
        transaction.commit();

        // Captured by the API listener, which appends to it as entries are parsed. initChannel
        // copies it, so later appends do not reach adapters already built.
        ArrayList<Channel> arrayList = new ArrayList<Channel>();
        loadChannelList(arrayList);
	}

	private void loadChannelList(final ArrayList<Channel> channelList){
		ApiAppGetChannelList api_appGetChannelList = new ApiAppGetChannelList(new ConnectionListener() {
			@Override
			public void onCompleted(ConnectionBase.ResultSet result) {
				try {
					// A malformed body, or a missing "status", "code" or "list" key, throws
					// JSONException and ends in the toast in the catch below.
					JSONObject json = new JSONObject(result.getResultBody());


					// success/failed
					JSONObject status = json.getJSONObject("status");
					int code = status.getInt("code");
					// Zero is the only code treated as success; any other value passes the whole
					// status object to apiError.
					if(code == 0){
						//
						// set data
						//
						JSONArray channelArray = json.getJSONArray("list");
						// With no channels, a dialog is shown on the main looper and its OK button
						// calls goHome. The loop below then runs zero times, so no adapter is ever
						// set.
						if (channelArray.length() == 0) {
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(self)
											.setTitle("エラー")
											.setMessage("チャンネルがありません。トップ画面に戻ります。")
											.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													self.goHome();
												}
											}).create().show();
								}
							});
						}
						// initChannel runs once per entry on the list grown so far. For three
						// channels it builds adapters holding 1, 2 and 3 channels, and the last
						// one attached leaves all three on screen.
						for(int i = 0; i < channelArray.length(); i++){
							
							// A JSONException from any entry aborts the loop. The channels added
							// before it stay in whichever adapter was attached last, and the error
							// toast is shown.
							Channel channel = Channel.createFromList(channelArray.getJSONObject(i));
							channelList.add(channel);
							initChannel(channelList);


						}
					}
					else{
						apiError(status);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// The toast is posted with runOnUiThread because it touches the UI, while the
					// dialog above is posted through a main-looper Handler for the same reason.
					ChannelListActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "システムエラーが発生しました(1520)", Toast.LENGTH_LONG).show();
						}
					});
				}

			}

			@Override
			public void onFailed(ConnectionBase.ResultSet result) {
				// A failed request gets no retry here; the dialog is the only handling.
				Util.showNetworkErrorDialog(self);
			}
		});

		// APIパラメータ
		int channel_id = 0;
		int max_cnt = 0;
		api_appGetChannelList.setData(channel_id, max_cnt);
		
		// ＡＰＩ実行
		api_appGetChannelList.execute();
	}

	/**
	 * The adapter wraps a copy of the list, which holds every channel added so far and which the
	 * loading thread does not change. It is attached on the UI thread.
	 */
	private void initChannel(ArrayList<Channel> channelList){
		final ChannelListAdapter adapter = new ChannelListAdapter(getApplicationContext(), R.layout.listview_item_channel, new ArrayList<Channel>(channelList));


		// runOnUiThread runs at once when already on the UI thread and otherwise posts in call
		// order, so successive adapters are attached in the order they were built.
		ChannelListActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				ListView listView = findViewById(R.id.listView);
				listView.setAdapter(adapter);
			}
		});
	}

    private void loadChannelInfo(final String id, final String type, final Boolean isAuthorized) {
        ApiAppGetChannelDetail api = new ApiAppGetChannelDetail(new ConnectionListener() {
            public void onCompleted(ConnectionBase.ResultSet result) {
                try {
                    JSONObject json_channelDetail = new JSONObject(result.getResultBody());
                    JSONObject json_detail = json_channelDetail.getJSONObject("detail");
                    Logger.d("<ContentListActivity> detail JSON:" + json_detail);
                    final Channel channelDetail = Channel.create(json_detail);
                    Logger.d("<ContentListActivity> channelDetail-authInfo:" + channelDetail.getAuthInfoNull());
                    Logger.d("channelDetail-authType:" + channelDetail.getAuthType());
                    Logger.d("channelDetail-Assigned:" + channelDetail.getAssined());

                    if (!channelDetail.getAuthInfoNull()) {
                        Logger.d("パスコード認証あり");
                        Logger.d("パスコード認証を実施するチャネルID：" + channelDetail.getId());
                        if (!channelDetail.getAssined()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d("PassCode、Menuフラグメントの表示処理を実行");
                                    FragmentManager manager = getFragmentManager();
                                    FragmentTransaction transaction = manager.beginTransaction();
                                    PassCodeFragment passcode = new PassCodeFragment();
                                    MenuFragment menu = new MenuFragment();
                                    transaction.add(R.id.containar, passcode);
                                    transaction.add(R.id.containar, menu);
                                    transaction.commit();

                                    // データの設定
                                    passcode.setChannel(channelDetail);
                                    passcode.setType(type);
                                    passcode.setScheme(isAuthorized);
                                }
                            });

                        }
                        else {
                            // assinedがtrue
                            Logger.d("debug:ContentListActivity channel assinged true：認証済のためチャンネル遷移");
                        }
                    }

                    Logger.d("ChannelDetail-detail:" + channelDetail.getDescription());
                    Logger.d("ChannelDetail-thumbnail:" + channelDetail.getThumbnail());
                    if (channelDetail.getThumbnail().equals("")) {
                        ChannelListActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "本チャンネルに\n指定されたサムネイルはありません。", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    ChannelListActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView mainImage = findViewById(R.id.page_panel);
                            mainImage.getLayoutParams();
                            Logger.d("ChannelDetail-適応！");
                            ImageAsync imageAsync = new ImageAsync(mainImage);
                            imageAsync.loadImage(channelDetail.getThumbnail());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailed(ConnectionBase.ResultSet result) {
                Logger.d("ChannelDetail-onFailed");
            }

        });

        // APIパラメータ
        api.setData(id);

        // ＡＰＩ実行
        api.execute();
    }
}
