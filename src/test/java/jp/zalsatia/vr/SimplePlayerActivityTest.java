package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import jp.dalrezo.sdk.common.MoviePlayerData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
}
