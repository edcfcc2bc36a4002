/*
 * Presents a still image as a player. Each constructor gets a Bitmap in one of three ways:
 * decoding a file path, taking a caller-supplied bitmap, or decoding an Android resource. It
 * registers the player with MoviePlayerManager under data.id only if a bitmap was obtained. play
 * and stop just toggle the inherited photoPlaying flag, and stop also unregisters the id; seek,
 * volume, mute, repeat and speed do nothing. Size queries read the bitmap and give 0 when it is
 * null, time queries always give 0, and the player never reports live.
 */
package jp.dalrezo.sdk.player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;

public class MoviePlayerPhoto extends MoviePlayerBase{
    private Bitmap bitmap = null;

    public MoviePlayerPhoto(MoviePlayerData data){
        super(PlayerConst.PLAYER_TYPE_PHOTO);
        this.playerData = data;
        this.bitmap = BitmapFactory.decodeFile(data.moviePath.replace("file://", ""));
        if (this.bitmap != null) MoviePlayerManager.add(data.id, this);
    }

    public MoviePlayerPhoto(MoviePlayerData data, Bitmap bitmap) {
        super(PlayerConst.PLAYER_TYPE_PHOTO);
        this.playerData = data;
        this.bitmap = bitmap;
        if (this.bitmap != null) MoviePlayerManager.add(data.id, this);
    }

    /**
     * @param data
     * @param resources:リソースが格納されている{@link Resources}オブジェクトを与える必要がある
     */
    public MoviePlayerPhoto(MoviePlayerData data, Resources resources) {
        super(PlayerConst.PLAYER_TYPE_PHOTO);
        this.playerData = data;
        this.bitmap = BitmapFactory.decodeResource(resources, data.photoResourceId);
        if (this.bitmap != null) MoviePlayerManager.add(data.id, this);
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public byte[] getByteArray() {
        if (this.bitmap == null) return null;
        // The buffer is rowBytes times height, so any row padding is included; copyPixelsToBuffer
        // writes the raw pixels in the bitmap's own config, with no header.
        ByteBuffer dst= ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(dst);
        return dst.array();
    }

    @Override
    public void play() {
        photoPlaying = true;
    }
    @Override
    public void pause() {}
    @Override
    public void stop() {
        photoPlaying = false;
        MoviePlayerManager.remove(playerData.id);
    }
    @Override
    public void seek(long playheadPosition) {}
    @Override
    public void setVolume(float volume) {}
    @Override
    public void mute(boolean mute) {}
    @Override
    public void setRepeat(boolean repeat) {}
    @Override
    public void setPlaybackSpeed(float speed) {}
    @Override
    public int getVideoWidth() {
        if (this.bitmap == null) return 0;
        return this.bitmap.getWidth();
    }
    @Override
    public int getVideoHeight() {
        if (this.bitmap == null) return 0;
        return this.bitmap.getHeight();
    }
    @Override
    public long getCurrentPTS() {
        return 0;
    }
    @Override
    public long getDuration() {
        return 0;
    }
    @Override
    public boolean isLive() {
        return false;
    }
}
