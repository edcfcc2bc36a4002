/*
 * Callback for a detected head swing; NeckAction calls onSwing from its timer thread.
 */
package jp.dalrezo.sdk.neckaction;

public interface NeckActionListener {

	public void onSwing();
}
