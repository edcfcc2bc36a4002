/*
 * Decodes the fixed seven-byte ADTS header at the start of an AAC frame into public final fields.
 * The constructor copies the first seven bytes as unsigned values and checks the 12-bit sync word.
 * It then pulls out each field by mask and shift, maps the channel configuration to a channel
 * count and looks up the sample rate, throwing ParseException on a short array, a bad sync word or
 * an unknown frequency index.
 */
package jp.dalrezo.sdk.util;

import android.util.Log;

import java.text.ParseException;

public class ADTSData {
    private final static String TAG = "ADTSData";

    // Sampling Frequency
    public static final int SAMPLING_FREQ[] = {
            96000, // 0
            88200, // 1
            64000, // 2
            48000, // 3
            44100, // 4
            32000, // 5
            24000, // 6
            22050, // 7
            16000, // 8
            12000, // 9
            11025, // 10
            8000,  // 11
            7350,  // 12
    };

    public final int id;// MPEG id   1.Mpeg2 0.Mpeg4
    public final int layer;
    public final int protect;

    public final int profile;// AACプロファイル   0.main 1.LC 2.SSR 3.LTP
    public final int samplingFrequencyIndex;// サンプリング周波数インデックス
    public final int privateBit;
    public final int channelConf;
    public final int original;
    public final int home;
    public final int channel;// 実際のチャネル数 1.mono 2.stereo 3.3ch 4.4ch 5.5ch 6.6ch 8.8ch

    public final int sampleRate;// サンプリング周波数

    public final int copyrightIdentificationBit;
    public final int copyrightIdentificationStart;
    public final int aacFrameLength;// フレームを含むデータ長(ADTSヘッダを含む)
    public final int adtsBufferFullness;
    public final int noRawDataBlocksInFrame;

    public ADTSData(byte[] bytes) throws ParseException {
        Log.v(TAG, "analyzeADTS start");
        // Only the first seven bytes are read, so a longer array is accepted and the bytes after
        // the header, including any CRC, are ignored.
        if (bytes.length < 7) {
            throw new ParseException("bad data length", 0);
        }
        // Masking with 0xFF turns signed bytes into 0..255, so the shifts below never carry sign
        // bits into a field.
        int b[] = new int[7];
        for (int i = 0; i < b.length; i++)
            b[i] = bytes[i] & 0xFF;

        // sync
        int syncWord = (b[0] << 4) + ((b[1] & 0xf0) >> 4);

        if (syncWord != 0x0fff) {
            throw new ParseException("bad syncWord", 0);
        }
        this.id = (b[1] & 0x8) >> 3;
        this.layer = (b[1] & 0x6) >> 1;
        this.protect = b[1] & 0x1;
        this.profile = (b[2] & 0xc0) >> 6;
        this.samplingFrequencyIndex = (b[2] & 0x3c) >> 2;
        this.privateBit = (b[2] & 0x2) >> 1;
        this.channelConf = ((b[2] & 0x1) << 2) + ((b[3] & 0xc0) >> 6);
        this.original = (b[3] & 0x20) >> 5;
        this.home = (b[3] & 0x10) >> 4;
        this.copyrightIdentificationBit = (b[3] & 0x8) >> 3;
        this.copyrightIdentificationStart = (b[3] & 0x4) >> 2;
        // The 13-bit frame length spans three bytes: the low 2 bits of b[3], all of b[4] and the
        // top 3 bits of b[5]. Example: b[3]&3 = 0, b[4] = 0x20 and b[5] = 0x1F give (0x20 << 3) +
        // 0 = 256.
        this.aacFrameLength = ((((b[3] & 0x3) << 8) + b[4]) << 3) + ((b[5] & 0xe0) >> 5);
        this.adtsBufferFullness = ((b[5] & 0x1f) << 6) + ((b[6] & 0xfc) >> 2);
        this.noRawDataBlocksInFrame = b[6] & 0x3;

        // The 3-bit configuration is 0..7; value 7 means 8 channels and 0..6 are used as the count
        // directly.
        if (channelConf == 7) {
            this.channel = 8;
        } else if (channelConf > 6) {
            throw new ParseException("bad channel conf", 2);
        } else {
            this.channel = channelConf;
        }

        // The 4-bit index ranges over 0..15, and 13..15 have no table entry. Example: index 4
        // gives 44100.
        if (samplingFrequencyIndex >= SAMPLING_FREQ.length) {
            throw new ParseException("bad Sampling Frequency Index", 2);
        }
        sampleRate = SAMPLING_FREQ[samplingFrequencyIndex];
        Log.v(TAG, "analyzeADTS ch:" + channel + " rate:" + sampleRate);
    }
}
