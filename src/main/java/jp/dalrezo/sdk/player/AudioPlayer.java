/*
 * Plays decoded audio frames from an AudioDecoder through an Android AudioTrack in streaming mode.
 * The constructor blocks until the decoder is ready and builds a 16-bit PCM track, or a float PCM
 * track for Opus streams. It then starts two threads: a writer that drains the decoder's shared
 * list in timestamp order against the pts given by setPTS, and a timer that flushes the track
 * every ten minutes while playing. startAudio, pauseAudio and mute drive the track and the
 * audioStatus value the writer polls, and stopAudio ends both threads and releases the track. When
 * the BrasaRia flag is set on the Opus path, each frame is first rendered to stereo by the
 * CBrasaRia engine from the listener's view orientation.
 */
package jp.dalrezo.sdk.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

import com.BrasaRia.CBrasaRia;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.core.DalrezoSdk;

/**
 * AudioDecoderでデコードしたものを出力するクラスです.
 * <p/>
 *
 */
public class AudioPlayer
{
    /**
     * Yamaha ViRealによるステレオ変換を使うかどうか.
     */
    public static boolean ENABLE_YAMAHA_BRASARIA = false;

    private static final boolean ENABLE_LIBOPUS = true;

    private MediaFormat audioFormat;

    /**
     * LibOpusが有効かどうか.
     */
    private boolean useLibopus = false;

    // 音声関連
    private AudioTrack mAudioTrack = null;
    /**
     * 内部的な音声ステータス.
     * <p/>
     * 0: 未再生 / 1: 再生中 / 2: 一時停止
     */
    private int      audioStatus = 0;

    /**
     * Feeds the track from the decoder's list; joined and cleared by stopAudio.
     */
    private Thread writerThread = null;
    private Thread flushThread = null;
    /**
     * Volatile so both worker threads see the false written by stopAudio; each checks it at the
     * top of every loop pass.
     */
    private volatile boolean threadContinue = true;

    /**
     * Playback position compared directly with frame timestamps in the writer: older frames are
     * dropped and frames more than three buffer lengths ahead are held back.
     */
    private long pts = 0;

    /**
     * Set to 1 or 2 by the constructor and used only to turn the track buffer size into
     * milliseconds.
     */
    private int chNum = 1;
    /**
     * Used both as the track's buffer size and as the basis of the writer's look-ahead window.
     */
    private int minBufferSizeInBytes = 0;

    private boolean flushed = true;

    /**
     * viewInfo for Yamaha BrasaRia.
     */
    private float[] viewinfo;

    /**
     * quaternion_viewInfo for Yamaha BrasaRia.
     */
    private float[] quaternion_viewInfo;

    /**
     *  =Yamaha BrasaRia=
     */
    private CBrasaRia engine;

