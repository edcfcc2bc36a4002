/*
 * Reads the battery level from the sticky battery-changed broadcast, using a context stored once
 * through setContext.
 */
package jp.dalrezo.sdk.player;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import jp.dalrezo.sdk.Logger;

/**
 *バッテリクラス
 */
public class BatterySensor {

    /**
     * Static, so one context serves every caller until setContext replaces it.
     */
    private static Context context;

    public static void setContext(Context c){
        context =c;
    }



    /**
     *バッテリー残量を取得する
     * @return バッテリー残量(level)。コンテキスト未設定時は-1
     */
    public static float getBatteryLevel(){
        // Without a context, -1 is returned and nothing is queried.
        if (context==null) return -1;

        //バッテリー情報のスティッキーインテントを取得する
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver registers nothing and returns the current sticky battery intent.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);


        // 充電状態
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // 電源の接続状態
        int chargePlug= batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // 残量を取得します
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // フル容量を取得します
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The raw EXTRA_LEVEL is returned, not divided by scale: level 50 on a scale of 100
        // returns 50.
        return level;

    }


    private String getTemperature() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        String s = String.valueOf(batteryStatus.getIntExtra(
                BatteryManager.EXTRA_TEMPERATURE, -1));

        Logger.d("onCreate" + " バッテリーテスト");
        return s;
    }

}
