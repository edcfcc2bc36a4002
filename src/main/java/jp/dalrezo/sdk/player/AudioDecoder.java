package jp.dalrezo.sdk.player;

import java.util.ArrayList;

// 音声をデコードするクラス
abstract class AudioDecoder {
	/**
	 * This live list is returned by getDecodedBuffer and filled by the subclasses' decode paths.
	 */
	protected ArrayList<AudioDecodedData> decodedBuffer;
	protected String codecMime;
	protected int samplingRate;
	protected int channelNum;
	protected boolean doInit;
	protected boolean readyToPlay;

	protected AudioDecoder() {
		super();
		doInit = true;
		readyToPlay = false;
		decodedBuffer = new ArrayList<AudioDecodedData>();
	}

	protected abstract void start();

	abstract int do_decode(byte[] dat, long timestamp);

	protected abstract void stop();

	abstract void initDecoder(byte[] initData) throws IllegalStateException;

	/**
	 * The first frame is passed to initDecoder and is also decoded. After an init failure the frame
	 * is dropped with -1 and doInit stays set, so init is retried on the next frame.
	 */
	int decodeFrame(byte[] dat, long timestamp) {
		if (doInit) {
			try {
				initDecoder(dat);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return -1;
			}
			doInit = false;
		}
		return do_decode(dat, timestamp);
	}

	ArrayList<AudioDecodedData> getDecodedBuffer() {
		return decodedBuffer;
	}

	abstract int getSampleRate();

	abstract int getChannelCount();

	public void setCodecMime(String codecMime) {
		this.codecMime = codecMime;
	}

	public boolean isReadyToPlay() {
		return this.readyToPlay;
	}

	protected void free() {
		if (decodedBuffer != null) {
			for (int n = 0; n < decodedBuffer.size(); n++) {
				AudioDecodedData tmp_data = decodedBuffer.get(n);
				tmp_data = null;
			}
			// Subclasses recreate the list in initDecoder.
			decodedBuffer = null;
		}
	}
}
