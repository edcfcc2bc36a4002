package jp.dalrezo.sdk.core;

/**
 * Callback that receives the 3D model picked by a focus click.
 */
public interface OnFocusClickListener {
        void onFocusClick(GLModelBase3D clickedModel);
}
