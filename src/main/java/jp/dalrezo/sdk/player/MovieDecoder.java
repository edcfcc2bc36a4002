/*
 * Wraps an Android MediaCodec video decoder: decodeFrame feeds compressed frames in on the
 * caller's thread, while a background thread pulls decoded frames into a MovieDecodedBuffer that
 * callers read through getDecodedBuffer. The codec and thread are built lazily on the first
 * decodeFrame call, using the controller's MIME type and a 1280x720 starting size. stop ends the
 * thread, releases the codec and buffer, and re-arms lazy init so the next decodeFrame rebuilds
 * everything. Timestamps go in as frameIndex*1000 microseconds and come out divided by 1000, so
 * the buffer receives the frame index back. canDecode is cleared by either thread when the codec
 * fails or the output format is rejected.
 */
package jp.dalrezo.sdk.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.dalrezo.sdk.Logger;

class MovieDecoder  {

    /**
     * Supplies the codec MIME type at init and the view size when output buffers change.
     */
    private NTTEngineController nttCtrl;
    private MediaCodec codec;

    /**
     * True until decodeFrame runs initDecoder; stop sets it true again so the next decodeFrame
     * rebuilds the codec.
     */
    private boolean doInit = true;
    /**
     * Only ever set to false in this class; nothing here resets it to true, not even stop.
     */
    private boolean canDecode = true;
    private MovieDecodedBuffer decodedBuffer;
    private Thread outputThread;
    /**
     * Volatile so the write in stop is seen by the output loop on the other thread.
     */
    private volatile boolean outputThreadIsContinue = true;
    /**
     * Holds the configured input format once configure and start succeed, and the codec's own
     * output format after INFO_OUTPUT_FORMAT_CHANGED.
     */
    MediaFormat outputFormat = null;
    private int viewWidth, viewHeight;

    MovieDecoder(NTTEngineController nttCtrl) {
        Logger.d("MovieDecoder:: constructor");
        decodedBuffer = new MovieDecodedBuffer();
        this.nttCtrl = nttCtrl;
        viewWidth = 1280;
        viewHeight = 720;
    }

