/*
 * Wraps a PanoNwClient panorama streaming engine for one player. initEngine creates the client, a
 * PanoNwHandler for its output callbacks and an NTTEngineData for its parameters; setConfig must
 * then load those parameters before play, and the getters read them. Playback controls pair engine
 * calls with stopping or starting the handler's decoders. seek and stop raise the handler's
 * forceOK flag around the engine call, so callbacks arriving meanwhile are acknowledged and
 * dropped. Engine failures are kept as a player error code and message, read through isError and
 * getErrorMessage.
 */
package jp.dalrezo.sdk.player;

import java.nio.ByteBuffer;
import java.util.HashMap;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.common.MoviePlayerData;

class NTTEngineController {
    static HashMap<String, NTTViewInfo> combine = new HashMap<String, NTTViewInfo>();

    private PanoNwClient nttObj = null;
    private NTTEngineData data;
    private PanoNwHandler callbackHandler;
    private long pceErrorCode = 0;
    private String errorMessage = "";

    NTTEngineController() {
        pceErrorCode = 0L;
        errorMessage = "";
    }

    /**  PCEエンジンを初期化する. */
    void initEngine(MoviePlayerData data, String logPath) {
        // Each call builds a new client, data holder and handler, replacing any from an earlier
        // session; logPath is only logged.
        nttObj = new PanoNwClient();
        this.data = new NTTEngineData(nttObj);
        callbackHandler = new PanoNwHandler(this);

        Logger.d("content uri::" + data.moviePath);
        Logger.d("logPath::" + logPath);

        // init, setContentUrl and initComplete must run in this order; a non-zero result from any
        // of them is passed to setError and ends the method, so failure shows only through
        // isError.
        long result = nttObj.init(callbackHandler, null, -1L, 1L);
        nttObj.setParamByNumeric(PanoNwClient.PANONWCLIENT_PARAM_HTTPTIMEOUT, 20000L);
        // The 20000 HTTP timeout and the AES key are applied before init's result is checked; a
        // null key sets no key at all.
        if (data.encryptKey != null) {
            nttObj.setParamByString(PanoNwClient.PANONWCLIENT_PARAM_AESKEY, data.encryptKey);
            Logger.d("encryptKey set");
        }
        if (result != 0L){
            Logger.d("nttObj.init returned::" + result);
            setError(result);
            return;
        }

        result = nttObj.setContentUrl(data.moviePath);
        if (result != 0L){
            Logger.d("nttObj.setContentUrl returned::" + result);
            setError(result);
            return;
        }

        result = nttObj.initComplete();
        if (result != 0L){
            Logger.d("nttObj.initComplete returned::" + result);
            setError(result);
            return;
        }
    }

    /**  PCEエンジンの設定値を読み込む. */
    void setConfig() {
        // Needs initEngine first, since data is created there; every parameter getter below
        // reflects the values read here.
        data.loadData();
    }

    /**
     * PCEエンジンの再生を開始する.
     */
    void play() {
        Logger.d("nttObj.play called");
        // The first view is centered at π and π/2 radians (180° and 90°), which is where
        // setViewInfo maps longitude 0 and latitude 0, with a 65° by 65° window.
        PanoNwClient.ViewArea viewEntire = new PanoNwClient.ViewArea();
        viewEntire.miType = 1;
        viewEntire.mfX = 3.1415927F;
        viewEntire.mfY = 1.5707964F;
        viewEntire.mfW = Utils.degreeToRadian(65);
        viewEntire.mfH = Utils.degreeToRadian(65);
        // Plays from 0 to contentLen, which holds the engine's length only once setConfig has run.
        nttObj.play(0L, data.contentLen.getValue(), viewEntire);
        Logger.d("nttObj.play finished");
    }

    /**
     * PCEエンジンを一時停止する.
     */
    void pause() {
        // An argument of 1 pauses the engine and 0 resumes it; the two movie decoders are stopped
        // or started alongside.
        nttObj.pause(1L);
        getMovieDecoderL().stop();
        getMovieDecoderH().stop();
    }

    /**
     * PCEエンジンを一時停止から再開する.
     */
    void resume() {
        nttObj.pause(0L);
        getMovieDecoderL().start();
        getMovieDecoderH().start();
    }

    /**
     * PCEエンジンをシークする.
     */
    void seek(int target_pts) {
        Logger.d("NTTEngineController seek come!");
        // While forceOK is set both output callbacks answer 0 without decoding, so output arriving
        // during the seek is discarded; the 100 ms sleep comes before the decoders are stopped.
        callbackHandler.setForceOK(true);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Decoderを止める
        getAudioDecoder().stop();
        getMovieDecoderL().stop();
        getMovieDecoderH().stop();
        Logger.d("NTTEngineController seek decoder Stopped!");

        // Seek
        long ret = nttObj.seek(target_pts);
        Logger.d("NTTEngineController seek engine seeked! " + ret);
        // setAdjust makes the next audio data frame record its timestamp as the new position,
        // which getNewPts then hands out once.
        callbackHandler.setAdjust();
        callbackHandler.setForceOK(false);
        return;
    }

