/*
 * Plays one 360° movie through the Dalrezo SDK view, with two sets of controls: a portrait panel
 * below the video and landscape panels laid over it. onCreate reads a MoviePlayerData from the
 * intent, builds the widgets in initUI and puts a player event listener into that data. It then
 * either fetches content detail by movieId (loadContentInfo) or hands the data to the SDK directly
 * (startMoviePlay); vrController exists only after the SDK calls onPrepared. Each control handler
 * updates the portrait widget and its landscape twin together and refreshes touchStartTime, which
 * a loop started in onResume reads to hide the landscape panels after three seconds. Live streams
 * and content whose supply value is 2 hide the seek controls; that supply value also shows a tap
 * area, enables movie cycling on long press and keeps an FCM topic subscription that follows
 * onPause and onResume.
 */
package jp.zalsatia.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppGetContentDetail;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.core.GLModelBase3D;
import jp.dalrezo.sdk.core.DalrezoSdk;
import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.MoviePlayerEventListener;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.util.ConnectionBase;
import jp.zalsatia.vr.reciever.PhoneStateReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 360°動画プレイヤー
 */
public class SimplePlayerActivity extends Activity {

	/** 動画情報をインテントで受け取る場合のキー名 */
	public static final String INTENT_PLAYERDATA_NAME = "playerData";

	/** コントロールパネル自動非表示の待ち時間(ms) */
	private final static int PANEL_TIMER_MAX = 3000;

	/**
	 * Null until onPrepared fetches it from MoviePlayerManager, and set back to null in
	 * onMovieFinish. Most handlers call it inside try blocks, so a press made before preparation
	 * throws there and the catch ignores it.
	 */
	private MoviePlayerBase vrController;

	/**
	 * Created in onCreate after initUI and added as child 0 of mainFrame. createSingleMoviePlayer,
	 * resetCenter, the VR and eye-mode switches and removeObject all go through it.
	 */
	private DalrezoSdk dalrezoSdk;

	/**
	 * Created in onCreate. Sends the tap requests from tapAction and the view count for content
	 * whose supply value is 2.
	 */
	private ExternalAPISender externalAPISender = null;

	/**
	 * Assigned this in onCreate before any use. It is the owner of the unsupported-model dialog
	 * and the argument passed to sendTap.
	 */
	Context context = null;

	/** タップ音を再生するためのAudioManager */
	private AudioManager audioManager = null;

	/** ExternalAPISenderからサーバーへSend中の場合にフラグで制御 */
	private boolean isSendingApi = false;

	/** 自動的にメニューを消すためのSleepタイマー */
	private Thread timerThread = null;

	/** 自動的にメニューを消すためのタイマー制御フラグ */
	private boolean timerAction = false;

	/** 自動的にメニューを消すための最後にタッチした時間の記録 */
	private long touchStartTime = 0;

	/** 画面復帰時に再生を再開するかどうかのフラグ */
	private boolean playWithResume = true;

	/** 前回シークを実行した時刻 */
	private long afterSeekedTime = 0;

	/** SeekBarがタッチされているかフラグ */
	private boolean seekbarTouching = false;

	/** 3Dプレイヤーを表示するベースオブジェクト */
	private GLModelBase3D glModelBase3D;

	/** 表示モード 0:縦画面 1:横画面 */
	private int displaymode = 0;

	/**
	 * Intent payload. onCreate sets its event listener, and loadContentInfo overwrites moviePath
	 * before startMoviePlay passes the object to createSingleMoviePlayer.
	 */
	MoviePlayerData intentData;

	/**
	 * Starts at 1 and is replaced by the fetched content's supply value. The value 2 is treated
	 * like a live stream in onPrepared, showIconInfoAction and rotateDisplay, and it alone makes
	 * loadContentInfo record movieId, send the view count and pick a topic.
	 */
	int c_supply = 1;

	/**
	 *  タップエリアを長押しするとmovieIdが変化してそれに応じて動画が変化する仕組みのIdである。*/
	private String movieId = "";

	/**
	 *  フェスの告知を流す際に使用するFCMのトピック名 */
	private String  topicName = "";

	/**
	 * activityのオブジェクトを保持するメンバ変数 */
	private SimplePlayerActivity self;

	// :: Layout
	// ::--------------------------
	/*= 通常.*/
	private FrameLayout mainFrame;
	/**
	 * Overlay that replayAction, the skip methods and seekBarAction hide once playback leaves the
	 * ended state.
	 */
	private View movieDark;
	private RelativeLayout infoPanel;
	/**
	 * Portrait area below the video. It gets weight 0.6 against mainFrame's 0.4 in portrait, and
	 * weight 0 and INVISIBLE in landscape.
	 */
	private RelativeLayout wrapper;
	private FrameLayout frame2gan;
	private RelativeLayout controlPanel;
	private LinearLayout iconInfoArea;
	private LinearLayout closeIconInfoArea;
	private TextView title, info;
	private TextView description;

	/*= 横画面.*/
	private RelativeLayout controlPanelTop_landscape;
	private LinearLayout controlPanelBottom_landscape;
	private TextView title_landscape;
	private LinearLayout iconInfoArea_landscape;
	private LinearLayout closeIconInfoArea_landscape;

	// ------------------------------------
	// :: Button
	// ------------------------------------
	private Button tapArea_landscape;

	// ------------------------------------
	// :: ImageButton
	// ------------------------------------
	private ImageButton iconInfo;

	/**
	 * Each portrait button has a _landscape twin declared below, and every action sets both to the
	 * same visibility so a rotation never shows a stale state.
	 */
	private ImageButton btnPlay;
	private ImageButton btnPause;
	private ImageButton btnReplay;
	private ImageButton btnStop;
	private ImageButton btnRepeatOn;
	private ImageButton btnRepeatOff;
	private ImageButton btnRecenter;
	private ImageButton btn2gan;
	private ImageButton btn1gan;
	private ImageButton changeEyeMode1;
	private ImageButton changeEyeMode2;
	private ImageButton changeEyeMode3;
	private ImageButton btnPlay_landscape;
	private ImageButton btnPause_landscape;
	private ImageButton btnReplay_landscape;
	private ImageButton btnStop_landscape;
	private ImageButton btnRepeatOn_landscape;
	private ImageButton btnRepeatOff_landscape;
	private ImageButton btnRecenter_landscape;
	private ImageButton btn2gan_landscape;
	private ImageButton btn1gan_landscape;
	private ImageButton changeEyeMode1_landscape;
	private ImageButton changeEyeMode2_landscape;
	private ImageButton changeEyeMode3_landscape;

