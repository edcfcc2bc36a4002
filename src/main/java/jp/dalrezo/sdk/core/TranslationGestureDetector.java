package jp.dalrezo.sdk.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * ドラッグ(パン)を検出するクラス
 *
 * getX/getY give the centre of the fingers on the view. A change in the number of fingers starts
 * the translation again from the new centre, so the listener re-bases instead of seeing a jump.
 */
class TranslationGestureDetector {
	private final TranslationGestureListener listener;
	private float x;
	private float y;

	TranslationGestureDetector(TranslationGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			setCenter(event, -1);
			listener.onTranslationBegin(this);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger going up is still in this event; the centre is taken without it.
			setCenter(event, event.getActionIndex());
			listener.onTranslationBegin(this);
			break;
		case MotionEvent.ACTION_MOVE:
			setCenter(event, -1);
			listener.onTranslation(this);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.onTranslationEnd(this);
			break;
		default:
			break;
		}
		return true;
	}

	private void setCenter(MotionEvent event, int skipIndex) {
		float sumX = 0f;
		float sumY = 0f;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skipIndex) continue;
			sumX += event.getX(i);
			sumY += event.getY(i);
			count++;
		}
		x = sumX / count;
		y = sumY / count;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
