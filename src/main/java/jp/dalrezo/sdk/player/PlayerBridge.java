/*
 * Exposes MovieDecodedBuffer's render type through a public static method.
 */
package jp.dalrezo.sdk.player;

public class PlayerBridge {
    public static int getRenderType() {
        return MovieDecodedBuffer.getRenderType();
    }
}