	private ImageButton iconInfo_landscape;

	// ------------------------------------
	// :: SeekBar
	// ------------------------------------
	private SeekBar seekbar;
	/**
	 * Left shows the current position and right the duration, both formatted by Util.getDispTimes
	 * in onPTSUpdate.
	 */
	private TextView textTime_left;
	private TextView textTime_right;

	/**
	 * Shares the seekbarTouching flag and seekBarAction with the portrait seekbar.
	 */
	private SeekBar seekbar_landscape;
	private TextView textTime_left_landscape;
	private TextView textTime_right_landscape;

	// ------------------------------------
	// :: ProgressBar
	// ------------------------------------
	private ProgressBar progressBar;

	/** 実機検証済みのデバイスか、未検証・未対応のデバイスかを格納する */
	protected boolean nonSupportedDevice = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The model check that follows can return before initUI, so any lifecycle method that
		// touches widgets must test nonSupportedDevice first.
		Logger.d("SimplePlayerActivity onCreate");
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners can reach the activity's fields and pass it as a
		// Context.
		self = this;
		// A static reference to this activity is handed to PhoneStateReceiver here and cleared in
		// onDestroy.
		PhoneStateReceiver.playerActivity = this;

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature only takes effect before setContentView, so these two calls must
		// stay ahead of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_simple_player);

		mainFrame = findViewById(R.id.mainFrame);
		infoPanel = findViewById(R.id.infoPanel);
		wrapper = findViewById(R.id.wrapper);
		frame2gan = findViewById(R.id.frame2gan);

		this.context = this;

