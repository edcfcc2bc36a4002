package jp.dalrezo.sdk.neckaction;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.common.GyroHandler;
import jp.dalrezo.sdk.util.Point3dF;

/**
 * 首振り動作の検知を行うクラスです。
 */
public class NeckAction {
	
	/** インスタンス */
	private static NeckAction neckAction;
	/** GyroHandler */
	private GyroHandler gyroHandler;
	/** 首振り動作のイベント通知リスナ */
	private NeckActionListener neckActionListener;

	/** 記録間隔 */
	private final long neckRecordInterval = 33;
	/** head freeze判別カウント数 */
	private final int freezeCheck = 10;
	
	/** 首振り動作のスタック数 */
	private int stackCount = 40;
	/** 首振り動作の監視フラグ */
	private boolean neckActionValid = false;
	/** 首振り動作pointsリスト */
	private LinkedList<Point3dF> neckPoints = new LinkedList<Point3dF>();
	/** necktimer */
	private Timer neckTimer = null;
	/** ネックアクションを検知した時刻 */
	private long neckActionTime = 0;

	/** コンテキスト */
	private Context context;

	/**
	 * The context is kept for GyroHandler.getInstance when monitoring starts. With the default
	 * 1000 ms, stackCount becomes 43.
	 */
	private NeckAction(Context context){
		this.context = context;
		this.setActionDecidedTime(1000);
	}

	/**
	 * The context only matters on the first call, or after remove() clears the instance. Later
	 * calls return the existing object and ignore their argument.
	 */
	public static NeckAction getInstance(Context context){
		if(neckAction == null){
			neckAction = new NeckAction(context);
		}
		return neckAction;
	}

	/**
	 * 首振り動作を判定するのに何秒間の振りが必要かを設定します。
	 *
	 * @param actionDecidedTime 判定するのに必要な秒数（ミリ秒）
	 *
	 */
	public synchronized void setActionDecidedTime(int actionDecidedTime){
		// This is neckRecordInterval * actionDecidedTime / 1000, plus freezeCheck. For example,
		// 1000 ms gives 33 + 10 = 43 points and 2000 ms gives 66 + 10 = 76. The collected points
		// are discarded so the new window starts empty.
		stackCount = (int)(neckRecordInterval / (1000.0f / actionDecidedTime));
		stackCount += freezeCheck;
		neckPoints = new LinkedList<Point3dF>();
	}

	/**
	 * NeckActionListenerを設定します。
	 * @param listener NeckActionListener
	 */
	public void setNeckActionListener(NeckActionListener listener){
		// Setting a listener also starts monitoring, because setNeckActionValid does nothing while
		// the listener is null.
		this.neckActionListener = listener;
		setNeckActionValid(true);
	}

	/**
	 * 首振り動作の判定を行います。
	 * 
	 */
	private synchronized void decideNeckAction() {
		// This runs on the Timer thread every 33 ms, so onSwing is also called from that thread.
		float[] gyroVal = gyroHandler.getGyroValue(true);

		// Readings whose second axis exceeds 65 in magnitude are not recorded at all.
		if(Math.abs(gyroVal[1]) > 65.0f )
			return;
		
		// This keeps a sliding window of at most stackCount points, dropping the oldest first.
		if(neckPoints.size() >= stackCount)
			neckPoints.removeFirst();
			
		neckPoints.add(new Point3dF(gyroVal[0], gyroVal[1], gyroVal[2]));
		
		// 検知直後の1秒間は判定しない
		if (System.currentTimeMillis() - neckActionTime < 1000) return;
		
		// Judging starts once the window holds stackCount - 5 points, which is 38 for the default,
		// and never before it holds the freezeCheck reference points.
		if(neckPoints.size() < Math.max(stackCount - 5, freezeCheck)) return;
		
		// 1.まずはStackCountの上位頻出値を出す。
		// Only the oldest freezeCheck (10) points build the reference. Each x is rounded to the
		// nearest multiple of 10, so 23.0 counts as 20 and 27.0 counts as 30.
		Map<Integer, Integer> valMap = new HashMap<Integer, Integer>();
		for(int n = 0; n < freezeCheck; n++ ) {
			Point3dF item = neckPoints.get(n);
			int roundval = Math.round( item.x / 10 ) * 10;
			if (!valMap.containsKey(roundval)) {
				valMap.put(roundval, 1);
			} else {
				int oldval = valMap.get(roundval);
				valMap.put(roundval, oldval + 1);
			}
		}
		int max = 0;
		int max_key = 0;
		// When counts tie, the winner depends on HashMap iteration order.
		for( Map.Entry<Integer, Integer> e: valMap.entrySet()) {
			if (max < e.getValue()) {
				max = e.getValue();
				max_key = e.getKey();
			}
		}		
		
		// 3個以上の顕著な in toleranceの値がないと抜ける。
		if (max < 3) return;
		
		// 2.本丸ロジック
		// in tolerance, out of tolerance を順にみて、 in-out-in が成立していたらtrue.
		boolean toggle = false;
		// Starting after the reference points, a swing needs a point more than 50 away from
		// max_key, followed later by one within 15 of it.
		for(int n = freezeCheck; n < neckPoints.size(); n++ ) {
			Point3dF item = neckPoints.get(n);
			
			// toggleがfalseの時は、entryをチェックする。
			if (toggle == false) {
				if (Math.abs(max_key - item.x ) > 50.0f) {
					toggle = true;
				}
			} else {
				if (Math.abs(max_key - item.x ) < 15.0f) {
					// 首振り検知完了。
					Logger.d("NeckAction decideNeckAction 検知！");
					
					// リセットする
					neckActionTime = System.currentTimeMillis();
					
					// ここで通知
					NeckActionListener listener = neckActionListener;
					if (listener != null)
						listener.onSwing();

					// The window is not cleared after a detection; the 1-second guard above
					// prevents repeated detections from the same points.
					return;
				}
			}
		}
	}

	/**
	 * 首振り動作の監視をします。
	 * 
	 * @param valid
	 *            trueのとき、首振り動作を監視します。<br>
	 *            falseのとき、首振り動作を監視しません。<br>
	 */
	public void setNeckActionValid(boolean valid) {
		// Without a listener, calls are ignored and the valid flag stays unchanged.
		if (this.neckActionListener == null)
			return;
		
		// Repeating the current state returns early, so the gyro and timer are started or stopped
		// only once.
		if(this.neckActionValid != valid ){
			this.neckActionValid = valid;
		}else{
			return;
		}
		
		gyroHandler = GyroHandler.getInstance(this.context, "NeckAction");
		
		// アクション用ストップwatch生成
		if (valid) {
			gyroHandler.start();
			if (neckTimer == null) {
				Logger.d("necktimer start");
				neckTimer = new Timer();
				// The 33 ms period equals neckRecordInterval, which is what the stackCount formula
				// assumes.
				neckTimer.schedule(new NeckTimer(), 0, neckRecordInterval);
			}
		} else {
			Logger.d("necktimer stop");
			gyroHandler.stop();
			neckTimer.cancel();
			neckTimer.purge();
			neckTimer = null;
		}
	}
	
	/**
	 * Clearing the static instance makes the next getInstance build a fresh object.
	 */
	public void remove() {

		this.setNeckActionValid(false);
	
		neckActionListener = null;
		
		neckAction = null;
	}

	/**
	 * 首振り動作のイベントを監視するTimerTask
	 */
	private class NeckTimer extends TimerTask {
		/**
		 * 首振り動作検知処理を実行します。
		 */
		@Override
		public void run() {
			decideNeckAction();
		}
	}


}