    int getNewPts(){
        // Gives -1 until an audio frame has arrived after a seek, and -1 again once that value has
        // been read.
        return callbackHandler.getNewPts();
    }

    /**
     * PCEエンジンを再生停止する.
     */
    void stop(){
        Logger.d("nttObj.stop called");
        // Clears the recorded error; forceOK covers the engine stop, the decoder shutdown and
        // exit, and the EOS flags are reset so the next session does not start at end of stream.
        pceErrorCode = 0;
        errorMessage = "";
        callbackHandler.setForceOK(true);
        nttObj.stop();
        callbackHandler.getAudioDecoder().stop();
        callbackHandler.getMovieDecoderL().stop();
        callbackHandler.getMovieDecoderH().stop();
        nttObj.exit();
        callbackHandler.setForceOK(false);
        Logger.d("nttObj.stop finished");
        setAudioEOS(false);
        setVideoEOS(false);
    }

    /**
     * PCEエンジンに表示視点情報を設定する.
     * @param centerX
     *            表示視点のディスプレイ中心のX経度
     * @param centerY
     *            表示視点のディスプレイ中心のY緯度
     * @param sizeW
     *            表示視点の横幅
     * @param sizeH
     *            表示視点の縦幅
     */
    void setViewInfo(float centerX, float centerY, float sizeW, float sizeH) {
        Logger.d("nttObj.viewChange1: "+centerX+" "+centerY+" "+sizeW+" "+sizeH);
        // Maps longitude -180..180 to 0..360 and flips latitude into 0..180. Java's % keeps the
        // sign of the dividend, so negatives are wrapped back up: centerX -200 gives -20, then
        // 340; centerY 0 gives 90 and centerY -45 gives 135. Only a latitude past the poles is
        // wrapped, so centerY 90 gives 0 and -90 gives 180.
        centerX = (centerX + 180.0f) % 360.0f;
        if (centerX < 0.0f) centerX += 360.0f;
        centerY = -centerY + 90.0f;
        if (centerY > 180.0f) centerY %= 180.0f;
        if (centerY < 0.0f) centerY = centerY % 180.0f + 180.0f;

        // All four values go to the engine in radians, with the same view type 1 that play uses.
        PanoNwClient.ViewArea viewDesign = new PanoNwClient.ViewArea();
        viewDesign.miType = 1;
        viewDesign.mfX = Utils.degreeToRadian(centerX);
        viewDesign.mfY = Utils.degreeToRadian(centerY);
        viewDesign.mfW = Utils.degreeToRadian(sizeW);
        viewDesign.mfH = Utils.degreeToRadian(sizeH);
        nttObj.viewChange(viewDesign);
    }

    NTTViewInfo getViewInfo(long timestamp) {
        PanoNwClient.MutableLong resoID   = new PanoNwClient.MutableLong();
        PanoNwClient.MutableLong combineX = new PanoNwClient.MutableLong();
        PanoNwClient.MutableLong combineY = new PanoNwClient.MutableLong();
        nttObj.getViewInfo(timestamp, resoID, combineX, combineY);
        return new NTTViewInfo(resoID.getValue(), combineX.getValue(), combineY.getValue());
    }

    /** ムービーデコーダから得たデータをバッファから取得する。 */
    MovieDecodedBuffer getDecodedMovieBufferL() {
        // L and H are the handler's two movie decoders: onVideoOutput sends frames at the last
        // resolution index to L and all others to H.
        return callbackHandler.getMovieDecoderL().getDecodedBuffer();
    }
    MovieDecodedBuffer getDecodedMovieBufferH() {
        return callbackHandler.getMovieDecoderH().getDecodedBuffer();
    }

    /** 常駐の動画情報を取得する。 */
    int getPanoramaFormat() {
        // These getters narrow the stored long values to int and are meaningful only after
        // setConfig.
        return (int) data.panoramaFormat.getValue();
    }

    int getPanoramaWidth() {
        return (int) data.panoramaWidth.getValue();
    }

    int getPanoramaHeight() {
        return (int) data.panoramaHeight.getValue();
    }

    int getContentLen() {
        return (int) data.contentLen.getValue();
    }

    boolean isLive() {
        // A content length of zero or less is treated as a live stream.
        return (getContentLen() <= 0);
    }

    int getViewWidth() {
        return (int) data.viewWidth.getValue();
    }

