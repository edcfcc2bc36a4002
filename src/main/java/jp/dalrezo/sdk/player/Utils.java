/*
 * Static helpers for the player: direct native-order buffers for OpenGL vertex and index data,
 * shader compiling and program linking with GL error checks, raw-resource text loading, angle
 * conversion, URI and query-string parsing, a network check, and truncation to three decimals. The
 * GL helpers only work on a thread with a current GLES 2.0 context. Compile and link failures come
 * back as INVALID (0), while checkGlError throws GLException.
 */
package jp.dalrezo.sdk.player;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

import jp.dalrezo.sdk.Logger;

public class Utils {
    private static final int DEFAULT_OFFSET = 0;
    private static final int FIRST_INDEX = 0;
    /**
     * Bytes per float, used to size the direct buffer: 9 floats need 36 bytes.
     */
    private static final int FLOAT_SIZE_BYTES = 4;

    /**
     * Returned when a shader or program could not be made; 0 is also the name GL never gives a
     * real object, so a test against 0 and a test against INVALID agree.
     */
    static final int INVALID = 0;

    /**
     * The private constructor stops the class from being instantiated outside itself.
     */
    private Utils() {
    }

    /**
     * ネイティブ順のFloatBufferの作成
     *
     * @param floatArray float型の配列
     * @return FloatBuffer
     */
    public static final FloatBuffer makeFloatBuffer(float[] floatArray) {
        // The buffer is allocated direct because GL reads vertex data from native memory, not from
        // the Java heap.
        ByteBuffer bb = ByteBuffer.allocateDirect(floatArray.length * FLOAT_SIZE_BYTES);
        // Native byte order makes GL see the floats as the CPU wrote them; a ByteBuffer defaults
        // to big-endian.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(floatArray);
        // put leaves the position at the end of the data, so it is reset to 0; without this GL
        // would start reading past the values.
        fb.position(FIRST_INDEX);
        return fb;
    }

    /**
     * glDrawElementsで描画するためのIndexBufferの作成
     *
     * @param shortArray short型のindex配列
     * @return ShortBuffer
     */
    public static final ShortBuffer makeShortBuffer(short[] shortArray) {
        final int shortSize = 2;

        // Two bytes per index, so 6 indices take 12 bytes, with the same direct, native-order
        // setup and rewind as makeFloatBuffer.
        ByteBuffer bb = ByteBuffer.allocateDirect(shortArray.length * shortSize);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer sb = bb.asShortBuffer();
        sb.put(shortArray);
        sb.position(FIRST_INDEX);
        return sb;
    }

    /**
     * program生成
     *
     * @param vertexCode   vertex shaderのソース
     * @param fragmentCode fragment shaderのソース
     * @return program
     * @throws GLException Program作成に失敗
     */
    public static int createProgram(String vertexCode, String fragmentCode) throws GLException {
        // The vertex shader is compiled first; if it fails, nothing else has been created yet, so
        // INVALID is returned straight away.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexCode);
        if (vertexShader == 0) {
            return INVALID;
        }

        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);
        if (pixelShader == 0) {
            // The compiled vertex shader is deleted because no program will be created to hold it.
            GLES20.glDeleteShader(vertexShader);
            return INVALID;
        }

        Logger.d("Shader program compile finished.. ");

        // glCreateProgram returns 0 on failure, which skips the block and is returned as INVALID.
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            // A GL error here throws GLException out of createProgram instead of returning
            // INVALID.
            checkGlError("glAttachShader");

            GLES20.glAttachShader(program, pixelShader);
            checkGlError("glAttachShader");