    void initDecoder() throws IOException {

        if(decodedBuffer==null){
            decodedBuffer = new MovieDecodedBuffer();
        }

        outputThreadIsContinue = true;

        String codecMime = nttCtrl.getVideoCodecMime();

        codec = MediaCodec.createDecoderByType(codecMime);
        Logger.d("MovieDecoder:: DecoderName[:"+ codec.getName()+ "]");
        MediaFormat format =  MediaFormat.createVideoFormat(codecMime, viewWidth, viewHeight);
        // Caps compressed input at width*height bytes, e.g. 1280*720 = 921600 bytes per frame.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, viewWidth * viewHeight);

        try{
            // No surface is given, so decoded frames arrive as ByteBuffers that the output thread
            // copies out.
            codec.configure(format, null, null, 0);
            codec.start();
            outputFormat = format;
        }catch(Exception e){

        }

        outputThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Kept across iterations: while decodedBuffer is full, the dequeued index stays
                // set so the next pass skips dequeue and retries the copy.
                int outputBufferIndex = -1;
                ByteBuffer outputBuffer = null;
                while(outputThreadIsContinue) {
                    if( outputBufferIndex != -1){
                        // 直前に見つけたけど読むバッファが無かったもの
                    }else{
                        try {
                            // An IllegalStateException here means the codec is no longer usable,
                            // so the loop ends and decoding is marked failed.
                            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100000); // タイムアウト0.1秒
                        }catch (IllegalStateException e){
                            Logger.d("MovieDecoder outputThread IllegalStateException:" + e.getMessage() );
                            canDecode = false;
                            break;
                        }
                        if (outputBufferIndex >= 0) {
                            // 出力
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                            else
                                outputBuffer = codec.getOutputBuffers()[outputBufferIndex];
                        }
                    }

                    if( outputBufferIndex >= 0 ) {
                        // Back-pressure: only copy when the buffer holds fewer than
                        // BUFFER_FRAME_SIZE frames, otherwise wait 30 ms and keep the index.
                        if (decodedBuffer!=null && decodedBuffer.getUsedSize() < MovieDecodedBuffer.BUFFER_FRAME_SIZE ) {
                            Logger.d("MovieDecoder outputThread デコードデータ取り出し： " + (bufferInfo.presentationTimeUs / 1000));
                            decodedBuffer.add(outputBuffer, bufferInfo.presentationTimeUs / 1000);
                            outputBuffer.clear();
                            // The buffer goes back to the codec unrendered, since there is no
                            // surface.
                            codec.releaseOutputBuffer(outputBufferIndex, false);
                            outputBufferIndex = -1;

                            // The buffer learns the format from setFormat and may reject it; the
                            // thread then ends at once without draining further.
                            if(!decodedBuffer.isSupportedFormat()){
                                canDecode = false;
                                return;
                            }
                        } else {
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }

                        }
                        // Skips the reset below so a held index survives to the next iteration.
                        continue;
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.d("MovieDecoder outputThread INFO_OUTPUT_BUFFERS_CHANGED");
                        codec.getOutputBuffers();
                        // The view size is taken from the controller rather than from the codec
                        // here.
                        viewWidth = nttCtrl.getViewWidth();
                        viewHeight = nttCtrl.getViewHeight();
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outputFormat = codec.getOutputFormat();
                        // Crop bounds are inclusive. For example, left 0 and right 1279 give a
                        // width of 1280. Without crop keys the whole width and height are shown.
                        viewWidth = outputFormat.containsKey("crop-right") ? outputFormat.getInteger("crop-right") - outputFormat.getInteger("crop-left") + 1 : outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        viewHeight = outputFormat.containsKey("crop-bottom") ? outputFormat.getInteger("crop-bottom") - outputFormat.getInteger("crop-top") + 1 : outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        // Gives the buffer the layout and visible size before any frame of this
                        // format is added.
                        decodedBuffer.setFormat(outputFormat, viewWidth, viewHeight);
                        Logger.d("MovieDecoder outputThread INFO_OUTPUT_FORMAT_CHANGED:" + outputFormat.toString());
                        Logger.d("MovieDecoder outputThread INFO_OUTPUT_FORMAT_CHANGED:" + viewWidth + " " + viewHeight);
                    }
                    // Also clears timeout results such as INFO_TRY_AGAIN_LATER so the next pass
                    // dequeues again.
                    outputBufferIndex = -1;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // The thread starts right after the codec, so it may see timeouts until input arrives.
        start();
    }

    /**
     * Returns true when the frame was queued; false when no input buffer freed up within 0.1 s, so
     * the caller can retry, or when an exception occurred, which also clears canDecode.
     */
    boolean decodeFrame(int frameIndex, byte[] buf) {
        if(doInit) {
            try {
                initDecoder();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even if initDecoder threw, so init is not retried on later calls.
            doInit = false;
        }

        try {
            int inputIndex = codec.dequeueInputBuffer(100000); //タイムアウト=0.1sec
            Logger.d("MovieDecoder input index:" + inputIndex);
            if( inputIndex >= 0 ) {
                ByteBuffer buffer = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    buffer = codec.getInputBuffer(inputIndex);
                else
                    buffer = codec.getInputBuffers()[inputIndex];
                buffer.clear();
                buffer.put(buf);
                // Frame 42 gets PTS 42000 us and comes out of the output thread as 42. Flag 1 is
                // MediaCodec's sync-frame flag, set on every frame.
                codec.queueInputBuffer(inputIndex, 0, buf.length, frameIndex * 1000L, 1);
            }else{
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            Logger.d("Decode failed");
            canDecode = false;
            return false;
        }
        return true;
    }

    /**
     * A Thread can only be started once; initDecoder creates a fresh one before each call.
     */
    void start(){
        outputThread.start();
    }

    /**
     * Order matters: the flag is cleared and the thread joined, within about one 0.1 s dequeue
     * timeout, before the codec is stopped and released under it.
     */
    void stop() {
        Logger.d("MovieDecoder thread stop");
        outputThreadIsContinue = false;
        if(outputThread!=null){
            try {
                outputThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        outputThread = null;
        if(codec!=null) {
            try {
                // Swallowed so release still runs when the codec was never started.
                codec.stop();
            }catch(IllegalStateException e){
            }
            codec.release();
            codec = null;
        }

        if(decodedBuffer!=null) {
            Logger.d("MovieDecoder decodedBuffer.clear");
            // getDecodedBuffer returns null from here until the next decodeFrame rebuilds the
            // buffer.
            decodedBuffer.free();
            decodedBuffer = null;
            System.gc();
        }
        doInit = true;
    }

    MovieDecodedBuffer getDecodedBuffer() {
        return decodedBuffer;
    }

    boolean isCanDecode() {
        return canDecode;
    }
}
