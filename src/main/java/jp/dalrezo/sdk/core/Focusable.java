/*
 * Defines models that can be clicked by holding focus on them, plus FocusHandler, which times that
 * dwell. Each setFocusNow call stores the new state and advances the timer. While focus stays on
 * across calls, elapsed time accumulates and a progress bar texture is redrawn. Once it exceeds
 * two seconds, the listener gets the model, focus is cleared and the timer resets. Any change of
 * focus state resets elapsed time. The handler casts its plugin to GLModelBase3D, so implementers
 * must also extend that class.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import jp.dalrezo.sdk.Logger;

/**
 * フォーカスによるクリックが可能なモデルを定義するインターフェース
 */
interface Focusable {
	/**
	 * レイとobjectとの衝突判定
	 * @param scope
	 * @return
	 */
	public boolean collision(GLModelScope scope);

	public GLModelProgressBar getProgressModel();

	public boolean isFocusNow();
	
	public boolean isFocusValid();
	public void setFocusValid(boolean focusValid);

	public void setOnFocusClickListener(OnFocusClickListener onFocusClickListener);
	

	/**
	 * focus handler
	 *
	 */
	public static class FocusHandler {
		// プログレスバーの幅と高さ
		private static int progressHeight = 4;
		private static int progressWidth = 20;
		private static int progressBgColor = 0xffffffff;
		private static int progressFgColor = 0x0a1414c8;
		
		// フォーカス処理経過時間
		private long passedTime = 0;
		// フォーカス処理経過時間　前回計測時
		private long oldTime = 0;

		// フォーカス処理実行中フラグ
		private boolean oldFocusNow = false;
		private boolean focusNow = false;

		protected boolean focusable = true;
		
		private Paint progressPaintBG = new Paint();
		private Paint progressPaintFG = new Paint();
		private Canvas progressCanvas;
		
		private GLModelProgressBar progressModel;
		
		/**
		 * Dwell time in milliseconds before the focus click fires.
		 */
		private static final long limitTime = 2 * 1000L;
		
		private GLModelBase3D model;
		
		/**
		 * onfocus click listener
		 */
		protected OnFocusClickListener onFocusClickListener;

		public FocusHandler( Context context, Focusable plugin ){

			// Throws ClassCastException if the plugin is not a GLModelBase3D.
			model = (GLModelBase3D)plugin;
			
			model.getDepth();
			model.getDepth();
			
			//プログレスバー初期作成(表示位置は固定)
			progressModel = new GLModelProgressBar( context, progressBgColor, new float[] { 0, 0, -100 }, progressWidth,
					progressHeight );
			
			progressModel.setScale(0.3f, 0.3f, 1f);
			// The canvas draws straight into the progress model's bitmap; updateTexture pushes
			// each redraw to the model.
			progressCanvas = new Canvas( progressModel.getBitmap() );
			progressPaintBG.setColor( progressBgColor );
			progressPaintFG.setColor( progressFgColor );

		}
		
		public void initModel(){
			progressModel.initModel();
		}
		
		
		/**
		 * 描画物をローカル座標に変換します
		 * @param viewWidth 描画面の幅
		 * @param viewHeight 描画面の高さ
		 */
		public void makeLocalCoords(int viewWidth, int viewHeight){
			progressModel.makeLocalCoords(viewWidth,viewHeight);
		}
		
		public void translateProgressBar( float x, float y, float scale ){
			progressModel.translate( x, y, scale );
		}
		
		public void setProgressBarScale( float width, float height, float depth ){
			progressModel.setScale( width, height, depth );
		}
		
		public void setProgressBarColor( int colorBG, int colorFG ){
			progressPaintBG.setColor( colorBG );
			progressPaintFG.setColor( colorFG );
		}
		
		/**
		 * オンフォーカスがかかった時に呼ばれるメソッドを追加します
		 * 
		 * @param onFocusClickListener
		 */
		public void setOnFocusClickListener(
				OnFocusClickListener onFocusClickListener) {
			this.onFocusClickListener = onFocusClickListener;
		}
		
		// フォーカス処理
		private void updateFocusStatus() {

			long newTime = System.currentTimeMillis();

			// The do-while(false) lets each branch break out to the shared bookkeeping below.
			do {
				if( !oldFocusNow && !focusNow ){
					break;
				}
				else if( !oldFocusNow && focusNow ){
					//非フォーカス状態→フォーカス状態
					//経過時間をクリア
					passedTime = 0;
					// The first focused call only starts timing; no time is counted for it.
					break;
				}
				else if( oldFocusNow && !focusNow ){
					//フォーカス状態→非フォーカス状態
					//経過時間をクリア
					passedTime = 0;
					break;
				}
				else if( oldFocusNow && focusNow ){
					//フォーカス状態→フォーカス状態
					//フォーカス時間を記録
					passedTime += newTime - oldTime;
				
					// Calls 16 ms apart add 16 each, so the click fires on the call where the
					// total first passes 2000.
					Logger.d("フォーカス中:"+passedTime);
					//規定時間経過でコールバックを呼ぶ
					if( passedTime > limitTime ){
						if( onFocusClickListener != null ){
							onFocusClickListener.onFocusClick(model);
						}
						// With focus cleared, the next setFocusNow(true) is seen as a fresh start,
						// so another full dwell is needed before firing again.
						focusNow = false;
						passedTime = 0;
						break;
					}
					
					//プログレスモデル更新
					updateProgressModel( (float)passedTime/limitTime );
					break;
					
				}
			} while ( false );

			oldFocusNow = focusNow;
			// Time is read again after any callback, so time spent inside the listener is not
			// counted.
			oldTime = System.currentTimeMillis();

		}
		
		/**
		 * Rate 0.5 on a width-20 bitmap fills 0 to 10 with the foreground paint and 10 to 20 with
		 * the background.
		 */
		private void updateProgressModel(float progressRate ){
			float workW =  progressRate * progressModel.getWidth();
			
			progressCanvas.drawRect(0, 0, workW, progressModel.getHeight(), progressPaintFG);
			progressCanvas.drawRect(workW, 0, progressModel.getWidth(), progressModel.getHeight(), progressPaintBG);
			progressModel.updateTexture();
		}
		
		public boolean isFocusNow(){
			return focusNow;
		}
		
		/**
		 * The timer only advances when this is called, so it must be called repeatedly while focus
		 * is held.
		 */
		public void setFocusNow(boolean focusNow){
			this.focusNow = focusNow;
			updateFocusStatus();
		}


		public GLModelProgressBar getProgressModel() {
			return progressModel;
		}
		
		
	}
	
}
