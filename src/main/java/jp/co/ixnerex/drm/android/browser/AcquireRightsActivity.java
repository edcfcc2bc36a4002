/*
 * Hosts the rights-issuer page in a WebView and turns a download of a rights object into an
 * asynchronous rights acquisition whose outcome becomes the activity result. onCreate loads
 * StartParam.rightsIssuer into a hidden WebView, and onPostCreate posts a progress dialog. Page
 * loads swap that dialog for a page-loading dialog, which is removed when a page finishes. A
 * rights-type download starts AcquireRightsResultTask, which sets ACQUIRED or REJECTED and
 * finishes; leaving by back or by cancelling the page dialog gives ESCAPING. The destroyed flag,
 * set in onDestroy, stops dialog work that arrives later.
 */
package jp.co.ixnerex.drm.android.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.ixnerex.drm.android.AcquireRightsAsyncTask;
import jp.co.ixnerex.drm.android.AcquireRightsTask;
import jp.co.ixnerex.drm.android.AcquireRightsTask.Entry;
import jp.co.ixnerex.drm.android.pub.WsdAcquireRightsInteraction.ResultCode;
import jp.co.ixnerex.drm.android.pub.WsdAcquireRightsInteraction.StartParam;
import jp.co.ixnerex.toolbox.util.TbLog;
import jp.co.ixnerex.toolbox.webkit.TbWebView;
import jp.co.ixnerex.toolbox.webkit.ZoomWebView;

