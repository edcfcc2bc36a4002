/*
 * Shared base for the list screens. It holds navigation helpers that start other activities and an
 * API error handler that shows a Toast or a dialog. onCreate stores self so that the anonymous
 * Runnables can reach the activity. startPlayerActivity shows progressBar on the UI thread when a
 * subclass has set it, packs the Content's fields into a MoviePlayerData and opens
 * SimplePlayerActivity with it. goVRMode starts its activity from the application context and
 * passes FLAG_ACTIVITY_NEW_TASK.
 */
package jp.zalsatia.vr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.common.MoviePlayerData;

import org.json.JSONException;
import org.json.JSONObject;

/**
	 * リスト画面用のベースとなるクラス
	 *
	 */
	public class BaseActivity extends Activity {
		
		/**
		 * Static, so all subclasses share the one value and it outlives any single activity.
		 */
		protected static Content contentForLogin;
		protected BaseActivity self;
		/**
		 * May stay null; startPlayerActivity only shows it when a subclass has assigned it, and
		 * nothing here hides it again.
		 */
		protected ProgressBar progressBar;
		
		@Override
		protected void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			self = this;
		}
		
		/**
		 * ホーム画面に戻る
		 */
		public void goHome() {
			Intent intent = new Intent(getApplicationContext(), ContentListActivity.class);
			// CLEAR_TOP finishes the activities above an existing ContentListActivity in the task
			// and brings that activity forward.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		/**
		 * 再生画面へ遷移
		 * @param content
		 */
		public void goPlayer(final Content content) {
			Logger.d("BaseActivity goPlayer");
			startPlayerActivity(content);
		}
		
		/**
		 * コンテンツ一覧画面へ遷移
		 * @param id
		 */
		public void goChannelContentsList(String id) {
			Intent intent = new Intent(getApplicationContext(), ChannelContentListActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(ChannelContentListActivity.INTENT_CHANNELID_NAME, id);
			startActivity(intent);
		}
		
		/**
		 * チャンネル一覧画面へ戻る
		 */
		public void goChannelList() {
			Intent intent = new Intent(getApplicationContext(), ChannelListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		/**
		 * 指定したコンテンツのプレイヤー画面を開く
		 * コンテンツ情報を次画面へ渡す
		 * @param content
		 */
		protected void startPlayerActivity(final Content content) {
			
			//
			// プログレス表示
			//
			self.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}
			});
			
			// Passed below as an Intent extra, so every field set here must survive the extra's
			// serialization.
			MoviePlayerData playerData = new MoviePlayerData();
			playerData.movieId = content.getId();
			playerData.moviePath = content.getMoviePath();
			playerData.movieFormat = content.getMovieFormat();
			playerData.playerType = content.getPlayerType();
			playerData.fishEyeFov = content.getFishEyeFov();
			
			Intent intent = new Intent(getApplicationContext(), SimplePlayerActivity.class);
			intent.putExtra(SimplePlayerActivity.INTENT_PLAYERDATA_NAME, playerData);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		/**
		 * VRモード起動
		 */
		protected void goVRMode() {
			Intent intent = new Intent(getApplicationContext(), VrActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A context that is not an activity can start an activity only with
			// FLAG_ACTIVITY_NEW_TASK, which is why that flag is set above.
			getApplicationContext().startActivity(intent);
		}

		/**
		 * API接続時に失敗した場合に呼び出される
		 */
		protected void apiError(JSONObject jobject) {
			// エラー処理
			
			self.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// 1520 is the fallback when "code" is missing or not an int; the JSONException
					// is ignored and the server-error toast is shown.
					int errorCode = 1520;
					try {
						errorCode = jobject.getInt("code");
					} catch (JSONException e) {
					}
					
					String mess = "管理サーバーへの接続に失敗しました(" + errorCode + ")";
					String message = "";
					int duration = Toast.LENGTH_LONG;
					switch (errorCode) {
					case 1510:
						message = "システムエラーが発生しました(" + errorCode + ")";
						Toast.makeText(getApplicationContext(), message, duration).show();
						break;
					case 1520: // Get_Channel_List_Responce
						message = "管理サーバーでエラーが発生しました(" + errorCode + ")";
						Toast.makeText(getApplicationContext(), message, duration).show();
						break;
					case 1300:
						// Only 1300 shows a dialog instead of a Toast, and it passes true as the
						// last argument.
						Util.showSetErrorDialog(
								self,
								"接続エラー",
								"管理サーバーへの接続に失敗しました。アプリを終了します。",
								true
						);
						break;
					case 1410: // Auth_Responce
						message = "管理サーバーへの接続に失敗しました(" + errorCode + ")";
						Toast.makeText(getApplicationContext(), message, duration).show();
						break;
					default:
						// Any other code, 1510 included, shows the same system-error text with the
						// code appended.
						message = "システムエラーが発生しました(" + errorCode + ")";
						Toast.makeText(getApplicationContext(), message, duration).show();
						break;
					}
					
					
				}
			});
			
		}
		
	}
