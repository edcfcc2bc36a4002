/*
 * Stand-in for a class of the bundled third-party DRM library's toolbox, which is not in the
 * tree: written from its caller browser.AcquireRightsActivity.
 */
package jp.co.ixnerex.toolbox.webkit;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView that can be pinch-zoomed.
 */
public class ZoomWebView extends WebView {

	public ZoomWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
	}

	/**
	 * Call from the owning Activity's onDestroy: stops loading, detaches and destroys the view.
	 */
	public static void onDestroyActivity(WebView view) {
		if (view == null) {
			return;
		}
		view.stopLoading();
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.destroy();
	}
}
