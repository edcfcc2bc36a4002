/*
 * The host's session: stands in for a phone with a user at it. Run as a Robolectric test by
 * AppHost (not by surefire): starts the CMS stand-in, launches the app (with the deep link in the
 * system property host.uri, if any), prints each screen and reads typed commands from stdin. Between
 * commands the phone runs on in real time.
 */
package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.cms.CmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class HostSession {
	static final String HELP = "commands: screen | click ID | hold ID | swipe ID DX DY | seek ID PROGRESS | row LISTID N [ID]"
			+ " | type ID TEXT | dialog BUTTON | back | open URI | start ACTIVITY | rotate landscape|portrait | call"
			+ " | push KEY=VALUE ... | head YAW[,PITCH] ... | quit";

	// the process's own stdout: AppHost sends System.out to stderr for the app's printing
	private int cmsSeen;
	private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

	@Test
	public void run() throws Exception {
		CmsStandIn cms = Phone.standIn();
		out.println("CMS stand-in on " + cms.baseUrl() + " (dalrezo.cms, zalsatia.api)");
		Phone phone = new Phone();
		String uri = System.getProperty("host.uri");
		open(phone, uri == null || uri.isEmpty() ? null : uri);
		out.println(HELP);
		// The lines come in on a thread of their own, so that between them the phone runs on.
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				for (String l; (l = in.readLine()) != null; ) lines.add(l);
			} catch (IOException e) {
				// no more input
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		String line;
		while (true) {
			out.print("> ");
			out.flush();
			while ((line = lines.poll(15, TimeUnit.MILLISECONDS)) == null) attempt(phone, phone::tick);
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
				case "hold":
					if (w.length < 2) break;
					attempt(phone, () -> phone.hold(w[1]));
					print(phone);
					continue;
				case "swipe":
				case "seek":
					if (w.length < 3) break;
					String[] n = w[2].split("\\s+");
					if (cmd.equals("seek")) {
						attempt(phone, () -> phone.seek(w[1], Integer.parseInt(n[0])));
					} else {
						if (n.length < 2) break;
						attempt(phone, () -> phone.swipe(w[1], Float.parseFloat(n[0]), Float.parseFloat(n[1])));
					}
					print(phone);
					continue;
				case "rotate":
					if (w.length < 2 || !w[1].matches("landscape|portrait")) break;
					attempt(phone, () -> phone.rotate(w[1].equals("landscape")));
					print(phone);
					continue;
				case "call":
					attempt(phone, phone::call);
					print(phone);
					continue;
				case "push":
					Map<String, String> data = new LinkedHashMap<>();
					for (String pair : line.substring(4).trim().split("\\s+")) {
						if (pair.contains("=")) data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
					}
					attempt(phone, () -> phone.push(data));
					print(phone);
					continue;
				case "start":
					if (w.length < 2) break;
					attempt(phone, () -> phone.startActivity(w[1]));
					print(phone);
					continue;
				case "head":
					if (w.length < 2) break;
					String[] turns = line.substring(4).trim().split("\\s+");
					attempt(phone, () -> {
						float[][] angles = new float[turns.length][];
						for (int i = 0; i < turns.length; i++) {
							String[] a = turns[i].split(",");
							angles[i] = new float[] {Float.parseFloat(a[0]), a.length > 1 ? Float.parseFloat(a[1]) : 0};
						}
						phone.head(angles);
					});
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
		String screen = phone.screen();
		for (String e : phone.takeEvents()) out.println("* " + e);
		// what the app sent to the CMS and external API stand-in (taps, views, logs)
		List<String> requests = Phone.standIn().requests();
		for (String r : requests.subList(Math.min(cmsSeen, requests.size()), requests.size())) {
			if (!r.startsWith("GET ")) out.println("* the CMS stand-in got " + r);
		}
		cmsSeen = requests.size();
		out.print(screen);
		out.flush();
	}
}
