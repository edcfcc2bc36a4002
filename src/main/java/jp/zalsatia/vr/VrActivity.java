/*
 * Runs a gaze-driven VR video browser: it embeds the SDK's GL view under a 2D "how to use" overlay
 * with back and skip buttons, and pressing skip switches to VR mode, fetches the content list and
 * lays it out as pages of nine focus-clickable panels. Choosing a panel fetches that item's movie
 * path and creates a single movie player, after which a neck swing reveals seven gaze controls for
 * close, pause, play and ±10/±60 second seeks. The flags skipFinished and showingLibrary, the page
 * number and the nullable vrController are shared by the touch, timer, panel and swing handlers.
 * The calls must run in the order initUI, then skip, then loadContentList, afterLoadContents and
 * playback.
 */
package jp.zalsatia.vr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppGetContentDetail;
import jp.dalrezo.sdk.cms.ApiAppGetContentsList;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.core.GLModelBase3D;
import jp.dalrezo.sdk.core.GLModelFocusRect;
import jp.dalrezo.sdk.core.GLModelMovie;
import jp.dalrezo.sdk.core.GLModelScope;
import jp.dalrezo.sdk.core.GLModelSphere;
import jp.dalrezo.sdk.core.DalrezoSdk;
import jp.dalrezo.sdk.core.OnFocusClickListener;
import jp.dalrezo.sdk.neckaction.NeckAction;
import jp.dalrezo.sdk.neckaction.NeckActionListener;
import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.MoviePlayerEventListener;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.util.ConnectionBase;
import jp.zalsatia.vr.reciever.PhoneStateReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VrActivity extends Activity {

    private DalrezoSdk dalrezoSdk; // SDKのインスタンス
    private GLModelMovie movieModel; //動画再生コントロールオブジェクト
    private GLModelSphere bgModel; //背景
    private MoviePlayerEventListener moviePlayerEventListener; //動画再生イベントリスナー
    /**
     * Holds the SDK's GL view at child index 0, so the 2D controls from the layout draw above it.
     */
    private FrameLayout mainFrame;
    private ProgressBar progressBar;
    /**
     * Obtained from MoviePlayerManager in onPrepared; the seek bar, lifecycle methods and gaze
     * controls all drive playback through it.
     */
    private MoviePlayerBase vrController;
    private SeekBar seekbar;
    private TextView textTime;
    private RelativeLayout controlPanel;
    private LinearLayout back,skip;
    private RelativeLayout howToUse;

    /**
     * Lets anonymous listeners pass this Activity to the error dialog, because inside them `this`
     * is the listener.
     */
    private VrActivity self;

    /**
     * Filled by loadContentList; makePagePanel and the pager visibility checks read it in blocks
     * of nine.
     */
    ArrayList<Content> contentList;
    private ArrayList<GLModelFocusRect> libraries; //ライブラリ
    /**
     * Index 0 is the previous-page button and index 1 the next-page button.
     */
    private GLModelFocusRect[] pager; //「次ページ」「前ページ」ボタン
    private GLModelFocusRect[] eyeControllers; //「動画コントロール」オプション
    private GLModelScope scope; //照準

    /**
     * Milliseconds without a touch after which the timer thread hides the back button, so 3000
     * means 3 seconds.
     */
    private static final int PANEL_TIMER_MAX = 3000;
    NeckAction neckAction; //首振りイベントの検出SDK

    Context context = null;
    /**
     * The loop in onResume's thread keeps running while timerAction is true; onPause clears the
     * flag, so the thread exits within one 300 ms sleep, and each onResume starts a new thread.
     */
    private Thread timerThread = null;
    private boolean timerAction = false;
    /**
     * Time of the last touch, reset by every touch after skip and by onResume; the hide timer
     * measures from it.
     */
    private long touchStartTime = 0;
    /**
     * Time of the last seek-bar seek that went through, used to ignore releases that come within
     * 500 ms of it.
     */
    private long afterSeekedTime = 0;

    private boolean showingLibrary = false; // ライブラリ表示中かどうかのフラグ
    /**
     * Pages start at 1, and page p shows contentList indices (p-1)*9 through p*9-1.
     */
    private int page = 1; // 現在ライブラリのページ

    /**
     * Becomes true only after the skip handler finishes without an exception; until then touches
     * do not bring back the back button, the timer does not hide it, and panel clicks are ignored.
     */
    private boolean skipFinished = false;

    /**
     * 画面初期化.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("VrActivity onCreate");
        super.onCreate(savedInstanceState);
        // Kept in a field for the anonymous listeners below, which cannot use `this` to mean the
        // Activity.
        self = this;
        // Publishes this instance through a static field of PhoneStateReceiver; onDestroy sets it
        // back to null.
        PhoneStateReceiver.playerActivity = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vr);
        // initUI adds the SDK view to mainFrame, so mainFrame must be looked up first.
        mainFrame = findViewById(R.id.mainFrame);

        // Must be set before initUI, because the SDK and later NeckAction are built from this
        // context.
        context = this;

        initUI();
        Logger.d("VrActivity onCreate complete");
    }

    /**
     * 画面タッチに関する監視.
     */
    @Override
    protected void onResume() {
        Logger.d("VrActivity onResume");
        super.onResume();
        // スリープを無効にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The flag must be true before the thread starts, or the while loop would end at once.
        timerAction = true;
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (timerAction) {
                    // Example: the last touch at 10000 ms and a check at 13100 ms give 3100 >
                    // 3000, so the back button is hidden, but only once skipFinished is true.
                    if (System.currentTimeMillis() - touchStartTime > PANEL_TIMER_MAX) {
                        if (back.getVisibility() == View.VISIBLE) {
                            // The visibility change is posted to the UI thread because views may
                            // only be changed there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (skipFinished)
                                        back.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        // Resetting the touch time here keeps the back button visible for at least 3 seconds after
        // each resume.
        touchStartTime = System.currentTimeMillis();
        timerThread.start();

        // neckAction stays null until afterLoadContents has run, so a resume before the library is
        // built skips this.
        if (neckAction != null) {
            neckAction.setNeckActionValid(true);
        }
        // 一時停止中なら再生を再開する
        if (vrController != null && vrController.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PAUSE) {
            vrController.play();
        }
    }

    @Override
    protected void onPause() {
        Logger.d("VrActivity onPause");
        super.onPause();
        // スリープを有効にする
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Ends the timer thread's loop; onResume will create a fresh thread.
        timerAction = false;
        if (neckAction != null) {
            neckAction.setNeckActionValid(false);
        }
        // Null before the first onPrepared, so nothing is paused if no movie has been prepared.
        if (vrController != null) {
            vrController.pause();
        }
    }


    @Override
    protected void onDestroy() {
        Logger.d("VrActivity onDestroy");
        super.onDestroy();
        // Clears the static reference set in onCreate, so the receiver no longer holds this
        // finished Activity.
        PhoneStateReceiver.playerActivity = null;
        if (vrController != null) {
            vrController.stop();
        }
        if (neckAction != null) {
            neckAction.remove();
        }
        dalrezoSdk = null;
    }

    @Override
    public void onDetachedFromWindow() {
        Logger.d("VrActivity onDetachedFromWindow");
        //プレイヤー終了
        if (vrController != null) {
            vrController.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is the only code handled; other codes fall through unhandled.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //allow permission
            } else {
                //cannot allow permission
            }
        }
    }

    /**
     * 各種UIオブジェクトの初期化.
     */
    protected void initUI() {
        dalrezoSdk = new DalrezoSdk(context);
        // Starts outside VR mode so the 2D how-to screen is usable; the skip handler turns VR mode
        // on.
        dalrezoSdk.setVrmode(false);


        // 画面タッチを監視します。
        dalrezoSdk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Returning true in both branches consumes every touch on the GL view; only after
                // skip does a touch bring back the back button and restart the hide timer.
                if (skipFinished) {
                    if (back.getVisibility() == View.INVISIBLE) {
                        back.setVisibility(View.VISIBLE);
                    }
                    touchStartTime = System.currentTimeMillis();
                    return true;
                }else{
                    return true;
                }
            }
        });

        // Index 0 places the GL view underneath every view the layout already holds.
        mainFrame.addView(dalrezoSdk, 0);

        // シークバーを用意します。
        seekbar = findViewById(R.id.seekBar);
        textTime = findViewById(R.id.textTime);
        controlPanel = findViewById(R.id.controlPanel);
        progressBar = findViewById(R.id.product_image_loading);
        back = findViewById(R.id.back);
        skip = findViewById(R.id.skip);

        howToUse = findViewById(R.id.howToUse);

        progressBar.setVisibility(View.INVISIBLE);
        seekbar.setProgress(0);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // ツマミがドラッグされると呼ばれます
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
            }

            // ツマミがタッチされた時
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // ツマミがリリースされた時
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Null until onPrepared, so dragging before a movie is ready does nothing.
                if (vrController == null) {
                    return;
                }
                int progress = seekBar.getProgress();
                // Example: the last seek at 20000 ms and a release at 20300 ms give 300 < 500, so
                // the release is ignored; afterSeekedTime only moves when a seek really happens.
                if (System.currentTimeMillis() - afterSeekedTime < 500) {
                    //連打したら止まる
                    return;
                }
                // The progress value uses the same units as the PTS and duration that onPTSUpdate
                // and onPrepared write into the bar.
                vrController.seek(progress);
                afterSeekedTime = System.currentTimeMillis();
            }
        });

        // 背景を用意します。
        Thread bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d("debug:VrActivity 別スレッド起動");
                    Bitmap bmp = BitmapFactory.decodeStream(
                            (InputStream) new URL("https://cdn.example/header_thumbnail/VR_bg.jpg").getContent()
                    );
                    Logger.d("debug:VrActivity bmp:" + bmp);

                    // A sphere of radius 10500 centred on the origin with one texture image
                    // surrounds the camera as the backdrop.
                    bgModel = new GLModelSphere(
                            getApplicationContext(),
                            new float[]{0.0f, 0.0f, 0.0f}, // 表示位置
                            10500.0f, // 半径
                            bmp, // テクスチャ
                            1, // テクスチャの画像数
                            0.0f); // 初期角度
                    Logger.d("bgModelインスタンス化完了");
                    bgModel.setInvertTexture(true); //反転している数値を、もとに戻す
                    dalrezoSdk.addObject(bgModel);
                    bgModel.show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        bgThread.start();

        // 戻るボタンとスキップボタンを用意します。

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ends the Activity; onPause, onDestroy and onDetachedFromWindow then stop the
                // player and timer.
                finish();
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // VR mode goes on and the overlay is hidden first; initLibrary only starts the
                // asynchronous list request, and initMovie builds the event listener that
                // makePagePanel later copies into each panel's player data.
                try {
                    dalrezoSdk.setVrmode(true);
                    howToUse.setVisibility(View.INVISIBLE);
                    skip.setVisibility(View.INVISIBLE);
                    initLibrary();
                    initMovie();
                    // Set last, so if either init call throws, touches and panel clicks stay
                    // blocked.
                    skipFinished = true;
                } catch (IllegalStateException e) {
                    // On IllegalStateException from any of these steps, a toast is shown and the
                    // Activity closes.
                    Toast.makeText(getApplicationContext(), "プレイヤーの構築に失敗しました。", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * ライブラリを初期化します.
     */
    private void initLibrary() {
        // A new list for each load; makePagePanel adds and removes its panels here.
        libraries = new ArrayList<GLModelFocusRect>();
        loadContentList();
    }

    /**
     * コンテンツのロード後の処理です.
     */
    private void afterLoadContents() {
        // 「ページ送りボタン」のテクスチャを読み込みます。
        Bitmap pageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.page_left);
        // The page-button textures come from bundled drawables, so unlike the thumbnails they need
        // no network access.
        Bitmap pageRight = BitmapFactory.decodeResource(getResources(), R.drawable.page_right);

        // 「ページ送りボタン」を生成し、OnFocusClickListenerを設定します。
        pager = new GLModelLibraryHelper().createPager(getApplicationContext(), pageLeft, pageRight);

        // page is only moved by one per click, and the buttons are shown only when an earlier or
        // later page exists.
        pager[0].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D glModelBase3d) {
                // [前へ]ボタンがタップされたら、ページ数を-1して「コンテンツ一覧」を更新します。
                page--;
                makePagePanel();
            }
        });
        pager[1].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D glModelBase3d) {
                // [次へ]ボタンがタップされたら、ページ数を+1して「コンテンツ一覧」を更新します。
                page++;
                makePagePanel();
            }
        });

        // 「ページボタン」をSDKに登録します。
        dalrezoSdk.addObject(pager[0]);
        dalrezoSdk.addObject(pager[1]);

        // 「ページボタン」を非表示にします。
        pager[0].hide();
        pager[1].hide();

        // 照準を生成します。
        scope = new GLModelScope(getApplicationContext(), BitmapFactory.decodeResource(getResources(), R.drawable.scope));
        // Shrinks the scope sprite to 5% scale in x and y.
        scope.setScale(0.05f, 0.05f, 0.0f);
        dalrezoSdk.addObject(scope);

        // 「コンテンツ一覧」を表示します。
        makePagePanel();

        // 動画コントロールを初期化します。
        initEyeController();

        // 首振りイベントを検出SDKを初期化します。
        initNeckAction();

        // Swing detection stays off while the library shows; loadUrlAndStartMovie turns it on, and
        // onSwing still checks showingLibrary in case onResume turns it back on.
        neckAction.setNeckActionValid(false);

        // 「コンテンツ一覧」を表示状態にします。
        showLibrary();
    }

    /**
     * コンテンツ一覧を表示します.
     */
    private void showLibrary() {
        // 現在の視線方向を保存します。
        dalrezoSdk.saveCameraAngle();

        // 「コンテンツ一覧」を表示状態にします。
        for (int i = 0; i < libraries.size(); i++) {
            GLModelFocusRect library = libraries.get(i);
            library.movePosToCameraFace(dalrezoSdk.getSavedCameraAngle()[0]);
            library.show();
        }

        // 「前へ」ボタンを表示状態にします。
        if (page > 1) {
            pager[0].movePosToCameraFace(dalrezoSdk.getSavedCameraAngle()[0]);
            pager[0].show();
        }
        // 「次へ」ボタンを表示状態にします。
        if ((page) * 9 < contentList.size()) {
            pager[1].movePosToCameraFace(dalrezoSdk.getSavedCameraAngle()[0]);
            pager[1].show();
        }

        // 照準を表示状態にします。
        scope.show();

        // 背景を表示状態にします。
        if (bgModel != null) {
            bgModel.show();
        }

        // onSwing reads this flag so that gaze controls never open over the library.
        showingLibrary = true;
    }

    /**
     * 「コンテンツ一覧」を生成・再生成します.
     */
    private void makePagePanel() {
        // The size is read once because each pass removes index 0 and shrinks the list; removing
        // from the front empties it without skipping entries.
        int libsize = libraries.size();
        for(int i=0;i<libsize;i++){
            GLModelBase3D oldRect = libraries.get(0);
            dalrezoSdk.removeObject(oldRect);
            libraries.remove(0);
        }

        // 「コンテンツ一覧」を生成します。

        GLModelLibraryHelper helper = new GLModelLibraryHelper();
        // Example: page 2 walks indices 9 to 17 and stops early once i reaches contentList.size().
        for (int i = (page - 1) * 9; i < page * 9; i++) {
            if (i >= contentList.size()) {
                break;
            }
            final Content content = contentList.get(i);

            //プレイヤータイプを設定します。
            final MoviePlayerData playerData = new MoviePlayerData();
            playerData.playerType = content.getPlayerType();
            playerData.movieFormat = content.getMovieFormat();
            playerData.moviePlayerEventListener = moviePlayerEventListener;
            playerData.movieId = content.getId();
            playerData.fishEyeFov = content.getFishEyeFov();
            // The panel is created with a null bitmap; its thumbnail is set later by the worker
            // thread below.
            final GLModelFocusRect panel = helper.createItemAtOrder(getApplicationContext(), null);

            libraries.add(panel);

            panel.setOnFocusClickListener(new OnFocusClickListener() {
                @Override
                public void onFocusClick(GLModelBase3D panel) {
                    // A click is ignored until skip has finished.
                    if(skipFinished){
                        hideLibrary();
                        loadUrlAndStartMovie(playerData);
                    }

                }
            });
            // Turns to the yaw that showLibrary last saved, so rebuilt pages face the same
            // direction as the previous one.
            panel.movePosToCameraFace(dalrezoSdk.getSavedCameraAngle()[0]);
            dalrezoSdk.addObject(panel);

            // パネルにサムネイルをセットします。
            Thread thumbnailTexture = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmapFromUrl = BitmapFactory.decodeStream(
                                (InputStream) new URL(content.getThumbnail()).getContent()
                        );
                        panel.setBitmap(bitmapFromUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            thumbnailTexture.start();
        }

        // The pager is updated on every rebuild, because a page change can make either button
        // appear or disappear.
        if (page > 1) {
            pager[0].movePosToCameraFace(dalrezoSdk.getSavedCameraAngle()[0]);
            pager[0].show();
        } else {
            pager[0].hide();
        }

        // 「次へ」ボタンを表示状態にします。
        if ((page) * 9 < contentList.size()) {
            pager[1].movePosToCameraFace(dalrezoSdk.getSavedCameraAngle()[0]);
            pager[1].show();
        } else {
            pager[1].hide();
        }
    }

    /**
     * コンテンツ一覧を非表示にします.
     */
    private void hideLibrary() {
        // Only hides the panels; they stay registered with the SDK so showLibrary can show them
        // again.
        for (int i = 0; i < libraries.size(); i++) {
            GLModelFocusRect library = libraries.get(i);
            library.hide();
        }
        pager[0].hide();
        pager[1].hide();
        if (bgModel != null) {
            bgModel.hide();
        }
        scope.hide();
        // Lets onSwing open the gaze controls during playback.
        showingLibrary = false;
    }

    /**
     * 動画の初期化をします.
     */
    private void initMovie() {
        // 動画プレイヤーのコントロール状態を監視します。
        moviePlayerEventListener = new MoviePlayerEventListener() {
            @Override
            public void onPTSUpdate(long pts) {
                // PTS updates are posted to the UI thread, because the seek bar and text are
                // views.
                runOnUiThread(new Runnable() {
                    public void run() {
                        seekbar.setProgress((int) pts);
                        try {
                            // Any exception here, such as vrController still being null before
                            // onPrepared, is swallowed; the progress is already set, only the time
                            // text is skipped.
                            textTime.setText(Util.getDispTimes(pts) + "/" + Util.getDispTimes(vrController.getDuration()));
                        } catch (Exception e) {

                        }
                    }
                });
            }

            @Override
            public void onPrepared(long duration) {
                Logger.d("VrActivity onPrepared");
                // vrController stays null until the first onPrepared. The seek bar, lifecycle
                // methods, pauseAction and the swing that shows the controls check for null until
                // then.
                vrController = MoviePlayerManager.getVRController(null);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // 動画の準備が完了したら「ProgressBar」を非表示にします。
                        if (vrController.isLive()) {
                            seekbar.setVisibility(View.INVISIBLE);
                        } else {
                            int duration = (int) vrController.getDuration();
                            seekbar.setMax(duration);
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onMovieFinish() {
                // 動画の終了時の処理を設定します。
                // 動画を終了し、動画コントロールを非表示にします。
                dalrezoSdk.removeObject(movieModel);
                movieModel = null;
                // hideEyeController also hides the scope that showLibrary just showed, so the
                // scope is shown again afterwards.
                showLibrary();
                hideEyeController();
                scope.show();
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                // Only the toast is posted to the UI thread; finish is called directly on the
                // calling thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "[" + errorCode + "]" + errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            }
        };
    }

    /**
     * 動画コントロールを初期化します.
     * 動画コントロールは、再生、停止、スキップなどの機能を提供します。
     */
    private void initEyeController() {
        // 動画コントロールを生成し、7つのオブジェクトを配置します。

        eyeControllers = new GLModelFocusRect[7];
        Bitmap ico_back10 = BitmapFactory.decodeResource(getResources(), R.drawable.ico_back10);
        Bitmap ico_back60 = BitmapFactory.decodeResource(getResources(), R.drawable.ico_back60);
        Bitmap ico_skip10 = BitmapFactory.decodeResource(getResources(), R.drawable.ico_skip10);
        Bitmap ico_skip60 = BitmapFactory.decodeResource(getResources(), R.drawable.ico_skip60);
        Bitmap ico_vr_play = BitmapFactory.decodeResource(getResources(), R.drawable.ico_vr_play);
        Bitmap ico_vr_stop = BitmapFactory.decodeResource(getResources(), R.drawable.ico_vr_stop);
        Bitmap ico_vr_close = BitmapFactory.decodeResource(getResources(), R.drawable.ico_vr_close);

        GLModelLibraryHelper helper = new GLModelLibraryHelper();
        // createItemAtDegree takes two angles: close, pause and play share -10 on the second, and
        // the four seek buttons share 10, spread by the first angle.
        eyeControllers[0] = helper.createItemAtDegree(getApplicationContext(), ico_vr_close, -15.0f, -10.0f);
        eyeControllers[1] = helper.createItemAtDegree(getApplicationContext(), ico_vr_stop, 0.0f, -10.0f);
        eyeControllers[2] = helper.createItemAtDegree(getApplicationContext(), ico_vr_play, 15.0f, -10.0f);
        eyeControllers[3] = helper.createItemAtDegree(getApplicationContext(), ico_back60, 25.0f, 10.0f);
        eyeControllers[4] = helper.createItemAtDegree(getApplicationContext(), ico_back10, 10.0f, 10.0f);
        eyeControllers[5] = helper.createItemAtDegree(getApplicationContext(), ico_skip10, -10.0f, 10.0f);
        eyeControllers[6] = helper.createItemAtDegree(getApplicationContext(), ico_skip60, -25.0f, 10.0f);

        // それぞれのオブジェクトにOnFocusClickListenerを設定します。

        eyeControllers[0].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D sinkBase3d) {
                // [×]が選択されたら動画を終了します。
                // 「コンテンツ一覧」を表示し、動画コントロールを非表示にします。

                runOnUiThread(new Runnable() {
                    public void run() {
                        back.setVisibility(View.VISIBLE);
                    }
                });
                // After stopping, hideEyeController hides the scope, so it is shown again before
                // the library returns.
                vrController.stop();
                hideEyeController();
                scope.show();
                showLibrary();
            }
        });
        eyeControllers[1].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D sinkBase3d) {
                // [|]が選択されたら動画を一時停止します。
                // 動画コントロールを非表示にします。
                vrController.pause();
                hideEyeController();
            }
        });
        eyeControllers[2].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D sinkBase3d) {
                // [▶]が選択されたら動画を再生します。
                // 動画コントロールを非表示にします。
                vrController.play();
                hideEyeController();
            }
        });
        eyeControllers[3].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D sinkBase3d) {
                // [60sec戻る]が選択されたら動画を60秒戻します。
                // 動画コントロールを非表示にします。
                vrController.seek((int) (vrController.getCurrentPTS() - 60 * 1000l));
                hideEyeController();
            }
        });
        eyeControllers[4].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D sinkBase3d) {
                // [10sec戻る]が選択されたら動画を10秒戻します。
                // 動画コントロールを非表示にします。
                vrController.seek((int) (vrController.getCurrentPTS() - 10 * 1000l));
                hideEyeController();
            }
        });
        eyeControllers[5].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D sinkBase3d) {
                // [10sec進む]が選択されたら動画を10秒進めます。
                // 動画コントロールを非表示にします。
                vrController.seek((int) (vrController.getCurrentPTS() + 10 * 1000l));
                hideEyeController();
            }
        });
        eyeControllers[6].setOnFocusClickListener(new OnFocusClickListener() {
            @Override
            public void onFocusClick(GLModelBase3D sinkBase3d) {
                // [60sec進む]が選択されたら動画を60秒進めます。
                // 動画コントロールを非表示にします。
                vrController.seek((int) (vrController.getCurrentPTS() + 60 * 1000l));
                hideEyeController();
            }
        });

        // SDKにオブジェクトを追加します。

        for (int i = 0; i < eyeControllers.length; i++) {
            dalrezoSdk.addObject(eyeControllers[i]);
        }

        // The controls start hidden and appear only on a swing during playback.
        hideEyeController();
    }

    /**
     * 動画コントロールを表示.
     */
    private void showEyeController() {
        // The scope is shown with the controls so the user can aim at them.
        for (int i = 0; i < eyeControllers.length; i++) {
            eyeControllers[i].show();
        }
        scope.show();
    }

    /**
     * 動画コントロールを非表示.
     */
    private void hideEyeController() {
        // The scope is hidden with the controls, so callers that still need it call scope.show()
        // afterwards.
        for (int i = 0; i < eyeControllers.length; i++) {
            eyeControllers[i].hide();
        }
        scope.hide();
    }

    /**
     * 首振りイベントを検出SDKを初期化します.
     */
    private void initNeckAction() {
        // The listener set below handles every swing for this Activity.
        neckAction = NeckAction.getInstance(context);
        neckAction.setNeckActionListener(new NeckActionListener() {
            @Override
            public void onSwing() {
                //首振りイベントが起こると呼ばれます。
                if (!showingLibrary && vrController != null) {
                    showEyeController();
                }
            }
        });
    }

    /**
     * コンテンツリストのロード.
     * APIを用いて「コンテンツリスト」を取得します。
     */
    private void loadContentList() {
        // A fresh list, so a new load never appends to earlier results.
        contentList = new ArrayList<Content>();

        // 非同期処理の専用クラスインスタンスを作成します。
        ApiAppGetContentsList connection = new ApiAppGetContentsList(new ConnectionListener() {
            @Override
            public void onCompleted(ConnectionBase.ResultSet result) {
                try {
                    JSONObject json = new JSONObject(result.getResultBody());
                    // The response body must hold an array named "list"; if it is missing, the
                    // JSONException branch runs.
                    JSONArray array = json.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        Content movie = Content.createFromList(array.getJSONObject(i));
                        // Items with auth info are kept only if getAssined() is true; items
                        // without auth info are always kept.
                        if (!movie.getAuthInfoNull()) {
                            if (movie.getAssined()) {
                                contentList.add(movie);
                            }
                        } else {
                            contentList.add(movie);
                        }
                    }

                    // Reached only when parsing succeeds. On JSONException the library, pager,
                    // scope and controls are not built, and the error dialog shows instead.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            afterLoadContents(); //無事に言ったら初期化
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure shows the error dialog, and afterLoadContents never runs.
                    Util.showNetworkErrorDialog(self);
                }
            }

            @Override
            public void onFailed(ConnectionBase.ResultSet result) {
                Util.showNetworkErrorDialog(self);
            }
        });

        // APIにアクセスします。
        connection.setData(0, 0, null, false, false);
        // The request runs asynchronously; the results arrive only through the listener above.
        connection.execute();
    }

    /**
     * Public and null-safe, so callers outside this class can pause playback even before a player
     * exists.
     */
    public void pauseAction() {
        if (vrController != null) {
            vrController.pause();
        }
    }

    /**
     * URLの取得とコンテンツ再生.
     * APIを用いてコンテンツのURLを取得します。
     */
    private void loadUrlAndStartMovie(final MoviePlayerData playerData) {
        // 非同期処理の専用クラスインスタンスを作成します。
        ApiAppGetContentDetail connection = new ApiAppGetContentDetail(new ConnectionListener() {
            @Override
            public void onCompleted(ConnectionBase.ResultSet result) {
                try {
                    JSONObject json = new JSONObject(result.getResultBody());
                    // The movie path is read from a "detail" object; a missing object, or a null
                    // result from createFromDetail, shows the error dialog and stops here.
                    JSONObject detailObject = json.getJSONObject("detail");
                    final Content detail = Content.createFromDetail(detailObject);
                    if (detail == null) {
                        Util.showNetworkErrorDialog(self);
                        return;
                    }
                    // Writes into the panel's own playerData, so each selection of the same panel
                    // overwrites the path with the latest response.
                    playerData.moviePath = detail.getMoviePath();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showNetworkErrorDialog(self);
                    return;
                }

                // Player creation and view changes are posted to the UI thread once the path is
                // known.
                runOnUiThread(new Runnable() {
                    public void run() {
                        back.setVisibility(View.INVISIBLE);
                        // プレイヤーの生成を行います。
                        movieModel = (GLModelMovie) dalrezoSdk.createSingleMoviePlayer(playerData);
                        // 現在の角度をリセットし、正面を向きます。
                        dalrezoSdk.resetCenter(false);
                        // 首振りイベント検出SDKを有効にします。
                        neckAction.setNeckActionValid(true);
                        Logger.d("loadContentInfo complete and startMoviePlay");
                    }
                });
            }

            @Override
            public void onFailed(ConnectionBase.ResultSet result) {
                Util.showNetworkErrorDialog(self);
            }
        });

        // APIにアクセスします。
        connection.setData(playerData.movieId);
        connection.execute();
    }
}
