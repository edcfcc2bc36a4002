/*
 * Receives the PanoNwClient engine's video and audio output callbacks and feeds them to decoders,
 * returning 0 to accept data and 1 to ask the engine to retry. Both movie decoders are built in
 * the constructor; the audio decoder is built on the first audio callback, from the codec the
 * controller reports. NTTEngineController drives the shared flags. forceOK makes both callbacks
 * accept and drop data during seek and stop. adjust captures the first audio timestamp after a
 * seek for getNewPts, and the EOS flags track end of stream per track.
 */
package jp.dalrezo.sdk.player;

import java.util.concurrent.ConcurrentHashMap;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.dalrezo.sdk.Logger;

class PanoNwHandler extends PanoNwClient implements PanoNwClient.Handler {
    /**
     * Shared by all handlers; each frame sent to movie decoder H stores its view info here under
     * its timestamp as a decimal string, replacing any earlier entry for that timestamp.
     */
    static ConcurrentHashMap<String, NTTViewInfo> combine = new ConcurrentHashMap<String, NTTViewInfo>();

    private NTTEngineController nttCtrl = null;
    private MovieDecoder movieDecoderL = null;
    private MovieDecoder movieDecoderH = null;
    private AudioDecoder audioDecoder = null;
    private boolean forceOK = false;
    private boolean adjust = false;
    private boolean videoEOS = false;
    private boolean audioEOS = false;
    private int newpts = -1;

    PanoNwHandler(NTTEngineController nttCtrl) {
        this.nttCtrl = nttCtrl;
        movieDecoderL = new MovieDecoder(nttCtrl);
        movieDecoderH = new MovieDecoder(nttCtrl);
    }

    void initAudioDecoder(String audioType) {
        // Only an AAC mime uses MediaCodec; any other value, including the empty string for an
        // unknown codec, selects libopus.
        if ("audio/mp4a-latm".equals(audioType)) {
            Logger.d("Use AudioDecoder MediaCodec");
            audioDecoder = new AudioDecoderMediaCodec(audioType);
        }
        else{
            Logger.d("Use AudioDecoder libopus");
            audioDecoder = new AudioDecoderLibOpus();
        }
    }

    /**
     * ビデオデータを出力するコールバック
     *
     * 戻り値は 0:OK 1:リトライ
     *
     * @param timestamp
     *            タイムスタンプ
     * @param data
     *            データ
     * @param data_type
     *            データタイプ(以下の通り) 0:データ 1:SPS/PPS 2:EOS 4:ERROR(data[0-3]に当該ERRORCODEが格納)
     * @param view_id
     *            ビューID
     * @return
     */
    @Override
    public long onVideoOutput(int timestamp, byte[] data, int data_type, int view_id) {
        Logger.d("PanoNwHandler onVideoOutput come:iTimestamp["+timestamp+"] dataSize[" + data.length + "] dataType[" + data_type+ "] ");

        // Seek連打したりして堕ちたくないやつ
        if (forceOK){
            Logger.d("PanoNwHandler onVideoOutput forceRetry");
            return 0L;
        }

        // Non-data packets are always answered with 0: EOS sets the flag, an error payload goes to
        // setError, and SPS/PPS (type 1) or any other type is ignored.
        if (data_type != 0) {
            switch(data_type){
                case 2:
                    Logger.d("PanoNwHandler onVideoOutput EOS");
                    videoEOS = true;
                    break;
                case 4:
                    Logger.e("PanoNwHandler onVideoOutput Error occured");
                    nttCtrl.setError(data);
                    break;
            }
            return 0L;
        }
        // Any data frame clears an EOS seen earlier.
        videoEOS = false;

        boolean ret = false;

        NTTViewInfo viewinfo = nttCtrl.getViewInfo(view_id);
        // Frames at the last resolution index go to decoder L: with resolutionNum 3, resolution id
        // 2 goes to L and ids 0 and 1 go to H.
        if (viewinfo.getResoID() == (nttCtrl.getResolutionNum() -1)) {
            ret = movieDecoderL.decodeFrame(timestamp, data);
        }
        else{
            combine.put(Integer.toString(timestamp), viewinfo);
            ret = movieDecoderH.decodeFrame(timestamp, data);
        }
        // 1ms待機
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }

        // decodeFrame returning false means the decoder could not take the frame, so 1 asks the
        // engine to deliver it again.
        if (!ret){
            Logger.d("PanoNwHandler onVideoOutput decoder full");
            return 1L;
        }
        return 0L;
    }

    /**
     * オーディオデータを出力するコールバック
     *
     * 戻り値は 0:OK 1:リトライ
     *
     * @param timestamp
     *            タイムスタンプ
     * @param data
     *            データ
     * @param data_type
     *            データタイプ(以下の通り) 0:データ 1:SPS/PPS 2:EOS 4:ERROR(data[0-3]に当該ERRORCODEが格納)
     * @param view_id
     *            ビューID
     * @return
     */
    @Override
    public long onAudioOutput(int timestamp, byte[] data, int data_type, int view_id) {
        Logger.d("PanoNwHandler AudioDecoder onAudioOutput come:iTimestamp["+timestamp+"] dataSize[" + data.length + "]");
        // The decoder is created before the forceOK check, so even a dropped callback initializes
        // it; the mime comes from the audio codec loaded by setConfig.
        if (audioDecoder == null){
            initAudioDecoder(nttCtrl.getAudioCodecMime());
        }

        // Seek連打したりして堕ちたくないやつ
        if (forceOK){
            return 0L;
        }

        if (data_type != 0) {
            switch(data_type){
                case 2:
                    audioEOS = true;
                    break;
                case 4:
                    Logger.e("PanoNwHandler onAudioOutput Error occured");
                    nttCtrl.setError(data);
                    break;
            }
            return 0L;
        }
        audioEOS = false;

        // After a seek, the first audio data frame's timestamp becomes the new position, captured
        // once until setAdjust is called again.
        if (adjust){
            newpts = timestamp;
            adjust = false;
        }

        int result = audioDecoder.decodeFrame(data,timestamp);
        // Result 1 waits 100 ms and asks for a retry; every other result is treated as accepted.
        switch(result){
            case 0: return 0L;
            case 1:
                Logger.d("PanoNwHandler onAudioOutput buffer full retry");
                // バッファが空くまで待ってリトライ
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
                return 1L;
        }

        return 0L;
    }

    MovieDecoder getMovieDecoderL() {
        return movieDecoderL;
    }

    MovieDecoder getMovieDecoderH() {
        return movieDecoderH;
    }

    AudioDecoder getAudioDecoder() {
        return audioDecoder;
    }

    boolean isForceOK() {return forceOK;}
    boolean isVideoEOS() {return videoEOS;}
    boolean isAudioEOS() {return audioEOS;}
    void setVideoEOS(boolean eos){ videoEOS = eos; }
    void setAudioEOS(boolean eos){ audioEOS = eos; }
    void setForceOK(boolean forceOK){ this.forceOK = forceOK; }
    void setAdjust(){ adjust = true; }

    // 一出力したら終わり
    int getNewPts(){
        // Read-and-clear: returns the captured timestamp and resets it to -1, so a second call
        // with no new seek gets -1.
        int ret = newpts;
        newpts = -1;
        return ret;
    }
}
