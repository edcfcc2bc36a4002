/*
 * A FrameLayout that puts a GLView (an OpenGL surface) under a transparent RelativeLayout overlay
 * and acts as the public entry point for building movie models and steering the camera. Movie
 * creation builds a model from MoviePlayerData and adds it to the GL scene; the cinema and wide
 * types also get a background sphere and a preset screen position. Camera, field-of-view, eye-mode
 * and VR calls forward to the GLView, which forwards them to its renderer. A static self reference
 * is set by the public constructor and cleared on detach, so the static methods reach whichever
 * instance was built last.
 */
package jp.dalrezo.sdk.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import jp.dalrezo.sdk.R;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.player.PlayerConst;

/**
 * dalreZo SDK ラッパークラス
 * 外部からコントルーするメインのAPIです
 *
 */
public class DalrezoSdk extends FrameLayout{
	
	/**
	 * Built in the public constructor; every instance method forwards to it, so only instances
	 * made through DalrezoSdk(Context) work.
	 */
	private GLView panoview;
	private Context context;
	/**
	 * Last instance built by the public constructor, and null after detach. setFov, getFov and
	 * setCameraRotate check it for null; getViewInfo catches the NullPointerException and returns
	 * zeros instead.
	 */
	private static DalrezoSdk self;
	private AuthLicense licenser;
	/**
	 * Theta, phi and alpha in radians, filled by saveCameraAngle; null until the first save.
	 */
	protected float[] savedCameraAngle;
	
	/**
	 * Holds the value most recently read by getFPS.
	 */
	public static float countFps;
	/**
	 * Becomes true in addObject once a GLModelMoviePCE is added and is not reset in this class.
	 */
	private boolean usePCE = false;

