/*
 * Runs video and audio playback on a streaming engine through a controller, with a background
 * clock thread that about every 30 ms checks decoding, buffer fill, the play position and end of
 * stream, writes the viewing log and watches engine errors. Moving from PREPARE to PLAYING or
 * PAUSE depends on enough decoded low frames. handleTexture picks the low frame due at the current
 * position and a high frame with the same timestamp, and calcHighTexturePosition turns that high
 * frame's place into panorama coordinates. The plane getters and coordinate getters then hand the
 * chosen frames and arrays out. For four engine error codes, a separate thread tears the engine
 * down, waits five seconds and runs initPCE again, up to five times.
 */
package jp.dalrezo.sdk.player;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.R;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.core.DalrezoSdk;
import jp.dalrezo.sdk.viewinglog.ViewingLog;

/**
 * NTT PCEを使用した再生処理
 */
public class MoviePlayerPCE extends MoviePlayerBase {
	
	/**
	 * AudioPlayer
	 */
	private AudioPlayer audioPlayer;
	/**
	 * Starts at 32, so the first 32 calls to updateEngineViewInfo send nothing; after each send it
	 * is set to 8.
	 */
	private int viewAreaUpdateCounter = 32;
	private float viewAreaUpdatePreX = 0;
	private float viewAreaUpdatePreY = 0;
	private float viewAreaUpdatePreFov = 0;
	
	/**
	 * resetable marks an error that can be recovered by reconnecting. resetting is true while the
	 * reconnect thread runs and makes handleTexture return false. waitStop makes stopInternal wait
	 * until init has finished. restartPts is the position to return to after a VOD reconnect.
	 */
	private boolean resetable = false;
	private boolean resetting = false;
	private boolean waitStop = false;
	private long restartPts = -1;
	
	/**
	 * lowImage is the low frame chosen by handleTexture; highImage is a high frame with exactly
	 * the same timestamp, or null.
	 */
	private MovieDecodedData lowImage = null;
	private MovieDecodedData highImage = null;
	/**
	 * Panorama coordinates in the range 0 to 1, written in place by calcHighTexturePosition and
	 * set to zero when there is no high image.
	 */
	private float[] leftTop = {0.0f,0.0f};
	private float[] rightBottom = {0.0f,0.0f};
	private float[] validArea = {0.0f,0.0f};
	private float[] loopLeftTop = {0.0f,0.0f};
	private float[] loopRightBottom = {0.0f,0.0f};
	private float[] loopValidArea = {0.0f,0.0f};
	/**
	 * The position is worked out from these: pts = (now - baseTime) * playbackSpeed + passedTime,
	 * with baseTime set at each play().
	 */
	private long baseTime = 0L;
	private long passedTime = 0L;
	private int imageTimestamp;

	private ArrayList<Long> ptsHistory = new ArrayList<Long>(10);
	private long realFrameRate = 0;

	private float playbackSpeed = 1;
	
	private Context context;

	/**
	 * Only the constructor sets this to zero, so there are at most five reconnects for the whole
	 * life of the object.
	 */
	private int resetCount;
	private Thread clockThread;
	private boolean clock = true;
	
	/**
	 * Counts the 500 ms waits while a VOD buffer is empty; at 41 the stream is reported as failed.
	 */
	private int waitCnt = 0;

	private boolean resetPts = true;
	/**
	 * Counts clock passes where a live buffer holds fewer than 2 frames; more than 300 passes (at
	 * least about 9 s at 30 ms each) sets a live timeout.
	 */
	private int liveNoSignalCnt = 0;

	private boolean nowLoading = false;

	/**
	 * Set only by pause() and cleared by play(), so pauses for buffering and for seeking do not
	 * lose a pause the user asked for.
	 */
	private boolean userPause = false;
	
	private boolean seeking = false;
	
	/**
	 * Set once onMovieFinish has been sent; it turns off the init error callback and cancels a
	 * pending reconnect.
	 */
	private boolean playbackFinished = false;
	
