package jp.dalrezo.sdk.core;

import jp.dalrezo.sdk.util.Point3dF;
import jp.dalrezo.sdk.util.Vector3d;

/**
 * 該当クラスはレイと球との当たり判定を実装する
 */
class CollisionRaySphere{

	static  Vector3d  rayNormal = new Vector3d(0F,0F,0F);
	static  Vector3d  vRayStart  = new Vector3d(0F,0F,0F); //レイ始点
	static  Vector3d  vRayEnd = new Vector3d(0F,0F,0F); //レイ終点
	static  Vector3d  vSphereOrg = new Vector3d(0F,0F,0F);
	static  Vector3d  vWorkD = new Vector3d(0F,0F,0F);

	/**
	 * 該当メソッドはレイと球との衝突判定を行う
	 *
	 * @param scope レイ情報
	 * @param sphere 球の情報
	 */
	public static boolean decide(GLModelScope scope,GLModelSphere sphere){
		//レイベクトル正規化ベクトル
		scope.getRayVector(rayNormal);
		vRayStart= rayNormal;
		//適当な値(確実に球に届くよう大きい値)をかけ終点としとく
		Vector3d.multiple(vRayEnd,rayNormal,10000F);

		//球中心点座標変換
		Vector3d.getVector3d(vSphereOrg,
				new Point3dF(sphere.position[0],
						sphere.position[1],
						sphere.position[2]),new Point3dF(0F,0F,0F));

		//判定開始
		Vector3d.crossProduct(vWorkD ,vRayEnd,vSphereOrg);

		// vSphereOrg points from the sphere to the origin, so a sphere ahead of the ray gives a
		// negative dot product; one behind it is not hit.
		return Vector3d.dotProduct(vRayEnd, vSphereOrg) < 0
				&& vWorkD.getScalar() / vRayEnd.getScalar() <= sphere.mRadius;
	}

}
