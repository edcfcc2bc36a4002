/*
 * Drives the app through the phone helper: launching, tapping list rows and menu icons, and
 * turning the head on the VR screen. Each test checks the screen dump and the requests the CMS
 * saw.
 */
package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The content list, the channel list, the menu, the info screen and the VR screen. */
public class ListScreensTest extends ScreenTestBase {
	@Test
	public void contentRowsShowAndATapPlaysTheContent() {
		// Row 2 of the list shows a title and a duration of "01:35". Tapping that row's title
		// opens the player with movie id "103".
		assertShows(launch(null, ContentListActivity.class), "row 2: ", "\"Night Crossing\"", "\"01:35\"");
		phone.row("listView", 2, "contentTitle");
		on(SimplePlayerActivity.class);
		assertEquals("103", playerData().movieId);
	}

	@Test
	public void aChannelRowOpensItsContents() {
		launch(null, ContentListActivity.class);
		phone.click("icon_channel");
		assertShows(on(ChannelListActivity.class), "Nature 360", "City Walks", "Members Only");
		// Row 1 is channel 11. Opening it must request the first page of contents with
		// channelid=11.
		phone.row("listView", 1, "channelTitle");
		assertShows(on(ChannelContentListActivity.class), "City Walks", "Harbour Live", "Rooftop");
		assertTrue(cms.requests().contains("GET /api/v1/app/content/list?start=0&channelid=11"));
	}

	@Test
	public void theMenuOpensEachScreen() {
		launch(null, ContentListActivity.class);
		phone.click("icon_channel");
		on(ChannelListActivity.class);
		phone.click("icon_account");
		on(InfoActivity.class);
		phone.click("icon_home");
		assertShows(on(ContentListActivity.class), "Waterfall");
	}

	@Test
	public void infoLinksOpenTheBrowser() {
		phone.start(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class));
		phone.click("whatDalrezo");
		phone.click("privacyPolicy");
		List<Intent> sent = phone.outside();
		assertEquals(Intent.ACTION_VIEW, sent.get(0).getAction());
		assertEquals("https://www.streamapp.example/", sent.get(0).getDataString());
		assertEquals("https://www.streamapp.example/privacy.html", sent.get(1).getDataString());
		on(InfoActivity.class);
	}

	@Test
	public void aGazedPanelOfTheVrScreenPlaysAndASwingShowsTheControls() {
		launch(null, ContentListActivity.class);
		phone.startActivity(".VrActivity");
		phone.click("skip");
		// By this point the first page of the content list (start=0) is expected to have been
		// requested exactly twice.
		assertEquals(2, cms.requests().stream().filter(r -> r.startsWith("GET /api/v1/app/content/list?start=0")).count());
		assertShows(phone.screen(), "GLModelFocusRect at yaw 23, pitch -0");
		// Turning the head to the focus rect's yaw of 23 plays that panel all around, and the rect
		// is gone. After 1.5 s, a swing to yaw 83 and back to 23 brings the rect back.
		phone.head(new float[][] {{23, 0}});
		String playing = waitFor("GLModelMovieNormal");
		assertShows(playing, "GLModelMovieNormal all around");
		assertTrue(playing, !playing.contains("GLModelFocusRect"));

		phone.pass(1500);
		phone.head(new float[][] {{83, 0}, {23, 0}});
		assertShows(phone.screen(), "GLModelFocusRect");
	}
}
