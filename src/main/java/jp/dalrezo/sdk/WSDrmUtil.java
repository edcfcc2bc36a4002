/*
 * Sets up DRM playback for one file. init stores the context and callback, opens the file
 * asynchronously through a facade, and publishes itself as the shared instance. The facade reports
 * through MySink: a rights request starts WSDrmLicenseActivity once per init, and that activity
 * later calls retry to reopen the file. A successful check hands a URI string to the callback,
 * while errors and a repeated rights request report the same error code.
 */
package jp.dalrezo.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import jp.co.ixnerex.drm.android.pub.WsdAcquireRightsInteraction;
import jp.co.ixnerex.drm.android.pub.WsdVideoInteraction;

public class WSDrmUtil {

    private String filePath;
    private Context context;
    private WsdVideoInteraction.Facade facade;
    private MySink mySink;
    /**
     * Reset only by init, so retries after the first rights request cannot trigger a second
     * license screen.
     */
    private boolean triedGetLicense;
    private DrmCallback drmCallback;
    private static WSDrmUtil instance;

    public void init(Context context, String filePath, DrmCallback drmCallback) {
        this.context = context;
        this.drmCallback = drmCallback;
        this.filePath = filePath;
        // On a null or empty path, only a toast is shown. instance is not updated, so getInstance
        // keeps returning the earlier object or null.
        if (this.filePath != null && !this.filePath.equals("")) {
            triedGetLicense = false;
            mySink = new MySink();
            facade = WsdVideoInteraction.newFacade(context, mySink);
            WsdVideoInteraction.OpenParams ctrlParams = WsdVideoInteraction.OpenParams.standard.renew_allowNonDrmInput(true);
            //drmファイルを再生処理する
            facade.openAsync(Uri.parse(filePath), ctrlParams);
            // A static field shared with WSDrmLicenseActivity, which reaches this object only
            // through getInstance.
            instance = this;
        } else {
            Toast.makeText(context, "認証に失敗しました。", Toast.LENGTH_SHORT).show();
        }
    }

    public static WSDrmUtil getInstance() {
        return instance;
    }

    /**
     * Replaces the context later used to start the license activity.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void retry() {
        Logger.d("WSDrmUtil retry");
        // Reuses the path and facade from the last successful init, so it requires init to have
        // run first.
        WsdVideoInteraction.OpenParams ctrlParams = WsdVideoInteraction.OpenParams.standard.renew_allowNonDrmInput(true);
        //drmファイルを再生準備するAPI
        facade.openAsync(Uri.parse(filePath), ctrlParams);
    }

    public WsdVideoInteraction.Facade getFacade() {
        return this.facade;
    }



    public interface DrmCallback {

        /**
         * ファイル復号化完了
         * @param metaData 復号化完了後のファイルURI
         */
        void onDecoded(String metaData);

        /**
         * エラーフラグ
         * @param errorCode エラーコード
         */
        void onError(int errorCode);
    }

    public class MySink implements WsdVideoInteraction.Sink {
        @Override
        public void onAcquireRights(WsdAcquireRightsInteraction.StartParam startParam) {
            Logger.d("WSDrmUtil MySink#onAcquireRights:");
            /* ライセンス取得を既に試行済みの場合はエラー */
            if (triedGetLicense) {
                Logger.d("WSDrmUtil drmError");
                drmCallback.onError(600);
                return;
            }
            triedGetLicense = true;
            //ライセンス取得画面への遷移
            Intent intent = new Intent(context, WSDrmLicenseActivity.class);
            // startParam copies its data into the intent as extras, and WSDrmLicenseActivity
            // forwards that intent as it is.
            context.startActivity(startParam.putExtra(intent));
        }

        @Override
        public void onRightsChecked(Uri uri) {
            Logger.d("WSDrmUtil MySink#onRightsChecked:" + uri);
            // Delivers the URI as a string. No other state changes on success.
            drmCallback.onDecoded(uri.toString());
        }

        @Override
        public void onError(Exception e) {
            Logger.w("WSDrmUtil MySink#onError: " + e.getMessage());
            drmCallback.onError(600);
        }
    }

}
