/*
 * Acts as the center aiming cursor: a 25 by 25 textured rectangle placed 50 units down -Z and
 * scaled to a tenth in X and Y. setModels shares a model list by reference, and scopeCollision
 * asks each visible, focus-valid Focusable in it whether the scope hits it, stopping at the first
 * hit. getRayVector gives the unit direction from the origin toward the scope.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;

import java.util.ArrayList;

import jp.dalrezo.sdk.util.Vector3d;

/**
 * 中心照準モデル
 *
 */
public class GLModelScope  extends GLModelRect {
	/**
	 * Null until setModels runs, and in that case scopeCollision returns at once.
	 */
	private ArrayList<GLModelBase3D> decisionTarget;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param resId カーソル画像のリソースID
	 */
	public GLModelScope(Context context, int resId) {
		super(context, resId, new float[] { 0.0f, 0.0f, -50.0f }, 25.0f, 25.0f);
		setScale(0.1f, 0.1f, 1.0f);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param bitmap カーソル用Bitmap
	 */
	public GLModelScope(Context context, Bitmap bitmap) {
		super(context, bitmap, new float[] { 0.0f, 0.0f, -50.0f }, 25.0f, 25.0f);
		setScale(0.1f, 0.1f, 0.1f);
	}

	/**
	 * 当たり判定
	 */
	void scopeCollision() {
		if (decisionTarget == null) {
			return;
		}

		for (int i = 0; i < decisionTarget.size(); i++) {
			GLModelBase3D model = decisionTarget.get(i);
			if (!(model instanceof Focusable)) continue;
			if (!model.isVisible()) continue; // 非表示はチェック対象外
			Focusable focus = (Focusable)model;
			if (!focus.isFocusValid()) continue;
			// List order decides priority: once a model reports a hit, the models after it are not
			// tested in this call.
			if (focus.collision(this)) {
				return;
			}
		}
	}

	/**
	 * スコープのレイベクトルを取得
	 *
	 * @param rayVector 結果を格納するベクトル
	 */
	void getRayVector(Vector3d rayVector) {
		updateWorldMatrix();
		// w = 1 lets the world matrix's translation apply; with an identity matrix, (0, 0, -50)
		// normalizes to (0, 0, -1).
		float[] rayPos = new float[] { position[0], position[1],position[2], 1.0f };
		float[] rayWorld = new float[4];
		Matrix.multiplyMV(rayWorld, 0, worldMatrix, 0, rayPos, 0);
		rayVector.setCoords(rayWorld[0], rayWorld[1], rayWorld[2]);
		rayVector.normalize();
	}

	/**
	 * 衝突判定処理対象のモデルリストをセット
	 *
	 * @param decisionTarget
	 */
	void setModels(ArrayList<GLModelBase3D> decisionTarget) {
		this.decisionTarget = decisionTarget;
	}
}
