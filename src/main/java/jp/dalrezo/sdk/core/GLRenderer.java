/*
 * Renders a set of 3D models for a panoramic viewer on the GL thread, building a view-projection
 * matrix each frame from swipe offsets, gyro readings and a camera position. Each frame admits at
 * most one queued model, rebuilds the matrices in projection, then updates, face-culls and draws
 * each visible model. Scope, focusable and camera-facing rect models get extra placement steps
 * before they are drawn. Swipe and gyro angles are shared between the setters and the drawing
 * code, and eye mode decides whether the device rotation matrix is used. Movie selection and
 * camera animations set cameraMoving, which freezes the view rotation while it is true.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.common.GyroHandler;
import jp.dalrezo.sdk.player.MoviePlayerPCE;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

/**
 * Draws every visible model each frame on the GL thread. Models added through addObject wait in
 * initQueue and are moved into models one per frame by initQueueModel. Both lists change only
 * under the renderer's lock, which a frame holds while it draws.
 */
class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Used only to look up the GyroHandler instance in projection.
     */
    private Context context;
    // View 幅サイズ
    private static int viewWidth;

    // View 高さサイズ.
    private static int viewHeight;

    // FOV インスタンス
    protected float fov = 65.0f;

    // アスペクト比インスタンス
    protected float ratio = 1.0f;

    // モデルクラスコレクション
    protected ArrayList<GLModelBase3D> models;
    protected ArrayList<GLModelBase3D> initQueue;

    /**
     * Static so isPrepared can be read without an instance. Each new renderer resets it, and
     * measureFps sets it.
     */
    private static boolean prepared = false;

    /**
     * Swipe offsets in degrees. getTheta and getPhi add them to the gyro angles, and projection
     * feeds them to setRotateM, which also takes degrees.
     */
    private float swipeX = 0f;
    private float swipeY = 0f;
    /**
     * Refreshed from GyroHandler on every projection unless syncDevice is true. Otherwise they
     * keep whatever the setters or setCameraRotate stored.
     */
    private float gyroX = 0f;
    private float gyroY = 0f;
    private float gyroZ = 0f;
    /**
     * Translation applied to viewMatrixFree. The same array is handed to GLAnimation and returned
     * by getCameraPos.
     */
    float[] cameraPos = new float[]{0f, 0f, 0f};
    /**
     * Movie currently zoomed into. moveCamera(null) animates back from it and clears it when done.
     */
    GLModelMovie zoomNow = null;
    /**
     * While true, projection uses zero-angle rotations and scope models skip screen tracking and
     * collision.
     */
    boolean cameraMoving = false;
    /**
     * Frames per second over the last window of at least one second.
     */
    float measuredFps;

    GLRenderer(Context context) {
        this.context = context;
        this.fov = 65f;
        this.ratio = 1.0f;
        this.viewWidth = 0;
        this.viewHeight = 0;
        models = new ArrayList<GLModelBase3D>();
        initQueue = new ArrayList<GLModelBase3D>();
        prepared = false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    /**
     * Reset to zero each time measuredFps is computed, so it counts only the current window.
     */
    long frame = 0; // Number of rendered frames. Does not include dropped frames.

    // Time for the last rendered frame.
    long lastTime = System.nanoTime();

    // Time for the last update of text information.
    long lastTimeBySeconds = lastTime;

    /**
     * 画面サイズ変更時に描画条件をセットする。
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Logger.d("GLRenderer onSurfaceChanged w[" + width + "] h[" + height + "]");
        this.viewWidth = width;
        this.viewHeight = height;
        GLShaderHelperBase.setViewport(width, height);
    }

    /**
     * In VR mode the aspect ratio uses half the view width and taps are ignored.
     */
    private boolean vrmode = false;

    /**
     * EYECHANGE_MODE_SWIPE leaves the gyro rotation matrix out of the view. Any other mode
     * multiplies it in.
     */
    private int eyeMode = PlayerConst.EYECHANGE_MODE_MIX;

    /**
     * Set by projection from each movie model's format in list order, so the last movie model in
     * models decides it.
     */
    private boolean limitAngle = false;
    private float limitBase = -999.9f;

    /**
     * Drawing method
     */
    @Override
    public synchronized void onDrawFrame(GL10 unused) {
        Logger.d("GLRenderer onDrawFrame");
        // Runs before any drawing, so a newly admitted model is initialised on the GL thread and
        // drawn in this same frame.
        initQueueModel();
        Utils.checkGlError("onDrawFrame start");
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Set after glClear, so this colour takes effect at the next frame's clear.
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending mixes translucent models with whatever was drawn before them, so
        // the order set by initQueueModel matters.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        Utils.checkGlError("onDrawFrame clear");

        // Must run before the loop because every draw below uses viewProjectionMatrixFree.
        projection();

        for (GLModelBase3D model : models) {
            if (!model.isVisible()) continue;
            // Angles are passed in degrees, without conversion.
            model.updateByRender(this.getTheta(), this.getPhi(), this.fov, this.ratio, this.vrmode, this.viewWidth, this.viewHeight);

            // Culling is re-set for each model because a previous model may have switched it to
            // back faces.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_FRONT);

            if (model.isInvertTexture())
                GLES20.glCullFace(GLES20.GL_BACK);

            // The cast to GLModelRect assumes every scope model is also a rect.
            if (model instanceof GLModelScope && !cameraMoving) {
                ((GLModelRect) model).keepScreenPos(cameraPos, viewMatrixFree);
                ((GLModelScope) model).scopeCollision();
            }

            if (model instanceof Focusable) {
                Focusable focusable = (Focusable) model;
                // The progress bar is drawn before its owning model.
                if (focusable.isFocusNow()) {
                    GLModelProgressBar progressBar = focusable.getProgressModel();
                    progressBar.keepScreenPos(cameraPos, viewMatrixFree);
                    progressBar.draw(vrmode, viewProjectionMatrixFree);
                }
            }

            if (model instanceof GLModelRect) {
                GLModelRect modelRect = (GLModelRect) model;
                // Billboard behaviour: the rect turns to face the camera position before drawing.
                if (modelRect.isFaceToCamera())
                modelRect.rotateToCoord(cameraPos);
            }
            model.draw(vrmode, viewProjectionMatrixFree);
        }

        measureFps();
    }

    private void measureFps() {
        double targetTime = (double) TimeUnit.SECONDS.toNanos(1) / (double) 60;
        // Time for the last rendered frame.
        long now = System.nanoTime();
        lastTime = now;

        // Number of rendered frames. Does not include dropped frames.
        frame++;

        // Becomes true once more than ten frames fall within one window. Because it is OR-ed, it
        // then stays true for this renderer.
        prepared |= (frame > 10L);

        // Time since last update.
        long timeLapsed = (now - lastTimeBySeconds);

        // If one second has passed, update text information.
        if (timeLapsed >= TimeUnit.SECONDS.toNanos(1)) {
            // toNanos(frame) is frame × 1e9. For example, 120 frames over 2e9 ns gives 120e9 / 2e9
            // = 60 fps.
            measuredFps = (float) ((double) TimeUnit.SECONDS.toNanos(frame) / (double) timeLapsed);

            // The next window starts at this frame's time, so a slow frame does not carry over
            // into it.
            lastTimeBySeconds = lastTime;
            frame = 0L;

            Logger.i("refresh rate = " + measuredFps);
        }
    }

    public static boolean isPrepared() {
        return prepared;
    }

    /**
     * The Free matrices follow swipe, gyro and cameraPos. The Fixed ones are built only from
     * zero-angle rotations with no translation.
     */
    private float[] viewProjectionMatrixFree = new float[16];
    private float[] viewProjectionMatrixFixed = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] viewMatrixFree = new float[16];
    private float[] viewMatrixFixed = new float[16];
    /**
     * Scratch rotation matrices reused every frame rather than allocated.
     */
    float[] rotateXM = new float[16];
    float[] rotateYM = new float[16];
    float[] rotateZM = new float[16];
    float[] rotateXMFixed = new float[16];
    float[] rotateYMFixed = new float[16];
    float[] rotateZMFixed = new float[16];

    /**
     * 描画のマトリク操作を設定する。
     */
    protected void projection() {

        // In VR mode the vertical FOV is divided by the per-eye ratio. For example, at 2400×1080
        // the ratio is 1200/1080 ≈ 1.11, so a fov of 65 gives about 58.5.
        float vfov = fov;
        if (vrmode) {
            ratio = (viewWidth / 2f) / viewHeight;
            vfov = fov / ratio;
        } else {
            ratio = (float) viewWidth / viewHeight;
        }
        // Near plane 1 and far plane 11000.
        Matrix.perspectiveM(this.projectionMatrix, 0, vfov, ratio, 1f, 11000f);

        if (!syncDevice) {
            float[] valArray = GyroHandler.getInstance(this.context, "PanoView").getGyroValue(true);
            gyroX = valArray[0];
            gyroY = valArray[1];
            gyroZ = valArray[2];
        }

        // PCE players get the current SDK view info and FOV every frame, before the matrices are
        // built.
        for (GLModelBase3D model : models) {
            if (model instanceof GLModelMoviePCE) {
                ((MoviePlayerPCE)(((GLModelMoviePCE) model).getPlayer())).updateEngineViewInfo(DalrezoSdk.getViewInfo(), DalrezoSdk.getFov());
            }
            if (model instanceof GLModelMovie) {
                if (((GLModelMovie) model).getMovieFormat() == PlayerConst.MOVIE_FORMAT_180SIDEBYSIDE) {
                    limitAngle = true;
                } else {
                    limitAngle = false;
                }
            }
        }

        Matrix.setIdentityM(viewMatrixFree, 0);
        Matrix.setIdentityM(viewMatrixFixed, 0);

        // All three angles are zero here, so viewMatrixFree stays identity and only the cameraPos
        // translation below moves the view.
        if (cameraMoving) {
            Matrix.setRotateM(rotateXM, 0, 0f, 0.0f, -1.0f, 0.0f);
            Matrix.setRotateM(rotateYM, 0, 0f, 1.0f, 0.0f, 0.0f);
            Matrix.setRotateM(rotateZM, 0, 0f, 0.0f, 0.0f, -1.0f);

            // Alternative pivot setting
            Matrix.multiplyMM(viewMatrixFree, 0, rotateZM, 0, viewMatrixFree, 0);
            Matrix.multiplyMM(viewMatrixFree, 0, rotateYM, 0, viewMatrixFree, 0);
            Matrix.multiplyMM(viewMatrixFree, 0, rotateXM, 0, viewMatrixFree, 0);
        } else {
            Matrix.setRotateM(rotateXM, 0, this.getSwipeX(), 0.0f, -1.0f, 0.0f);
            Matrix.setRotateM(rotateYM, 0, this.getSwipeY(), 1.0f, 0.0f, 0.0f);
            // The swipe rotations describe the camera, so they are inverted to act as view
            // transforms.
            Matrix.invertM(rotateXM, 0, rotateXM, 0);
            Matrix.invertM(rotateYM, 0, rotateYM, 0);

            // Pivot setting with GyroHandler
            if (eyeMode != PlayerConst.EYECHANGE_MODE_SWIPE) {
                Matrix.multiplyMM(viewMatrixFree, 0, GyroHandler.getInstance(this.context, "PanoView").getRM(), 0, viewMatrixFree, 0);
            }

            Matrix.multiplyMM(viewMatrixFree, 0, rotateYM, 0, viewMatrixFree, 0);
            // The result is invY · gyro · invX. Yaw sits on the right, acting in world space,
            // while pitch sits on the left, acting relative to the view.
            Matrix.multiplyMM(viewMatrixFree, 0, viewMatrixFree, 0, rotateXM, 0);
        }

        // Zero-angle rotations are identities, so viewMatrixFixed stays identity through the
        // products and the inversion.
        Matrix.setRotateM(rotateXMFixed, 0, 0f, 0.0f, -1.0f, 0.0f);
        Matrix.setRotateM(rotateYMFixed, 0, 0f, 1.0f, 0.0f, 0.0f);
        Matrix.setRotateM(rotateZMFixed, 0, 0f, 0.0f, 0.0f, -1.0f);

        // Alternative pivot setting
        Matrix.multiplyMM(viewMatrixFixed, 0, rotateZMFixed, 0, viewMatrixFixed, 0);
        Matrix.multiplyMM(viewMatrixFixed, 0, rotateYMFixed, 0, viewMatrixFixed, 0);
        Matrix.multiplyMM(viewMatrixFixed, 0, rotateXMFixed, 0, viewMatrixFixed, 0);
        // A fresh matrix is allocated each frame. Multiplying on the left applies the translation
        // after the rotation, in view space.
        float[] translate = new float[16];
        Matrix.setIdentityM(translate, 0);
        Matrix.translateM(translate, 0, cameraPos[0], cameraPos[1], cameraPos[2]);
        Matrix.multiplyMM(viewMatrixFree, 0, translate, 0, viewMatrixFree, 0);
        Matrix.invertM(viewMatrixFixed, 0, viewMatrixFixed, 0);

        // Android Matrix is column-major, so P × V applies the view first and then the projection.
        Matrix.multiplyMM(viewProjectionMatrixFree, 0, projectionMatrix, 0, viewMatrixFree, 0);
        Matrix.multiplyMM(viewProjectionMatrixFixed, 0, projectionMatrix, 0, viewMatrixFixed, 0);
    }

    protected void drawEnd() {
    }

    /**
     * モデルを追加する
     *
     * @param model
     */
    synchronized void addObject(GLModelBase3D model) {
        // The model is not drawn until a later onDrawFrame admits it through initQueueModel.
        initQueue.add(model);
    }

    /**
     * モデルを削除する
     *
     * @param targetModel
     */
    synchronized void removeObject(GLModelBase3D targetModel) {
        // Matches by reference, not equals(). A model not yet initialised leaves the queue.
        for (int i = 0; i < models.size(); i++) {
            GLModelBase3D model = models.get(i);
            if (model == targetModel)
                models.remove(i);
        }
        initQueue.remove(targetModel);
    }

    private void initQueueModel() {
        // The size is captured before the removal, so the sort runs only on the frame that admits
        // the last queued model.
        int size = initQueue.size();
        if (initQueue.size() > 0) {
            GLModelBase3D model = initQueue.get(0);
            model.initModel();
            model.makeLocalCoords(this.viewWidth, this.viewHeight);
            // Scope models receive the live models list and go to the end. Other models are
            // inserted at the front.
            if (model instanceof GLModelScope) {
                ((GLModelScope) model).setModels(models);
                models.add(model);
            } else {
                models.add(0, model);
            }
            initQueue.remove(0);
        }
        if (size == 1) {
            // Sorts by z descending, so farther-back models draw first. For example, z = -1, -5,
            // -10 drawn in that order. Collections.sort is stable, so equal z keeps the insertion
            // order.
            Collections.sort(models, new Comparator<GLModelBase3D>() {
                @Override
                public int compare(GLModelBase3D o1, GLModelBase3D o2) {
                    if (o1.position[2] > o2.position[2]) {
                        return -1;
                    } else if (o1.position[2] == o2.position[2]) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

        // ScopeModel は常に最後に描画する
        for (int i = 0; i < models.size(); i ++) {
            GLModelBase3D baseModel = models.get(i);
            if (baseModel instanceof GLModelScope) {
                models.remove(i);
                models.add(baseModel);
            }
        }

    }

    /**
     * 全動画モデルのプレイヤーを停止する
     */
    void release() {
        // Stops the players but leaves the models in the list.
        for (GLModelBase3D model : models) {
            if (model instanceof GLModelMovie) {
                ((GLModelMovie) model).getPlayer().stop();
            }
        }
    }

    /**
     * Pixel to NDC
     * GLModelExtraMultiの衝突判定のためのタップイベントです。
     *
     * @param pixelX
     * @param pixelY
     */
    void onSingleTapUp(float pixelX, float pixelY) {
        if (vrmode) return;
        // Pixel to NDC: on a 1080-wide view, x = 540 gives 0 and x = 0 gives -1. y is negated at
        // the call because screen y grows downward.
        float glX = (pixelX / viewWidth) * 2f - 1f;
        float glY = (pixelY / viewHeight) * 2f - 1f;
        for (GLModelBase3D model : models) {
            if (model instanceof GLModelExtraMulti) {
                ((GLModelExtraMulti) model).tapCollision(glX, -glY);
            }
        }
    }

    /**
     * Outside swipe mode, the swipe is set to the negative gyro so that getTheta, which is gyroX
     * plus swipeX, is zero at the call. init decides whether the vertical angle is reset too.
     */
    void resetCenter(boolean init) {
        if (eyeMode == PlayerConst.EYECHANGE_MODE_SWIPE) {
            this.swipeX = 0f;
            if (init) this.swipeY = 0f;
        } else {
            this.swipeX = -this.gyroX;
            if (init) this.swipeY = -this.gyroY;
        }
    }

    /**
     * 横の傾き取得
     */
    protected float getTheta() {
        return getTheta(false);
    }

    protected float getTheta(boolean isConvert) {
        // The sum is in degrees, and isConvert switches the result to radians.
        float theta = this.getGyroX() + getSwipeX();
        if (isConvert) {
            return Utils.degreeToRadian(theta);
        } else {
            return theta;
        }
    }

    /**
     * 縦の傾き取得
     */
    protected float getPhi() {
        return getPhi(false);
    }

    /**
     * 縦の傾き取得
     *
     * @param isConvert
     */
    protected float getPhi(boolean isConvert) {
        float phi = this.getSwipeY() + this.getGyroY();
        if (isConvert) {
            return Utils.degreeToRadian(phi);
        } else {
            return phi;
        }
    }

    protected float getAlpha() {
        return getAlpha(false);
    }

    protected float getAlpha(boolean isConvert) {
        // Roll comes only from the gyro, with no swipe term.
        float alpha = this.getGyroZ();
        if (isConvert) {
            return Utils.degreeToRadian(alpha);
        } else {
            return alpha;
        }
    }

    /**
     * geter/seter
     */
    public float getFov() {
        return fov;
    }

    public void setFov(float fov) {
        // The bounds are exclusive, so 30 and 180 are rejected. Out-of-range values are ignored
        // without notice.
        if (30F < fov && fov < 180F) {
            this.fov = fov;
        }
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        // projection overwrites this every frame from the view size.
        this.ratio = ratio;
    }

    public float getGyroX() {
        return gyroX;
    }

    public void setGyroX(float gyroX) {
        this.gyroX = gyroX;
    }

    public float getGyroY() {
        return gyroY;
    }

    public void setGyroY(float gyroY) {
        this.gyroY = gyroY;
    }

    public float getGyroZ() {
        return gyroZ;
    }

    public void setGyroZ(float gyroZ) {
        this.gyroZ = gyroZ;
    }

    public float getSwipeX() {
        return swipeX;
    }

    public void setSwipeX(float swipeX) {
        this.swipeX = swipeX;
    }

    public float getSwipeY() {
        return swipeY;
    }

    public void setSwipeY(float swipeY) {
        this.swipeY = swipeY;
    }

    public int getEyeMode() {
        return eyeMode;
    }

    public void setEyeMode(int eyeMode) {
        // Leaving swipe mode subtracts the gyro, and entering it adds the gyro in. With gyroX 30
        // and swipeX 10, entering gives 40 and leaving again gives 10. So the two cancel if the
        // gyro has not moved.
        if (this.eyeMode == eyeMode) return;
        if (this.eyeMode == PlayerConst.EYECHANGE_MODE_SWIPE) {
            Logger.d("aaaa:" + swipeX + " " + gyroX);
            this.swipeX -= this.gyroX;
            this.swipeY -= this.gyroY;
        } else if (eyeMode == PlayerConst.EYECHANGE_MODE_SWIPE) {
            this.swipeX = getTheta();
            this.swipeY = getPhi();
        }
        this.eyeMode = eyeMode;
    }

    void setCameraRotate(float cameraX, float cameraY, float cameraZ) {
        // These gyro values survive only while syncDevice is true. Otherwise the next projection
        // replaces them with sensor readings.
        this.swipeX = 0f;
        this.swipeY = 0f;
        this.gyroX = cameraX;
        this.gyroY = cameraY;
        this.gyroZ = cameraZ;
    }

    public boolean isSyncDevice() {
        return this.syncDevice;
    }

    /**
     * When true, projection stops reading GyroHandler, leaving the gyro fields to the setters.
     */
    private boolean syncDevice = false;
    public void setSyncDevice(boolean sync) {
        this.syncDevice = sync;
    }

    public boolean isVrmode() {
        return vrmode;
    }

    public void setVrmode(boolean vrmode) {
        this.vrmode = vrmode;
    }

    public float[] getCameraPos() {
        // Returns the live array, so writes to it change the next frame's translation.
        return cameraPos;
    }

    /**
     * 動画カメラ選択
     * @param moviePlayer
     */
    synchronized void selectMovie(final GLModelMovie moviePlayer) {
        // Each selection recentres the swipe offsets.
        this.swipeX = 0;
        this.swipeY = 0;
        if (moviePlayer == null) {
            // With no selection, every movie is muted and set to repeat on a background thread.
            // Inactive players are reset first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A copy taken under the lock, as the GL thread may be adding or reordering.
                    GLModelBase3D[] movies;
                    synchronized (GLRenderer.this) {
                        movies = models.toArray(new GLModelBase3D[0]);
                    }
                    for (GLModelBase3D model : movies) {
                        if (model instanceof GLModelMovie) {
                            GLModelMovie modelMov = (GLModelMovie) model;
                            Logger.d("GLRenderer selectMovie playerStatus:"+modelMov.getPlayer().getPlayerStatus());

                            if (modelMov.getPlayer().getPlayerStatus() == PlayerConst.PLAYER_STATUS_INACTIVE) {
                                Logger.d("GLRenderer selectMovie resetPlayer");
                                modelMov.resetPlayer();
                                // A reset player needs its local coordinates rebuilt for the
                                // current view size.
                                modelMov.makeLocalCoords(viewWidth, viewHeight);
                            }
                            modelMov.getPlayer().mute(true);
                            modelMov.getPlayer().setRepeat(true);
                        }
                    }
                }
            }).start();
        } else {
            // The chosen movie is unmuted and every other movie player is stopped.
            moviePlayer.getPlayer().mute(false);
            for (GLModelBase3D model : models) {
                if (model instanceof GLModelMovie) {
                    GLModelMovie modelMov = (GLModelMovie) model;
                    if (modelMov != moviePlayer) {
                        Logger.d("GLRenderer selectMovie stopPlayer");
                        modelMov.getPlayer().stop();
                    }
                }
            }
            moviePlayer.getPlayer().mute(false);
            System.gc();
        }
    }

    /**
     * カメラ移動
     * @param zoomTarget
     */
    void moveCamera(final GLModelMovie zoomTarget) {
        // Set before the animation starts, so projection freezes the rotation from the next frame.
        cameraMoving = true;

        if (zoomTarget == null) {
            GLAnimation.OnCompleteListener listener = new GLAnimation.OnCompleteListener() {
                @Override
                public void onComplete() {
                    zoomNow = null;
                    cameraMoving = false;
                }
                @Override
                public void onInvert() {
                    selectMovie(null);
                }
            };

            // Animates back from zoomNow. The listener later clears zoomNow, and onInvert restores
            // all movies through selectMovie(null).
            new GLAnimation(cameraPos, zoomNow, true, 1500L, listener);
        } else {
            zoomNow = zoomTarget;
            cameraMoving = true;
            GLAnimation.OnCompleteListener listener = new GLAnimation.OnCompleteListener() {
                @Override
                public void onComplete() {
                    cameraMoving = false;
                }
                @Override
                public void onInvert() {
                    selectMovie(zoomTarget);
                }
            };

            // Animates toward the target. onInvert makes it the only playing, unmuted movie.
            new GLAnimation(cameraPos, zoomTarget, false, 1500L, listener);
        }

    }

    /**
     * Unlike selectMovie, stops every movie player without exception.
     */
    void stopPlayer() {
        for (GLModelBase3D model : models) {
            if (model instanceof GLModelMovie) {
                GLModelMovie modelMov = (GLModelMovie) model;
                if (modelMov != null)
                    modelMov.getPlayer().stop();
            }
        }
    }
}
