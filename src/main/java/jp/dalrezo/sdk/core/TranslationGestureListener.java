/*
 * Base class with empty drag callbacks for begin, progress and end, so subclasses such as GLView's
 * listener override only the ones they need.
 */
package jp.dalrezo.sdk.core;

/**
 * ドラッグ(パン)のイベントを受け取るためのリスナ
 */
class TranslationGestureListener {

	void onTranslation(TranslationGestureDetector detector) {}

	void onTranslationBegin(TranslationGestureDetector detector) {}
	
	void onTranslationEnd(TranslationGestureDetector detector) {}

}
