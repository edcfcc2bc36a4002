/*
 * Decodes compressed audio with an Android MediaCodec, split across two threads. initDecoder reads
 * channel count and sample rate from the first frame's ADTS header when the type is AAC, builds
 * the codec's csd-0 config, and starts the codec and an output thread. do_decode, on the caller's
 * thread, copies each frame into a codec input buffer. The output thread drains decoded buffers
 * into decodedBuffer as AudioDecodedData and records the output format, which sets readyToPlay.
 * stop ends the thread, then stops and releases the codec, and sets doInit so that the next frame
 * initializes it again.
 */
package jp.dalrezo.sdk.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.util.ADTSData;

class AudioDecoderMediaCodec extends AudioDecoder {
	private MediaCodec codec;
	private ByteBuffer[] inputBuffers;
	private MediaFormat outputFormat;
	private Thread outputThread;
	private volatile boolean outputThreadIsContinue;
	private long packetTimeUs;

	AudioDecoderMediaCodec(String mime) {
		outputFormat = null;

		outputThreadIsContinue = true;
		packetTimeUs = 0;

		inputBuffers = null;
		this.codecMime = mime;
	}

	@Override
	void initDecoder(byte[] initData) throws IllegalStateException {
		Logger.d("AudioDecoder:: initDecoder");
		if (decodedBuffer == null)
			decodedBuffer = new ArrayList<AudioDecodedData>();
		outputThreadIsContinue = true;

		ADTSData adts = null;
		// These defaults stay in force for any type other than AAC.
		samplingRate = 48000;
		channelNum = 2;

		if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(this.codecMime)) {
			try {
				adts = new ADTSData(initData);
				this.channelNum = adts.channel;
				this.samplingRate = adts.sampleRate;
			} catch (ParseException e) {
				throw new IllegalStateException();
			}
		}
		Logger.d("AudioDecoder initDecoder mime:" + this.codecMime);
		Logger.d("AudioDecoder initDecoder channelNum:" + this.channelNum);
		Logger.d("AudioDecoder initDecoder sampleRate:" + this.samplingRate);

		MediaFormat format;
		try {
			format = new MediaFormat();
			format.setString("mime", codecMime);
			format.setInteger("channel-count", channelNum);
			format.setInteger("sample-rate", samplingRate);
			// Declares that each input frame carries its own ADTS header.
			format.setInteger("is-adts", 1);

			// The loop keeps the last table index whose rate matches, and stays -1 if none
			// matches.
			int capability = -1;
			for (int freq = 0; freq < ADTSData.SAMPLING_FREQ.length; freq++) {
				if (ADTSData.SAMPLING_FREQ[freq] == samplingRate) {
					capability = freq;
				}
			}
			ByteBuffer b = ByteBuffer.allocate(2);
			// The two bytes follow the AAC AudioSpecificConfig layout: 5 bits of object type 2
			// (AAC LC), 4 bits of frequency index and 4 bits of channel count. For example, index
			// 3 with 2 channels gives 0x11 0x90.
			b.put(0, (byte) ((0x02 << 3) | capability >> 1));
			b.put(1, (byte) (((capability << 7) & 0x80) | (channelNum << 3)));

			format.setByteBuffer("csd-0", b);
			codec = MediaCodec.createDecoderByType(codecMime);
			codec.configure(format, null, null, 0);
			codec.start();
		} catch (IOException e) {
			throw new IllegalStateException();
		}

		// Before Lollipop, input buffers are reached through this array; from Lollipop on, each
		// one is fetched by index.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			inputBuffers = codec.getInputBuffers();

		outputThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Priority 9 is one step below Thread.MAX_PRIORITY, so that draining keeps up with
				// playback.
				Thread.currentThread().setPriority(9);

				ByteBuffer[] codecOutputBuffers = null;
				while (outputThreadIsContinue) {
					MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
					// Waits up to 100000 µs (100 ms) for output, so stop waits at most about that
					// long plus one sleep.
					int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);
					if (outputBufIndex >= 0) {

						ByteBuffer buf = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							buf = codec.getOutputBuffer(outputBufIndex);
						} else {
							if (codecOutputBuffers == null) {
								continue;
							} else {
								buf = codecOutputBuffers[outputBufIndex];
							}
						}
						// A null buffer is handed back to the codec, and the thread sleeps 100 ms
						// before it polls again.
						if (buf == null) {
							Logger.d("AudioDecoder decodeOutput Buffer is null!");
							codec.releaseOutputBuffer(outputBufIndex, false);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            continue;
						}

						AudioDecodedData decoded = new AudioDecodedData(buf, bufferInfo);
						// The player removes entries under the list's monitor.
						synchronized (decodedBuffer) {
							decodedBuffer.add(decoded);
						}
						((Buffer) buf).clear();
						codec.releaseOutputBuffer(outputBufIndex, false);
						// End of stream ends the loop even while outputThreadIsContinue is still
						// true.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							break;
						}

					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						codecOutputBuffers = codec.getOutputBuffers();
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						outputFormat = codec.getOutputFormat();
						// readyToPlay only becomes true here; until then getSampleRate and
						// getChannelCount return 0.
						readyToPlay = true;
						Logger.d("AudioDecoder INFO_OUTPUT_FORMAT_CHANGED:" + outputFormat.toString());
					} else {
						// Any other negative index, such as try-again-later, sleeps 100 ms before
						// the next dequeue.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		});
		// The output thread starts only after the codec is configured and running.
		start();
	}

	@Override
	protected void start() {
		outputThread.start();
	}

	@Override
	protected int do_decode(byte[] encoded, long timestamp) {
		// Returns 0 when the frame is queued and 1 when it is dropped, either because more than 50
		// blocks are waiting or because no input buffer freed up within 100 ms.
		if (this.decodedBuffer.size() > 50) {// 溜まりすぎたので，即抜け．
			return 1;
		}
		final long kTimeOutUs = 100000;
		int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
		int decoded = -100;
		if (inputBufIndex >= 0) {

			ByteBuffer buf = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				buf = codec.getInputBuffer(inputBufIndex);
			} else {
				if (inputBuffers == null) {
					// Before Lollipop, -1 is returned if the input buffer array is not set.
					return -1;
				} else {
					buf = inputBuffers[inputBufIndex];
				}
			}

			int sampleSize = encoded.length;

			// A frame larger than the input buffer's remaining space throws
			// BufferOverflowException.
			buf.put(encoded);

			// The timestamp arrives in ms and the codec takes µs: 2500 becomes 2,500,000, which
			// AudioDecodedData divides back to 2500.
			codec.queueInputBuffer(inputBufIndex, 0, sampleSize, timestamp * 1000, 0);
			decoded = 0;
		} else {
			// 当該フレームを無視して抜ける．
			return 1;
		}
		return decoded;
	}

	@Override
	protected void stop() {
		// The flag is volatile, so the output thread sees it on its next loop check, and join
		// waits for that thread to exit before the codec is released.
		outputThreadIsContinue = false;
		if (outputThread != null) {
			try {
				outputThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		outputThread = null;
		if (codec != null) {
			try {
				codec.stop();
			} catch (IllegalStateException e) {
				// A codec that was never started or is already released cannot stop; it is
				// released all the same.
			}
			codec.release();
		}
		super.free();
		this.doInit = true;
	}

	@Override
	int getSampleRate() {
		if (this.outputFormat == null)
			return 0;
		return this.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
	}

	@Override
	int getChannelCount() {
		if (this.outputFormat == null)
			return 0;
		return this.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
	}

	MediaFormat getOutputFormat() {
		return outputFormat;
	}
}
