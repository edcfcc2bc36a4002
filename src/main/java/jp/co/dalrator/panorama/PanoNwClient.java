/*
 * Wraps a native panorama streaming client from the panonwclient library and keeps one native
 * handle per object in mModuleObj. init creates the handle and exit releases it and sets it back
 * to 0. Every other public method forwards its arguments, plus the handle, to a static native
 * counterpart, or returns PANONWCLIENT_INTERNALERROR when the handle is 0. Out-values come back
 * through MutableLong and MutableString holders. The Handler given to init is passed to the native
 * module along with the URL, the start position and a working path under external storage.
 */
package jp.co.dalrator.panorama;

import android.os.Environment;

import java.io.File;

public class PanoNwClient {
	// result code
	public static final long PANONWCLIENT_OK					= 0;
	public static final long PANONWCLIENT_RETRY					= 1;
	/**
	 * Error codes add a small index to the 0x00100000 bit, so INTERNALERROR is 0x00100001 and
	 * KEYISNOTUSED is 0x00100007, while OK and RETRY stay below the mask.
	 */
	public static final long PANONWCLIENT_MASK_ERROR			= 0x00100000;
	public static final long PANONWCLIENT_INTERNALERROR			= (PANONWCLIENT_MASK_ERROR + 0x00000001);
	public static final long PANONWCLIENT_ALLOCERROR			= (PANONWCLIENT_MASK_ERROR + 0x00000002);
	public static final long PANONWCLIENT_STATUSERROR			= (PANONWCLIENT_MASK_ERROR + 0x00000003);
	public static final long PANONWCLIENT_LIVETIMEOUT			= (PANONWCLIENT_MASK_ERROR + 0x00000004);
	public static final long PANONWCLIENT_INVALIDCONTENTS		= (PANONWCLIENT_MASK_ERROR + 0x00000005);
	public static final long PANONWCLIENT_KEYNOTFOUND			= (PANONWCLIENT_MASK_ERROR + 0x00000006);
	public static final long PANONWCLIENT_KEYISNOTUSED			= (PANONWCLIENT_MASK_ERROR + 0x00000007);

