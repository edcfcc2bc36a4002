/*
 * Tests whether a ray hits a four-vertex rectangle given in model coordinates. decide transforms
 * the vertices by the world matrix and takes the plane normal from three of them. It then finds
 * where the segment from the unit ray vector to 10000 times it meets the plane. Finally it checks
 * that this point lies on the same side of all four edges by comparing normalized edge cross
 * products with the normal. Every intermediate lives in static fields shared by all calls, so each
 * call overwrites the previous call's values.
 */
package jp.dalrezo.sdk.core;

import android.opengl.Matrix;

import jp.dalrezo.sdk.util.Point3dF;
import jp.dalrezo.sdk.util.Vector3d;

/**
 * 該当クラスは矩形ポリゴンとレイとの当たり判定を実装する
 */
class CollisionRayRect{
	
	/**
	 * World-space vertices written by calcWorldMatrix; holds exactly four, so the input must not
	 * exceed four points.
	 */
	static  Point3dF[] worldPs = new Point3dF[4];
	static  Vector3d[] rectPointVec = new Vector3d[4];

	/**
	 * Output of multiplyMV (x, y, z, w) for the vertex just transformed.
	 */
	static  float[] workFloats  = new float[4];
	static  Vector3d  workNormal1 = new Vector3d(0F,0F,0F);
	static  Vector3d  workNormal2 = new Vector3d(0F,0F,0F);
	static  Vector3d  rectNormal = new Vector3d(0F,0F,0F);
	static  Vector3d  rayNormal = new Vector3d(0F,0F,0F);
	
	/**
	 * decide reassigns this to the rayNormal object, so after the first call both names refer to
	 * one vector.
	 */
	static  Vector3d  vRayStart = new Vector3d(0F,0F,0F); //レイ始点
	static  Vector3d  vRayEnd   = new Vector3d(0F,0F,0F); //レイ終点
	static  Vector3d  vd1       = new Vector3d(0F,0F,0F);
	static  Vector3d  vd2       = new Vector3d(0F,0F,0F); //頂点-終点


	static  Vector3d  weightedStart    = new Vector3d(0F,0F,0F);
	static  Vector3d  weightedEnd       = new Vector3d(0F,0F,0F);


	static  Vector3d  throughPoint = new Vector3d(0F,0F,0F);
	static  Vector3d  v1v2       = new Vector3d(0F,0F,0F);
	static  Vector3d  v2v3  = new Vector3d(0F,0F,0F);
	static  Vector3d  v3v4  = new Vector3d(0F,0F,0F);
	static  Vector3d  v4v1 = new Vector3d(0F,0F,0F);


	static  Vector3d  v1cp  = new Vector3d(0F,0F,0F);
	static  Vector3d  v2cp = new Vector3d(0F,0F,0F);
	static  Vector3d  v3cp       = new Vector3d(0F,0F,0F);
	static  Vector3d  v4cp       = new Vector3d(0F,0F,0F);

	static  Vector3d  cross1 = new Vector3d(0F,0F,0F); //1辺目外積
	static  Vector3d  cross2 = new Vector3d(0F,0F,0F); //2辺目外積
	static  Vector3d  cross3 = new Vector3d(0F,0F,0F); //3辺目外積
	static  Vector3d  cross4 = new Vector3d(0F,0F,0F); //4辺目外積
	
	static{
		worldPs[0] = new Point3dF(0, 0,0);
		worldPs[1] = new Point3dF(0, 0, 0);
		worldPs[2] = new Point3dF(0, 0,0);
		worldPs[3] = new Point3dF(0, 0,0);
		
		rectPointVec[0] = new Vector3d(0,0,0);
		rectPointVec[1] = new Vector3d(0,0,0);
		rectPointVec[2] = new Vector3d(0,0,0);
		rectPointVec[3] = new Vector3d(0,0,0);
	}
	
	/**
	 * 該当メソッドは実ワールド座標に座標配列を変換する
	 *
	 * @param inVect 変換前の頂点座標配列
	 * @param wMat 適用するワールド変換行列
	 */
	private static void calcWorldMatrix (float[] inVect,float[] wMat) {
		// Input is packed xyz triples: 12 floats give 4 points, and a fifth point would index past
		// worldPs.
		int loop_cnt = inVect.length / 3;
		float[][]  inPs =
				new float[loop_cnt][4];
		for(int i = 0;i < loop_cnt;i++){
			inPs[i][0] = inVect[i * 3];
			inPs[i][1] = inVect[i * 3 + 1];
			inPs[i][2] = inVect[i * 3 + 2];
			// w = 1 makes the matrix's translation apply to the point.
			inPs[i][3] = 1;
		}
		
		for(int i = 0,length = inPs.length;i < length;i++){
			Matrix.multiplyMV(workFloats,0,wMat,0,inPs[i],0);
			worldPs[i].setCoords(workFloats[0],workFloats[1]
					,workFloats[2]);
		}
	}

