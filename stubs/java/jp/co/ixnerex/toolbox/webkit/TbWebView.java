/*
 * Stand-in for a class of the bundled third-party DRM library's toolbox, which is not in the
 * tree: written from its caller browser.AcquireRightsActivity.
 */
package jp.co.ixnerex.toolbox.webkit;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Keeps a WebView's state in an Activity's instance state, under a key.
 */
public final class TbWebView {

	private TbWebView() {}

	public static void saveInstanceState(WebView view, Bundle outState, String key) {
		Bundle state = new Bundle();
		view.saveState(state);
		outState.putBundle(key, state);
	}

	public static void restoreInstanceState(WebView view, Bundle savedState, String key) {
		Bundle state = (savedState != null) ? savedState.getBundle(key) : null;
		if (state != null) {
			view.restoreState(state);
		}
	}
}
