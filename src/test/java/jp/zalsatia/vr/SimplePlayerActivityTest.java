package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.core.GLView;
import jp.dalrezo.sdk.player.MoviePlayerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class SimplePlayerActivityTest extends ScreenTestBase {
	@Test
	public void thePlayerShowsTheContentsDetailAndCountsALiveView() {
		launch(null, ContentListActivity.class);
		MoviePlayerData data = new MoviePlayerData();
		data.movieId = "104";
		data.playerType = 1;
		data.movieFormat = 1;
		phone.start(new Intent(RuntimeEnvironment.getApplication(), SimplePlayerActivity.class).putExtra("playerData", data));
		assertShows(on(SimplePlayerActivity.class), "\"Harbour Live\"", "Live from the harbour.");
		assertEquals(cms.baseUrl() + "/movie/104.m3u8", playerData().moviePath);
		assertEquals(1, cms.views("104"));
	}

	@Test
	public void withoutPlayerDataThePlayerCloses() {
		phone.start(new Intent(RuntimeEnvironment.getApplication(), SimplePlayerActivity.class));
		assertNull(phone.current());
		assertEquals("動画の再生に失敗しました。(1430)", phone.toast());
	}

	private static GLSurfaceView.Renderer renderer(View view) throws Exception {
		if (view instanceof GLView) {
			Field field = GLView.class.getDeclaredField("renderer");
			field.setAccessible(true);
			return (GLSurfaceView.Renderer) field.get(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GLSurfaceView.Renderer found = renderer(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void phoneStateBroadcastPausesPlayback() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/movie.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		Application app = RuntimeEnvironment.getApplication();
		MoviePlayerData data = new MoviePlayerData();
		data.moviePath = "/sdcard/movie.mp4";
		Intent intent = new Intent(app, SimplePlayerActivity.class).putExtra("playerData", data);
		SimplePlayerActivity activity = Robolectric.buildActivity(SimplePlayerActivity.class, intent).setup().get();
		// Robolectric has no GL thread: draw the first frame by hand, which builds the player.
		GLSurfaceView.Renderer renderer = renderer(activity.getWindow().getDecorView());
		renderer.onSurfaceChanged(null, 1080, 1920);
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		MoviePlayerBase player = MoviePlayerManager.getVRController(null);
		try {
			assertEquals(1, player.getPlayerStatus());

			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, player.getPlayerStatus());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
		} finally {
			// Nothing in the app releases the player, whose clock thread would run on.
			Method release = player.getClass().getMethod("release");
			release.setAccessible(true);
			release.invoke(player);
		}
	}
}
