/*
 * Stand-in for the phone that runs the app: under Robolectric it launches the app's activities
 * as the system would (Robolectric only records startActivity), grants the permissions a user
 * grants on the dialogs, runs the main looper until the network answers have landed, and tells
 * the screen as text. Used by the host (HostSession) and by the screen tests.
 */
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import standin.cms.CmsStandIn;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
	private static CmsStandIn shared;

	/**
	 * The CMS stand-in of this class loader, started once. It listens where the app's settings
	 * (dalrezo.cms, zalsatia.api: the pom sets them for the tests, before any class reads them)
	 * point, or on a free port that it then points them at.
	 */
	public static synchronized CmsStandIn standIn() {
		if (shared == null) {
			String set = System.getProperty("dalrezo.cms", "");
			int port = set.startsWith(LOCAL) ? Integer.parseInt(set.substring(LOCAL.length())) : 0;
			try {
				shared = new CmsStandIn(CmsStandIn.defaultDataDir(), new File("target/cms-logs")).start(port);
			} catch (IOException e) {
				throw new IllegalStateException("CMS stand-in could not listen on " + set, e);
			}
			shared.pointAppHere();
			// As on Android, URLConnection.getContent gives an image's bytes as an InputStream (the
			// JVM's own handler would give an AWT image source).
			URLConnection.setContentHandlerFactory(mime -> !mime.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		}
		return shared;
	}

	private static final String LOCAL = "http://127.0.0.1:";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new IdentityHashMap<>();
	private final List<String> events = new ArrayList<>();
	private final List<Intent> outside = new ArrayList<>();
	private Toast toastShown;

	/** Starts the launcher activity, or the one that takes the deep link when uri is given, and settles. */
	public Activity launch(String uri) {
		open(uri);
		settle();
		return current();
	}

	/** As launch, but returns as soon as the first screen is up, before the looper runs. */
	public Activity open(String uri) {
		Intent intent;
		if (uri == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		}
		if (!startInside(intent)) throw new IllegalStateException("nothing in the app takes " + intent);
		return current();
	}

	/** Starts the app's activity that the intent names (as another app would) and settles. */
	public Activity start(Intent intent) {
		if (!startInside(intent)) throw new IllegalStateException("nothing in the app takes " + intent);
		settle();
		return current();
	}

	/** Runs the main looper, answers permission requests, starts and ends activities, until quiet. */
	public void settle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 12 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean moved = answerPermissions() | startRequested() | removeFinished();
			if (moved || workersBusy()) {
				quiet = 0;
				sleep(15);
			} else {
				quiet++;
				sleep(5);
			}
		}
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The dialog on screen, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** Text of the last toast, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Intents the app sent to other apps (a browser, ...), oldest first. */
	public List<Intent> outside() {
		return new ArrayList<>(outside);
	}

	/** What happened since the last call (activities started and ended, grants, outside intents). */
	public List<String> takeEvents() {
		List<String> e = new ArrayList<>(events);
		events.clear();
		return e;
	}

	public void click(String id) {
		View v = find(id);
		if (v == null) throw new IllegalArgumentException("no view on screen with id " + id);
		v.performClick();
		settle();
	}

	/** Taps row n of list listId: the view childId in it, else its first clickable view, else the row. */
	public void row(String listId, int n, String childId) {
		View v = find(listId);
		if (!(v instanceof AdapterView)) throw new IllegalArgumentException("no list on screen with id " + listId);
		AdapterView<?> list = (AdapterView<?>) v;
		if (list.getAdapter() == null || n < 0 || n >= list.getAdapter().getCount()) {
			throw new IllegalArgumentException("list " + listId + " has no row " + n);
		}
		View row = rowView(list, n);
		View target = childId == null ? firstClickable(row) : findIn(row, childId);
		if (childId != null && target == null) throw new IllegalArgumentException("row has no view " + childId);
		if (target != null) {
			target.performClick();
		} else {
			list.performItemClick(row, n, list.getAdapter().getItemId(n));
		}
		settle();
	}

	public void type(String id, String text) {
		View v = find(id);
		if (!(v instanceof TextView)) throw new IllegalArgumentException("no text field on screen with id " + id);
		((TextView) v).setText(text);
		settle();
	}

	/** Presses a button of the open dialog: its text, or positive / negative / neutral. */
	public void dialog(String button) {
		Dialog d = dialog();
		if (d == null) throw new IllegalStateException("no dialog open");
		String b = button.toLowerCase();
		int which = b.equals("positive") ? android.R.id.button1 : b.equals("negative") ? android.R.id.button2
				: b.equals("neutral") ? android.R.id.button3 : 0;
		View target = null;
		for (View v : shownViews(d.getWindow().getDecorView())) {
			if (v instanceof Button && (v.getId() == which && which != 0
					|| ((Button) v).getText().toString().equalsIgnoreCase(button))) {
				target = v;
				break;
			}
		}
		if (target == null) throw new IllegalArgumentException("the dialog has no button " + button);
		target.performClick();
		settle();
	}

	public void back() {
		Activity a = current();
		if (a == null) throw new IllegalStateException("no activity");
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
		} else {
			a.onBackPressed();
		}
		settle();
	}

	/** The screen as text: activity, visible views, list rows, dialog, last toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity a = current();
		sb.append("== ").append(a == null ? "(no activity: the app is closed)" : a.getClass().getSimpleName()).append(" ==\n");
		if (a != null) describe(a.getWindow().getDecorView(), sb, "");
		Dialog d = dialog();
		if (d != null) {
			sb.append("-- dialog --\n");
			describe(d.getWindow().getDecorView(), sb, "");
		}
		Toast t = ShadowToast.getLatestToast();
		if (t != null) {
			sb.append(t == toastShown ? "last toast: " : "toast: ").append('"').append(toast()).append("\"\n");
			toastShown = t;
		}
		return sb.toString();
	}

	// ---- activities

	private boolean startInside(Intent intent) {
		Class<? extends Activity> cls = activityFor(intent);
		if (cls == null) return false;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i) end(stack.remove(stack.size() - 1), "cleared");
					break;
				}
			}
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		events.add("started " + cls.getSimpleName() + extras(intent));
		c.setup();
		if (below != null && !below.get().isFinishing()) below.stop();
		return true;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityFor(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			List<ResolveInfo> r = app.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo ri : r) {
				ActivityInfo ai = ri.activityInfo;
				if (ai != null && app.getPackageName().equals(ai.packageName)) {
					cn = new ComponentName(ai.packageName, ai.name);
					break;
				}
			}
		}
		if (cn == null || !app.getPackageName().equals(cn.getPackageName())) return null;
		try {
			return (Class<? extends Activity>) Class.forName(cn.getClassName(), true, app.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private boolean startRequested() {
		boolean moved = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			moved = true;
			// the system's permission dialog: answered in answerPermissions
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) continue;
			if (!startInside(i)) {
				outside.add(i);
				events.add("sent outside the app: " + i.getAction() + (i.getData() == null ? "" : " " + i.getData())
						+ (i.getComponent() == null ? "" : " " + i.getComponent().flattenToShortString()));
			}
		}
		return moved;
	}

	private boolean removeFinished() {
		boolean moved = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				boolean top = i == stack.size() - 1;
				end(stack.remove(i), "finished");
				moved = true;
				if (top && !stack.isEmpty()) {
					ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
					if (!c.get().isFinishing()) {
						c.restart().resume();
						events.add("back to " + c.get().getClass().getSimpleName());
					}
				}
			}
		}
		return moved;
	}

	private void end(ActivityController<? extends Activity> c, String how) {
		Activity a = c.get();
		events.add(how + " " + a.getClass().getSimpleName());
		answered.remove(a);
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			events.add(a.getClass().getSimpleName() + " failed to close: " + e);
		}
	}

	private boolean answerPermissions() {
		boolean moved = false;
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			Activity a = c.get();
			ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
			if (r == null || answered.get(a) == r) continue;
			answered.put(a, r);
			shadowOf(app).grantPermissions(r.requestedPermissions);
			events.add("granted " + String.join(", ", r.requestedPermissions));
			// the answer comes back as the system's dialog sends it, which also ends the request
			Intent answer = new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[r.requestedPermissions.length]);
			ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
					ClassParameter.from(int.class, r.requestCode), ClassParameter.from(Intent.class, answer));
			moved = true;
		}
		return moved;
	}

	/** True while an app request or image load runs on a worker thread. */
	private static boolean workersBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement f : e.getValue()) {
				String c = f.getClassName();
				if (c.startsWith("jp.dalrezo.sdk.util.ConnectionBase") || c.startsWith("android.os.AsyncTask")) return true;
			}
		}
		return false;
	}

	private static String extras(Intent i) {
		if (i.getExtras() == null || i.getExtras().isEmpty()) return i.getData() == null ? "" : " " + i.getData();
		StringBuilder sb = new StringBuilder(" {");
		for (String k : i.getExtras().keySet()) {
			Object v = i.getExtras().get(k);
			sb.append(sb.length() > 2 ? ", " : "").append(k).append('=').append(v instanceof String || v instanceof Boolean ? v : "...");
		}
		return sb.append('}').toString();
	}

	// ---- views

	private View find(String id) {
		Dialog d = dialog();
		if (d != null) {
			View v = findIn(d.getWindow().getDecorView(), id);
			if (v != null) return v;
		}
		Activity a = current();
		return a == null ? null : findIn(a.getWindow().getDecorView(), id);
	}

	private View findIn(View root, String id) {
		for (View v : shownViews(root)) {
			if (id.equals(idName(v))) return v;
		}
		return null;
	}

	private static View firstClickable(View row) {
		for (View v : shownViews(row)) {
			if (v.hasOnClickListeners()) return v;
		}
		return null;
	}

	/** Shown views in drawing order; the insides of lists are left out (rows are told apart). */
	private static List<View> shownViews(View root) {
		List<View> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		out.add(v);
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	private static View rowView(AdapterView<?> list, int n) {
		int i = n - list.getFirstVisiblePosition();
		if (i >= 0 && i < list.getChildCount()) return list.getChildAt(i);
		return list.getAdapter().getView(n, null, list);
	}

	private void describe(View root, StringBuilder sb, String indent) {
		for (View v : shownViews(root)) {
			String id = idName(v);
			String text = text(v);
			if (v instanceof AdapterView) {
				Adapter ad = ((AdapterView<?>) v).getAdapter();
				int n = ad == null ? 0 : ad.getCount();
				sb.append(indent).append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName())
						.append(" (").append(n).append(n == 1 ? " row)\n" : " rows)\n");
				for (int r = 0; r < n; r++) {
					sb.append(indent).append("  row ").append(r).append(':');
					for (View c : shownViews(rowView((AdapterView<?>) v, r))) {
						String t = text(c);
						String cid = idName(c);
						if (t != null && !t.isEmpty()) sb.append(' ').append(cid == null ? "-" : cid).append("=\"").append(t).append('"');
						else if (cid != null && c.hasOnClickListeners()) sb.append(' ').append(cid).append("[tap]");
					}
					sb.append('\n');
				}
				continue;
			}
			if (id == null && (text == null || text.isEmpty())) continue;
			// bare containers and spacers say nothing: only text, pictures, bars, and what takes a tap
			if (text == null && !v.hasOnClickListeners() && (v instanceof ViewGroup || v instanceof Space || v.getClass() == View.class)) continue;
			sb.append(indent).append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
			if (text != null) sb.append(" \"").append(text).append('"');
			if (v instanceof EditText && text != null && text.isEmpty() && ((EditText) v).getHint() != null) {
				sb.append(" (hint: ").append(((EditText) v).getHint()).append(')');
			}
			sb.append('\n');
		}
	}

	private static String text(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString().replace("\n", "\\n") : null;
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
