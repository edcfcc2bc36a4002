/*
 * Runs the panorama player's audio and video decoding pieces on Robolectric's MediaCodec and
 * AudioTrack. The tests cover decoder defaults, AudioPlayer shutdown, playback with the spatial
 * flag set, video size taken from an output format without crop keys, and buffer slots after a
 * format change. startedAudioDecoder and nv12 build the shared inputs, and field reads private
 * AudioPlayer state by reflection.
 */
package jp.dalrezo.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The panorama player's decoders and audio player on Robolectric's MediaCodec and AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class PanoDecoderTest {

    @Test
    public void nonAacAudioDecoderStartsWithItsDefaults() throws Exception {
        AudioDecoderMediaCodec decoder = startedAudioDecoder();
        // An MPEG audio decoder given no config bytes keeps its default rate of 48000 Hz.
        assertEquals(48000, decoder.getSampleRate());
        decoder.stop();
    }

    @Test
    public void stopAudioReleasesTheTrackAndEndsTheFlushTimer() throws Exception {
        AudioDecoderMediaCodec decoder = startedAudioDecoder();
        AudioPlayer player = new AudioPlayer(decoder, false);
        // The track and the timer are read before stopAudio, so they can still be checked after
        // the player lets go of them.
        AudioTrack track = (AudioTrack) field(player, "mAudioTrack");
        Thread timer = (Thread) field(player, "flushThread");
        player.stopAudio();
        // The 2 s join limit keeps a stuck timer from blocking the test, and the timer must have
        // ended.
        timer.join(2000);
        assertFalse(timer.isAlive());
        // A released AudioTrack reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        decoder.stop();
    }

    @Test
    public void spatialFlagWithoutItsEngineStillPlays() throws Exception {
        AudioDecoderMediaCodec decoder = startedAudioDecoder();
        // This flag is static, so finally resets it and other tests run with it off.
        AudioPlayer.ENABLE_YAMAHA_BRASARIA = true;
        try {
            AudioPlayer player = new AudioPlayer(decoder, false);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // One 8-byte chunk at offset 0 and time 0, with no flags.
            info.set(0, 8, 0, 0);
            decoder.getDecodedBuffer().add(new AudioDecodedData(ByteBuffer.allocate(8), info));
            player.startAudio();
            // Polls up to 2 s for the player to drain the queue, which must reach zero even with
            // the flag on.
            for (int i = 0; i < 100 && !decoder.getDecodedBuffer().isEmpty(); i++) Thread.sleep(20);
            assertEquals(0, decoder.getDecodedBuffer().size());
            player.stopAudio();
        } finally {
            AudioPlayer.ENABLE_YAMAHA_BRASARIA = false;
        }
        decoder.stop();
    }

    @Test
    public void outputFormatWithoutCropKeysGivesItsSize() throws Exception {
        MovieDecoder decoder = new MovieDecoder(new NTTEngineController() {
            // Only the video type is overridden, enough for initDecoder to create an AVC codec.
            @Override String getVideoCodecMime() { return MediaFormat.MIMETYPE_VIDEO_AVC; }
        });
        decoder.initDecoder();
        // Waits up to 2 s for the decoder to receive its output format and size the buffer.
        for (int i = 0; i < 100 && decoder.getDecodedBuffer().getHeight() != 720; i++) Thread.sleep(20);
        assertEquals(1280, decoder.getDecodedBuffer().getWidth());
        assertEquals(720, decoder.getDecodedBuffer().getHeight());
        decoder.stop();
    }

    @Test
    public void secondOutputFormatReplacesTheSlots() {
        MovieDecodedBuffer buffer = new MovieDecodedBuffer();
        // The first format sizes the slots for 640 by 360, and the second must replace them.
        buffer.setFormat(nv12(640, 360), 640, 360);
        buffer.setFormat(nv12(1920, 1080), 1920, 1080);
        // A full NV12 frame of 1920 * 1080 * 3 / 2 = 3110400 bytes.
        buffer.add(ByteBuffer.allocate(1920 * 1080 * 3 / 2), 0);
        // Its Y plane is 1920 * 1080 = 2073600 bytes, a length only slots sized for the second
        // format give.
        assertEquals(1920 * 1080, buffer.getNextFrame().getYData().length);
    }

    private static AudioDecoderMediaCodec startedAudioDecoder() throws InterruptedException {
        AudioDecoderMediaCodec decoder = new AudioDecoderMediaCodec(MediaFormat.MIMETYPE_AUDIO_MPEG);
        // An empty codec config is passed.
        decoder.initDecoder(new byte[0]);
        // Polls up to 100 times at 20 ms, about 2 s, and returns the decoder even if it is not
        // ready by then.
        for (int i = 0; i < 100 && !decoder.isReadyToPlay(); i++) Thread.sleep(20);
        return decoder;
    }

    private static MediaFormat nv12(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger("crop-left", 0);
        format.setInteger("crop-top", 0);
        // Crop bounds are inclusive, so the right edge of a frame that is width pixels wide is
        // width - 1.
        format.setInteger("crop-right", width - 1);
        format.setInteger("crop-bottom", height - 1);
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Stride and slice height equal the frame size, so rows and planes carry no padding.
        format.setInteger("stride", width);
        format.setInteger("slice-height", height);
        return format;
    }

    private static Object field(AudioPlayer player, String name) throws Exception {
        Field field = AudioPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }
}
