package jp.dalrezo.sdk;

/**
 * A global switch read by Logger on every call. v, d and heap produce output only while DEBUG is
 * true.
 */
public class Env {

    /**
     * デバッグモード。これを false にすると Logger.v() / Logger.d() / Logger.heap() の出力がスキップされるようになる。
     */
    public static boolean DEBUG = true;

}
