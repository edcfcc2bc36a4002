/*
 * Pauses the player activity held in a static field when this broadcast arrives, choosing the
 * pause call by the activity's concrete type.
 */
package jp.zalsatia.vr.reciever;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.dalrezo.sdk.Logger;
import jp.zalsatia.vr.SimplePlayerActivity;
import jp.zalsatia.vr.VrActivity;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * When this is null, a broadcast only logs.
     */
    public static Activity playerActivity = null;

    @Override public void onReceive(Context context, Intent intent) {
        Logger.i("Phone call receiver come!");
        try {
            if (playerActivity != null) {
                // Only these two types are paused; any other activity held here is ignored.
                if (playerActivity instanceof SimplePlayerActivity) {
                    ((SimplePlayerActivity)playerActivity).pauseAction();
                } else if (playerActivity instanceof VrActivity) {
                    ((VrActivity)playerActivity).pauseAction();
                }
            }
        } catch (Exception e) {
            // Exceptions from pauseAction are printed and swallowed, so onReceive returns
            // normally.
            e.printStackTrace();
        }
    }
}
