/*
 * The host's session: stands in for a phone with a user at it. Run as a Robolectric test by
 * AppHost (not by surefire): starts the CMS stand-in, launches the app (with the deep link in the
 * system property host.uri, if any), prints each screen and reads typed commands from stdin.
 */
package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import standin.cms.CmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class HostSession {
	static final String HELP = "commands: screen | click ID | row LISTID N [ID] | type ID TEXT | dialog BUTTON"
			+ " | back | open URI | quit";

	// the process's own stdout: AppHost sends System.out to stderr for the app's printing
	private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

	@Test
	public void run() throws Exception {
		CmsStandIn cms = Phone.standIn();
		out.println("CMS stand-in on " + cms.baseUrl() + " (dalrezo.cms, zalsatia.api)");
		Phone phone = new Phone();
		String uri = System.getProperty("host.uri");
		open(phone, uri == null || uri.isEmpty() ? null : uri);
		out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (true) {
			out.print("> ");
			out.flush();
			if ((line = in.readLine()) == null) break;
			line = line.trim();
			if (line.isEmpty()) continue;
			String[] w = line.split("\\s+", 3);
			String cmd = w[0];
			if (cmd.equals("quit") || cmd.equals("exit")) break;
			switch (cmd) {
				case "screen":
					print(phone);
					continue;
				case "click":
					if (w.length < 2) break;
					attempt(phone, () -> phone.click(w[1]));
					print(phone);
					continue;
				case "row":
					if (w.length < 3) break;
					String[] r = w[2].split("\\s+", 2);
					attempt(phone, () -> phone.row(w[1], Integer.parseInt(r[0]), r.length > 1 ? r[1] : null));
					print(phone);
					continue;
				case "type":
					if (w.length < 2) break;
					attempt(phone, () -> phone.type(w[1], w.length > 2 ? w[2] : ""));
					print(phone);
					continue;
				case "dialog":
					if (w.length < 2) break;
					String button = line.substring(line.indexOf(' ') + 1).trim();
					attempt(phone, () -> phone.dialog(button));
					print(phone);
					continue;
				case "back":
					attempt(phone, phone::back);
					print(phone);
					continue;
				case "open":
					if (w.length < 2) break;
					open(phone, w[1]);
					continue;
				default:
			}
			out.println(HELP);
		}
	}

	/** The app's first screen as it comes up, then the screen it settles on. */
	private void open(Phone phone, String uri) {
		attempt(phone, () -> phone.open(uri));
		print(phone);
		attempt(phone, phone::settle);
		print(phone);
	}

	private void attempt(Phone phone, Runnable action) {
		try {
			action.run();
		} catch (RuntimeException e) {
			out.println("!! " + e);
			for (StackTraceElement f : e.getStackTrace()) {
				if (f.getClassName().startsWith("jp.")) {
					out.println("!!   at " + f);
				}
			}
		}
	}

	private void print(Phone phone) {
		for (String e : phone.takeEvents()) out.println("* " + e);
		out.print(phone.screen());
		out.flush();
	}
}
