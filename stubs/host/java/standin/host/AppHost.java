/*
 * Stand-in for the phone's launcher: the host's entry point. Runs HostSession under Robolectric
 * through JUnitCore (so the session owns this process's stdin), optionally with a deep-link URI:
 *   java ... standin.host.AppHost [URI]
 * The app's own logging goes to stderr; screens and the prompt go to stdout.
 */
package standin.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.PrintStream;

public class AppHost {
	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("host.uri", args[0]);
		PrintStream out = System.out;
		// keep stdout for the screens: what the app and Robolectric print goes to stderr
		System.setOut(System.err);
		Result result = new JUnitCore().run(HostSession.class);
		for (Failure f : result.getFailures()) {
			out.println("host failed: " + f.getMessage());
			f.getException().printStackTrace();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
