/*
 * Tests SimplePlayerActivity. It loads a content's detail and counts a view, closes with error
 * 1430 when no player data is given, and handles play, seek, pause and the end of a movie with a
 * log upload. A call pauses it, live tap and hold work in landscape, and the unsupported-device
 * dialog survives rotation.
 */
package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

public class SimplePlayerActivityTest extends ScreenTestBase {
	@Test
	public void thePlayerShowsTheContentsDetailAndCountsALiveView() {
		launch(null, ContentListActivity.class);
		MoviePlayerData data = new MoviePlayerData();
		data.movieId = "104";
		data.playerType = 1;
		data.movieFormat = 1;
		// Only the id, player type 1 and format 1 are given. The player fetches the detail, fills
		// moviePath with content 104's m3u8 address and counts one view for "104".
		phone.start(new Intent(RuntimeEnvironment.getApplication(), SimplePlayerActivity.class).putExtra("playerData", data));
		assertShows(on(SimplePlayerActivity.class), "\"Harbour Live\"", "Live from the harbour.");
		assertEquals(cms.baseUrl() + "/movie/104.m3u8", playerData().moviePath);
		assertEquals(1, cms.views("104"));
	}

	@Test
	public void withoutPlayerDataThePlayerCloses() {
		phone.start(new Intent(RuntimeEnvironment.getApplication(), SimplePlayerActivity.class));
		// A null current activity means the player finished itself.
		assertNull(phone.current());
		assertEquals("動画の再生に失敗しました。(1430)", phone.toast());
	}

	@Test
	public void aContentFromTheListPlaysSeeksPausesAndClosesAtItsEnd() {
		launch(null, ContentListActivity.class);
		phone.row("listView", 0, "thumbnail");
		// Row 0 lasts "03:04", that is 184 s. A seek to 120000 ms shows "02:0x" on the left, and a
		// seek to 183500 ms, half a second before the end, closes the player back to the list
		// within 1.5 s.
		assertShows(on(SimplePlayerActivity.class), "textTime_right TextView \"03:04\"", "btnPause");
		String started = text(R.id.textTime_left);
		phone.pass(1500);
		assertNotEquals(started, text(R.id.textTime_left));

		phone.seek("seekBar", 120000);
		assertTrue(text(R.id.textTime_left), text(R.id.textTime_left).startsWith("02:0"));
		phone.click("btnPause");
		String paused = text(R.id.textTime_left);
		phone.pass(1500);
		assertEquals(paused, text(R.id.textTime_left));
		assertShows(phone.screen(), "btnPlay");

		phone.click("btnPlay");
		phone.seek("seekBar", 183500);
		phone.pass(1500);
		on(ContentListActivity.class);
		// the viewing log goes up a second after the player stops
		for (int i = 0; i < 50 && !cms.requests().contains("POST /api/v1/app/log/upload"); i++) phone.pass(200);
		assertTrue(phone.takeEvents() + " " + cms.requests(), cms.requests().contains("POST /api/v1/app/log/upload"));
	}

	@Test
	public void aCallPausesThePlayingVideo() {
		launch(null, ContentListActivity.class);
		phone.row("listView", 0, "thumbnail");
		assertShows(on(SimplePlayerActivity.class), "btnPause");
		phone.call();
		assertShows(phone.screen(), "btnPlay");
		// After the call the screen shows btnPlay and the player's status reads 2.
		assertEquals(2, MoviePlayerManager.getVRController(null).getPlayerStatus());
	}

	@Test
	public void inLandscapeALiveTapAreaCountsTapsAndAHoldGoesToTheNextCamera() {
		launch(null, ContentListActivity.class);
		// Row 6 is content 111. In landscape, a click on the tap area posts one /tap, and holding
		// the area moves to Camera 2, which counts one view for content 121.
		phone.row("listView", 6, "thumbnail");
		assertEquals(1, cms.views("111"));
		phone.rotate(true);
		assertShows(on(SimplePlayerActivity.class), "tapArea_landscape");
		assertEquals("Festival Stage: Camera 1", text(R.id.title_landscape));
		phone.click("tapArea_landscape");
		assertEquals(1, cms.requests().stream().filter(r -> r.equals("POST /tap")).count());
		phone.hold("tapArea_landscape");
		assertEquals("Festival Stage: Camera 2", text(R.id.title_landscape));
		assertEquals(1, cms.views("121"));
	}

	@Test
	public void holdingTheTapAreaOfALiveLinkWithoutAContentIdKeepsItPlaying() {
		launch("zalsatia.vr://url=" + cms.baseUrl() + "/movie/104.m3u8", SimplePlayerActivity.class);
		phone.rotate(true);
		assertShows(waitFor("tapArea_landscape"), "tapArea_landscape");
		phone.hold("tapArea_landscape");
		// With no content id to move to, holding the tap area leaves the player's status at 1.
		assertEquals(1, MoviePlayerManager.getVRController(null).getPlayerStatus());
	}

	@Test
	public void onAnUnsupportedDeviceTheErrorDialogOutlivesARotation() {
		// The model is set to "302SH" before the player starts with player type 2. The error
		// dialog that appears must still be there after the rotation.
		ShadowBuild.setModel("302SH");
		MoviePlayerData data = new MoviePlayerData();
		data.playerType = 2;
		phone.start(new Intent(RuntimeEnvironment.getApplication(), SimplePlayerActivity.class).putExtra("playerData", data));
		phone.rotate(true);
		on(SimplePlayerActivity.class);
		assertNotNull(phone.dialog());
	}
}
