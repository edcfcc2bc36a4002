/*
 * Opens the locked channel 12 through a deep link, fills in the address and passcode fields, and
 * sends them. The tests check the unlock (which also holds for a later launch), the error dialog
 * for a wrong passcode, and the toast for an empty one, which sends no login request.
 */
package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PassCodeFragmentTest extends ScreenTestBase {
	private void enter(String address, String passcode) {
		// The locked channel shows the passcode_sender button. Once the channel is unlocked, the
		// button is no longer on the screen.
		assertShows(launch("zalsatia.vr://channel_id=12", ChannelContentListActivity.class), "Members Only", "passcode_sender");
		phone.type("address_editText", address);
		phone.type("passcode_editText", passcode);
		phone.click("passcode_sender");
	}

	@Test
	public void theChannelsPasscodeUnlocksIt() {
		enter("viewer@example.com", "1234");
		String screen = on(ChannelContentListActivity.class);
		assertFalse(screen, screen.contains("passcode_sender"));
		// the grant stays with this device: the channel opens unlocked next time
		screen = launch("zalsatia.vr://channel_id=12", ChannelContentListActivity.class);
		assertFalse(screen, screen.contains("passcode_sender"));
	}

	@Test
	public void aWrongPasscodeIsRefused() {
		enter("guest@example.com", "0000");
		assertShows(phone.screen(), "ログインエラー", "パスワードが違います。", "passcode_sender");
	}

	@Test
	public void anEmptyPasscodeIsNotSent() {
		enter("viewer@example.com", "");
		// The empty passcode is caught in the app: only the toast appears, and no request
		// containing /login reaches the CMS.
		assertEquals("パスワード入力方法が不正です", phone.toast());
		assertFalse(cms.requests().toString().contains("/login"));
	}
}
