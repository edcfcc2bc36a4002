/*
 * Uploads the YUV planes decoded by a MoviePlayerPCE into OpenGL textures. There are two slots of
 * four textures each: Y, interleaved UV, U and V. initTextureForUnity must run first on a thread
 * with a current GL context; it allocates the byte buffers, generates eight texture names and
 * defines their sizes. Each frame, buildTextureForUnity copies the player's plane data for each
 * slot into the buffers and pushes them with glTexSubImage2D. It uploads either the UV plane or
 * the separate U and V planes, depending on the player's layout. getUnityTexturePtrs exposes the
 * texture names.
 */
package jp.dalrezo.sdk.core;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.player.MoviePlayerPCE;
import jp.dalrezo.sdk.player.Utils;

/**
 * Unityテクスチャ用 Movie用テクスチャクラス
 * MoviePlayerPCEから返ってくるデータをテクスチャ化する
 *
 */
public class GLTextureForUnity {

	private final int tex = 2;		// テクスチャのスロット数
	private final int elem = 4;		// Y, UV, U, Vで4面
	private int getViewHeight;

	private MoviePlayerPCE player;
	private int[] movieTextures;				//テクスチャのNo
	private int[] formats;						//テクスチャの形式
	private ByteBuffer[][] yuvBuff;				//デバイスから取得したデータをためるバッファ

	/**
	 * texUnitNo[i][j] = i*4 + j indexes movieTextures; for example, slot 1's V plane is entry 7.
	 */
	private int[][] texUnitNo;					//テクスチャのスロット割り当て

	public GLTextureForUnity(MoviePlayerPCE player) {
		this.player = player;
	}

	/**
	 * テクスチャーの初期化をする
	 *
	 */
	public void initTextureForUnity() {
		Logger.d("unity-sdk initTexture start");

		// Y, U and V are one byte per texel; UV is LUMINANCE_ALPHA, two bytes per texel.
		formats = new int[]{GLES20.GL_LUMINANCE,GLES20.GL_LUMINANCE_ALPHA,GLES20.GL_LUMINANCE,GLES20.GL_LUMINANCE};

		int tx = player.getViewWidth();
		int ty = player.getViewHeight();
		Logger.d("unity-sdk initTexture " + tx);
		Logger.d("unity-sdk initTexture " + ty);

		// バッファを確保
		yuvBuff = new ByteBuffer[tex][elem];
		for ( int i = 0; i < tex; i++) {
			// For 1920x1080 this gives Y = 2,073,600 bytes, UV = 960×1080 = 1,036,800 (half-width
			// by half-height, two bytes each) and U = V = 518,400.
			yuvBuff[i][0] = ByteBuffer.allocate(tx * ty );
			yuvBuff[i][1] = ByteBuffer.allocate(tx /2 * ty);
			yuvBuff[i][2] = ByteBuffer.allocate(tx/2 * (ty/2));
			yuvBuff[i][3] = ByteBuffer.allocate(tx/2 * (ty/2));
		}

		movieTextures = new int[tex * elem];

		int k =0;
		int planeWidth = 0;		// テクスチャの幅
		int planeHeight = 0;		// テクスチャの高さ

		texUnitNo = new int[tex][elem];

		// YUVそれぞれのテクスチャユニット値を保持しつつテクスチャを確保
		GLES20.glGenTextures(movieTextures.length, movieTextures, 0);
		for ( int i = 0; i < tex; i++) {
			for ( int j = 0; j < elem; j++) {
				texUnitNo[i][j] = k++;
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, movieTextures[texUnitNo[i][j]]);

				// テクスチャの特性を設定
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

				planeWidth = player.getViewWidth();
				planeHeight = player.getViewHeight();
				Utils.checkGlError("GLError initTexture1 "+i+ " "+j);

				// Every plane after Y is half size in both dimensions; integer division rounds odd
				// sizes down.
				if (j>0) {
					planeWidth /= 2;
					planeHeight /= 2;
				}
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,formats[j],planeWidth ,planeHeight,0,formats[j],GLES20.GL_UNSIGNED_BYTE,yuvBuff[i][j]);
				Utils.checkGlError("GLError initTexture2");

			}
		}
	}


	/**
	 * フレームごとにTextureをビルドする
	 *
	 */
	public void buildTextureForUnity(boolean updated) {

		// Nothing is copied or uploaded on frames where the player reports no update.
		if (!updated) {
			return;
		}
		int width = player.getViewWidth();
		int height = player.getViewHeight();
		int widthHalf = width / 2;
		int heightHalf = height / 2;

		// The texel count of one quarter-size plane; the interleaved UV plane copies twice this
		// many bytes.
		int size = widthHalf * heightHalf;
		// 更新されていたらテクスチャを更新する。
		for ( int i = 0; i < tex; i++) {
			// A failure in one slot, such as a plane shorter than the length copied, is printed,
			// and the other slot is still processed.
			try {
				// Yをアップデートする
				transSurface(yuvBuff[i][0], player.getYData(i%2), 0, width * height);

				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, movieTextures[texUnitNo[i][0]]);
				GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, formats[0],
						GLES20.GL_UNSIGNED_BYTE, yuvBuff[i][0]);
				Utils.checkGlError("GLError update Y Texture "+i);

				// UVを更新する
				if (player.isYandUV()) {
					transSurface(yuvBuff[i][1], player.getUVData(i%2), 0, size * 2);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, movieTextures[texUnitNo[i][1]]);

					if (updated) {
						GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, widthHalf,
								heightHalf, formats[1], GLES20.GL_UNSIGNED_BYTE, yuvBuff[i][1]);

						Utils.checkGlError("GLError update UV Texture "+i);
					}
				} else {
					transSurface(yuvBuff[i][2], player.getUData(i%2), 0, size);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, movieTextures[texUnitNo[i][2]]);
					if (updated) {
						GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, widthHalf,
								heightHalf, formats[2], GLES20.GL_UNSIGNED_BYTE, yuvBuff[i][2]);

						Utils.checkGlError("GLError update U Texture "+i);
					}
					transSurface(yuvBuff[i][3], player.getVData(i%2), 0, size);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, movieTextures[texUnitNo[i][3]]);
					if (updated) {
						GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, widthHalf,
								heightHalf, formats[3], GLES20.GL_UNSIGNED_BYTE, yuvBuff[i][3]);

						Utils.checkGlError("GLError update V Texture "+i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * ByteBufferを転送する
	 *
	 */
	private void transSurface(ByteBuffer surface, byte[] data, int st, int len) {
		// With null data the buffer keeps the previous frame's bytes, and those bytes are uploaded
		// again.
		if (data == null) {
			return;
		}
		// Rewound before the copy so writing starts at byte 0, and again afterwards so
		// glTexSubImage2D reads from the start.
		surface.position(0);
		surface.put(data, st, len);
		surface.position(0);
	}


	public int[] getUnityTexturePtrs() {
		if(movieTextures == null) {
			// Null until initTextureForUnity has run.
			return null;
		}
		return movieTextures;
	}
}
