package jp.zalsatia.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Dialogs and labels shared by the screens.
 */
public class Util {

    /**
     * Tells that the server could not be reached. Callable from any thread.
     */
    public static void showNetworkErrorDialog(Activity activity) {
        showSetErrorDialog(activity, "通信エラー", "サーバーに接続できませんでした。通信環境をご確認ください。", false);
    }

    /**
     * Shows an error dialog on the UI thread. Callable from any thread.
     *
     * @param finish true: the activity finishes when the dialog is closed
     */
    public static void showSetErrorDialog(final Activity activity, final String title, final String message, final boolean finish) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(!finish)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finish) {
                                    activity.finish();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Milliseconds as "mm:ss", as Content.getDurationText shows seconds.
     */
    public static String getDispTimes(long ms) {
        if (ms > 0) {
            long sec = ms / 1000;
            return String.format("%02d", sec / 60) + ":" + String.format("%02d", sec % 60);
        }
        return "00:00";
    }
}