    /**
     * オーデオトラックコントロール.
     * 
     * @param decoder
     * @param mute
     */
    AudioPlayer( AudioDecoder decoder, boolean mute )
    {
        // 初期化が完了するのを待つ
        while ( !decoder.isReadyToPlay() )
        {
            // Polls every 100 ms and ignores interrupts, so the constructor does not return until
            // the decoder reports ready.
            try
            {
                Thread.sleep( 100 );
            }
            catch ( InterruptedException e )
            {
                // 待たんと行けないのでエラーは握りつぶす
            }
        }

        // デコーダのサンプリングレート
        final int sampleRate = decoder.getSampleRate();

        // モノラルとステレオで出力チャンネルが変わる
        final int channelOut;
        // Exactly one channel plays as mono; any other count, including more than two, is played
        // on two front channels.
        if ( decoder.getChannelCount() == 1 )
        {
            channelOut = AudioFormat.CHANNEL_OUT_MONO;
            chNum = 1;
        }
        else
        {
            channelOut = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
            chNum = 2;
        }

        // LibOpusが有効ならAudioFormat.ENCODING_PCM_FLOATを指定する
        if(decoder.codecMime.equals( "audio/opus" ))
        {
            Logger.d("BrasaRia","LibOpus Enable");
            // Makes the writer use the float write overload instead of the short or byte
            // overloads.
            useLibopus = true;
            // 再生に必要なバッファサイズを取得する。(アンドロイドの仕様)
            minBufferSizeInBytes = AudioTrack.getMinBufferSize( sampleRate, channelOut, AudioFormat.ENCODING_PCM_FLOAT );
            // Float PCM tracks are written only through the float overload, which the writer calls
            // only on Lollipop or later.
            mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate, channelOut, AudioFormat.ENCODING_PCM_FLOAT, minBufferSizeInBytes, AudioTrack.MODE_STREAM );

            // The BrasaRia engine and its pose arrays are created only when the flag is already true
            // here, on the opus path. The writer loop reads the flag again on every frame and uses
            // the engine only when it was created.
            if(ENABLE_YAMAHA_BRASARIA)
            {
                viewinfo = new float[3];
                quaternion_viewInfo = new float[ 4 ];

                // Set up for the Amb_5OA layout, the 36-channel input the writer reduces to two
                // channels per frame.
                engine = new CBrasaRia();
                engine.Initialize( CBrasaRia.ChannelLayout.Amb_5OA );
                engine.SetVolume( 0f );
            }
        }
        else
        {
            // 再生に必要なバッファサイズを取得する。(アンドロイドの仕様)
            minBufferSizeInBytes = AudioTrack.getMinBufferSize( sampleRate, channelOut, AudioFormat.ENCODING_PCM_16BIT );

            // 再生トラック作成
            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,                  // ストリームタイプ
                    sampleRate,                              // 再生サンプリングレート
                    channelOut,                   // 音声データ形式(モノラル/ステレオ)
                    AudioFormat.ENCODING_PCM_16BIT,     // 量子化精度
                    minBufferSizeInBytes,                         // バッファサイズ
                    AudioTrack.MODE_STREAM
            );
        }

        // Logged once per player after the track exists and before the threads start.
        Logger.d( "AudioPlayer sampleRate:" + sampleRate );
        Logger.d( "AudioPlayer channelOut:" + channelOut );

        //////////////////////////////////////////
        // タスク
        writerThread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // Runs from construction on, but consumes nothing until audioStatus becomes 1.
                while ( threadContinue )
                {
                    // Any exception, including an interrupt during a sleep, is swallowed by the
                    // catch below and the loop goes on, so only threadContinue ends this thread.
                    try
                    {
                        // Fetched anew on every pass and locked below on the list object itself,
                        // so other code changing this list must lock the same object.
                        final ArrayList<AudioDecodedData> decodedBuffer = decoder.getDecodedBuffer();

                        // 再生中でなければ待機
                        if ( audioStatus != 1 )
                        {
                            // While not started or while paused, frames stay in the decoder's list
                            // untouched.
                            Thread.sleep( 10 );
                            continue;
                        }

                        // バッファにデータがある場合は再生
                        if ( decodedBuffer != null && decodedBuffer.size() >= 1 )
                        {
                            // A continue inside this block releases the lock before the next pass.
                            synchronized ( decodedBuffer )
                            {
                                // 先頭のデコード済みデータ
                                final AudioDecodedData data = decodedBuffer.get( 0 );
                                // A null head entry is removed so it cannot block the frames
                                // behind it.
                                if(data == null)
                                {
                                    Logger.d( "AudioPlayer data is null");
                                    decodedBuffer.remove( 0 );
                                    continue;
                                }

                                // バッファサイズからバッファに入っている秒数
                                int bufferMillis = (int) (minBufferSizeInBytes * 1000 * 8. / (sampleRate * 16.0 * chNum));

                                // PTS が過ぎているデータは取得するだけして捨てる
                                if ( data.getTimestamp() < pts )
                                {
                                    // Frames older than pts are removed without being written, so
                                    // playback catches up after a seek or stall.
                                    Logger.d( "AudioPlayer 古い" + " PTS:" + pts + " packetTime:" + data.getTimestamp() );
                                    decodedBuffer.remove( 0 );
                                    continue;
                                }
                                // PTSより先すぎるデータはまだ書き込まない
                                else if ( data.getTimestamp() > pts + bufferMillis * 3 )
                                {
                                    // ぐるぐるしすぎるのもあれなのでスリープする
                                    Thread.sleep( 1 );
                                    // The window assumes 16-bit samples: 7680 bytes at 48000 Hz
                                    // stereo gives 7680*1000*8/(48000*16*2) = 40 ms, so a frame
                                    // more than 120 ms past pts waits and is checked again after a
                                    // 1 ms sleep.
                                    continue;
                                }

                                // Stays -1 when no write overload matches the API level, which
                                // keeps the frame at the head and takes the 10 ms retry path.
                                int writeReturn = -1;
                                // This branch uses engine and quaternion_viewInfo, which only the
                                // opus path of the constructor creates, so it is skipped without them.
                                if(ENABLE_YAMAHA_BRASARIA && engine != null)
                                {
                                    // Read once per frame, so the listener pose follows the
                                    // current view angles, taken as yaw, pitch and roll in
                                    // degrees.
                                    viewinfo = DalrezoSdk.getViewInfo();
                                    eulerToQuaternion( viewinfo[ 0 ], viewinfo[ 1 ], viewinfo[ 2 ] );
                                    Logger.d("BrasaRia","AudioPlayer yamahaLib 姿勢設定 start");
                                    Logger.d("BrasaRia","AudioPlayer viewInfo:" + viewinfo[ 0 ] + " " + viewinfo[ 1 ] + " " +viewinfo[ 2 ]);
                                    Logger.d("BrasaRia","AudioPlayer quaternion_viewInfo:" + quaternion_viewInfo[ 0 ] + " " + quaternion_viewInfo[ 1 ] + " " + quaternion_viewInfo[ 2 ] + " " + quaternion_viewInfo[ 3 ]);
                                    // The four values are passed in the array order filled by
                                    // eulerToQuaternion.
                                    CBrasaRia.YmQuaternion q = new CBrasaRia.YmQuaternion(
                                                    quaternion_viewInfo[ 0 ],
                                                    quaternion_viewInfo[ 1 ],
                                                    quaternion_viewInfo[ 2 ],
                                                    quaternion_viewInfo[ 3 ] );
                                    engine.SetListenerPose( q );
                                    Logger.d("BrasaRia","AudioPlayer yamahaLib 姿勢設定 end");

                                    Logger.d("BrasaRia","AudioPlayer yamahaLib ステレオ変換 start " + data.getPcmFloatArray().length);
                                    // 36 interleaved input channels become 2 per frame, so the
                                    // output holds length/36 frames times 2 = length/18 floats:
                                    // 34560 floats give 960 frames and 1920 stereo floats.
                                    float[] out = new float[data.getPcmFloatArray().length / 18];

                                    // 36ch(Amb_5OA)の入力を1フレームあたり2chのステレオに変換する
                                    // 第三引数はフレーム数
                                    engine.DoProcess( data.getPcmFloatArray(), out, data.getPcmFloatArray().length / 36 );
                                    Logger.d("BrasaRia","AudioPlayer yamahaLib ステレオ変換 end");

                                    // Below Lollipop no float write exists, so writeReturn stays
                                    // -1.
                                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                                    {
                                        writeReturn = mAudioTrack.write( out, 0, out.length, AudioTrack.WRITE_BLOCKING );
                                    }
                                }
                                else
                                {
                                    if ( useLibopus )
                                    {
                                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                                        {
                                            // getSize is in bytes, and 4 bytes make one float:
                                            // 7680 bytes become 1920 floats.
                                            writeReturn = mAudioTrack.write( data.getPcmFloatArray(), 0, data.getSize() / 4, AudioTrack.WRITE_BLOCKING );
                                        }
                                    }
                                    else
                                    {
                                        // Note:: おなじことしてるけど型毎にメソッドが用意されてるっぽい
                                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                                        {
                                            // Bytes divided by 2 give the count of 16-bit samples
                                            // for the short overload.
                                            writeReturn = mAudioTrack.write( data.getPcmShortArray(), 0, data.getSize() / 2, AudioTrack.WRITE_BLOCKING );
                                        }
                                        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                                        {
                                            // Between Lollipop and M the ByteBuffer overload takes
                                            // the length in bytes.
                                            writeReturn = mAudioTrack.write( data.getByteBuffer(), data.getSize(), AudioTrack.WRITE_BLOCKING );
                                        }
                                    }
                                }

                                // Logged after every attempt, whether or not the write succeeded.
                                Logger.d( "AudioPlayer write data timestamp:" + data.getTimestamp() );

                                // Any non-negative count, even a short write, retires the head
                                // frame; a negative result leaves it in place for the next pass.
                                if ( writeReturn >= 0 )
                                {
                                    // Guards the removal in case the list is already empty.
                                    if ( decodedBuffer.size() > 0 ) decodedBuffer.remove( 0 );
                                }
                                else
                                {
                                    // @todo.. 純粋にブロックされてるだけの可能性もあるのでハンドラすべし
                                    Logger.d( "AudioPlayer write failed.." );
                                    Thread.sleep( 10 );
                                }

                            }
                        }
                        else
                        {
                            // A null or empty list costs a 10 ms wait before the next check.
                            Logger.d( "AudioPlayer buffer empty" );
                            Thread.sleep( 10 );
                        }
                    }
                    catch ( Exception e )
                    {
                    }
                }
            }
        } );
        // Starts at once, before startAudio, and idles until playback begins.
        writerThread.start();

        // 再生中は10分ごとに定期的にflush
        flushThread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // This loop ends with threadContinue; stopAudio wakes it from its sleep. It acts
                // only while audioStatus is 1.
                while ( threadContinue )
                {
                    try
                    {
                        // 10 * 60 * 1000 = 600000 ms, ten minutes between flushes.
                        Thread.sleep( 10 * 60 * 1000 );
                    }
                    catch ( InterruptedException e )
                    {
                        // An interrupt skips the flush and goes straight back to the
                        // threadContinue check.
                        continue;
                    }

                    if ( audioStatus == 1 )
                    {
                        Logger.d( "AudioPlayer timer flush" );
                        if ( mAudioTrack != null )
                        {
                            // Pause, flush and play drop the audio already queued in the track,
                            // then playback goes on with the next frames written.
                            mAudioTrack.pause();
                            mAudioTrack.flush();
                            flushed = true;
                            mAudioTrack.play();
                        }
                    }
                }
            }
        } );
        flushThread.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 制御メソッド
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * オーディオ再生開始.
     * <p/>
     */
    void startAudio()
    {
        // play comes before setting status 1, so the writer never writes to a track that has not
        // been started.
        Logger.d( "AudioPlayer startAudio" );
        if ( mAudioTrack != null )
        {
            mAudioTrack.play();
            audioStatus = 1;
            flushed = true;
        }
    }

    /**
     * Status 2 makes the writer idle; the decoder's list and the track's queued data are kept for
     * the next startAudio.
     */
    void pauseAudio()
    {
        if ( mAudioTrack != null )
        {
            mAudioTrack.pause();
            audioStatus = 2;
        }
    }

    /**
     * オーディオ再生停止
     * <p/>
     */
    void stopAudio()
    {
        // Order matters: flag cleared, timer joined, track stopped, writer joined, then track
        // released.
        Logger.d( "AudioPlayer stopAudio" );
        threadContinue = false;
        // The flush timer is woken and waited for, so it cannot touch the track below.
        flushThread.interrupt();
        try
        {
            flushThread.join();
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace();
        }

        // オーデイオデバイス開放
        if ( mAudioTrack != null )
        {
            // The track is stopped and emptied before the writer is joined.
            mAudioTrack.stop();
mAudioTrack.flush();
        }

        // タスク停止
        if ( writerThread != null )
        {
            try
            {
                // The writer exits after finishing its current pass, once it reads threadContinue
                // as false.
                writerThread.join();
            }
            catch ( InterruptedException e )
            {
                e.printStackTrace();
            }
        }
        if(engine != null)
        {
            Logger.d("AudioPlayer yamaha lib Finalize");
        }

        // 再初期化
        writerThread = null;

        // Released once the writer has ended. After this, startAudio and pauseAudio do nothing,
        // and mute must not be called.
        if ( mAudioTrack != null )
        {
            mAudioTrack.release();
        }
        mAudioTrack = null;
    }

    /**
     * ミュート設定変更.
     * <p/>
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    void mute( boolean isMute )
    {
        // Only the track's gain changes between 0 and full; frames are still consumed, so timing
        // is unaffected.
        if ( isMute )
        {
            mAudioTrack.setVolume( 0.f );
        }
        else
        {
            mAudioTrack.setVolume( 1.f );
        }
    }

    /**
     * 音声再生のPTSを設定
     * <p/>
     *
     * @param microsec
     */
    void setPTS( long microsec )
    {
        // Written on the caller's thread and read by the writer on every pass.
        pts = microsec;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void eulerToQuaternion( float yaw,float pitch,float roll )
    {
        // Takes angles in degrees and writes into quaternion_viewInfo, which exists only when the
        // engine was created on the Opus path.
        float yawRad = (float) Math.toRadians( yaw );
        float pitchRad = (float) Math.toRadians( pitch );
        float rollRad = (float) Math.toRadians( roll );

        float sinXOver2 = (float) Math.sin( rollRad * 0.5f );
        float cosXOver2 = (float) Math.cos( rollRad * 0.5f );
        float sinYOver2 = (float) Math.sin( pitchRad * 0.5f );
        float cosYOver2 = (float) Math.cos( pitchRad * 0.5f );
        float sinZOver2 = (float) Math.sin( yawRad * 0.5f );
        float cosZOver2 = (float) Math.cos( yawRad * 0.5f );

        // Zero angles give [1,0,0,0]; 180 degrees of yaw alone gives [0,1,0,0], of pitch alone
        // [0,0,1,0] and of roll alone [0,0,0,1].
        quaternion_viewInfo[ 0 ] = cosYOver2 * cosZOver2 * cosXOver2 - sinYOver2 * sinZOver2 * sinXOver2;
        quaternion_viewInfo[ 1 ] = cosYOver2 * sinZOver2 * cosXOver2 + sinYOver2 * cosZOver2 * sinXOver2;
        quaternion_viewInfo[ 2 ] = sinYOver2 * cosXOver2 * cosZOver2 + cosYOver2 * sinXOver2 * sinZOver2 ;
        quaternion_viewInfo[ 3 ] = cosYOver2 * sinXOver2 * cosZOver2 - sinYOver2 * cosXOver2 * sinZOver2 ;
    }
}