		// Without this extra there is nothing to play: a toast is shown, the activity finishes and
		// onCreate returns before any widget or player field is set.
		intentData = (MoviePlayerData)this.getIntent().getSerializableExtra(INTENT_PLAYERDATA_NAME);
		if (intentData == null){
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							"動画の再生に失敗しました。(1430)", Toast.LENGTH_LONG).show();
				}
			});
			finish();
			return;
		}
		Logger.d( "SimplePlayerActivity onCreate : " + intentData.moviePath );

		// Only this player type is checked against the listed models.
		if (intentData.playerType == PlayerConst.PLAYER_TYPE_PCE){
			String model = Build.MODEL;
			for (int i=0; i<PlayerConst.hitaiouModels.length; i++){
				Logger.d("model:"+model+" 比較:"+PlayerConst.hitaiouModels[i]);
				// The test is substring containment in the list entry, so a model string such as
				// "X1" also matches an entry "X1 Pro". The first match shows a dialog whose OK
				// button finishes the activity, sets nonSupportedDevice and returns, leaving
				// initUI and the player never built.
				if (model != null && model != "" && PlayerConst.hitaiouModels[i].contains(model)){
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.error_cannot_service_available_title);
						builder.setMessage(R.string.error_cannot_service_available);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} catch (Exception e) {
					}
					// Set even if building the dialog threw; onResume, onPause,
					// onConfigurationChanged and onDestroy then skip all player and widget work.
					nonSupportedDevice = true;
					return;
				}
			}
		}
		if (nonSupportedDevice){
			return;
		}

		// Used only by tapAction for the key-click sound.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		externalAPISender = new ExternalAPISender();

		// 画面の各モデル系の初期化
		initUI();

		MoviePlayerEventListener moviePlayerEventListener = new MoviePlayerEventListener() {
			// Delivers the playback position. The widget updates are posted to the UI thread.
			// While the user drags either seekbar the thumb is left where the finger is, and
			// touchStartTime is refreshed so the landscape panels are not auto-hidden during the
			// drag.
			public void onPTSUpdate(final long pts) {
				if (vrController == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (!seekbarTouching) {
							// Positions are cast to int in the same units as getDuration, which
							// seekbar.setMax also uses; the skip methods treat those units as
							// milliseconds.
							seekbar.setProgress((int) pts);
							seekbar_landscape.setProgress((int) pts);
						} else {
							touchStartTime = System.currentTimeMillis();
						}
						// Checked again because onMovieFinish can clear vrController between
						// posting this runnable and its running.
						if (vrController!=null){
							textTime_left.setText(Util.getDispTimes(pts));
							textTime_right.setText(Util.getDispTimes(vrController.getDuration()));

							textTime_left_landscape.setText(Util.getDispTimes(pts));
							textTime_right_landscape.setText(Util.getDispTimes(vrController.getDuration()));
						}
					}
				});
			}

			public void onPrepared(long duration) {
				Logger.d("MoviePlayerActivity onPrepared");
				// The controller is obtained only here, so every method that uses vrController
				// depends on this callback having fired.
				vrController = MoviePlayerManager.getVRController(null);

				runOnUiThread(new Runnable() {
					public void run() {
						// Live or supply-2 content gets no seeking: the seek, play, pause, repeat
						// and time widgets of both orientations are hidden. The portrait seekbar
						// and time texts also get new zero-height layout params so they take no
						// space, which discards any RelativeLayout rules they had.
						if (vrController.isLive() || c_supply == 2){
							seekbar.setVisibility(View.INVISIBLE);
							btnPlay.setVisibility(View.INVISIBLE);
							btnPause.setVisibility(View.INVISIBLE);
							btnRepeatOff.setVisibility(View.INVISIBLE);
							btnRepeatOn.setVisibility(View.INVISIBLE);
							textTime_left.setVisibility(View.INVISIBLE);
							textTime_right.setVisibility(View.INVISIBLE);
							seekbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0));
							textTime_left.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0));
							textTime_right.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0));

							seekbar_landscape.setVisibility(View.INVISIBLE);
							btnPlay_landscape.setVisibility(View.INVISIBLE);
							btnPause_landscape.setVisibility(View.INVISIBLE);
							btnRepeatOff_landscape.setVisibility(View.INVISIBLE);
							btnRepeatOn_landscape.setVisibility(View.INVISIBLE);
							textTime_left_landscape.setVisibility(View.INVISIBLE);
							textTime_right_landscape.setVisibility(View.INVISIBLE);
						} else {
							// For seekable content the bar's range is the whole duration, so
							// progress maps directly to a seek target in seekBarAction.
							seekbar.setMax((int) vrController.getDuration());
							seekbar_landscape.setMax((int) vrController.getDuration());
						}

						progressBar.setVisibility(View.INVISIBLE);

						// Playback starts on the UI thread after the spinner is hidden.
						vrController.play();
					}
				});
				// Runs on the callback's own thread without waiting for the posted runnable above.
				dalrezoSdk.resetCenter(false);
			}

			public void onMovieFinish() {
				// Cleared before finish so onDestroy and onDetachedFromWindow do not call stop on
				// a finished player.
				vrController = null;
				finish();
			}

			public void onError(int errorCode, String errorMessage) {
				Logger.e("[" + errorCode + "] " + errorMessage);
				// Every error ends the activity after a toast; see handlePlayerError.
				handlePlayerError(errorCode);
			}
		};
		// Must be set before startMoviePlay hands intentData to the SDK, or the SDK would have no
		// listener to call back.
		intentData.moviePlayerEventListener = moviePlayerEventListener;

		dalrezoSdk = new DalrezoSdk(context);
		// Index 0 puts the GL view behind the overlay panels that mainFrame already holds.
		mainFrame.addView(dalrezoSdk, 0);

		dalrezoSdk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In landscape any touch on the video brings back both control panels and restarts
				// the three-second hide timer. The touch is consumed in both orientations.
				if (displaymode == 1) {
					if (controlPanelTop_landscape.getVisibility() == View.INVISIBLE) {
						controlPanelTop_landscape.setVisibility(View.VISIBLE);
					}
					if (controlPanelBottom_landscape.getVisibility() == View.INVISIBLE) {
						controlPanelBottom_landscape.setVisibility(View.VISIBLE);
					}
					touchStartTime = System.currentTimeMillis();
				}

				return true;
			}
		});

		// A non-empty movieId defers playback until the detail request returns. Without one the
		// info texts are cleared and the intent's moviePath is played as it is.
		if (intentData.movieId != null && !intentData.movieId.equals("")){
			loadContentInfo(intentData.movieId);
		} else {
			title.setText("");
			description.setText("");
			info.setText("");
			startMoviePlay();
		}
		Logger.d( "SimplePlayerActivity onCreate complete" );

	}

	@Override
	protected void onResume() {
		Logger.d("SimplePlayerActivity onResume");
		super.onResume();

		if (nonSupportedDevice){
			return;
		}

		// Polls every 300 ms while timerAction is true. Once more than PANEL_TIMER_MAX (3000 ms)
		// has passed since touchStartTime, it posts hides for any visible landscape panel.
		// Example: a touch at time T hides the panels at the first poll after T+3000, so between
		// 3000 and about 3300 ms later. displaymode is checked again on the UI thread so a
		// rotation to portrait in between hides nothing.
		timerThread = new Thread(new Runnable() {
			public void run() {
				while (timerAction) {
					long diffTm = (System.currentTimeMillis() - touchStartTime);
					if (diffTm > PANEL_TIMER_MAX) {
						if (controlPanelTop_landscape.getVisibility() == View.VISIBLE) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (displaymode == 1) {
										controlPanelTop_landscape.setVisibility(View.INVISIBLE);
									}
								}
							});
						}
						if (controlPanelBottom_landscape.getVisibility() == View.VISIBLE) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (displaymode == 1) {
										controlPanelBottom_landscape.setVisibility(View.INVISIBLE);
									}
								}
							});
						}
					}

					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {

					}
				}
			}
		});
		// Set before start so the new thread's first check sees true, and touchStartTime is reset
		// so the panels get a full three seconds after resuming.
		timerAction = true;
		touchStartTime = System.currentTimeMillis();

		timerThread.start();

		// displaymode is read from the current configuration here, so it matches the orientation
		// the activity resumes in.
		Configuration configuration = getResources().getConfiguration();

		int orientation = configuration.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displaymode = 1;
		} else {
			displaymode = 0;
		}

		// The screen stays on only while in the foreground; onPause clears the flag.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Resumes only a paused player, and only when onPause recorded that the user had not
		// paused it.
		if (vrController != null && vrController.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PAUSE && playWithResume) {
			vrController.play();
		}

		// onPause unsubscribed from the topic, so it is subscribed again on every resume.
		if (!topicName.equals("")){
			subscribe(topicName);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.d("SimplePlayerActivity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		if (nonSupportedDevice){
			return;
		}
		// Rotation is applied to the existing views by rotateDisplay, so the player and its state
		// are kept.
		rotateDisplay(newConfig);
	}

	@Override
	protected void onPause() {
		Logger.d("SimplePlayerActivity onPause");
		super.onPause();

		// Cleared before the nonSupportedDevice check, so it runs on every pause.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (nonSupportedDevice){
			return;
		}

		// The hide loop leaves at its next check, within about 300 ms; onResume creates a new
		// thread rather than restarting this one.
		timerAction = false;
		if (vrController != null) {
			// This pause does not change the play and pause buttons, so the visibility test below
			// still reflects what the user last chose.
			vrController.pause();
		}

		if (!topicName.equals("")){
			unsubscribe(topicName);
		}

		// A visible play button means the user had paused. Example: the user taps pause, btnPlay
		// becomes VISIBLE, playWithResume becomes false and onResume leaves the movie paused. For
		// live or supply-2 content btnPlay stays hidden, so playback always resumes.
		if (btnPlay.getVisibility() == View.VISIBLE
				|| btnPlay_landscape.getVisibility() == View.VISIBLE) {
			playWithResume = false;
		} else {
			playWithResume = true;
		}
	}

	@Override
	protected void onDestroy() {
		Logger.d("SimplePlayerActivity onDestroy");
		super.onDestroy();
		// Cleared before the early return, so the receiver's reference goes away even when the
		// player was never built.
		PhoneStateReceiver.playerActivity = null;

		if (nonSupportedDevice){
			super.onDestroy();
			return;
		}

		if (vrController != null) {
			// Stops playback, then drops the SDK view reference; vrController is left as it is.
			vrController.stop();
		}

		dalrezoSdk = null;
	}

	@Override
	public void onDetachedFromWindow() {
		Logger.d("SimplePlayerActivity onDetachedFromWindow");
		// Playback is stopped from whichever of detachment or onDestroy runs; both check for null
		// first.
		if (vrController != null) {
			vrController.stop();
		}
		super.onDetachedFromWindow();
	}


	/**
	 * UI初期表示
	 */
	protected void initUI() {
		// Looks up every portrait and landscape widget, sets the starting visibility of each
		// toggle, lays out for the current orientation and attaches all listeners. It must finish
		// before any player callback, because those callbacks write into these fields.
		Logger.i("MoviePlayerActivity initUI");

		// ------------------------------
		// :: レイアウト:: 共通
		// ------------------------------
		mainFrame = findViewById(R.id.mainFrame);
		movieDark = findViewById(R.id.movie_dark);
		infoPanel = findViewById(R.id.infoPanel);
		wrapper = findViewById(R.id.wrapper);
		frame2gan = findViewById(R.id.frame2gan);

		// ------------------------------
		// :: ImageButton:: 縦画面用
		// ------------------------------
		btnPlay = findViewById(R.id.btnPlay);
		btnPause = findViewById(R.id.btnPause);
		btnReplay = findViewById(R.id.btnRePlay);
		btnStop = findViewById(R.id.btnStop);
		btnRepeatOn = findViewById(R.id.btnRepeatOn);
		btnRepeatOff = findViewById(R.id.btnRepeatOff);
		btnRecenter = findViewById(R.id.recenter);
		btn2gan = findViewById(R.id.btn2gan);
		btn1gan = findViewById(R.id.btn1gan);
		changeEyeMode1 = findViewById(R.id.changeEyeMode1);
		changeEyeMode2 = findViewById(R.id.changeEyeMode2);
		changeEyeMode3 = findViewById(R.id.changeEyeMode3);


		iconInfo = findViewById(R.id.iconInfo);

		// ------------------------------
		// :: SeekBar:: 縦画面用
		// ------------------------------
		seekbar = findViewById(R.id.seekBar);

		// ------------------------------
		// :: TextView:: 縦画面用
		// ------------------------------
		textTime_left = findViewById(R.id.textTime_left);
		textTime_right = findViewById(R.id.textTime_right);

		// ------------------------------
		// :: レイアウト:: 縦画面用
		// ------------------------------
		controlPanel = findViewById(R.id.controlPanel);

		// ------------------------------
		// :: ProgressBar:: 縦画面用
		// ------------------------------
		progressBar = findViewById(R.id.product_image_loading);

		// ------------------------------
		// :: TextView:: 縦画面用
		// ------------------------------
		title = findViewById(R.id.title);
		description = findViewById(R.id.descr);
		info = findViewById(R.id.info);

		// ------------------------------
		// :: LinearLayout:: 縦画面用
		// ------------------------------
		iconInfoArea = findViewById(R.id.iconInfoArea);
		closeIconInfoArea = findViewById(R.id.closeIconInfoArea);

		// Starting state: pause, repeat-on, 2gan and eye mode 1 are visible and their partners
		// hidden. Each action later swaps the pair or triple so exactly one button of each group
		// is visible.
		btnRepeatOff.setVisibility(View.INVISIBLE);
		changeEyeMode2.setVisibility(View.INVISIBLE);
		changeEyeMode3.setVisibility(View.INVISIBLE);
		btn1gan.setVisibility(View.INVISIBLE);
		btnPlay.setVisibility(View.INVISIBLE);

		// ------------------------------
		// :: ImageButton :: 横画面用
		// ------------------------------
		btnPlay_landscape = findViewById(R.id.btnPlay_landscape);
		btnPause_landscape = findViewById(R.id.btnPause_landscape);
		btnReplay_landscape = findViewById(R.id.btnReplay_landscape);
		btnStop_landscape = findViewById(R.id.btnStop_landscape);
		btnRepeatOn_landscape = findViewById(R.id.btnRepeatOn_landscape);
		btnRepeatOff_landscape = findViewById(R.id.btnRepeatOff_landscape);
		btnRecenter_landscape = findViewById(R.id.recenter_landscape);
		btn2gan_landscape = findViewById(R.id.btn2gan_landscape);
		btn1gan_landscape = findViewById(R.id.btn1gan_landscape);
		changeEyeMode1_landscape = findViewById(R.id.changeEyeMode1_landscape);
		changeEyeMode2_landscape = findViewById(R.id.changeEyeMode2_landscape);
		changeEyeMode3_landscape = findViewById(R.id.changeEyeMode3_landscape);

		iconInfo_landscape = findViewById(R.id.iconInfo_landscape);

		// ------------------------------
		// :: SeekBar :: 横画面用
		// ------------------------------
		seekbar_landscape = findViewById(R.id.seekBar_landscape);

		// ------------------------------
		// :: TextView :: 横画面用
		// ------------------------------
		textTime_left_landscape = findViewById(R.id.textTime_left_landscape);
		textTime_right_landscape = findViewById(R.id.textTime_right_landscape);

		// ------------------------------
		// :: レイアウト :: 横画面用
		// ------------------------------
		controlPanelTop_landscape = findViewById(R.id.controlPanelTop_landscape);
		controlPanelBottom_landscape = findViewById(R.id.controlPanelBottom_landscape);

		// ------------------------------
		// ::TextView :: 横画面用
		// ------------------------------
		title_landscape = findViewById(R.id.title_landscape);

		// ------------------------------
		// :: LinearLayout :: 横画面用
		// ------------------------------
		iconInfoArea_landscape = findViewById(R.id.iconInfoArea_landscape);
		closeIconInfoArea_landscape = findViewById(R.id.closeIconInfoArea_landscape);

		tapArea_landscape = findViewById(R.id.tapArea_landscape);

		// The landscape twins start in the same state as the portrait set.
		btnRepeatOff_landscape.setVisibility(View.INVISIBLE);
		changeEyeMode2_landscape.setVisibility(View.INVISIBLE);
		changeEyeMode3_landscape.setVisibility(View.INVISIBLE);
		btn1gan_landscape.setVisibility(View.INVISIBLE);
		btnPlay_landscape.setVisibility(View.INVISIBLE);

		/*
		 * 画面の向きに応じてボタンの表示等を変える
		 * 縦画面(0)
		 * 横画面(1)
		 */
		Configuration configuration = this.getResources().getConfiguration();
		int orientation = configuration.orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LinearLayout.LayoutParams) mainFrame.getLayoutParams()).weight = 1.0f;
			((LinearLayout.LayoutParams) wrapper.getLayoutParams()).weight = 0f;
			// Landscape gives mainFrame weight 1 and wrapper weight 0 so the video fills the
			// screen; portrait splits 0.4/0.6. rotateDisplay repeats both layouts, so the two
			// copies must be changed together.
			try {
				wrapper.setVisibility(View.INVISIBLE);
				btnStop.setVisibility(View.INVISIBLE);
				controlPanelTop_landscape.setVisibility(View.VISIBLE);
				controlPanelBottom_landscape.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			((LinearLayout.LayoutParams) mainFrame.getLayoutParams()).weight = 0.4f;
			((LinearLayout.LayoutParams) wrapper.getLayoutParams()).weight = 0.6f;
			try {
				wrapper.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.VISIBLE);
				controlPanelTop_landscape.setVisibility(View.INVISIBLE);
				controlPanelBottom_landscape.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		// ------------------------------
		// :: ボタンイベント登録 :: OnClickListener:: 縦画面用
		// ------------------------------

		/** 再生ボタン */
		btnPlay.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				playAction();
			}
		});

		/** 一時停止ボタン */
		btnPause.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				pauseAction();
			}
		});

		/** 最初に戻すボタン */
		btnReplay.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				replayAction();
			}
		});

		/** 停止ボタン */
		btnStop.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopAction();
			}
		});

		/** リピートオンボタン */
		btnRepeatOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				repeatOnAction();
			}
		});

		/** リピートオフボタン */
		btnRepeatOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				repeatOffAction();
			}
		});

		// 2gan and 1gan swap the screen between VR mode with a landscape lock and the normal view;
		// see their actions.
		btn2gan.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn2ganAction();
			}
		});

		btn1gan.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn1ganAction();
			}
		});

		changeEyeMode1.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeEyeMode1Action();
			}
		});

		changeEyeMode2.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeEyeMode2Action();
			}
		});

		changeEyeMode3.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeEyeMode3Action();
			}
		});

		// dalrezoSdk is created after initUI and nulled in onDestroy, so the exception is swallowed.
		btnRecenter.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				try {
					touchStartTime = System.currentTimeMillis();
					dalrezoSdk.resetCenter(true);
				} catch (Exception e) {
				}
			}
		});

		// Opening the info area also pauses seekable content; closing it does not resume playback.
		iconInfo.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				showIconInfoAction();
			}
		});

		closeIconInfoArea.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				iconInfoCloseAction();
			}
		});

		// Dragging only sets seekbarTouching; the seek happens once, on release, in seekBarAction.
		// onProgressChanged is empty so no seek fires mid-drag.
		seekbar.setProgress(0);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar bar) {
				seekbarTouching = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarAction(seekBar);
			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}
		});

		// ------------------------------
		// :: ボタンイベント登録 :: OnClickListener :: 横画面用
		// ------------------------------
		/** 再生ボタン */
		btnPlay_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				playAction();
			}
		});

		/** 一時停止ボタン */
		btnPause_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				pauseAction();
			}
		});

		/** 最初に戻すボタン */
		btnReplay_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				replayAction();
			}
		});

		/** 停止ボタン */
		btnStop_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				stopAction();
			}
		});

		/** リピートオンボタン */
		btnRepeatOn_landscape.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				repeatOnAction();
			}
		});

		/** リピートオフボタン */
		btnRepeatOff_landscape.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				repeatOffAction();
			}
		});

		btn2gan_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn2ganAction();
			}
		});

		btn1gan_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn1ganAction();
			}
		});

		changeEyeMode1_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeEyeMode1Action();
			}
		});

		changeEyeMode2_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeEyeMode2Action();
			}
		});

		changeEyeMode3_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeEyeMode3Action();
			}
		});

		btnRecenter_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				try {
					touchStartTime = System.currentTimeMillis();
					dalrezoSdk.resetCenter(true);
				} catch (Exception e) {
				}
			}
		});

		seekbar_landscape.setProgress(0);
		// Uses the same seekbarTouching flag as the portrait bar, so a drag on either one holds
		// both thumbs still.
		seekbar_landscape.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar bar) {
				seekbarTouching = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarAction(seekBar);
			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}
		});

		iconInfo_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				showIconInfoAction();
			}
		});

		closeIconInfoArea_landscape.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				iconInfoCloseAction();
			}
		});

		tapArea_landscape.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press highlights the parent with the border drawable and fires tapAction;
				// release clears the background by setting resource 0.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					View tap_background = (View) v.getParent();
					tap_background.setBackgroundResource(R.drawable.border);

					tapAction();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					View tap_background = (View) v.getParent();
					tap_background.setBackgroundResource(0);
				}
				// Returning false leaves the event to the view's own handling, which is what lets
				// the long-click listener below still fire on a long press.
				return false;
			}
		});

		tapArea_landscape.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consuming the long press; the movie change is done in changeMovieNext.
				Logger.d("onLongClick");

				changeMovieNext();
				return true;
			}
		});

	}

	/**
	 * 再生ボタン押下
	 */
	private void playAction() {
		try {
			// If vrController is still null the play call throws, and the catch leaves the buttons
			// unchanged.
			Logger.d("MoviePlayerActivity play");
			touchStartTime = System.currentTimeMillis();
			vrController.play();

			runOnUiThread(new Runnable() {
				public void run() {
					btnPlay.setVisibility(View.INVISIBLE);
					btnPause.setVisibility(View.VISIBLE);
					btnPlay_landscape.setVisibility(View.INVISIBLE);
					btnPause_landscape.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 一時停止ボタン押下
	 */
	public void pauseAction() {
		try {
			Logger.d("MoviePlayerActivity pause");
			touchStartTime = System.currentTimeMillis();
			// Public, unlike the other actions; showIconInfoAction also calls it to pause while
			// the info area is open.
			vrController.pause();

			runOnUiThread(new Runnable() {
				public void run() {
					btnPlay.setVisibility(View.VISIBLE);
					btnPause.setVisibility(View.INVISIBLE);
					btnPlay_landscape.setVisibility(View.VISIBLE);
					btnPause_landscape.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 停止ボタン押下時アクション
	 */
	private void stopAction() {
		Logger.d("stop Action");
		// Stops before finishing; onDestroy will call stop again only if vrController is still
		// set.
		try {
			if (vrController != null) {
				vrController.stop();
			}
			finish();
		} catch (Exception e) {
		}
	}

	/**
	 * 最初に戻すボタン押下時アクション
	 */
	private void replayAction() {
		touchStartTime = System.currentTimeMillis();
		// The whole sequence runs on the UI thread: seek to 0, play, then show pause and hide
		// play, replay and the dark overlay in both orientations.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Logger.d("MoviePlayerActivity replay");
					vrController.seek(0L);
					vrController.play();
					btnPlay.setVisibility(View.INVISIBLE);
					btnPlay_landscape.setVisibility(View.INVISIBLE);
					btnPause.setVisibility(View.VISIBLE);
					btnPause_landscape.setVisibility(View.VISIBLE);
					btnReplay.setVisibility(View.INVISIBLE);
					btnReplay_landscape.setVisibility(View.INVISIBLE);
					movieDark.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * ３０秒戻すボタン押下時アクション
	 */
	private void back30Action() {
		try {
			touchStartTime = System.currentTimeMillis();
			if (vrController != null) {
				// Example: at 12,000 the target is -18,000 and is clamped to 0.
				long seekTo = vrController.getCurrentPTS() - (30 * 1000);
				if (seekTo < 0) seekTo = 0;
				// プレイヤーが状態5の場合は再生状態へ移行する
				if (vrController.getPlayerStatus() == PlayerConst.PLAYER_STATUS_ENDED) {
					// From the ended state the buttons are switched to playing and play is called
					// after the seek; in any other state only the seek is done and play or pause
					// is kept.
					runOnUiThread(new Runnable() {
						public void run() {
							btnPlay.setVisibility(View.INVISIBLE);
							btnPlay_landscape.setVisibility(View.INVISIBLE);
							btnPause.setVisibility(View.VISIBLE);
							btnPause_landscape.setVisibility(View.VISIBLE);
							btnReplay.setVisibility(View.INVISIBLE);
							btnReplay_landscape.setVisibility(View.INVISIBLE);
							movieDark.setVisibility(View.INVISIBLE);
						}
					});
					vrController.seek(seekTo);
					vrController.play();
				} else {
					vrController.seek(seekTo);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * ３０秒進めるボタン押下時アクション
	 */
	private void skip30Action() {
		try {
			touchStartTime = System.currentTimeMillis();
			if (vrController != null) {
				// Clamped to one second before the end. Example: duration 60,000 and position
				// 45,000 give 75,000, which is clamped to 59,000.
				long seekTo = vrController.getCurrentPTS() + (30 * 1000);
				if (seekTo > (vrController.getDuration() - 1000)) {
					seekTo = vrController.getDuration() - 1000;
				}
				// プレイヤーが状態5の場合は再生状態へ移行する
				if (vrController.getPlayerStatus() == PlayerConst.PLAYER_STATUS_ENDED) {
					runOnUiThread(new Runnable() {
						public void run() {
							btnPlay.setVisibility(View.INVISIBLE);
							btnPlay_landscape.setVisibility(View.INVISIBLE);
							btnPause.setVisibility(View.VISIBLE);
							btnPause_landscape.setVisibility(View.VISIBLE);
							btnReplay.setVisibility(View.INVISIBLE);
							btnReplay_landscape.setVisibility(View.INVISIBLE);
							movieDark.setVisibility(View.INVISIBLE);
						}
					});
					vrController.seek(seekTo);
					vrController.play();
				} else {
					vrController.seek(seekTo);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 「全天球モード」ボタン押下
	 */
	private void btn1ganAction() {
		try {
			touchStartTime = System.currentTimeMillis();
			// Drops the orientation lock that btn2ganAction set, then turns VR mode off.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			dalrezoSdk.setVrmode(false);
			runOnUiThread(new Runnable() {
				public void run() {
					btn2gan.setVisibility(View.VISIBLE);
					btn1gan.setVisibility(View.INVISIBLE);
					btn2gan_landscape.setVisibility(View.VISIBLE);
					btn1gan_landscape.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 「VRモード」ボタン押下
	 */
	private void btn2ganAction() {
		try {
			touchStartTime = System.currentTimeMillis();
			// Locks to landscape in either direction before turning VR mode on; the resulting
			// configuration change reaches rotateDisplay.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			dalrezoSdk.setVrmode(true);
			runOnUiThread(new Runnable() {
				public void run() {
					btn2gan.setVisibility(View.INVISIBLE);
					btn1gan.setVisibility(View.VISIBLE);
					btn2gan_landscape.setVisibility(View.INVISIBLE);
					btn1gan_landscape.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * リピートオンアクション
	 */
	private void repeatOnAction() {
		try {
			touchStartTime = System.currentTimeMillis();
			// Both twins are swapped so the visible button always turns repeat the other way.
			vrController.setRepeat(true);
			runOnUiThread(new Runnable() {
				public void run() {
					btnRepeatOff.setVisibility(View.VISIBLE);
					btnRepeatOn.setVisibility(View.INVISIBLE);
					btnRepeatOff_landscape.setVisibility(View.VISIBLE);
					btnRepeatOn_landscape.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * リピートオフアクション
	 */
	private void repeatOffAction() {
		try {
			touchStartTime = System.currentTimeMillis();
			vrController.setRepeat(false);
			runOnUiThread(new Runnable() {
				public void run() {
					btnRepeatOff.setVisibility(View.INVISIBLE);
					btnRepeatOn.setVisibility(View.VISIBLE);
					btnRepeatOff_landscape.setVisibility(View.INVISIBLE);
					btnRepeatOn_landscape.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 視線制御方式変更１（スワイプ） ボタン押下
	 */
	private void changeEyeMode1Action() {
		try {
			touchStartTime = System.currentTimeMillis();
			// The eye-mode buttons cycle swipe to gyro to mix and back: after a mode is set, the
			// visible button is the one that selects the next mode.
			dalrezoSdk.setEyeMode(PlayerConst.EYECHANGE_MODE_SWIPE);
			Logger.d("ChangeEyeMode:SWIPE");
			runOnUiThread(new Runnable() {
				public void run() {
					changeEyeMode1.setVisibility(View.INVISIBLE);
					changeEyeMode1_landscape.setVisibility(View.INVISIBLE);
					changeEyeMode2.setVisibility(View.VISIBLE);
					changeEyeMode2_landscape.setVisibility(View.VISIBLE);
					changeEyeMode3.setVisibility(View.INVISIBLE);
					changeEyeMode3_landscape.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 視線制御方式変更２（ジャイロ） ボタン押下
	 */
	private void changeEyeMode2Action() {
		try {
			touchStartTime = System.currentTimeMillis();
			dalrezoSdk.setEyeMode(PlayerConst.EYECHANGE_MODE_GYRO);
			Logger.d("ChangeEyeMode:GYRO");
			runOnUiThread(new Runnable() {
				public void run() {
					changeEyeMode1.setVisibility(View.INVISIBLE);
					changeEyeMode1_landscape.setVisibility(View.INVISIBLE);
					changeEyeMode2.setVisibility(View.INVISIBLE);
					changeEyeMode2_landscape.setVisibility(View.INVISIBLE);
					changeEyeMode3.setVisibility(View.VISIBLE);
					changeEyeMode3_landscape.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 視線制御方式変更３（ＭＩＸ） ボタン押下
	 */
	private void changeEyeMode3Action() {
		try {
			touchStartTime = System.currentTimeMillis();
			dalrezoSdk.setEyeMode(PlayerConst.EYECHANGE_MODE_MIX);
			Logger.d("ChangeEyeMode:MIX");
			runOnUiThread(new Runnable() {
				public void run() {
					changeEyeMode1.setVisibility(View.VISIBLE);
					changeEyeMode1_landscape.setVisibility(View.VISIBLE);
					changeEyeMode2.setVisibility(View.INVISIBLE);
					changeEyeMode2_landscape.setVisibility(View.INVISIBLE);
					changeEyeMode3.setVisibility(View.INVISIBLE);
					changeEyeMode3_landscape.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * アイコン説明エリアを開くボタン押下時アクション
	 */
	private void showIconInfoAction() {
		try {
			// Opens only the area for the current orientation; rotateDisplay moves it if the
			// screen turns.
			if (displaymode == 1) {
				iconInfoArea_landscape.setVisibility(View.VISIBLE);
			} else {
				iconInfoArea.setVisibility(View.VISIBLE);
			}

			// Only seekable content is paused. pauseAction shows the play button, so onPause will
			// then record that playback should not resume.
			if ((!vrController.isLive()) && c_supply != 2) {
				pauseAction();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * アイコン説明エリアを閉じるボタン押下時アクション
	 */
	private void iconInfoCloseAction() {
		try {
			// Hides both areas whatever the orientation, since at most one of them is shown.
			iconInfoArea.setVisibility(View.INVISIBLE);
			iconInfoArea_landscape.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
	}

	/**
	 * シークバー操作終了時アクション
	 * @param seekBar
	 */
	private void seekBarAction(SeekBar seekBar) {
		try {
			// The progress is used directly as the seek target because onPrepared set the bar's
			// max to the duration.
			final int seekTo = seekBar.getProgress();

			// 前回のシーク実行時から0.5秒は再度のシーク操作を無効化する
			if (System.currentTimeMillis() - afterSeekedTime < 500) {
				// Releases within 500 ms of the last seek are dropped. Example: a seek at 10,000
				// ms and a release at 10,300 ms gives 300 < 500, so no seek happens and the next
				// PTS update moves the thumb back.
				seekbarTouching = false;
				return;
			}

			// プレイヤーが状態5の場合は再生状態へ移行する
			if (vrController.getPlayerStatus() == PlayerConst.PLAYER_STATUS_ENDED) {
				// From the ended state the buttons switch to playing and play is called after the
				// seek; otherwise only the seek runs.
				runOnUiThread(new Runnable() {
					public void run() {
						btnPause.setVisibility(View.VISIBLE);
						btnPause_landscape.setVisibility(View.VISIBLE);
						btnPlay.setVisibility(View.INVISIBLE);
						btnPlay_landscape.setVisibility(View.INVISIBLE);
						btnReplay.setVisibility(View.INVISIBLE);
						btnReplay_landscape.setVisibility(View.INVISIBLE);
						movieDark.setVisibility(View.INVISIBLE);
					}
				});
				// Recorded before the seek, on both branches, so the debounce counts from when the
				// seek was issued.
				afterSeekedTime = System.currentTimeMillis();
				vrController.seek(seekTo);
				vrController.play();
			} else {
				afterSeekedTime = System.currentTimeMillis();
				vrController.seek(seekTo);
			}
		} catch (Exception e) {
		} finally {
			// Cleared on every path, including exceptions, so PTS updates always regain control of
			// the thumb.
			seekbarTouching = false;
		}
	}

	/**
	 * ContentIdから動画情報の取得・画面更新・動画再生の開始を行う。
	 **/
	private void loadContentInfo(String id) {
		// Runs the content-detail request. On success it parses the "detail" object into a
		// Content. A null result or an empty movie path shows a toast and finishes. Otherwise
		// moviePath and c_supply are stored, the titles and description are set on the UI thread
		// and startMoviePlay is called there. A JSONException is only printed, and no playback
		// starts.
		ApiAppGetContentDetail apiGetContentDetail = new ApiAppGetContentDetail(new ConnectionListener() {
			public void onCompleted(ConnectionBase.ResultSet result) {
				try {
					JSONObject objRes = new JSONObject(result.getResultBody());
					JSONObject objDetail = objRes.getJSONObject("detail");

					final Content content = Content.createFromDetail(objDetail);

					if (content == null) {
						Logger.d("SimplePlayerActivity:loadContentInfo:onCompleted Content is Not Found.");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),
										"選択したコンテンツの動画URLが不正です。", Toast.LENGTH_LONG).show();
								finish();
								return;
							}
						});
					} else {
						intentData.moviePath = content.getMoviePath();
						c_supply = content.getSupply();
						if (c_supply == 2) {
							// movieId is recorded only for supply-2 content; changeMovieNext reads
							// it on long press.
							self.movieId = id;
							externalAPISender.sendViewCount(content.getId(), content.getPlayCount());
							setTopicNameFromMovieId(id);
							// In portrait the tap area is left hidden; rotateDisplay shows it once
							// the screen turns to landscape.
							if (displaymode == 1) {
								try {
									runOnUiThread(new Runnable() {
										public void run() {
											tapArea_landscape.setVisibility(View.VISIBLE);
										}
									});
								} catch (Exception e) {
								}
							}
						}
						Logger.d("SimplePlayerActivityのinitUi->onCompleted内での動作");
						if (intentData.moviePath.equals("")) {
							Logger.d("SimplePlayerActivityのinitUi->if文内");
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(),
											"選択したコンテンツの動画URLが不正です。", Toast.LENGTH_LONG).show();
									finish();
									return;
								}
							});
							return;
						}

						runOnUiThread(new Runnable() {
							public void run() {
								title.setText(content.getTitle());
								title_landscape.setText(content.getTitle());
								// The description is rendered from HTML, and LinkMovementMethod
								// makes its links tappable.
								description.setText(Html.fromHtml(content.getDescription()));
								description.setMovementMethod(LinkMovementMethod.getInstance());
								// Called after the texts are set; playback itself begins when the
								// SDK calls onPrepared.
								startMoviePlay();
								Logger.d("loadContentInfo complete and startMoviePlay");
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailed(ConnectionBase.ResultSet result) {
				// Only a dialog is shown; the activity is not finished here.
				Util.showNetworkErrorDialog(self);
				return;
			}
		});
		// The content id must be set before execute sends the request.
		apiGetContentDetail.setData(id);
		apiGetContentDetail.execute();
	}

	// データをセットしたらVRのPlayerを再生準備にするためのメソッド
	private void startMoviePlay() {
		try {
			// Skipped when either is null. The returned model is kept so changeMovieNext can
			// remove it before building the next player.
			if (dalrezoSdk != null && intentData != null) {
				glModelBase3D = dalrezoSdk.createSingleMoviePlayer(intentData);
			}
		} catch (IllegalStateException e) {
			// A player that cannot be built ends the activity after a toast.
			Toast.makeText(getApplicationContext(),
					"プレイヤーの構築に失敗しました。", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * 画面の向きに応じてレイアウトとメニューの表示を切り替える
	 */
	private void rotateDisplay(Configuration newConfig) {
		// Updates displaymode and reapplies the same weights and visibility as initUI. In
		// landscape the panels are shown, and the hide loop removes them three seconds after the
		// last touch.
		int orientation = newConfig.orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displaymode = 1;

			((LinearLayout.LayoutParams) mainFrame.getLayoutParams()).weight = 1.0f;
			((LinearLayout.LayoutParams) wrapper.getLayoutParams()).weight = 0f;

			try {
				wrapper.setVisibility(View.INVISIBLE);
				btnStop.setVisibility(View.INVISIBLE);
				controlPanelTop_landscape.setVisibility(View.VISIBLE);
				controlPanelBottom_landscape.setVisibility(View.VISIBLE);

				// The tap area appears only once a controller exists and the content is live or
				// supply 2; portrait always hides it.
				if (vrController != null &&
						(vrController.isLive() || c_supply == 2)) {

					tapArea_landscape.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			displaymode = 0;

			((LinearLayout.LayoutParams) mainFrame.getLayoutParams()).weight = 0.4f;
			((LinearLayout.LayoutParams) wrapper.getLayoutParams()).weight = 0.6f;

			try {
				wrapper.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.VISIBLE);
				controlPanelTop_landscape.setVisibility(View.INVISIBLE);
				controlPanelBottom_landscape.setVisibility(View.INVISIBLE);

				// An orientation that is neither landscape nor portrait leaves the layout and
				// displaymode unchanged.
				tapArea_landscape.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// ====================================================================================
		// メニュー表示状態で画面縦横回転時は対象のメニューを縦横どちらかに開くように制御
		// ====================================================================================
		if (iconInfoArea_landscape.getVisibility() == View.VISIBLE
				|| iconInfoArea.getVisibility() == View.VISIBLE) {
			// An open info area follows the rotation. Example: the portrait area is open and the
			// screen turns to landscape, so the portrait area is hidden and the landscape one
			// shown.
			if (displaymode == 0) {
				iconInfoArea.setVisibility(View.VISIBLE);
				iconInfoArea_landscape.setVisibility(View.INVISIBLE);
			} else {
				iconInfoArea.setVisibility(View.INVISIBLE);
				iconInfoArea_landscape.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * プレイヤーエラー発生時のUI上の処理
	 *
	 * @param errorCode
	 */
	private void handlePlayerError(final int errorCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Both branches show a toast and finish; only the text differs, with the not-found
				// code given a fixed message and any other code written into it.
				if (errorCode == PlayerConst.PLAYER_ERROR_CONTENT_NOT_FOUND) {
					Toast.makeText(getApplicationContext(),
							"動画の再生に失敗しました。(1420)", Toast.LENGTH_LONG).show();
					finish();
				} else {
					String errorMsg = "動画の再生に失敗しました。(1600[" + errorCode + "])";
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	/**
	 * タップ時の音とAPI実行 (3秒以内の連打ではAPIを送信しない)
	 */
	private void tapAction() {
		// The click sound plays on every tap, even while sends are blocked.
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
		if (!isSendingApi) {
			// The flag blocks sends for 3000 ms, and a Handler on the calling UI thread clears it.
			// Example: taps at 0, 1000 and 3500 ms send at 0 and 3500 only.
			isSendingApi = true;
			externalAPISender.sendTap(context);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isSendingApi = false;
				}
			}, 3000);
		}
	}

	/**
	 * 長押し時に次の動画へ変更
	 */
	private void changeMovieNext() {
		// The second character of movieId cycles 1→2→3→1. Example: an id whose second character is
		// '2' becomes the same id with '3' there. Any other character, or an id too short to have
		// one, returns without stopping or reloading anything.
		Logger.d("currentMovieId = " + self.movieId);

		StringBuilder nextMovieId = new StringBuilder(self.movieId);
		try {
			switch (self.movieId.charAt(1)) {
				case '1':
					nextMovieId.setCharAt(1, '2');
					break;
				case '2':
					nextMovieId.setCharAt(1, '3');
					break;
				case '3':
					nextMovieId.setCharAt(1, '1');
					break;
				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Logger.d("nextMovieId = " + nextMovieId.toString());

		// The current player is stopped and its GL model removed before loadContentInfo builds the
		// next one. vrController keeps the old reference until the new player's onPrepared
		// replaces it.
		if (vrController != null) {
			vrController.stop();
		}
		if (glModelBase3D != null) {
			dalrezoSdk.removeObject(glModelBase3D);
		}
		loadContentInfo(nextMovieId.toString());
	}

	/**
	 * playerActivity内での変数topicNameに値を入れ、そのトピックを元にFCMへの登録を行う。
	 * それぞれのidから得られる情報からトピック名が変わる。idの読み方は変数movieIdの詳細参照。
	 * topicNameにidから得られる情報を保存する。
	 * @param id 1-95のようなコンテンツID
	 */
	private void setTopicNameFromMovieId(String id) {
		try {
			// The first character selects one of two topic names. Example: id "1-95" starts with
			// '1' and gets the first topic. Any other first character clears topicName and returns
			// before subscribing, so onResume and onPause skip FCM for that content.
			switch (id.charAt(0)) {
				case '1':
					topicName = "fes2020_1day";
					break;
				case '2':
					topicName = "fes2020_2day";
					break;
				default:
					topicName = "";
					return;
			}

			subscribe(topicName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * FCMのサービスに登録するための関数
	 * @param topicName トピック名
	 */
	private void subscribe(String topicName) {
		Logger.d("subscribe = " + topicName);
		// The subscription completes asynchronously, and the result is only logged.
		FirebaseMessaging.getInstance().subscribeToTopic(topicName)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						Logger.d(!task.isSuccessful() ? "登録失敗" : "登録成功");
					}
				});
	}

	/**
	 * FCMのサービスから登録解除するための関数
	 * @param topicName トピック名
	 */
	private void unsubscribe(String topicName) {
		Logger.d("unsubscribe = " + topicName);
		// The unsubscribe result is not checked.
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
	}
}