/**
 * 権利取得画面を表示するアクティビティ
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class AcquireRightsActivity extends Activity {
    /** ライセンス発行中ダイアログID */
    protected static final int IDP_ACQUIRING_RIGHTS = 4321201;

    /** 画面読み込み中ダイアログID */
    protected static final int IDP_ACQUIRING_WEB_PAGE = 4321202;

    // 権利取得画面の表示
    private WebView webView;

    /**
     * Bound to the thread that runs onCreate, so posted dialog runnables execute there after the
     * current callback returns.
     */
    Handler handler;
    private StartParam startParam;
    /**
     * Newest started task; AcquireRightsResultTask compares itself with this reference, so
     * replacing or clearing it makes an older task's result be ignored.
     */
    AcquireRightsAsyncTask acquireTask;
    /**
     * Same key for onSaveInstanceState and onRestoreInstanceState; both must use it for the saved
     * WebView state to be found.
     */
    private final String webViewStateKey = "webViewState";
    /**
     * Set only in onDestroy and checked before dialog work and task start, since posted runnables
     * and WebView callbacks can still run afterwards.
     */
    boolean destroyed = false;

    /**
     * Back first walks the WebView history; only when there is no earlier page does it end the
     * activity with ESCAPING.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        setResult(ResultCode.ESCAPING.toInt());
        finish();
    }

    final TbLog log = TbLog.from(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.member();

        super.onCreate(savedInstanceState);

        handler = new Handler();
        startParam = StartParam.from(getIntent());

        // 権利取得画面の表示
        webView = setupWebView();
        setContentView(webView);
        webView.loadUrl(startParam.rightsIssuer);
    }

    /**
     * Looks up the message by resource name at runtime; getIdentifier gives 0 for a missing name,
     * so an unknown ID or a missing resource yields an empty message instead of an exception.
     */
    protected String getProgressDialogMessage(int id) {

        String resource=null;
        switch(id) {
            case IDP_ACQUIRING_RIGHTS:
                resource = "wsdrm_browser_acquiring_rights";
                break;

            case IDP_ACQUIRING_WEB_PAGE:
                resource = "wsdrm_browser_acquiring_web_page";
                break;
        }

        String message="";
        if(resource!=null) {
            int strId = getResources().getIdentifier(resource, "string", getPackageName());
            if(strId!=0) {
                message = getString(strId);
            }
        }

        return message;
    }

    /**
     * 権利取得アクティビティ生成時に呼び出されるメソッド
     * ここで権利取得画面のWebViewの初期化を行う
     */
    protected WebView setupWebView() {
        // Leaves the view GONE so nothing shows until onPageFinished makes it visible; the rights
        // server sees the platform user agent extended by AcquireRightsTask.appendUserAgent.
        WebView view = new ZoomWebView(this);

        // ユーザーエージェントの設定
        WebSettings settings = view.getSettings();
        String userAgent = AcquireRightsTask.appendUserAgent(this, settings.getUserAgentString());
        settings.setUserAgentString(userAgent);
        log.v("UserAgentString: " + userAgent);

        // スクロールバーのスタイル設定
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // WebView初期化
        view.setWebViewClient(new InnerWebViewClient());
        view.setDownloadListener(new InnerDownloadListener());

        // Java Scriptの有効化
        view.getSettings().setJavaScriptEnabled(true);

        // 読み込み完了まで非表示
        view.setVisibility(View.GONE);

        return view;
    }

    /**
     * Only a rights-object MIME type starts acquisition; any other download starts nothing and
     * just removes the rights dialog.
     */
    protected class InnerDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            log.v("onDownloadStart: mimetype=" + mimetype);

            if (destroyed) {
                log.v("skip task starting (destroyed = true)");
                return;
            }

            // MimeTypeが権利オブジェクトならば
            if (AcquireRightsTask.isMimetypeWsdrmRights(mimetype)) {
                // 権利取得を実行(非同期)
                acquireTask = new AcquireRightsResultTask(AcquireRightsActivity.this, getApplicationContext());
                log.v("starting task.");
                // Entry pairs the content URI from the start parameters with the download URL; a
                // second rights download replaces acquireTask, so only the newest task can finish
                // the activity.
                acquireTask.execute(new Entry(startParam.contentUri, url));
            }
            else if(!destroyed) {
                handler.post(new RemoveDialogRunnable(AcquireRightsActivity.this));
            }
        }
    }

    @Override
    protected void onDestroy() {
        log.member();

        destroyed = true;
        // Cancels without interrupting and clears acquireTask, so a later result fails the
        // identity check in AcquireRightsResultTask and neither sets a result nor finishes.
        if (acquireTask != null) {
            acquireTask.cancel(false);
            acquireTask = null;
        }

        ZoomWebView.onDestroyActivity(webView);

        super.onDestroy();
    }

    /** handlerにダイアログ起動スレッドを登録する */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        log.member();

        super.onPostCreate(savedInstanceState);

        // Posted rather than shown directly so it runs after this callback; ShowDialogRunnable
        // rechecks destroyed when it runs.
        if(!destroyed) {
            handler.post(new ShowDialogRunnable(this));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id){
        ProgressDialog dialog;

        switch(id) {
            case IDP_ACQUIRING_RIGHTS:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getProgressDialogMessage(id));
                return dialog;

            case IDP_ACQUIRING_WEB_PAGE:
                dialog =new ProgressDialog(this);
                dialog.setMessage(getProgressDialogMessage(id));
                // Only the page-loading dialog gets this listener, so cancelling it is the way out
                // while a page loads.
                dialog.setOnCancelListener(new CancelDialogListener(this));
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /* ダイアログキャンセルリスナ */
    public class CancelDialogListener implements OnCancelListener{
        private AcquireRightsActivity act;

        public CancelDialogListener(AcquireRightsActivity act) {
            this.act = act;
        }

        /**
         * Cancels any task with interruption allowed, then closes with ESCAPING whether or not a
         * task existed.
         */
        public void onCancel(DialogInterface dialog) {
            // タスクが生成済みであれば取消指示
            if(act.acquireTask!=null) {
                act.acquireTask.cancel(true);
            }

            // 結果を設定して閉じる
            setResult(ResultCode.ESCAPING.toInt());
            finish();
        }
    }

    /** webViewの復元 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TbWebView.restoreInstanceState(webView, savedInstanceState, webViewStateKey);
    }

    /** webViewの保存 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ActivityのsaveInstanceStateでwebViewのキーに対応する値を保存する
        TbWebView.saveInstanceState(webView, outState, webViewStateKey);

        super.onSaveInstanceState(outState);
    }

    /**
     * Each page start replaces the rights dialog with the page-loading dialog; each finish reveals
     * the WebView and removes that dialog.
     */
    public class InnerWebViewClient extends WebViewClient {

        protected InnerWebViewClient() {
        }

        /** ページ読み込み中ダイアログ表示 */
        @Override
        public void onPageStarted(WebView view, String url,
                Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            log.v("WebViewClient.onPageStarted: " + url);

            if (!destroyed) {
                removeDialog(IDP_ACQUIRING_RIGHTS);
                showDialog(IDP_ACQUIRING_WEB_PAGE);
            }
        }

        /** ページ読み込み完了でWebView表示 */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            log.v("WebViewClient.onPageFinished: " + url);

            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();

            if (!destroyed) {
                // ダイアログ削除
                removeDialog(IDP_ACQUIRING_WEB_PAGE);
            }
        }

        /** エラーを素通し */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Errors are only logged; no dialog or result is changed here.
            super.onReceivedError(view, errorCode, description, failingUrl);
            log.v("WebViewClient.onReceivedError: " + failingUrl);
        }
    }

}
