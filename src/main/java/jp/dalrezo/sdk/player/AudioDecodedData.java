/*
 * Holds one block of decoded PCM audio together with its presentation time in milliseconds. The
 * MediaCodec constructor copies the codec's output bytes into 16-bit samples; the float
 * constructor copies Opus output through a heap ByteBuffer into a float array. The getters return
 * a stored array when one is set and otherwise convert the byte array as little-endian samples.
 */
package jp.dalrezo.sdk.player;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// 音声データのクラス
class AudioDecodedData {
	private int size;
	private long timestamp;
	private byte[] byteArray;
	short[] shortArray;
	float[] floatArray;

	AudioDecodedData(ByteBuffer audioBuffer, MediaCodec.BufferInfo bufferInfo) {
		size = bufferInfo.size;
		// presentationTimeUs is in microseconds, so 2,500,000 becomes 2500 ms.
		timestamp = bufferInfo.presentationTimeUs / 1000;
		// Two bytes per 16-bit sample: a 4096-byte buffer gives 2048 shorts, and an odd trailing
		// byte is dropped by the integer division.
		shortArray = new short[size / 2];
		// The bulk get reads from the buffer's current position in the buffer's own byte order,
		// and it throws BufferUnderflowException if fewer than size / 2 shorts remain.
		audioBuffer.asShortBuffer().get(shortArray);
	}

	AudioDecodedData(float[] float_data, long timestamp) {
		// floatなデータを ByteBuffer 経由で float[] にコピー。
		ByteBuffer byteBuffer = ByteBuffer.allocate(float_data.length * 4);
		byteBuffer.asFloatBuffer().put(float_data);

		this.timestamp = timestamp;
		// size counts bytes, four per float, so 1920 floats give 7680, which matches what getSize
		// reports for codec data.
		this.size = float_data.length * 4;
		this.floatArray = new float[size / 4];
		((Buffer) byteBuffer).rewind();
		byteBuffer.asFloatBuffer().get(floatArray);
	}

	int getTimestamp() {
		// The narrowing cast wraps once the value passes Integer.MAX_VALUE ms, which is about 24.8
		// days of stream time.
		return (int) timestamp;
	}

	ByteBuffer getByteBuffer() {
		return ByteBuffer.wrap(byteArray);
	}

	byte[] getPcmByteArray() {
		return byteArray;
	}

	float[] getPcmFloatArray() {
		// The stored array is returned as it is, so callers share it with this object.
		if (this.floatArray != null)
			return floatArray;
		
		float[] float_arr = new float[size/4];
		// The fallback reads size / 4 little-endian floats from the byte array.
		ByteBuffer buffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
		buffer.asFloatBuffer().get(float_arr);
		return float_arr;
	}

	short[] getPcmShortArray() {
		if (shortArray != null)
			return shortArray;

		short[] short_arr = new short[size/2];
		ByteBuffer buffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
		buffer.asShortBuffer().get(short_arr);
		return short_arr;
	}

	int getSize() {
		return size;
	}
}
