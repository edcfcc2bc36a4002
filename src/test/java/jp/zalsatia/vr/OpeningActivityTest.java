/*
 * Tests the splash screen. It shows the version, registers with a POST to the init path as its
 * first request, then opens the content list, a saved channel, or whatever a deep link asks for.
 * The deep links use the forms url=, movie_id=, channel_id= and a bare path.
 */
package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OpeningActivityTest extends ScreenTestBase {
	@Test
	public void splashShowsTheManifestsVersion() {
		OpeningActivity splash = Robolectric.buildActivity(OpeningActivity.class).setup().get();
		assertEquals("version 1.0.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void splashRegistersAndOpensTheContentList() {
		// Registration has to come before any list request, so the first request recorded must be
		// the init POST.
		assertShows(launch(null, ContentListActivity.class), "Waterfall", "Rooftop");
		assertTrue(cms.requests().get(0).startsWith("POST /api/v1/app/init"));
	}

	@Test
	public void splashOpensTheSavedChannel() {
		// With a saved list of "" and "11", the splash opens channel 11's contents instead of the
		// full list, so content from other channels, such as Waterfall, is not shown.
		new AppPreference(RuntimeEnvironment.getApplication()).setSharedOpenChannelId(new ArrayList<>(Arrays.asList("", "11")));
		String screen = launch(null, ChannelContentListActivity.class);
		assertShows(screen, "City Walks", "Night Crossing", "Rooftop");
		assertFalse(screen.contains("Waterfall"));
	}

	@Test
	public void urlLinkPlaysTheUrl() {
		// "&mf=2" is read as a separate parameter: the movie format becomes 2 and the movie
		// address stops before it.
		launch("zalsatia.vr://url=" + cms.baseUrl() + "/movie/9.mp4&mf=2", SimplePlayerActivity.class);
		assertEquals(cms.baseUrl() + "/movie/9.mp4", playerData().moviePath);
		assertEquals(2, playerData().movieFormat);
	}

	@Test
	public void urlLinkKeepsTheQueryOfTheMovieAddress() {
		// A "?" query belongs to the movie address and is kept in moviePath.
		launch("zalsatia.vr://url=" + cms.baseUrl() + "/movie/9.mp4?v=2", SimplePlayerActivity.class);
		assertEquals(cms.baseUrl() + "/movie/9.mp4?v=2", playerData().moviePath);
	}

	@Test
	public void movieIdLinkPlaysThatContent() {
		// Only the content id is given, and moviePath becomes that content's url as served by the
		// CMS, here the address ending in /movie/103.mp4.
		launch("zalsatia.vr://movie_id=103", SimplePlayerActivity.class);
		assertEquals("103", playerData().movieId);
		assertEquals(cms.baseUrl() + "/movie/103.mp4", playerData().moviePath);
	}

	@Test
	public void channelIdLinkOpensThatChannel() {
		assertShows(launch("zalsatia.vr://channel_id=10", ChannelContentListActivity.class), "Nature 360", "Forest Morning");
	}

	@Test
	public void barePathLinkPlaysThePath() {
		// A link with no key plays everything after the scheme as a file path.
		launch("zalsatia.vr:///sdcard/Movies/v.mp4", SimplePlayerActivity.class);
		assertEquals("/sdcard/Movies/v.mp4", playerData().moviePath);
	}
}
