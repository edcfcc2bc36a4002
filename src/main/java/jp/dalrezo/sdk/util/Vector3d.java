/*
 * Provides a mutable three-component float vector with in-place normalization, length and axis
 * angles. The static helpers write their result into a caller-supplied ret vector. All components
 * are computed before setCoords assigns them, so ret may be the same object as an input.
 */
package jp.dalrezo.sdk.util;

import jp.dalrezo.sdk.player.Utils;

public class Vector3d {
    public float x;
    public float y;
    public float z;

    public Vector3d() {

    }

    /**
     * 指定値のベクトルを作成.
     *
     * @param x
     * @param y
     * @param z
     */
    public Vector3d(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3d(Point3dF p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }


    /**
     * 指定値のベクトルを作成.
     *
     * @param value
     */
    public Vector3d(Vector3d value) {
        this.x = value.x;
        this.y = value.y;
        this.z = value.z;
    }

    /**
     * ベクトルの座標をセット.
     *
     * @param x
     * @param y
     * @param z
     */
    public void setCoords(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * ベクトルを正規化.
     */
    public void normalize() {
        // A zero-length vector gives 0/0 here, so every component becomes NaN.
        double s = this.getScalar();
        x /= s;
        y /= s;
        z /= s;
    }

    /**
     * ベクトルの長さを取得.
     *
     * @return ベクトルの長さ
     */
    public float getScalar() {
        // Example: (3, 4, 0) gives sqrt(25) = 5.
        return (float) Math.pow(x * x + y * y + z * z, 0.5);
    }

    /**
     * ベクトルの加算.
     *
     * @param lhs
     * @param rhs
     */
    public static void add(Vector3d ret, Vector3d lhs, Vector3d rhs) {
        ret.setCoords(lhs.x + rhs.x, lhs.y + rhs.y, lhs.z + rhs.z);
    }

    /**
     * ベクトルの減算.
     *
     * @param lhs
     * @param rhs
     * @retparam ret
     */
    public static void subtraction(Vector3d ret, Vector3d lhs, Vector3d rhs) {
        ret.setCoords(lhs.x - rhs.x, lhs.y - rhs.y, lhs.z - rhs.z);
    }

    /**
     * 外積を計算.
     *
     * @param lhs
     * @param rhs
     */
    public static void crossProduct(Vector3d ret, Vector3d lhs, Vector3d rhs) {
        // Right-handed cross product. Example: (1,0,0) × (0,1,0) = (0,0,1).
        ret.setCoords(lhs.y * rhs.z - lhs.z * rhs.y, lhs.z * rhs.x - lhs.x * rhs.z, lhs.x * rhs.y - lhs.y * rhs.x);
    }

    /**
     * 内積を計算.
     *
     * @param lhs
     * @param rhs
     */
    public static float dotProduct(Vector3d lhs, Vector3d rhs) {
        return lhs.x * rhs.x + lhs.y * rhs.y + lhs.z * rhs.z;
    }

    /**
     * ベクトルのスカラー倍.
     *
     * @param f
     */
    public static void multiple(Vector3d ret, Vector3d lhs, float f) {
        ret.setCoords(lhs.x * f, lhs.y * f, lhs.z * f);
    }

    /**
     * 同じ座標かどうか調べます。
     *
     * @param lhs
     * @param rhs
     */
    public static boolean equals(Vector3d lhs, Vector3d rhs) {
        // Components are compared only after each one is passed through Utils.floorEx.
        if (Utils.floorEx(lhs.x) == Utils.floorEx(rhs.x) && Utils.floorEx(lhs.y) == Utils.floorEx(rhs.y) && Utils.floorEx(lhs.z) == Utils.floorEx(rhs.z)) {
            return true;
        }
        return false;
    }

    /**
     * ポイントから、ベクトルを取得します。
     *
     * @param vec0
     * @param start
     * @param end
     */
    public static void getVector3d(Vector3d vec0, Point3dF start, Point3dF end) {
        // Result points from start to end. Example: start (1,1,1), end (4,5,1) gives (3,4,0).
        vec0.setCoords(end.x - start.x, end.y - start.y, end.z - start.z);
    }

    /**
     * X軸とのなす角(ラジアン)、長さ0の場合は0.
     */
    public float getAngleX() {
        // Returns radians in [0, π]; a zero-length vector gives 0/0 = NaN, which is replaced by 0.
        // Example: (1,1,0) gives acos(1/√2) ≈ 0.785.
        float f = (float) Math.acos(x / getScalar());
        if (Float.isNaN(f)) {
            f = 0.0f;
        }
        return f;
    }

    /**
     * Y軸とのなす角(ラジアン)、長さ0の場合は0.
     */
    public float getAngleY() {
        // Same as getAngleX but measured against the Y axis; (0,-2,0) gives π.
        float f = (float) Math.acos(y / getScalar());
        if (Float.isNaN(f)) {
            f = 0.0f;
        }
        return f;
    }

    /**
     * Z軸とのなす角(ラジアン)、長さ0の場合は0.
     */
    public float getAngleZ() {
        // Same as getAngleX but measured against the Z axis; (0,0,5) gives 0.
        float f = (float) Math.acos(z / getScalar());
        if (Float.isNaN(f)) {
            f = 0.0f;
        }
        return f;
    }
}