            Logger.d("Shader program attached ");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, DEFAULT_OFFSET);
            // On link failure the info log is written before the program is deleted, because the
            // log can't be read once the program is gone.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Logger.e("Could not link program: ");
                Logger.e(GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = INVALID;
            }
        }

        return program;
    }

    /**
     * shaderの読み込み
     *
     * @param shaderType shaderのtype(Vertex or Fragment)
     * @param source     shaderのソース
     * @return shader
     */
    static int loadShader(int shaderType, String source) {
        // glCreateShader returns 0 on failure, which passes through as INVALID with no compile
        // step.
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, DEFAULT_OFFSET);
            // A compile status of 0 (GL_FALSE) means failure; the shader is deleted so callers
            // only ever get a valid shader name or 0.
            if (compiled[0] == 0) {
                Logger.e("Could not compile shader " + shaderType + ":");
                Logger.e(GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = INVALID;
            }
        }

        return shader;
    }

    /**
     * GLエラーの確認
     *
     * @param op 処理名
     * @throws GLException GLエラー
     */
    public static void checkGlError(String op) throws GLException {
        // glGetError returns one pending error flag per call, so only the first flag is reported,
        // with its numeric code in the message.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.e(op + ": glError " + error);
            throw new GLException(error, op + ": glError " + error);
        }
    }

    /**
     * Reads a raw resource line by line and rejoins the lines with '\n', so the text always ends
     * in a newline even if the file did not; on IOException a toast is shown and the text read
     * before the error is returned.
     */
    public static String getProgramFromRaw(Context context, int res_program) {
        StringBuilder txt = new StringBuilder();
        Resources res = context.getResources();
        BufferedReader br = null;
        try {
            try {
                InputStream is = res.openRawResource(res_program);
                br = new BufferedReader(new InputStreamReader(is));
                String str;
                while (null != (str = br.readLine())) {
                    txt.append(str + "\n");
                }
            } finally {
                // br stays null if the reader was never built; closing it also closes the
                // underlying resource stream.
                if (br != null) {
                    br.close();
                }
            }
        } catch (IOException e) {
            Toast.makeText(context, "読み込み失敗", Toast.LENGTH_SHORT).show();
        }
        return txt.toString();
    }

    /**
     * Radianで指定された値をDegreeに変更
     *
     * @param radianVal 変換するRadian
     * @return 変換後のDegree
     */
    public static float radianToDegree(float radianVal) {
        return (float) Math.toDegrees(radianVal);
    }

    /**
     * Degreeで指定された値をRadianに変更
     *
     * @param degreeVal 変換するDegree
     * @return 変換後のRadian
     */
    public static float degreeToRadian(float degreeVal) {
        return (float) Math.toRadians(degreeVal);
    }

    /**
     * URIのスキーム、ホスト、ポート、パスから文字列を作成する
     *
     * @param metaUri 変換するURI
     * @return 作成した文字列
     */
    public static String changeUriToString(Uri metaUri) {

        String ubUrl = "";

        if (metaUri.getScheme() != null && !metaUri.getScheme().equals("")) {
            ubUrl += metaUri.getScheme() + "://";
        }

        if (metaUri.getHost() != null && !metaUri.getHost().equals("")) {
            ubUrl += metaUri.getHost();
        }

        if (metaUri.getPort() > 0) {
            ubUrl += ":" + metaUri.getPort();
        }

        ubUrl += metaUri.getPath();

        return ubUrl;
    }

    /**
     * ネットワークが有効か無効かを判断する
     *
     * @param context アプリケーションのコンテキスト
     * @return ネットワークが有効ならtrue、それ以外の場合はfalse
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as no network rather than throwing.
        if (context == null) {
            return false;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any exception from the lookup, such as a SecurityException when network-state permission
        // is missing, is treated as no network.
        try {
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            // An active network must also be connected; a network that is still connecting gives
            // false.
            if (info != null && info.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * The part before the first '&' is stored under key "0", and each later part is split at its
     * first '='. For example, "base&a=1&b=&c=x==" gives {"0"="base", "a"="1", "b"="", "c"="x=="}.
     * Every later part must contain '='. When a key repeats, the last value wins, and a part with
     * the key "0" replaces the base.
     */
    public static HashMap<String, String> splitUrl(String orgUrl) {
        HashMap<String, String> urlData = new HashMap<>();
        final int BASE_URI_POSITION = 0;

        // String.split drops trailing empty strings, so a trailing '&' adds no part, and an empty
        // orgUrl still yields one empty base.
        String[] split = orgUrl.split("&");
        urlData.put("0", split[BASE_URI_POSITION]);
        Logger.d("WebUtil splitUrl:  baseUri" + split[0]);

        for (int i = BASE_URI_POSITION + 1; i < split.length; i++) {
            String[] keyValue = split[i].split("=", 2);
            int VALUE_POSITION = 1;
            urlData.put(keyValue[0], keyValue[VALUE_POSITION]);
            Logger.d("WebUtil splitUrl:  key:" + keyValue[0] + "  value:" + keyValue[VALUE_POSITION]);
        }
        return urlData;
    }

    /**
     * Truncates toward zero at three decimals: 1.23456 becomes 1.234 and -1.23456 becomes -1.234,
     * because negatives use ceil. The product is computed in float before it is widened to double.
     */
    public static float floorEx(float val) {

        final int FLOOR_VALID_DIGIT = 1000;

        double valTemp = val * FLOOR_VALID_DIGIT;
        if (valTemp < 0) {
            return (float)(Math.ceil(valTemp) / FLOOR_VALID_DIGIT);
        }

        return (float)(Math.floor(valTemp) / FLOOR_VALID_DIGIT);
    }

}
