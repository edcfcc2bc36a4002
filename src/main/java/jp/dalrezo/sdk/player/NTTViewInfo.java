/*
 * Immutable value returned by NTTEngineController.getViewInfo, carrying the engine's resolution id
 * and combine X and Y for one query.
 */
package jp.dalrezo.sdk.player;

class NTTViewInfo {
    private long resoID = 0;
    private long combineX = 0;
    private long combineY = 0;

    NTTViewInfo(long resoID, long combineX, long combineY) {
        this.resoID = resoID;
        this.combineX = combineX;
        this.combineY = combineY;
    }

    long getResoID() { return resoID; }
    long getCombineX() { return combineX; }
    long getCombineY() { return combineY; }
}