	// param id
	public static final long PANONWCLIENT_MASK_PARAM			= 0x00200000;
	/**
	 * A get id combines 0x00200000, this get mask and an index, so CONTENTLENGTH is 0x00200000 +
	 * 0x00001000 + 1 = 0x00201001.
	 */
	public static final long PANONWCLIENT_MASK_PARAM_GET		= 0x00001000;
	public static final long PANONWCLIENT_PARAM_CONTENTLENGTH	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000001);
	public static final long PANONWCLIENT_PARAM_PANORAMAFORMAT	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000000);
	public static final long PANONWCLIENT_PARAM_PANORAMAWIDTH	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000002);
	public static final long PANONWCLIENT_PARAM_PANORAMAHEIGHT	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000003);
	public static final long PANONWCLIENT_PARAM_VIEWWIDTH		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000004);
	public static final long PANONWCLIENT_PARAM_VIEWHEIGHT		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000005);
	public static final long PANONWCLIENT_PARAM_RESOLUTIONNUM	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000006);
	public static final long PANONWCLIENT_PARAM_PARALLAXMODE	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000007);
	public static final long PANONWCLIENT_PARAM_VIDEOCODEC		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000008);
	public static final long PANONWCLIENT_PARAM_AUDIOCODEC		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000009);
	public static final long PANONWCLIENT_PARAM_AUDIOTRACKNUM	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x0000000a);
	public static final long PANONWCLIENT_PARAM_CAMERANUM		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x0000000b);
	public static final long PANONWCLIENT_PARAM_AUDIOFORMAT		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x0000000c);
	public static final long PANONWCLIENT_PARAM_AUDIOCHANNEL	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x0000000d);
	public static final long PANONWCLIENT_PARAM_RESOLUTIONWIDTH	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000010);
	public static final long PANONWCLIENT_PARAM_RESOLUTIONHEIGHT= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000050);
	public static final long PANONWCLIENT_PARAM_ROIFULLEQWIDTH 	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000090);
	public static final long PANONWCLIENT_PARAM_ROIFULLEQHEIGHT = (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000091);
	public static final long PANONWCLIENT_PARAM_ROILEFTINFULLEQ = (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000092);
	public static final long PANONWCLIENT_PARAM_ROITOPINFULLEQ	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_GET + 0x00000093);

	/**
	 * Set ids use 0x00010000 in place of the get mask, so AESKEY is 0x00210000 and HTTPTIMEOUT is
	 * 0x00211001. Because the two masks do not overlap, a get id and a set id with the same index
	 * still differ.
	 */
	public static final long PANONWCLIENT_MASK_PARAM_SET		= 0x00010000;
	public static final long PANONWCLIENT_PARAM_AESKEY			= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00000000);
	public static final long PANONWCLIENT_PARAM_AUDIOTRACK		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00000003);
	public static final long PANONWCLIENT_PARAM_HTTPTIMEOUT		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00001001);
	public static final long PANONWCLIENT_PARAM_LIVETIMEOUT		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00001002);
	public static final long PANONWCLIENT_PARAM_DOWNLOADBUFSIZE	= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00001004);
	public static final long PANONWCLIENT_PARAM_EXTHEADER		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00000001);
	public static final long PANONWCLIENT_PARAM_LOWRESONLY		= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00000002);
	public static final long PANONWCLIENT_PARAM_EXTINI			= (PANONWCLIENT_MASK_PARAM + PANONWCLIENT_MASK_PARAM_SET + 0x00001003);

	// data type
	public static final long DATATYPE_MEDIA						= 0;
	public static final long DATATYPE_VIEWID					= 1;
	public static final long DATATYPE_EOS						= 2;
	public static final long DATATYPE_JUMP						= 3;
	public static final long DATATYPE_ERROR						= 4;

	// panorama format
	public static final long PANORAMAFORMAT_PLANE				= 0;
	public static final long PANORAMAFORMAT_OMNINORMAL			= 1;
	public static final long PANORAMAFORMAT_OMNIROUND			= 2;
	public static final long PANORAMAFORMAT_OMNIFRONT			= 3;

	// parallax mode
	public static final int PARALLAXMODE_NONE					= 0;
	public static final int PARALLAXMODE_TNB					= 1;
	public static final int PARALLAXMODE_SXS					= 2;

	// video codec
	public static final int VIDEOCODEC_H264						= 0;
	public static final int VIDEOCODEC_HEVC						= 1;

	// audio codec
	public static final int AUDIOCODEC_AAC						= 0;
	public static final int AUDIOCODEC_OPUS						= 1;

	// audio format
	public static final int AUDIOFORMAT_NORMAL					= 0;
	public static final int AUDIOFORMAT_AMBISONIC				= 1;

	// view type
	public static final int VIEWTYPE_PANORAMA					= 0;
	public static final int VIEWTYPE_OMNI						= 1;

	// log level
	public static final long LOG_EMERG							= 0;
	public static final long LOG_ALERT							= 1;
	public static final long LOG_CRITICAL						= 2;
	public static final long LOG_ERROR							= 3;
	public static final long LOG_WARNING						= 4;
	public static final long LOG_NOTICE							= 5;
	public static final long LOG_INFO							= 6;
	public static final long LOG_DEBUG							= 7;
	/**
	 * All 64 bits are set, which equals -1 as a signed long and lies outside the 0 to 7 range of
	 * the other levels.
	 */
	public static final long LOG_NONE							= 0xffffffffffffffffL;

	/**
	 * This mask contains the 0x00100000 error bit, so NETWORK_GENERIC (0x00101001) also tests as
	 * an error under PANONWCLIENT_MASK_ERROR without colliding with the 0x001000xx codes.
	 */
	public static final long PANONWCLIENT_MASK_NETWORK			= 0x00101000;
	public static final long PANONWCLIENT_NETWORK_GENERIC		= (PANONWCLIENT_MASK_NETWORK + 0x00000001);

	/**
	 * Plain field holder handed to play and viewChange; this class never reads the fields itself.
	 */
	public static class ViewArea {
		public int	miType;
		public float mfX;
		public float mfY;
		public float mfW;
		public float mfH;
	};
	
	/**
	 * Out-holder for native calls. init reads the handle from it after the native call, so if the
	 * native side leaves it untouched the default 0 remains and the object stays uninitialised.
	 */
	static public class MutableLong {
		private long mValue = 0;
		public void setValue(long value) {
			mValue = value;
		}
		public long getValue() {
			return mValue;
		}
	}

	/**
	 * String out-holder handed to getParamByString.
	 */
	static public class MutableString {
		private String mValue = "";
		public void setValue(String value) {
			mValue = value;
		}
		public String getValue() {
			return mValue;
		}
	}
	
	public PanoNwClient() {
	}
	
	/**
	 * Callbacks supplied to init and passed on to the native module; each buffer comes with an
	 * explicit length and an int timestamp.
	 */
	public interface Handler {
		long onVideoOutput(int pulCookie, byte[] pcData, int ulDataLen, int ulTimestamp);
		long onAudioOutput(int pulCookie, byte[] pcData, int ulDataLen, int ulTimestamp);
	}

	/**
	 * Creates the native instance only when none exists. A second call before exit returns 0 and
	 * ignores all arguments. The native working path is the storage path, then "/", then the class
	 * name, e.g. "/sdcard/jp.co.dalrator.panorama.PanoNwClient".
	 */
	public long init(PanoNwClient.Handler handler, String pcUrl, long ulStartPosition, long ulMaxPictureSize) {
		long result = 0;
		// This guard keeps one native instance per object, so exit must run before a new init
		// takes effect.
		if(mModuleObj == 0) {
			MutableLong moduleObj = new MutableLong();
			// getClass().getName() returns the runtime class, so a subclass gets a different
			// working path name.
			String pcNwDir = getExternalStoragePath() + "/";
			result = init(moduleObj, handler, pcUrl, ulStartPosition, pcNwDir+this.getClass().getName(), ulMaxPictureSize);
			// The handle is stored whatever result reports, and any nonzero value makes the later
			// wrappers forward to native code.
			mModuleObj = moduleObj.getValue();
		}
		return result;
	}

	public long setParamByNumeric(long ulParamId, long ulParam) {
		long result;
		// Every wrapper below repeats this guard: with no handle, whether before init or after
		// exit, it returns PANONWCLIENT_INTERNALERROR (0x00100001) without calling native code.
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = setParamByNumeric(mModuleObj, ulParamId, ulParam);
		return result;
	}
	
	public long getParamByNumeric(long ulParamId, MutableLong ulParam) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = getParamByNumeric(mModuleObj, ulParamId, ulParam);
		return result;
	}

	public long setParamByString(long ulParamId, String pcParam) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = setParamByString(mModuleObj, ulParamId, pcParam);
		return result;
	}

	public long getParamByString(long ulParamId, MutableString pcParam) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = getParamByString(mModuleObj, ulParamId, pcParam);
		return result;
	}

	public long setContentUrl(String pcUrl) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = setContentUrl(mModuleObj, pcUrl);
		return result;
	}
	
	/**
	 * These wrappers enforce no call order between the setters, setContentUrl, initComplete and
	 * play; any ordering rule lies with the native module.
	 */
	public long initComplete() {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = initComplete(mModuleObj);
		return result;
	}

	/**
	 * The dynamic setters share the guard with the plain setters and differ only in which native
	 * entry point they reach.
	 */
	public long setDynamicParamByString(long ulParamId, String pcParam) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = setDynamicParamByString(mModuleObj, ulParamId, pcParam);
		return result;
	}

	public long setDynamicParamByNumeric(long ulParamId, long ulParam) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = setDynamicParamByNumeric(mModuleObj, ulParamId, ulParam);
		return result;
	}

	public long play(long ulContentId, long ulFramePerSec, ViewArea view) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = play(mModuleObj, ulContentId, ulFramePerSec, view);
		return result;
	}

	public long getViewInfo(long ulViewId, MutableLong pulViewType, MutableLong pulStreamType, MutableLong pulCameraNo) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = getViewInfo(mModuleObj, ulViewId, pulViewType, pulStreamType, pulCameraNo);
		return result;
	}

	public long getCameraId(long ulId, MutableLong pulId) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = getCameraId(mModuleObj, ulId, pulId);
		return result;
	}

	/**
	 * The id is passed unchanged as the native ulFlag argument.
	 */
	public long pause(long ulId) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = pause(mModuleObj, ulId);
		return result;
	}

	/**
	 * The percent value is passed through unchecked, with no range clamp on the Java side.
	 */
	public long seek(long ulPercent) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = seek(mModuleObj, ulPercent);
		return result;
	}

	public long  viewChange(ViewArea view) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = viewChange(mModuleObj, view);
		return result;
	}

	public long cameraChange(long ulCameraId) {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = cameraChange(mModuleObj, ulCameraId);
		return result;
	}

	public long stop() {
		long result;
		if(mModuleObj == 0) {
			return PANONWCLIENT_INTERNALERROR;
		}
		result = stop(mModuleObj);
		return result;
	}

	/**
	 * Unlike the other wrappers, exit with no handle is not an error and returns 0. Clearing
	 * mModuleObj after the native exit stops a second exit on the same handle and lets init run
	 * again.
	 */
	public long exit() {
		long result = 0;
		if(mModuleObj != 0) {
			result = exit(mModuleObj);
			mModuleObj = 0;
		}
		return result;
	}
	
	/**
	 * Picks a base directory in priority order: EXTERNAL_ALT_STORAGE, then EXTERNAL_STORAGE2, then
	 * EXTERNAL_STORAGE, then the platform external storage directory. Only the last two sources
	 * are checked for an ext_sd subfolder, so EXTERNAL_STORAGE=/sdcard with /sdcard/ext_sd present
	 * yields /sdcard/ext_sd.
	 */
	private String getExternalStoragePath() {
		// 外部ストレージのパスを返す
		String ext_alt_storage_path = System.getenv("EXTERNAL_ALT_STORAGE");
		if(ext_alt_storage_path != null) {
			return ext_alt_storage_path;
		}
		String ext_storage2_path = System.getenv("EXTERNAL_STORAGE2");
		if(ext_storage2_path != null) {
			return ext_storage2_path;
		}
		String ext_storage_path = System.getenv("EXTERNAL_STORAGE");
		if(ext_storage_path == null) {
			ext_storage_path = Environment.getExternalStorageDirectory().getPath();
		}
		// The existence check runs on every call, so the returned path changes if the folder is
		// created or removed between calls.
		File ext_sd = new File(ext_storage_path + "/ext_sd");
		if(ext_sd.exists()) {
			return ext_sd.getPath();
		} else {
			return ext_storage_path;
		}
	}

	/**
	 * Native handle, where 0 means no live instance.
	 */
	private long mModuleObj = 0;

    static {
        // Runs once at class load; if libpanonwclient.so cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialise.
        System.loadLibrary("panonwclient");
    }
    
    /**
     * The natives are static and take the handle as an argument instead of reading the field,
     * which is why each wrapper passes mModuleObj in.
     */
    private static native long init(MutableLong moduleObj, PanoNwClient.Handler handler, String pcUrl, long ulStartPosition, String ctx, long ulMaxPictureSize);
    private static native long setParamByNumeric(long moduleObj, long ulParamId, long ulParam);
    private static native long getParamByNumeric(long moduleObj, long ulParamId, MutableLong ulParam);
    private static native long setParamByString(long moduleObj, long ulParamId, String pcParam);
    private static native long getParamByString(long moduleObj, long ulParamId, MutableString pcParam);
    private static native long setContentUrl(long moduleObj, String pcUrl);
    private static native long initComplete(long moduleObj);
    private static native long setDynamicParamByString(long moduleObj, long ulParamId, String pcParam);
    private static native long setDynamicParamByNumeric(long moduleObj, long ulParamId, long ulParam);
    private static native long play(long moduleObj, long ulContentId, long ulFramePerSec, ViewArea view);
    private static native long getViewInfo(long moduleObj, long ulViewId, MutableLong pulViewType, MutableLong pulStreamType, MutableLong pulCameraNo);
    private static native long getCameraId(long moduleObj, long ulId, MutableLong pulId);
    private static native long pause(long moduleObj, long ulFlag);
    private static native long seek(long moduleObj, long ulPercent);
    private static native long viewChange(long moduleObj, ViewArea view);
    private static native long cameraChange(long moduleObj, long ulCameraId);
    private static native long stop(long moduleObj);
    private static native long exit(long moduleObj);
}