    int getViewHeight() {
        return (int) data.viewHeight.getValue();
    }

    int getResolutionNum() {
        return (int) data.resolutionNum.getValue();
    }

    int getResoWidth(int num) {
        // num must be below getResolutionNum(); the arrays exist only after setConfig.
        return (int) data.resoWidth[num].getValue();
    }

    int getResoHeight(int num) {
        return (int) data.resoHeight[num].getValue();
    }

    boolean getParallaxMode() {
        return ((int) data.parallaxMode.getValue() == PanoNwClient.PARALLAXMODE_TNB);
    }

    String getVideoCodecMime() {
        String mime = "";
        // Codecs other than H.264 and HEVC give an empty string.
        switch ((int) data.videoCodec.getValue()) {
            case PanoNwClient.VIDEOCODEC_H264:
                mime = "video/avc";
                break;
            case PanoNwClient.VIDEOCODEC_HEVC:
                mime = "video/hevc";
                break;
        }
        return mime;
    }

    String getAudioCodecMime() {
        String mime = "";
        // Codecs other than AAC and Opus give an empty string, which
        // PanoNwHandler.initAudioDecoder routes to the libopus decoder.
        switch ((int) data.audioCodec.getValue()) {
            case PanoNwClient.AUDIOCODEC_AAC:
                mime = "audio/mp4a-latm";
                break;
            case PanoNwClient.AUDIOCODEC_OPUS:
                mime = "audio/opus";
                break;
        }
        return mime;
    }

    /** オーディオデコーダを取得する */
    AudioDecoder getAudioDecoder() {
        // Null until the handler's first audio callback, which creates the decoder lazily.
        return callbackHandler.getAudioDecoder();
    }

    /** ムービーデコーダを取得する */
    MovieDecoder getMovieDecoderL() {
        return callbackHandler.getMovieDecoderL();
    }
    MovieDecoder getMovieDecoderH() {
        return callbackHandler.getMovieDecoderH();
    }

    boolean isAudioEOS() {
        return callbackHandler.isAudioEOS();
    }
    boolean isVideoEOS() {
        return callbackHandler.isVideoEOS();
    }
    void setAudioEOS(Boolean bool) {
        callbackHandler.setAudioEOS(bool);
    }
    void setVideoEOS(Boolean bool) {
        callbackHandler.setVideoEOS(bool);
    }

    /**
     * Returns the stored player error code, 0 when nothing has been recorded since construction or
     * the last stop.
     */
    public long isError() {
        return pceErrorCode;
    }

    public void setError(long errorCode) {
        Logger.w("PCE Error code : "+errorCode);

        // Maps each known engine code to a player error constant and message. Any unlisted code,
        // including 0, falls back to the internal-error pair, and a later error overwrites an
        // earlier one.
        if (errorCode == PanoNwClient.PANONWCLIENT_INTERNALERROR) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_INTERNAL;
            errorMessage = "pce error internal.";
        }
        else if (errorCode == PanoNwClient.PANONWCLIENT_ALLOCERROR) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_ALLOC;
            errorMessage = "pce error alloc memory failed.";
        }
        else if (errorCode == PanoNwClient.PANONWCLIENT_STATUSERROR) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_STATUS;
            errorMessage = "pce error status invalid.";
        }
        else if (errorCode == PanoNwClient.PANONWCLIENT_LIVETIMEOUT) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_LIVETIMEOUT;
            errorMessage = "pce error livestream time out.";
        }
        else if (errorCode == PanoNwClient.PANONWCLIENT_INVALIDCONTENTS) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_INVALIDCONTENTS;
            errorMessage = "pce error content url invalid.";
        }
        else if (errorCode == PanoNwClient.PANONWCLIENT_KEYNOTFOUND) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_KEYNOTFOUND;
            errorMessage = "pce error content encrypted. but key not found.";
        }
        else if (errorCode == PanoNwClient.PANONWCLIENT_KEYISNOTUSED) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_KEYISNOTUSED;
            errorMessage = "pce error not aes encrypt content. but given key.";
        }
        else if (errorCode == PanoNwClient.PANONWCLIENT_NETWORK_GENERIC) {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_NETWORK_GENERIC;
            errorMessage = "pce error network.";
        }
        else {
            pceErrorCode = PlayerConst.PLAYER_ERROR_PCE_INTERNAL;
            errorMessage = "pce error internal.";
        }
    }

    public void setError(byte[] data) {
        // The first four payload bytes are read as a big-endian int, ByteBuffer's default order;
        // if data is null or shorter than four bytes the exception is caught and this preset code
        // is mapped instead.
        long result = 551L;
        try {
            result = ByteBuffer.wrap(data).getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setError(result);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
