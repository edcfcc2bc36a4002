/*
 * Relays its incoming intent to the rights-acquisition screen. When that screen returns, it passes
 * the result to the shared WSDrmUtil facade and asks that object to reopen the file. It depends on
 * WSDrmUtil.getInstance() having been set by a successful init before it starts.
 */
package jp.dalrezo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import jp.co.ixnerex.drm.android.pub.WsdVideoInteraction;
import jp.co.ixnerex.drm.typical.AcquireRightsActivityLv8;

/**
 * 他のActivityからライセンス取得画面を呼び出す場合、このActivityを経由してください。<br>
 */
public class WSDrmLicenseActivity extends Activity {

	/** ライセンス取得要求時のrequest code（onActivityResultのrequestCodeと比較する） */
	public static final int REQUEST_CODE_AcquireRights = 32101;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("WSDrmLicenseActivity Come!!");
		WsdVideoInteraction.OpenParams.standard.renew_allowNonDrmInput(true);
		//ライセンス取得画面を表示する
		Intent intent = getIntent();
		// The incoming intent is reused, so extras written by startParam.putExtra reach the rights
		// screen unchanged.
		intent.setClass(getApplicationContext(), AcquireRightsActivityLv8.class);
		startActivityForResult(intent, REQUEST_CODE_AcquireRights);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("WSDrmLicenseActivity onActivityResult");
		if (requestCode == REQUEST_CODE_AcquireRights) {
			if (!WSDrmUtil.getInstance().getFacade().onAcquireRightsResult(resultCode, data)) {
				Toast.makeText(getApplicationContext(), "認証に失敗しました。", Toast.LENGTH_SHORT).show();
			}
		}
		// retry runs for every result, successful or not, and whatever the request code, before
		// this activity finishes.
		WSDrmUtil.getInstance().retry();
		finish();
	}

}
