package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import jp.dalrezo.sdk.common.MoviePlayerData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		phone = new Phone();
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
