/*
 * Decodes Opus frames through native functions from the "opus" library, which is loaded when the
 * class initializes. initDecoder sets up the native decoder and marks playback ready, or throws so
 * that decodeFrame retries on the next frame. do_decode decodes each frame into a new float buffer
 * and queues it under the queue's monitor. stop releases the native decoder, resets doInit and
 * frees the queue.
 */
package jp.dalrezo.sdk.player;

import java.util.ArrayList;

import jp.dalrezo.sdk.Logger;

class AudioDecoderLibOpus extends AudioDecoder {
	private static int sampleRate = 48000;
	private static int channelNum = (6*6);
	private static int frameSize = 1024*2;

	private boolean decodeThreadIsContinue = true;

	public native boolean nativeInitDecoder(int samplerate, int channels, int frameSize);

	public native int nativeDecodeBytes(byte[] encbuf, float[] decBuff);

	public native boolean nativeReleaseDecoder();

	static {
		Logger.d("AudioDecoderLibOpus LoadLibrary  path=" + System.getProperty("java.library.path"));
		try {
			System.loadLibrary("opus");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init(int samplerate, int channels, int framesize) {
	}

	public void close() {
	}

	@Override
	// 初期化
	void initDecoder(byte[] initData) throws IllegalStateException {
		Logger.d("AudioDecoderLibOpus initDecoder Come");

		// With 36 channels this is 36 * 120 * 4 = 17280, passed as the native frame size argument.
		final int MAX_DECODE_BUFFER_SIZE = channelNum * 120 * 4;

		boolean result = nativeInitDecoder(sampleRate, channelNum, MAX_DECODE_BUFFER_SIZE);

		this.codecMime = "audio/opus";
		if (result) {
			readyToPlay = true;
		} else {
			throw new IllegalStateException("decoder init error!");
		}
		if (decodedBuffer == null)
			decodedBuffer = new ArrayList<AudioDecodedData>();
		decodeThreadIsContinue = true;
	}

	@Override
	// デコード
	int do_decode(byte[] encoded, long timestamp) {
		// When more than 20 blocks are waiting, the frame is dropped without decoding and 1 is
		// returned.
		if (this.decodedBuffer.size() > 20) {// 溜まりすぎたので，即抜け．
			return 1;
		}

		// 480 * 36 * 2 = 34560 floats are allocated for each frame, whatever length the native
		// call reports.
		int outbufferSize = 480*channelNum*2;
		float[] pcmOut = new float[outbufferSize];
		int readlen = nativeDecodeBytes(encoded, pcmOut);

		Logger.d("AudioDecoderLibOpus decode ret="+readlen);
		synchronized (decodedBuffer) {
			// A failed decode queues nothing; otherwise the entry carries the whole buffer. The
			// return value is 0 when readlen > 0, otherwise 2.
			AudioDecodedData decodedData = new AudioDecodedData(pcmOut, timestamp);
			if (readlen > 0)
				decodedBuffer.add(decodedData);
		}
		if(readlen > 0)
			return 0;
		return 2;
	}

	@Override
	protected void start() {
	}


	@Override
	int getSampleRate() {
		return sampleRate;
	}

	@Override
	int getChannelCount() {
		return channelNum;
	}

	@Override
	protected void stop() {
		nativeReleaseDecoder();

		decodeThreadIsContinue = false;
		if (decodeThread != null) {
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Setting doInit makes the base decodeFrame run initDecoder again on the next frame after
		// a stop.
		this.doInit = true;
		super.free();
	}

	Thread decodeThread;
}
