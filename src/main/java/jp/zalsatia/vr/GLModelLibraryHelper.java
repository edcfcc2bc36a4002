/*
 * Builds GLModelFocusRect panels placed on a sphere of radius 5000 around the viewer, with
 * straight ahead at z = -5000. createItemAtOrder lays panels out by angle in a
 * horizontal-by-vertical grid. It takes the next slot from a counter that wraps after the last
 * cell, so call order fixes placement. createPager places two small panels to the left and right.
 * createItemAtDegree places one player-sized panel at given angles.
 */
package jp.zalsatia.vr;

import android.content.Context;
import android.graphics.Bitmap;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.core.GLModelFocusRect;

public class GLModelLibraryHelper {

	private static final int[] PANEL_SIZE_S = {500, 500};

	private static final int[] PANEL_SIZE_PLAYER = {1000, 1000};

	private static final int[] PANEL_SIZE_M = {800, 600};
	private static final int[] PANEL_SIZE_L = {1500, 1000};

	private static final int PANEL_DEPTH = -5000;

	private int horizontal = 3;
	private int vertical = 3;
	private int lastPosIndex = 0;
	/** 縦横の個数をセットします */
	public void setGrid(int hori,int vert){
		horizontal = hori;
		vertical = vert;
	}

	/** 記録された順序に従って位置を決めてパネルを作成します */
	public GLModelFocusRect createItemAtOrder(Context context, Bitmap bitmapImage) {

		double stepH = (Math.PI/4);//45°
		// 45° is spread over horizontal-1 gaps: the default 3 columns give stepH = π/8 (22.5°);
		// likewise 3 rows give stepV = π/14.
		stepH = stepH / (horizontal -1) ;
		double y_rotation = stepH*0.5;

		double stepV = (Math.PI/7);
		stepV = stepV / (vertical -1);
		double x_rotation = stepV * 0.5;
		// Each size is 80% of the chord one step spans at radius 5000: sin(π/16)*8000 ≈ 1560 wide
		// and sin(π/28)*8000 ≈ 895 high for a 3×3 grid.
		int sizeW = (int)((Math.sin(y_rotation))*-PANEL_DEPTH*2*0.80);
		int sizeH = (int)((Math.sin(x_rotation))*-PANEL_DEPTH*2*0.80);

		// Index 4 of a 3×3 grid is column 1, row 1; after the -1 offset both angles are 0, placing
		// it at (0, 0, -5000). Index 0 lands upper left.
		int posX = lastPosIndex%horizontal;
		int posY = lastPosIndex/horizontal;

		float[] order= new float[3]; // 回転による並びを定義

		float ratioH = (float)((posX-1)*stepH);
		float ratioV = (float)((posY-1)*stepV);

		order[0] = (float)(PANEL_DEPTH*-1*Math.sin(ratioH) * Math.cos(ratioV));
		order[1] = (float)(PANEL_DEPTH*Math.sin(ratioV));
		order[2] = (float)(PANEL_DEPTH*Math.cos(ratioH) * Math.cos(ratioV));

		// The log below prints the index after this increment, not the slot just used.
		lastPosIndex += 1;
		if (lastPosIndex >= horizontal*vertical){
			lastPosIndex = 0;
		}

		Logger.i("Check Library ["+lastPosIndex+"] "+ratioH+" "+ratioV+" "+order[0]+" "+order[1]+" "+order[2]+" " + sizeW+" "+sizeH);
		return new GLModelFocusRect(context, bitmapImage, order, sizeW, sizeH);
	}

	/** ページ動作用のサイドパネルを両側に作ります */
	public GLModelFocusRect[] createPager(Context context, Bitmap bitmapLeft, Bitmap bitmapRight) {
		// Both pager panels sit at x = ±4000 and depth -5000, level with the viewer.
		GLModelFocusRect[] panels = {
				new GLModelFocusRect(context,bitmapLeft,new float[] {-4000f,0f,PANEL_DEPTH},PANEL_SIZE_S[0],PANEL_SIZE_S[1]),
				new GLModelFocusRect(context,bitmapRight,new float[] {4000f,0f,PANEL_DEPTH},PANEL_SIZE_S[0],PANEL_SIZE_S[1])
		};
		return panels;
	}

	/** 角度を指定して表示します */
	public GLModelFocusRect createItemAtDegree(Context context, Bitmap bitmapImage, float x, float y) {

		float rotationX = (float)Math.toRadians(x);
		float rotationY = (float)Math.toRadians(y);

		float[] order= new float[3];
		// There is no -1 factor on x here, so a positive x angle puts the panel at negative x.
		order[0] = (float)(PANEL_DEPTH*Math.sin(rotationX) * Math.cos(rotationY));
		order[1] = (float)(PANEL_DEPTH*Math.sin(rotationY));
		order[2] = (float)(PANEL_DEPTH*Math.cos(rotationX) * Math.cos(rotationY));

		return new GLModelFocusRect(context, bitmapImage, order, PANEL_SIZE_PLAYER[0], PANEL_SIZE_PLAYER[1]);
	}
}
