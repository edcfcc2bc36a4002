/*
 * A thin gate in front of android.util.Log. Each level has one variant with the fixed default tag
 * and one taking a caller tag. d, i, w and e write only when their level constant is at least
 * logLevel. d and v, and heap(), which logs native heap figures, also require Env.DEBUG; v ignores
 * logLevel.
 */
package jp.dalrezo.sdk;

import android.os.Debug;
import android.util.Log;

public class Logger {

    /** ログレベル */
    private static final int LOG_LEVEL_DEBUG = 1;
    /**
     * Larger means more severe. Raising logLevel to LOG_LEVEL_WARNING would drop d and i output
     * and keep w and e.
     */
    private static final int LOG_LEVEL_INFO = 2;
    private static final int LOG_LEVEL_WARNING = 3;
    private static final int LOG_LEVEL_ERROR = 4;

    /** ログを出力するレベル。ここをいじれば DEBUG ログを無視できる */
    private static int logLevel = LOG_LEVEL_DEBUG;

    private static final String TAG = "dalrezo-sdk";

    public final static void d(final String msg) {
        // Both the global flag and the level threshold must allow it.
        if (Env.DEBUG && logLevel <= LOG_LEVEL_DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public final static void d(final String tag, final String msg) {
        if (Env.DEBUG && logLevel <= LOG_LEVEL_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public final static void e(final String msg) {
        // logLevel starts at the lowest constant, so errors pass unless logLevel is raised above
        // 4.
        if (logLevel <= LOG_LEVEL_ERROR) {
            Log.e(TAG, msg);
        }
    }

    public final static void e(final String tag, final String msg) {
        if (logLevel <= LOG_LEVEL_ERROR) {
            Log.e(tag, msg);
        }
    }

    public final static void i(final String msg) {
        if (logLevel <= LOG_LEVEL_INFO) {
            Log.i(TAG, msg);
        }
    }

    public final static void i(final String tag, final String msg) {
        if (logLevel <= LOG_LEVEL_INFO) {
            Log.i(tag, msg);
        }
    }

    public final static void v(final String msg) {
        // Verbose output depends only on Env.DEBUG.
        if (Env.DEBUG) {
            Log.v(TAG, msg);
        }
    }

    public final static void v(final String tag, final String msg) {
        if (Env.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public final static void w(final String msg) {
        if (logLevel <= LOG_LEVEL_WARNING) {
            Log.w(TAG, msg);
        }
    }

    public final static void w(final String tag, final String msg) {
        if (logLevel <= LOG_LEVEL_WARNING) {
            Log.w(tag, msg);
        }
    }

    public final static void heap() {
        heap(TAG);
    }

    public final static void heap(String tag) {
        if (Env.DEBUG) {
            // Written at verbose level, so it also needs Env.DEBUG. Integer division by 1024
            // truncates, so 1,500 bytes shows as 1kb.
            Log.v(tag, "heap : " //
                    + "Free=" + Long.toString(Debug.getNativeHeapFreeSize() / 1024l)
                    + "kb, Allocated=" + Long.toString(Debug.getNativeHeapAllocatedSize() / 1024l)
                    + "kb, Size=" + Long.toString(Debug.getNativeHeapSize() / 1024l) + "kb");
        }
    }
}
