package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 凝視中の経過を表示するプログレスバーモデル
 *
 * The model is w x h units in size and its bitmap w x h pixels, so getWidth and getHeight serve
 * both the Canvas drawing on getBitmap() and the geometry. The constructor makes no GL calls.
 */
public class GLModelProgressBar extends GLModelRect {

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param argb 初期色
	 * @param pos 位置
	 * @param w 幅(ピクセル)
	 * @param h 高さ(ピクセル)
	 */
	public GLModelProgressBar(Context context, int argb, float[] pos, int w, int h) {
		super(context, makeBitmap(argb, w, h), pos, w, h);
	}

	private static Bitmap makeBitmap(int argb, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(argb);
		return b;
	}

	/**
	 * Call after drawing on getBitmap(); the texture is uploaded again at the next draw, on the GL
	 * thread.
	 */
	public void updateTexture() {
		textureChanged = true;
	}
}