	/**
	 * PCE接続制御クラス
	 */
	private NTTEngineController controller;

	/**
	 * @param context Context
	 */
	public MoviePlayerPCE(Context context, MoviePlayerData moviePlayerData) {
		super(PlayerConst.PLAYER_TYPE_PCE);
		this.context = context;

		this.moviePlayerEventListener = moviePlayerData.moviePlayerEventListener;
		this.playerData = moviePlayerData;

		resetCount = 0;
		playbackFinished = false;
		// From here on the player is in PREPARE and the clock thread is running, unless the engine
		// reported an error.
		initPCE();
	}

	/**
	 * Returns 0, or the engine error code when start-up fails. It is run by the constructor and
	 * again by each reconnect, and each run makes a new controller and audio player.
	 */
	private int initPCE() {
		playerStatus = PlayerConst.PLAYER_STATUS_PREPARE;

		controller = new NTTEngineController();
		// 外部ストレージにログを保存する
		String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/";
		// The current time in milliseconds goes into the file name, so each init writes a new log
		// file.
		String logPath = "pceLog_" + System.currentTimeMillis() + ".txt";
		File dir = new File(folderPath);
		if(!dir.exists()){
				// ログ保存先ディレクトリがない場合作成する
				dir.mkdir();
		}
		controller.initEngine(playerData, folderPath + logPath);
		// On failure the player goes INACTIVE and returns before the clock thread starts, so
		// nothing polls this instance.
		if(controller.isError() != 0){
			playerStatus = PlayerConst.PLAYER_STATUS_INACTIVE;
			if(!playbackFinished)
				moviePlayerEventListener.onError((int)controller.isError(), controller.getErrorMessage());
			return (int)controller.isError();
		}
		controller.setConfig();
		controller.play();
		contentLen = getDuration();
		
		// The clock is reset for the new engine; passedTime 0 means the position counts from zero
		// until play() or a live reset sets the anchor again.
		baseTime = System.currentTimeMillis();
		passedTime = 0;
		
		audioPlayer = new AudioPlayer(controller.getAudioDecoder(), controller.isLive());


		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		// Audio stays paused until checkBuffer calls play() once enough frames are buffered.
		audioPlayer.pauseAudio();
		
		// Registered by id here; stopInternal removes the entry when it goes INACTIVE.
		MoviePlayerManager.add(playerData.id, this);

		
		clockStart();
		return 0;
	}

