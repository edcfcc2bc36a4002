/*
 * Declares Java entry points into the native brasaria-jni library, which a static initializer
 * loads once on first use of the class. The native methods take a channel layout, a volume, a
 * quaternion pose and sample buffers in float, int or short form.
 */
package com.BrasaRia;

import android.util.Log;

public class CBrasaRia {

    static {
        Log.d("BrasaRia","static method called");
        try {
            System.loadLibrary("brasaria-jni");
            System.out.println("LoadJniLib Success");
        } catch(java.lang.UnsatisfiedLinkError e) {
            System.out.println("LoadJniLib error");
        }
        Log.d("BrasaRia","static method library read complete");
    }

    public native void Initialize(ChannelLayout ch);
    public native void Finalize();
    public native void SetVolume(float mag);
    public native void SetListenerPose(YmQuaternion _Pose);
    public native void DoProcess(float[] inputBuf, float[] outputBuf, int ch_num);
    public native void DoProcess(int[] inputBuf, int[] outputBuf, int ch_num);
    public native void DoProcess(short[] inputBuf, short[] outputBuf, int ch_num);

    /**
     * Value returns the code passed to each constant, which runs 0 to 13 in declaration order, so
     * Mono is 0 and Amb_5OA is 13.
     */
    public enum ChannelLayout {
            Mono            (0),
            Stereo          (1),
            Surround_5_1    (2),
            Surround_7_1    (3),
            Surround_7_1_2  (4),
            Surround_22_2   (5),
            Polyhedron_12   (6),
            Polyhedron_20   (7),
            Geodesics_42    (8),
            Amb_1OA         (9),
            Amb_2OA         (10),
            Amb_3OA         (11),
            Amb_4OA         (12),
            Amb_5OA         (13);

        private final int no;
            ChannelLayout(int _no) {
            no = _no;
        }
        public int Value() { return no; }
    };

    public static class YmQuaternion {
            public float w;
            public float x;
            public float y;
            public float z;

        /**
         * Stores the four components as given, with no normalization; fields stay public and
         * mutable.
         */
        public YmQuaternion(float _w, float _x, float _y, float _z)
            {
                w = _w;
                x = _x;
                y = _y;
                z = _z;
            }

    }

    public CBrasaRia(){
        Log.d("BrasaRia","Brasaria Constractor called");
    }

}
