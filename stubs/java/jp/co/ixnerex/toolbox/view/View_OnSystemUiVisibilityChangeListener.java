/*
 * Stand-in for a class of the bundled third-party DRM library's toolbox, which is not in the
 * tree: written from its caller View_setOnSystemUiVisibilityChangeListener.
 */
package jp.co.ixnerex.toolbox.view;

/**
 * Same as View.OnSystemUiVisibilityChangeListener, without referring to that type.
 */
public interface View_OnSystemUiVisibilityChangeListener {

	void onSystemUiVisibilityChange(int visibility);
}