	/**
	 * 該当メソッドは法線ベクトルを算出する
	 */
	private static void calcNormal(){
		// Normal comes from edges 0→1 and 0→2, so its direction depends on the vertex winding.
		Vector3d.getVector3d(workNormal1,worldPs[0],worldPs[1]);
		Vector3d.getVector3d(workNormal2,worldPs[0],worldPs[2]);
		Vector3d.crossProduct(rectNormal,workNormal1,workNormal2);
		rectNormal.normalize();
	}

	/**
	 * 該当メソッドはレイと矩形ポリゴンとの衝突判定を行う
	 *
	 * @param scope レイ情報
	 * @param inVector 頂点座標変換配列
	 * @param wMat 適用するワールド変換行列
	 */
	public static boolean decide (GLModelScope scope,float[] inVector,
			float[] wMat){
		

		//全て実座標に変換
		calcWorldMatrix(inVector,wMat);

		//ポリゴンの法線を求める
		calcNormal();
		
		//レイの単位ベクトル
		scope.getRayVector(rayNormal);


		// Copies the points into Vector3d form for the vector helpers below.
		rectPointVec[0].setCoords(worldPs[0].x,worldPs[0].y,worldPs[0].z);
		rectPointVec[1].setCoords(worldPs[1].x,worldPs[1].y,worldPs[1].z);
		rectPointVec[2].setCoords(worldPs[2].x,worldPs[2].y,worldPs[2].z);
		rectPointVec[3].setCoords(worldPs[3].x,worldPs[3].y,worldPs[3].z);

		//始点と終点しか無いからレイの長さがわからない為計算する
		vRayStart= rayNormal;
		// The end point lies 10000 units along the unit ray, giving the segment a finite length.
		Vector3d.multiple(vRayEnd,rayNormal,10000F);

		//比の計算
		float rayRate = -Vector3d.dotProduct(vRayStart,rectNormal)/
				Vector3d.dotProduct(vRayEnd,rectNormal);
		if(rayRate >=0f)return false;

		//始点-頂点・終点-頂点の座標を求める 
		Vector3d.subtraction(vd1,rectPointVec[0],vRayStart);
		// Both vectors start at vertex 0, so their dot products with the unit normal give signed
		// distances of the start and end points from the plane.
		Vector3d.subtraction(vd2,rectPointVec[0],vRayEnd);


		//頂点から内分点へのベクトル(内分点は面と飛距離の交点)
		//面の法線に射影は内積を使う
		float absV1Cos = Math.abs(Vector3d.dotProduct(rectNormal,vd1));
		float absV2Cos = Math.abs(Vector3d.dotProduct(rectNormal,vd2));

		//比の計算 |a・n|/(|a・n|+|b・n|)
		float rate = absV1Cos/(absV1Cos+absV2Cos);

		// Point = (1-rate)·start + rate·end: with distances 2 and 6, rate is 0.25, a quarter of
		// the way from start to end.
		Vector3d.multiple(weightedStart,vRayStart,1f-rate);
		Vector3d.multiple(weightedEnd,vRayEnd,rate);
		Vector3d.add(throughPoint,weightedStart,weightedEnd);

		// 矩形の辺を求める
		Vector3d.subtraction(v1v2,rectPointVec[1],rectPointVec[0]);
		// Edges run 0→1→3→2→0, so vertices 0, 1, 3, 2 go around the rectangle and 2 and 3 are not
		// neighbours in index order.
		Vector3d.subtraction(v2v3,rectPointVec[3],rectPointVec[1]);
		Vector3d.subtraction(v3v4,rectPointVec[2],rectPointVec[3]);
		Vector3d.subtraction(v4v1,rectPointVec[0],rectPointVec[2]);

		//内分点から各頂点へのベクトル
		Vector3d.subtraction(v1cp,throughPoint,rectPointVec[1]);
		// Each vector runs from the end vertex of the matching edge to the crossing point.
		Vector3d.subtraction(v2cp,throughPoint,rectPointVec[3]);
		Vector3d.subtraction(v3cp,throughPoint,rectPointVec[2]);
		Vector3d.subtraction(v4cp,throughPoint,rectPointVec[0]);

		//辺と頂点から内分点へのベクトルの外積
		Vector3d.crossProduct(cross1,v1v2,v1cp);
		// Normalizing keeps only direction, so the comparison with the unit normal checks which
		// side of each edge the point lies on, not how far.
		cross1.normalize();
		Vector3d.crossProduct(cross2,v2v3,v2cp);
		cross2.normalize();
		Vector3d.crossProduct(cross3,v3v4,v3cp);
		cross3.normalize();
		Vector3d.crossProduct(cross4,v4v1,v4cp);
		cross4.normalize();

		//各外積が面の法線と一致するかみる…全て一致する場合当たっている
		return Vector3d.equals(rectNormal,cross1)
				&&Vector3d.equals(rectNormal,cross2)
				&&Vector3d.equals(rectNormal,cross3)
				&&Vector3d.equals(rectNormal,cross4);
	}

}