	public DalrezoSdk(Context context) {
		super(context);
		this.context = context;
		self = this;

		this.panoview = new GLView(context);
		
	}

	
	/**
	 * These constructors leave context and panoview unset, so the view can only be built through
	 * DalrezoSdk(Context).
	 */
	private DalrezoSdk(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private DalrezoSdk(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private DalrezoSdk(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach: the GL view and the layout above it are still here.
		if (this.panoview.getParent() == this) {
			return;
		}
		
		// The SDK view fills its parent.
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// init sets the EGL version and the renderer, and GLSurfaceView allows setRenderer only
		// once, so the guard above keeps a re-attach from running it again.
		this.panoview.init();
		this.addView(panoview);
		
		// RelativeLayout 追加
		RelativeLayout layout = new RelativeLayout(this.context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Alpha 0, so the overlay is fully see-through over the GL surface.
		layout.setBackgroundColor(Color.parseColor("#00000000"));
		this.addView(layout);
		
		// Keeps the overlay above the GL view in drawing and touch order.
		bringChildToFront(layout);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MoviePlayerManager.remove();
		// After this, static calls such as setFov become no-ops until a new instance is
		// constructed.
		self = null;
	}

	/**
	 * 1画面再生したいときのメソッド
	 * 
	 * @param movieParams MoviePlayerData:動画再生のための各種パラメータを格納したもの
	 * @return GLModelBase3D:3Dモデルのスーパークラス　戻り値（アニメーション用クラスへの変換・キャストをする必要があります）
	 */
	public GLModelBase3D createSingleMoviePlayer(MoviePlayerData movieParams) {
		
		// These three types take the cinematic path; every other type gets a single model placed
		// at the origin.
		if (movieParams.playerType == PlayerConst.PLAYER_TYPE_CINEMA ||
				movieParams.playerType == PlayerConst.PLAYER_TYPE_WIDE_TRAPEZOID ||
				movieParams.playerType == PlayerConst.PLAYER_TYPE_WIDE_CYLINDER) {
			return createCinematickMoviePlayer(movieParams);
		}
		movieParams.position = new float[] {0.0f, 0.0f, 0.0f};
		GLModelBase3D movieModel = GLModelMovie.makeMovieModel(context, movieParams);
		this.addObject(movieModel);
    	// The model is added to the scene before this check, so a non-GLModelMovie result is still
    	// rendered even though null is returned.
    	if (movieModel instanceof GLModelMovie) {
    		return movieModel;
    	} else {
    		return null;
    	}
	}

	/**
	 * シネマティック上映したいときのメソッド
	 * 
	 * @param movieParams
	 * @return GLModelBase3D:3Dモデルのスーパークラス　戻り値（アニメーション用クラスへの変換・キャストをする必要があります）
	 */
	public GLModelBase3D createCinematickMoviePlayer(MoviePlayerData movieParams) {
        // Screen presets 1 to 5 pick a position; any other value, including 0, falls back to {0,
        // 200, -1000}. The trapezoid and cylinder branches overwrite the position later, so only
        // the cinema type keeps these presets.
        if (movieParams.cinemaScreenPos==1) {
            movieParams.position = new float[] {0.0f, 200.0f, -1600f};
        }else if (movieParams.cinemaScreenPos==2) {
            movieParams.position = new float[] {0.0f, 200.0f, -2200f};
        }else if (movieParams.cinemaScreenPos==3) {
            movieParams.position = new float[] {-55.0f, 560.0f, -2700f};
        }else if (movieParams.cinemaScreenPos==4) {
            movieParams.position = new float[] {-55.0f, 350.0f, -1200f};
        }else if (movieParams.cinemaScreenPos==5) {
            movieParams.position = new float[] {-40.0f, 400.0f, -1750f};
        }else {
            movieParams.position = new float[] {0.0f, 200.0f, -1000f};
        }

        // A sphere of radius 5000 at the origin, textured with the chosen background. An unlisted
        // cinemaBgNo gives a null bitmap.
        GLModelSphere cinemaBgSphere = new GLModelSphere(context, new float[]{0.0f, 0.0f, 0.0f}, 5000f,
				selectPlayerBackground(movieParams.cinemaBgNo),
				PlayerConst.MOVIE_FORMAT_EQUIRECTANGLER, 0);
        this.addObject(cinemaBgSphere);

        GLModelBase3D movieModel;
        // Cinema is a flat 1920x1080 rectangle with a black fill colour, fixed facing and zero
        // rotation.
        if (movieParams.playerType == PlayerConst.PLAYER_TYPE_CINEMA) {
            movieModel = GLModelRectMovie.makeMovieModel(context, movieParams,
                    Color.BLACK,
                    1920, 1080);
            ((GLModelRectMovie)movieModel).setFaceToCamera(false);
            movieModel.rotateTo(0,0,0);
            
            this.addObject(movieModel);

        } else if (movieParams.playerType == PlayerConst.PLAYER_TYPE_WIDE_TRAPEZOID) {
        	movieParams.position = new float[] {0.0f, 200.0f, -1200f};
        	movieModel = GLModelTrapezoidMovie.makeMovieModel(context, movieParams,
                    1920, 1080, 120f);
            this.addObject(movieModel);

        } else if (movieParams.playerType == PlayerConst.PLAYER_TYPE_WIDE_CYLINDER) {
        	movieParams.position = new float[] {0.0f, 200.0f, -100f};
        	// 150 degrees is 2.618 rad; 2.618/π/2 = 0.4167, and 0.4167×2π = 2.618 again. So
        	// 5760/2.618 ≈ 2200.2, the radius at which a 150-degree arc is 5760 long.
        	float degree = 150; // 150度
        	double rad = Math.toRadians(degree);
        	double zisHankei = (rad/Math.PI)/2;
        	double zentaizisHankei = zisHankei * (2*Math.PI);
        	float movieWidth = 5760f;
        	float widthAngle = (float) (movieWidth/zentaizisHankei);
        	movieModel = GLModelSylinderMovie.makeMovieModel(context, movieParams,
                    widthAngle, 150f, 1080f);
            this.addObject(movieModel);
            
		} else {
            // This is reached only by calling this method directly with another type. The
            // background sphere has already been added by then.
            return null;
        }

		return movieModel;
	}

	/**
	 * Maps 1 to 4 and 11 to 14 to bundled sphere images and returns null for any other number.
	 * inScaled=false decodes at the resource's own pixel size, with no density scaling.
	 */
	private Bitmap selectPlayerBackground(int playerBg) {
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inScaled = false;

    	Bitmap r = null;
    	if (playerBg == 1) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_01, opt);
    	} else if (playerBg == 2) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_02, opt);
    	} else if (playerBg == 3) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_03, opt);
    	} else if (playerBg == 4) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_04, opt);
    	} else if (playerBg == 11) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_11, opt);
    	} else if (playerBg == 12) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_12, opt);
    	} else if (playerBg == 13) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_13, opt);
    	} else if (playerBg == 14) {
    		r = BitmapFactory.decodeResource(getResources(), R.drawable.sphere_bg_14, opt);
    	}
   	    
	    return r;
	}

	public void addObject(GLModelBase3D obj) {
		if (obj instanceof GLModelMoviePCE) {
			usePCE = true;
		}
		this.panoview.addObject(obj);
	}
	
	public void removeObject(GLModelBase3D obj){
		this.panoview.removeObject(obj);
	}
	
	/**
	 * The listener goes to the GLView, which calls it after its own gesture detectors have seen
	 * the event.
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		this.panoview.setTouchListener(onTouchListener);
	}
	
	public void setVrmode(boolean mode) {
		if (this.panoview != null) {
			this.panoview.setVrmode(mode);
		}
	}
	public boolean isVrmode(){
		return this.panoview.isVrmode();
	}

	public static void setFov(float deg) {
		if (self != null) {
			self.panoview.setFov(deg);
		}
	}
	/**
	 *  Fov(Hline/Vline)を返す
	 *  @return 0:Hline 1:Vline
	 */
	public static float[] getFov() {
		// [0] is the renderer's fov, and [1] is that value divided by the renderer ratio; for
		// example, 90 with a ratio of 1.5 gives 60. Both are -1 when no instance exists.
		float[] fovs = new float[2];
		if (self !=null && self.panoview != null) {
			fovs[0] = self.panoview.getFov();
			fovs[1] = fovs[0] / self.panoview.getRatio();
		} else {
			fovs[0] = -1.0f;
			fovs[1] = -1.0f;
		}
		return fovs;
	}
	
	public float[] getCameraPos() {
        return this.panoview.getCameraPos();
    }
	
	public static void setCameraRotate(float theta, float phi, float alpha){
		if (self != null) {
			self.panoview.setCameraRotate(theta, phi, alpha);
		}
	}
	
	public void setEyeMode(int mode) {
		this.panoview.setEyeMode(mode);
	}
	public int getEyeMode(){
		return this.panoview.getEyeMode();
	}

	/**
	 *  視野角を返す
	 *  @return 0:theta 1:phi 2:alpha
	 */
	public static float[] getViewInfo() {
		float[] val = new float[3];
		try {
			val[0] = self.panoview.getTheta();
			val[1] = self.panoview.getPhi();
			val[2] = self.panoview.getAlpha();
		} catch (NullPointerException e) {
			val[0] = 0f;
			val[1] = 0f;
			val[2] = 0f;
		}
		return val;
	}

	public void resetCenter(boolean centering) {
		this.panoview.resetCenter(centering);
	}
	
	public void moveCameraToOrigin() {
		this.panoview.moveCamera(null);
	}

	public void moveCameraToObject(GLModelMovie modelObj) {
		this.panoview.moveCamera(modelObj);
	}

    /**
     * 現在のカメラアングルを保持する。
     */
	public void saveCameraAngle() {
        // Each component is read through its own getViewInfo call and converted from degrees; for
        // example, 90 becomes 1.5708.
        this.savedCameraAngle = new float[3];
        this.savedCameraAngle[0] = (float)Math.toRadians(getViewInfo()[0]);
        this.savedCameraAngle[1] = (float)Math.toRadians(getViewInfo()[1]);
        this.savedCameraAngle[2] = (float)Math.toRadians(getViewInfo()[2]);
    }

    /**
     * saveCameraAngleで保持したカメラアングルを取得する
     *
     * @return カメラアングル(theta,phi,alpha　ラジアン)
     */
    public float[] getSavedCameraAngle() {
        // Returns the stored array itself, so changes the caller makes to it alter the saved
        // angle. Before any save it returns a fresh array of zeros.
        if (this.savedCameraAngle != null) {
            return this.savedCameraAngle;
        } else {
            return new float[]{0.0f,0.0f,0.0f};
        }
    }

    /**
     * FPSの値を取得する。
     *
     * @return FPS値(float)
     */
	public static float getFPS() {
		// Reads the renderer's measured FPS and also stores it in the static countFps.
		countFps = self.panoview.renderer.measuredFps;
		return countFps;
	}

	/**
	 * レンダリングの準備ができているかどうかを返す
	 *
	 * @return boolean
	 */
	public static boolean isPrepared() {
		GLRenderer renderer = self.panoview.renderer;
		// The result comes from the static GLRenderer.isPrepared(), not from the local renderer.
		return GLRenderer.isPrepared();
	}
}
