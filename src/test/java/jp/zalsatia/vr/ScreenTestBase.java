package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import jp.dalrezo.sdk.common.GyroHandler;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.neckaction.NeckAction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.cms.CmsStandIn;
import standin.host.Phone;

/**
 * Screen tests: the app on the host's phone (stubs/host) against the CMS stand-in (stubs/cms).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	protected CmsStandIn cms;
	protected Phone phone;

	@Before
	public void startPhone() {
		cms = Phone.standIn();
		cms.reset();
		// a new app process: the SDK's head tracker and neck action are made again on this phone
		ReflectionHelpers.setStaticField(GyroHandler.class, "headTracker", null);
		ReflectionHelpers.setStaticField(GyroHandler.class, "activeMap", null);
		ReflectionHelpers.setStaticField(NeckAction.class, "neckAction", null);
		phone = new Phone();
	}

	@After
	public void putPhoneAway() {
		phone.close();
		// Nothing in the app releases its player, whose clock thread would run on into the next test.
		Object player = MoviePlayerManager.getVRController(null);
		if (player != null && player.getClass().getSimpleName().equals("MoviePlayerExo")) {
			ReflectionHelpers.callInstanceMethod(player, "release");
		}
	}

	/** Lets the phone run until its screen shows text (at most 10 s) and returns the screen. */
	protected String waitFor(String text) {
		for (int i = 0; i < 100 && !phone.screen().contains(text); i++) phone.pass(100);
		return phone.screen();
	}

	protected String text(int id) {
		return ((TextView) phone.current().findViewById(id)).getText().toString();
	}

	/** Launches the app (with a deep link when uri is given) and returns the screen it settles on. */
	protected String launch(String uri, Class<?> expected) {
		phone.launch(uri);
		return on(expected);
	}

	protected String on(Class<?> expected) {
		assertNotNull("the app closed", phone.current());
		assertEquals(phone.screen(), expected, phone.current().getClass());
		return phone.screen();
	}

	protected MoviePlayerData playerData() {
		return (MoviePlayerData) phone.current().getIntent().getSerializableExtra("playerData");
	}

	protected static void assertShows(String screen, String... texts) {
		for (String t : texts) assertTrue(t + " not in:\n" + screen, screen.contains(t));
	}
}