	private void clockStart(){
		clock = true;
		clockThread = new Thread(new Runnable() {

			public void run() {
				// 再生状態が終了状態になるまで色々実施
				while(clock){
					// stopInternal sets clock to false, so this pass ends the loop.
					if(!controller.getMovieDecoderL().isCanDecode()){
						Logger.d("MoviePlayerPCE デコードできません");
						if(moviePlayerEventListener != null)
							moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_DECODE_FAILED, "decode failed..");
						stopInternal(true);
					}
					checkBuffer();
					// 再生状態（バッファリングではない）の場合
					if(playerStatus == PlayerConst.PLAYER_STATUS_PLAYING){
						updatePTS();
						if(moviePlayerEventListener != null)
							moviePlayerEventListener.onPTSUpdate(getCurrentPTS());
					}
					
					// 再生ログの取得
					if(viewingLog != null)
						viewingLog.addPlayingLog(DalrezoSdk.getViewInfo(), DalrezoSdk.getFov(), getCurrentPTS());
					
					// End of stream is not checked while seeking (STOPPING), stopped or still
					// buffering at the start.
					if(playerStatus != PlayerConst.PLAYER_STATUS_INACTIVE 
							&& playerStatus != PlayerConst.PLAYER_STATUS_STOPPING
							&& playerStatus != PlayerConst.PLAYER_STATUS_PREPARE){
				        // END OF STREAM 判定(ループ再生判定含む)
				        judgeEos();
				    }
					
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					checkPceError();
				}
				}
		});
		clockThread.start();
	}
	
	private void checkBuffer(){
		MovieDecodedBuffer l = controller.getDecodedMovieBufferL();
		MovieDecodedBuffer h = controller.getDecodedMovieBufferH();
		
		// Without a low buffer the engine has nothing decoded, so no state change is possible.
		if(l == null)
			return;
		
		Logger.d("MoviePlayerPCE checkBuffer playerStatus:" + + playerStatus);
		Logger.d("MoviePlayerPCE checkBuffer 映像バッファ Size:" + + l.getUsedSize() + " " + h.getUsedSize());
		
		// 再生待ち状態からダウンロード済みフレーム数が規定値になったらPrepare状態にする
		if(playerStatus == PlayerConst.PLAYER_STATUS_PREPARE
				&& l.getUsedSize() >= MovieDecodedBuffer.BUFFER_FRAME_SIZE
				&& DalrezoSdk.isPrepared()){
			Logger.d("MoviePlayerPCE Buffering Complete!!");
			viewingLog = new ViewingLog(context, playerData.movieId);
			viewingLog.startMovieLog(controller.getPanoramaWidth(), controller.getPanoramaHeight());
			play();
			if(!controller.isLive())
				pauseInternal();
			if(moviePlayerEventListener != null){
				Logger.d("MoviePlayerPCE call moviePlayerEventListener.onPrepared");
				moviePlayerEventListener.onPrepared(getDuration());
			}
		}
		// 再生中にバッファリングが発生したら読み込み中状態に変更
		if(playerStatus == PlayerConst.PLAYER_STATUS_PLAYING 
				|| playerStatus == PlayerConst.PLAYER_STATUS_PAUSE){
			if(!controller.isLive()){
				// VOD with at most one frame left before the video ends counts as buffering. The
				// player pauses and blocks the clock thread for 500 ms each pass, so 41 passes,
				// about 20 s, end in a stream error and a stop.
				if(l.getUsedSize() <= 1 && !controller.isVideoEOS()){
					try{
							nowLoading = true;
							pauseInternal();
							waitCnt++;
							if(waitCnt > 40){
								waitCnt = 0;
								if(moviePlayerEventListener != null)
									moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_STREAM, "movie data didn't generated..");
								stopInternal(true);
								return;
							}
							try {
								Logger.d("MoviePlayerPCE checkBuffer Waiting Download....[" + waitCnt + "]");
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}catch(Exception e){}
				}else{
					// ダウンロードが終了したらNowloadingを解除してPlaying状態に変更
					if(nowLoading){
						nowLoading = false;
						waitCnt = 0;
						if(!userPause)
							play();
					}
				}
			}else{
				if(l.getUsedSize() < 2 && controller.isError() == 0 ){
					liveNoSignalCnt++;
				}else{
					liveNoSignalCnt = 0;
				}
			}
			// 一定時間バッファリング状態から復帰していなければノーシグナルエラーを設定
			if(liveNoSignalCnt > 300){
				liveNoSignalCnt = 0;
				controller.setError(PanoNwClient.PANONWCLIENT_LIVETIMEOUT);
			}
		}
		
	}
	
	/**
	 * Returns true when a low frame at or after the current position was found and kept in
	 * lowImage, then pairs a high frame with it. It returns false while a reconnect runs or when
	 * no frame is available.
	 */
	public boolean handleTexture(){
		// A local copy keeps one position for the whole pass while the clock thread keeps updating
		// the field.
		long pts = this.pts;
		if(resetting)
			return false;
		// Queueを進めflagにより画像位置を設定して行く
		MovieDecodedBuffer l = controller.getDecodedMovieBufferL();
		if(l == null)
			return false;
		
		if(l.getUsedSize() != 0){
			boolean nextFrameComplete = false;
			boolean lExists = false;
			// For VOD the newest frame is left out of the scan. For example, with 5 frames used,
			// only 4 are looked at.
			int fRSize = l.getUsedSize();
			if(!isLive()){
				fRSize--;
			}
			for(int i = 0; i < fRSize; ++i){
				MovieDecodedData data = l.getNextFrame();

				Logger.d("MoviePlayerPCE handleTexture l.timestamp:" + pts + " " + data.getTimestamp());
				//次に表示するものかどうかの判定を行う
				//LIVE再生時はPTSの初期化を行う
				if(controller.isLive() && resetPts && lowImage == null){
					Logger.d("resetPts::" + data.getTimestamp());
					resetPts = false;
					passedTime = data.getTimestamp();
					lowImage = data;
					lExists = true;
					break;
				}else{
					// Frames older than the position are removed with deleteFirstFrame; the first
					// frame at or after it is chosen.
					if(data.getTimestamp() >= pts){
		        		lowImage = data;
					//キューの情報で新しい画像を取得した場合
					  	lExists = true;
					  	break;
					}else{
						l.deleteFirstFrame();
					}
				}
				//最期まで新しい画像が見つからなかった場合
				if(i == fRSize - 1){
					nextFrameComplete = true;
				}
			}

			// With no frame taken since the last seek or stop there is no image yet, as below.
			imageTimestamp = lowImage != null ? lowImage.getTimestamp() : -1;
			// A timestamp of -1 makes the high loop below remove every queued high frame.
			if(nextFrameComplete){
				//画像がない場合は前のフレームを指定しておく
				imageTimestamp = -1;
				lExists = false;
			}
			MovieDecodedBuffer h = controller.getDecodedMovieBufferH();
			int hRSize = h.getUsedSize();
			// Null and older high frames are removed. The first one at or after the low timestamp
			// ends the scan, and it is paired only if the timestamps are equal. For example, with
			// low at 1000 and a high queue of 966, 1033, the 966 frame is removed, highImage is
			// null and the 1033 frame stays queued.
			for(int i = 0; i < hRSize; ++i){
				MovieDecodedData data = h.getNextFrame();
				if(data == null){
					h.deleteFirstFrame();
					continue;
				}
				int timestamp = data.getTimestamp();
				if(imageTimestamp == -1 || timestamp < imageTimestamp)
				{
					h.deleteFirstFrame();
				} else  {
					if(timestamp == imageTimestamp){
		        		highImage = data;
					}else{
		        		highImage = null;
					}
					return lExists;
				}
			}
			highImage = null;
			return lExists;
		}else{
			return false;
		}
	}
	
	/**
	 * 再生時刻の更新
	 */
	public void updatePTS() {
		// 再生位置PTSの更新
		Logger.d("MoviePlayerPCE updatePTS PTS:" + pts);
		// For example, baseTime 10,000, now 12,000, speed 1.5 and passedTime 4,000 give a pts of
		// 7,000.
		pts = (long)((System.currentTimeMillis() - baseTime)*playbackSpeed + passedTime);
		audioPlayer.setPTS(pts);
	}
	
	/**
	 * Textureの位置情報の計算
	 */
	public void calcHighTexturePosition(){
		// The tile's place comes from PanoNwHandler.combine, looked up by the decimal string of
		// the timestamp. A NullPointerException leaves the arrays with whatever values were
		// written before it.
		if (highImage!=null)
		{
	        try {
	            NTTViewInfo viewInfo = PanoNwHandler.combine.get(Integer.toString(highImage.getTimestamp()));
				// The view size is scaled from its resolution level to panorama pixels. For
				// example, view 1024, panorama 4096 and resolution 2048 give 2048, and
				// side-by-side 180 halves that to 1024.
				float widthPer = (float)controller.getViewWidth() * controller.getPanoramaWidth() / controller.getResoWidth((int)viewInfo.getResoID());
				if(playerData.movieFormat == PlayerConst.MOVIE_FORMAT_180SIDEBYSIDE)
					widthPer = widthPer / 2;
				float heightPer = (float)controller.getViewHeight() * controller.getPanoramaHeight() / controller.getResoHeight((int)viewInfo.getResoID());
				
				float actualImageRightX = viewInfo.getCombineX() + widthPer;
				float actualImageBottomY = viewInfo.getCombineY() + heightPer;
				
				int validX;
				// For OMNINORMAL the width is cut at the right edge. For example, combineX 3000
				// and width 2048 on a 4096 panorama end at 5048, so validX = 2048 - 952 = 1096.
				// Other formats keep the full width.
				if(controller.getPanoramaFormat() == PanoNwClient.PANORAMAFORMAT_OMNINORMAL){
					if(actualImageRightX > controller.getPanoramaWidth())
						validX = (int)(widthPer - (actualImageRightX - controller.getPanoramaWidth()));
					else
						validX = (int)(widthPer);
				}else{
					validX = (int)(widthPer);
				}

				int validY;
				// The bottom edge is cut for every format.
				if(actualImageBottomY > controller.getPanoramaHeight())
					validY = (int)(heightPer - (actualImageBottomY - controller.getPanoramaHeight()));
				else
					validY = (int)(heightPer);
				
				leftTop[0] = (float) viewInfo.getCombineX() / controller.getPanoramaWidth();
				leftTop[1] = (float) viewInfo.getCombineY() / controller.getPanoramaHeight();

				rightBottom[0] = actualImageRightX / controller.getPanoramaWidth();
				if(rightBottom[0] > 1 && controller.getPanoramaFormat() == PanoNwClient.PANORAMAFORMAT_OMNINORMAL)
					rightBottom[0] = 1;
				rightBottom[1] = actualImageBottomY / controller.getPanoramaHeight();
				if(rightBottom[1] > 1)
					rightBottom[1] = 1;
				
				// The part of the tile that is inside the panorama; in the example above, 1096 /
				// 2048 is about 0.535.
				validArea[0] = (float) validX / widthPer;
				validArea[1] = (float) validY / heightPer;
				
				// ループ用
				if(controller.getPanoramaFormat() == PanoNwClient.PANORAMAFORMAT_OMNIROUND){
					// For OMNIROUND the same rectangle is moved one panorama width to the left,
					// for looping.
					loopLeftTop[0] = leftTop[0] - 1.0f;
					loopLeftTop[1] = leftTop[1];
					
					loopRightBottom[0] = rightBottom[0] - 1.0f;
					loopRightBottom[1] = rightBottom[1];
					
					loopValidArea[0] = validArea[0];
					loopValidArea[1] = validArea[1];
				}
			} catch (NullPointerException e) {
				
			}
	        	
	       } 
			else
			{
				leftTop[0] = 0.0f;
				leftTop[1] = 0.0f;
				rightBottom[0] = 0.0f;
				rightBottom[1] = 0.0f;
				validArea[0] = 0.0f;
				validArea[1] = 0.0f;
				
				// ループ用
				loopLeftTop[0] = 0.0f;
				loopLeftTop[1] = 0.0f;
				loopRightBottom[0] = 0.0f;
				loopRightBottom[1] = 0.0f;
				loopValidArea[0] = 0.0f;
				loopValidArea[1] = 0.0f;
			}
		}
	
	/**
	 * View情報の更新
	 * @param position
	 * @param fov
	 */
	public void updateEngineViewInfo(float[] position, float[] fov){
		// At zero, a new view is sent only when x or y has moved by more than 5 or fov[0] has
		// changed. Otherwise the counter stays at zero and the check runs again on the next call.
		if(viewAreaUpdateCounter == 0){
			if(Math.abs(viewAreaUpdatePreX - position[0]) > 5f
					|| Math.abs(viewAreaUpdatePreY - position[1]) > 5f
					|| viewAreaUpdatePreFov != fov[0]){
				controller.setViewInfo(position[0], position[1], fov[0], fov[1]);
				viewAreaUpdatePreX = position[0];
				viewAreaUpdatePreY = position[1];
				viewAreaUpdatePreFov = fov[0];
				viewAreaUpdateCounter = 8;
			}
		}else{
			viewAreaUpdateCounter--;
		}
	}
	
	/**
	 * END OF STREAM 判定(ループ再生判定含む)
	 */
    public void judgeEos(){
    	try{
	        // END OF STREAM 判定(ループ再生判定含む)
	        if(controller.isVideoEOS() && controller.isAudioEOS()){
	        	if(controller.getDecodedMovieBufferL().getUsedSize() < 2 &&
	        			controller.getAudioDecoder().getDecodedBuffer().size() < 2){
			        	if(repeat){
							// ループ再生を行う
			        		Logger.d("MoviePlayerPCE judgeEos Repeat.");
							// seek runs on the clock thread and blocks it for about a second.
							seek(0);
							if(viewingLog != null)
					        	viewingLog.addRepeatLog(getCurrentPTS());
			        	}
			        	else{
			        		Logger.d("MoviePlayerPCE judgeEos End Of Stream...");
			        		stopInternal(true);
			        	}
	        	}
	        }
    	}catch(Exception e){}
	}
    
    /**
     * NTTエンジンから特殊なエラーが発生したら再接続を要求する
     */
    private void checkPceError(){
		// The four listed codes set resetable. Any other error, or any error once five resets have
		// been used, is sent to the listener and stops playback.
		long error = controller.isError();
		if(!resetting && error != 0){
			if(error == PlayerConst.PLAYER_ERROR_PCE_INTERNAL
					|| error == PlayerConst.PLAYER_ERROR_PCE_LIVETIMEOUT
					|| error == PlayerConst.PLAYER_ERROR_PCE_NETWORK_GENERIC
					|| error == PlayerConst.PLAYER_ERROR_PCE_STATUS){
				Logger.d("MoviePlayerPCE PCE reset after few seconds");
				resetable = true;
			}
			if(resetable && resetCount < 5){
				resetable = false;
				resetCount ++;
				// The reconnect runs on its own thread so the clock thread can end.
				// stopInternal(false) runs while waitStop is still false, so the engine is really
				// stopped without a finish callback.
				new Thread(new Runnable(){
					public void run(){
						try {
								resetting = true;
								// 5秒後に再度再生する
								stopInternal(false);
								Thread.sleep(5 * 1000);
								if(playbackFinished)
									return;
								Logger.d("MoviePlayerPCE PCE reset start");
								// 再開位置を保存
								restartPts = pts;
								// PTS初期化フラグをOnにしてからStart
								resetPts = true;
								// エンジンの終了待ちをかける
								waitStop = true;
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							// initPCE starts a new controller and clock thread; while waitStop is
							// true, any stop request is held until it finishes.
							int error = initPCE();
							// エラーでなければOK
							if(error != 0){
								waitStop = false;
								resetting = false;
							}else{
								// VODであればシーク（再接続）前のPTSを取得して、そこから再開
								if(!controller.isLive()){
									// A VOD stream goes back to the position saved before the
									// reconnect; a live stream uses resetPts instead.
									seek((int)restartPts);
								}
								// エラーフラグを解除
								resetable = false;
								resetting = false;
								waitStop = false;
							}
					}
				}).start();
			}else if(error != 0){
				//回復不能なエラー
				Logger.d("MoviePlayerPCE checkPceError 超エンジン内部エラー:" + error);
				if(moviePlayerEventListener != null)
					moviePlayerEventListener.onError((int)error, "超エンジン内部エラー:" + controller.getErrorMessage());
				stopInternal(true);
			}
		}
		
    }
    
	@Override
	public void play() {
		// サービス終了エラー発生時には再生しない
		Logger.d("MoviePlayerPCE Play called");
		// Once INACTIVE, play does nothing. VOD takes the anchor from the current pts so playback
		// goes on from there, while live keeps the passedTime from the stream timestamp.
		if(playerStatus != PlayerConst.PLAYER_STATUS_INACTIVE){
			Logger.d("MoviePlayerPCE play called-2");
			userPause = false;
			baseTime = System.currentTimeMillis();
			if(!isLive())
				passedTime = pts;
			playerStatus = PlayerConst.PLAYER_STATUS_PLAYING;
			audioPlayer.startAudio();
			Logger.d("MoviePlayerPCE play fin");
		}
	}
	
	private void pauseInternal(){
		// Pausing is only possible from PLAYING, and it does not set userPause, so buffering
		// pauses can be undone by checkBuffer.
		if(playerStatus == PlayerConst.PLAYER_STATUS_PLAYING){
			playerStatus = PlayerConst.PLAYER_STATUS_PAUSE;
			if(audioPlayer != null){
				audioPlayer.pauseAudio();
			}
		}
	}

	@Override
	public void pause() {
		Logger.d("MoviePlayerPCE Pause called");
		userPause = true;
		pauseInternal();
	}

	@Override
	public void stop() {
		stopInternal(true);
	}
	
	private void stopInternal(final boolean notifyFinish) {
		Logger.d("MoviePlayerPCE Stop called");
		// The clock loop is stopped first, so a stop from the clock thread ends that thread after
		// the current pass.
		clock = false;
		// During a reconnect init, a helper polls every 300 ms until waitStop clears, then stops
		// without notifying. The finish callback, when asked for, is sent right away.
		if(waitStop){
			// リセット処理の終了を待ってから停止する
			new Thread(new Runnable(){
				public void run(){
					while(waitStop) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					stopInternal(false);
				}
			}).start();
			if(notifyFinish){
				if(playerData.moviePlayerEventListener != null){
					moviePlayerEventListener.onMovieFinish();
					playbackFinished = true;
				}
				if(viewingLog !=  null)
		        	viewingLog.addStopLog(getCurrentPTS());
			}
			return;
		}
		if(playerStatus != PlayerConst.PLAYER_STATUS_INACTIVE){
			playerStatus = PlayerConst.PLAYER_STATUS_STOPPING;
			lowImage = null;
			highImage = null;
			controller.stop();
			if(audioPlayer != null)
				audioPlayer.stopAudio();
			// If the decoder cannot decode after the engine stops, error 501 is sent with the
			// service-unavailable message.
			if(!controller.getMovieDecoderL().isCanDecode()){
				if(playerData.moviePlayerEventListener != null)
					moviePlayerEventListener.onError(501, context.getString(R.string.error_cannot_service_available));
			}
			playerStatus = PlayerConst.PLAYER_STATUS_INACTIVE;
			// マネージャからMovieplayerインスタンスを削除する
			MoviePlayerManager.remove(playerData.id);
		}
		if(notifyFinish){
			if(playerData.moviePlayerEventListener != null){
				moviePlayerEventListener.onMovieFinish();
				playbackFinished = true;
			}
			if(viewingLog !=  null)
	        	viewingLog.addStopLog(getCurrentPTS());
		}
	}

	@Override
	public void seek(long msec) {
		// A seek that starts while another is running is dropped.
		if(seeking)
			return;
		seeking = true;
		// The target is kept within 0 to duration minus 1000. For example, duration 60,000 and
		// target 59,500 give 59,000; a duration under 1000 gives 0.
		if(msec + 1000 > getDuration())
			msec = (int) (getDuration() - 1000);
		if(msec < 0){
			msec = 0;
		}
		
		Logger.d("MoviePlayerPCE seek to["+msec+"]");
		// 一旦ポーズして、シークした後プレイする
		pauseInternal();
		// STOPPING makes the clock thread skip the position update and the end-of-stream check
		// during the seek.
		playerStatus = PlayerConst.PLAYER_STATUS_STOPPING;
		
		controller.seek((int)msec);

		try {
			// After a fixed one-second wait, the old frames are dropped and the new position is
			// taken from the engine.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		lowImage = null;
		highImage = null;
		pts = controller.getNewPts();
		audioPlayer.setPTS(pts);
		
		// play() resets the clock and audio at the new position, then pause() brings back the
		// user's pause.
		if(userPause){
			play();
			pause();
		}
		else
			play();
		seeking = false;
	}
	

	
	
    @Override
    public boolean isLive(){
    	return controller.isLive();
    }

	@Override
	public void setRepeat(boolean repeat) {
		Logger.d("MoviePlayerPCE setRepeat:" + repeat);
		this.repeat = repeat;
	}

	@Override
	public long getCurrentPTS() {
		return pts;
	}
	
	@Override
	public long getDuration() {
		return controller.getContentLen();
	}


	@Override
	public void setPlaybackSpeed(float speed) {
		playbackSpeed = speed;
	}

	@Override
	public void setVolume(float volume) {
	}
	
	@Override
	public void mute(boolean mute) {
		audioPlayer.mute(mute);
	}

	public MovieDecodedData getLowImage() {
		return lowImage;
	}

	public int getViewWidth() {
		return controller.getViewWidth();
	}

	public int getViewHeight() {
		return controller.getViewHeight();
	}
	
	@Override
	public int getVideoWidth(){
		return controller.getViewWidth();
	}
	@Override
	public int getVideoHeight(){
		return controller.getViewHeight();
	}

	/**
	 * Pattern 0 gives the low frame and any other value the high frame; there is no frame, null is
	 * returned. The other plane getters work the same way.
	 */
	public byte[] getYData(int pattern) {
		if(pattern == 0){
			if(lowImage != null){
				return lowImage.getYData();
			}else{
				return null;
			}
		}else{
			if(highImage != null){
				return highImage.getYData();
			}else{
				return null;
			}
		}
	}

	public byte[] getUVData(int pattern) {
		if(pattern == 0){
			if(lowImage != null){
				return lowImage.getUVData();
			}else{
				return null;
			}
		}else{
			if(highImage != null){
				return highImage.getUVData();
			}else{
				return null;
			}
		}
	}

	public byte[] getUData(int pattern) {
		if(pattern == 0){
			if(lowImage != null){
				return lowImage.getUData();
			}else{
				return null;
			}
		}else{
			if(highImage != null){
				return highImage.getUData();
			}else{
				return null;
			}
		}
	}

	public byte[] getVData(int pattern) {
		if(pattern == 0){
			if(lowImage != null){
				return lowImage.getVData();
			}else{
				return null;
			}
		}else{
			if(highImage != null){
				return highImage.getVData();
			}else{
				return null;
			}
		}
	}
	
	/**
	 * 描画タイプがY・UV形式かどうかを返す
	 */
	public boolean isYandUV(){
		return MovieDecodedBuffer.getRenderType() == PlayerConst.RENDER_TYPE_Y_UV;
	}
	
	/**
	 * These getters return the live arrays, which calcHighTexturePosition overwrites in place.
	 */
	public float[] getLeftTop() {
		return leftTop;
	}

	public float[] getRightBottom() {
		return rightBottom;
	}
	
	public float[] getValidArea() {
		return validArea;
	}
	
	public float[] getLoopLeftTop() {
		return loopLeftTop;
	}

	public float[] getLoopRightBottom() {
		return loopRightBottom;
	}
	
	public float[] getLoopValidArea() {
		return loopValidArea;
	}
	
	public boolean getParallaxMode(){
		return controller.getParallaxMode();
	}
	
	/**
	 * The first ten calls store pts values. The eleventh puts their sum into realFrameRate and
	 * clears the history, and its own value is not stored.
	 */
	private void calcFrameRate(long pts){
		if(ptsHistory.size() < 10){
			ptsHistory.add(pts);
		}else{
			// 10件分の値を合計する
			long clockRate = 0;
			
			for(int i = 0; i < ptsHistory.size(); i++){
				clockRate += ptsHistory.get(i);
			}
			
			realFrameRate = clockRate;
			Logger.i("MoviePlayerPCE clockRate:" + realFrameRate);
			ptsHistory.clear();
		}
	}
	
	public long getRealFrameRate(){
		return realFrameRate;
	}
}
