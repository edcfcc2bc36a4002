/*
 * A mutable float point in three dimensions whose coordinates are public fields.
 */
package jp.dalrezo.sdk.util;

/**
 * 3次元座標(float)
 */
public class Point3dF {
	public float x;
	public float y;
	public float z;

	public Point3dF(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * 座標をセット.
	 */
	public void setCoords(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
