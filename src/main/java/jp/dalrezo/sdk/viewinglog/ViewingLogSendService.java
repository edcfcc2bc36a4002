/*
 * Uploads every file in the viewing-log folder and deletes each one whose upload reports
 * completion. Each start command checks the storage permission. With permission, it replaces any
 * running timer with a daemon Timer that fires after one second and then hourly. Each tick posts
 * onMainProcess to mHandler, so sendFiles runs on the thread that built the service. A missing or
 * empty folder cancels the timer and stops the service; without permission nothing is scheduled
 * and START_NOT_STICKY is returned.
 */
package jp.dalrezo.sdk.viewinglog;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ApiAppLogUpload;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.util.ConnectionBase;

public class ViewingLogSendService extends Service {

    private Timer mTimer = null;
    /**
     * Bound to the looper of the thread that constructs the service; Timer ticks come from the
     * timer thread and are handed over through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Only ever turned false, so a permission granted later does not re-enable scheduling for this
     * instance.
     */
    private boolean storagePermission = true;

    @Override
    public void onCreate() {
        Logger.d("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("onStartCommand Received start id " + startId + ": " + intent);


        //ストレージ書き込み許可チェック
        if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            storagePermission = false;
        }

        if(storagePermission){
            // A daemon timer: first run after 1000 ms, then every 3,600,000 ms (one hour). A timer
            // from an earlier start is cancelled first.
            if (mTimer != null) {
                // Cancelling first keeps repeated start commands from leaving several hourly
                // timers running.
                mTimer.cancel();
            }
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mHandler.post( new Runnable() {
                        public void run() {
                            onMainProcess();
                        }
                    });
                }
            }, 1000, 1000 * 60 * 60); //Timerスタート3600秒毎にループ

            // START_STICKY lets the system recreate the service after killing it and call
            // onStartCommand again, with a null intent.
            return START_STICKY; //バックグランドで無限ループ

        }else{
            return START_NOT_STICKY; //バックグランドで一回のみ
        }
    }

    private void onMainProcess(){
        Logger.d("onMainProcess実行!");

        //ログデータ送信処理
        sendFiles();
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy");

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendFiles(){
        String path =  Environment.getExternalStorageDirectory().getPath() + "/" + ViewingLog.SD_FOLDER + "/";
        File[] files =  new File(path).listFiles();
        // フォルダが存在しない場合はファイル数0として扱う
        if (files == null) {
            files = new File[0];
        }

        Logger.d("debug:フォルダ内のファイル数 ："  + files.length);

        if(files.length > 0){

                for(int i = 0; i < files.length; i++){

                    File file = files[i];

                    if(file.isFile()){
                        // Each listener captures its own file, so only a file whose upload
                        // completes is deleted; a failed file stays to be sent again on the next
                        // tick.
                        ApiAppLogUpload logUpload = new ApiAppLogUpload(
                            new ConnectionListener() {
                                @Override
                                public void onCompleted(ConnectionBase.ResultSet rs) {

                                    Logger.i("ViewingLogFile send completed! :" + file.getAbsolutePath());
                                    file.delete();
                                }
                                @Override
                                public void onFailed(ConnectionBase.ResultSet rs) {

                                    Logger.w("ViewingLogFile send failed! :" + file.getAbsolutePath() + " errorCode:" + rs.getResponseCode());
                                }
                            }
                        );

                        logUpload.setData(file);
                        logUpload.execute();

                    }
                }
        }else{
            // フォルダ内のファイル数が０の場合、このサービスを終了する
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            this.stopSelf();
            Logger.d("debug:サービスの停止を実行済");
        }
    }
}
