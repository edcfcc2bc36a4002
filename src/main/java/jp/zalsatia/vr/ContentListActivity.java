/*
 * Shows a list of content items from a contents-list API in a ListView, below a menu fragment
 * placed in the container view. onCreate picks a mode from the launching intent. Ranking mode
 * swaps the header image. A player-data extra starts a detail request for that movie. Otherwise
 * the header's layout height is set to 0. Both requests answer through ConnectionListener
 * callbacks. List results are parsed on the UI thread into one shared ArrayList that the adapter
 * wraps. A detail result for content that needs auth and is not yet assigned adds a passcode
 * fragment.
 */
package jp.zalsatia.vr;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppGetContentDetail;
import jp.dalrezo.sdk.cms.ApiAppGetContentsList;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.util.ConnectionBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentListActivity extends BaseActivity {
	/**
	 * Holds this activity so the anonymous listener callbacks can hand it to the Util dialog
	 * helpers.
	 */
	ContentListActivity self;
	private String channelId = null;
	private Boolean scheme = false;
	/**
	 * Set only from the intent's ranking flag; sent to the list API and given to the adapter,
	 * which draws medal icons on the first three rows.
	 */
	private boolean isRanking = false;
	private boolean liveList = false;
	/**
	 * Becomes "c" once the detail response carries auth info, then is handed to the passcode
	 * fragment.
	 */
	private String type = "";
	private boolean auth = false;

	public static int mainImageHeight;

	public static final String INTENT_CHANNELID_NAME = "channelId";
	public static final String INTENT_ACCOUNT_FLAG = "account";
	public static final String INTENT_RANKING_FLAG = "ranking";
	public static final String INTENT_SCHEME = "scheme";
	public static final String INTENT_PLAYERDATA_NAME = "playerData";
	/**
	 * Stays null unless the intent carries player data; it is forwarded to the passcode fragment.
	 */
	private MoviePlayerData intentData;

	private ListView listView;
	private ContentListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.activity_content_list);

		ImageView pagePanel = findViewById(R.id.page_panel);
		progressBar = this.findViewById(R.id.progressBar);

		LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) pagePanel.getLayoutParams();
		getWindowManager().getDefaultDisplay();
		listView = findViewById(R.id.listView);

		// メニューフラグメント挿入
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		MenuFragment menuFragment = new MenuFragment();
		// replace() puts the menu fragment into the container in place of any fragment already
		// there.
		transaction.replace(R.id.containar, menuFragment);
		transaction.commit();

		// The ranking flag is checked first, so if both extras are present no detail request is
		// made.
		if (getIntent().getBooleanExtra(ContentListActivity.INTENT_RANKING_FLAG, false)) {
			Logger.d("ContentListActivity onCreate RANKING");
			isRanking = true;
			pagePanel.setImageResource(R.drawable.intro_ranking);
		} else if (getIntent().getSerializableExtra(ContentListActivity.INTENT_PLAYERDATA_NAME) != null) {
			// intentデータがある場合はセット
			intentData = (MoviePlayerData) getIntent().getSerializableExtra(ContentListActivity.INTENT_PLAYERDATA_NAME);
			// Returns at once; the detail callback decides later whether the passcode screen
			// appears.
			loadContentAuthInfo(intentData.movieId);

		}

		else {
			Logger.d("ContentListActivity onCreate TOP");
			// ヘッダー画像を表示しない
			headerParams.height = 0;

		}

		// コンテンツ一覧を取得
		ArrayList<Content> contents = new ArrayList<Content>();
		// The list starts empty and is filled by the callback; this same instance becomes the
		// adapter's backing list.
		loadContentList(contents);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hidden on every resume, including the first after onCreate.
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Requests the contents list and, on success, appends one Content per JSON entry to the given
	 * list and rebuilds the adapter from it.
	 */
	private void loadContentList(final ArrayList<Content> list) {

		ApiAppGetContentsList api = new ApiAppGetContentsList(new ConnectionListener() {
			@Override
			public void onCompleted(final ConnectionBase.ResultSet result) {
				// Parsing and list changes are posted to the UI thread because the list backs the
				// ListView's adapter.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(result.getResultBody());
							JSONObject status = json.getJSONObject("status");
							int statusCode = status.getInt("code");
							// Status code 0 means success; any other code goes to apiError with
							// the whole status object.
							if (statusCode == 0) {
								JSONArray contentArray = json.getJSONArray("list");

								// An empty array shows a dialog, and the loop below then adds
								// nothing.
								if (contentArray.length() == 0) {
									// コンテンツがない場合はアラートを表示
									Logger.d("debug:コンテンツ数が空のためrunOnUiThreadへ移行");
									Util.showSetErrorDialog(self, "エラー", "コンテンツの取得に失敗しました。アプリを終了します。", true);
								}

								Content item;
								for (int i = 0; i < contentArray.length(); i++) {
									item = Content.createFromList(contentArray.getJSONObject(i));
									list.add(item);
									initContent(list);// これのせいで何回もコンテンツをセットしてる
								}
							} else {
								apiError(status);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"システムエラーが発生しました(1520)", Toast.LENGTH_LONG)
											.show();
								}
							});

						}

					}
				});
			}

			@Override
			public void onFailed(ConnectionBase.ResultSet result) {
				Util.showNetworkErrorDialog(self);
			}
		});

		api.setData(0, 0, channelId, isRanking, liveList);
		api.execute();
	}

	/**
	 * Builds a new adapter over the given list, with a click listener bound to that same list. The
	 * adapter is set on the ListView through the UI thread.
	 */
	private void initContent(ArrayList<Content> list) {
		Logger.d("ContentListActivity initContent");
		adapter = new ContentListAdapter(getApplicationContext(), R.layout.listview_item_content, list,
				new ListItemViewClickListener(this, list), isRanking);
		// runOnUiThread runs the task at once when already on the UI thread, which is the case
		// when it is called from the list callback.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				listView.setAdapter(adapter);
			}
		});

	}

	/**
	 * Fetches one movie's detail and, if it is auth-protected and not yet assigned, overlays a
	 * passcode fragment carrying the id, type, auth URL and intent data.
	 */
	private void loadContentAuthInfo(final String movieId) {
		Logger.d("ContentListActivity loadContentAuthInfo movieID" + movieId);
		ApiAppGetContentDetail api = new ApiAppGetContentDetail(new ConnectionListener() {
			@Override
			public void onCompleted(ConnectionBase.ResultSet result) {
				try {
					JSONObject json = new JSONObject(result.getResultBody());
					JSONObject detail = json.getJSONObject("detail");
					final Content content = Content.createFromDetail(detail);
					// コンテンツが認証型であれば
					if (content != null && content.getAuthInfoNull() == false) {
						Logger.d("loadContentAuthInfo：認証有効のため処理開始");

						type = "c";
						// When assigned is true nothing more happens here.
						if (content.getAssined() == false)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									FragmentManager fragmentManager = getFragmentManager();
									FragmentTransaction transaction = fragmentManager
											.beginTransaction();
									PassCodeFragment passCodeFragment = new PassCodeFragment();
									MenuFragment menuFragment = new MenuFragment();
									transaction.add(R.id.containar, passCodeFragment);
									transaction.add(R.id.containar, menuFragment);
									transaction.commit();
									// PassCodeFragmentに内容を引き渡す
									passCodeFragment.setId(movieId);
									passCodeFragment.setType(type);
									passCodeFragment.setAuthUrl(content.getAuthUrl());
									passCodeFragment.setMovieData(intentData);

								}
							});
					} else {
						Logger.d("debug:ContentListActivity channel assinged true：認証済のためチャンネル遷移");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailed(ConnectionBase.ResultSet result) {
				Util.showNetworkErrorDialog(self);
			}
		});
		api.setData(movieId);
		api.execute();
	}

}
