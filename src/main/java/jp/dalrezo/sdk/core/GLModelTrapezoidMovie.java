package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Color;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.player.Utils;

/**
 * 台形スクリーン動画モデル
 *
 * A centre screen with a wing on each side, bent toward the viewer so that each wing meets the
 * centre at wingDeg (120 gives a trapezoid seen from above). Along the surface the screen is w
 * wide: the centre takes half, each wing a quarter, and the movie runs across all three.
 */
public class GLModelTrapezoidMovie extends GLModelRectMovie {
	private float wingDeg;

	private GLModelTrapezoidMovie(Context context, MoviePlayerData playerData, float w, float h, float wingDeg) {
		super(context, playerData, Color.BLACK, w, h);
		this.wingDeg = wingDeg;
		// The screen stands upright like the flat cinema screen.
		setFaceToCamera(false);
	}

	/**
	 * モデル生成
	 *
	 * @param context コンテキスト
	 * @param playerData 動画データ(位置はplayerData.position)
	 * @param w 幅(展開時)
	 * @param h 高さ
	 * @param wingDeg 中央スクリーンと左右の翼のなす角(度)
	 */
	public static GLModelTrapezoidMovie makeMovieModel(Context context, MoviePlayerData playerData, int w, int h, float wingDeg) {
		if (playerData.id == null) {
			// null は許容しない
			playerData.id = MoviePlayerManager.PLAYER_DEFAULT_NAME;
		}
		return new GLModelTrapezoidMovie(context, playerData, w, h, wingDeg);
	}

	/**
	 * Eight vertices as one triangle strip, bottom then top for each of the four edges from left to
	 * right, which winds clockwise seen from the front like GLModelRect.
	 */
	@Override
	void makeLocalCoords(int surfaceWidth, int surfaceHeight) {
		float half = width / 4.0f;		// 中央スクリーンの半分の幅
		float wing = width / 4.0f;		// 翼の幅
		float bend = Utils.degreeToRadian(180.0f - wingDeg);
		float outerX = half + wing * (float) Math.cos(bend);
		float outerZ = wing * (float) Math.sin(bend);
		float y = height / 2.0f;

		float[] xs = { -outerX, -half, half, outerX };
		float[] zs = { outerZ, 0f, 0f, outerZ };
		float[] us = { 0f, 0.25f, 0.75f, 1f };

		vertexCoords = new float[4 * 2 * 3];
		textureCoords = new float[4 * 2 * 2];
		for (int i = 0; i < 4; i++) {
			vertexCoords[i * 6 + 0] = xs[i];
			vertexCoords[i * 6 + 1] = -y;
			vertexCoords[i * 6 + 2] = zs[i];
			vertexCoords[i * 6 + 3] = xs[i];
			vertexCoords[i * 6 + 4] = y;
			vertexCoords[i * 6 + 5] = zs[i];

			// v is 1 at the top edge, as in GLModelRect.
			textureCoords[i * 4 + 0] = us[i];
			textureCoords[i * 4 + 1] = 0f;
			textureCoords[i * 4 + 2] = us[i];
			textureCoords[i * 4 + 3] = 1f;
		}
		vertexBuffer = Utils.makeFloatBuffer(vertexCoords);
		textureBuffer = Utils.makeFloatBuffer(textureCoords);
	}

	@Override
	public float getWidth() {
		float bend = Utils.degreeToRadian(180.0f - wingDeg);
		return 2 * (width / 4.0f + width / 4.0f * (float) Math.cos(bend));
	}

	@Override
	public float getDepth() {
		return width / 4.0f * (float) Math.sin(Utils.degreeToRadian(180.0f - wingDeg));
	}
}
