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
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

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
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private final Map<GLSurfaceView, GlThread> glThreads = new IdentityHashMap<>();
	private long clockSynced = System.nanoTime();
	private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
	private int serviceStarts;
	private final List<Intent> outside = new ArrayList<>();
	private Toast toastShown;

	public Phone() {
		// MediaPlayer learns a file's length from the file, as the ExoPlayer stand-in does.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			long ms = ExtractorMediaSource.readMp4Header(ReflectionHelpers.getField(source, "dataSource"))[0];
			return new ShadowMediaPlayer.MediaInfo(ms > 0 ? (int) ms : -1, 0);
		});
		// the battery's state, which the system keeps as a sticky broadcast
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
		// the phone's rotation vector sensor, which the head tracker follows
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
	}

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
			boolean moved = move();
			if (moved || workersBusy() | glBusy()) {
				quiet = 0;
				sleep(15);
			} else {
				quiet++;
				sleep(5);
			}
		}
		clockSynced = System.nanoTime();
	}

	/**
	 * The phone is put away: the app's activities end, then its GL threads and the work they
	 * started, so none of it reaches a phone made after this one.
	 */
	public void close() {
		while (!stack.isEmpty()) end(stack.remove(stack.size() - 1), "closed");
		for (GlThread t : glThreads.values()) {
			t.running = false;
			t.interrupt();
		}
		long end = System.currentTimeMillis() + 5000;
		for (GlThread t : glThreads.values()) {
			try {
				t.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		glThreads.clear();
		while (workersBusy() && System.currentTimeMillis() < end) sleep(10);
	}

	/**
	 * Runs the phone for the real time since the last run: the main looper runs what has come
	 * due, and activities, services and permission dialogs move as in settle.
	 */
	public void tick() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - clockSynced)));
		clockSynced = now;
		move();
		glBusy();
	}

	/** Answers permission requests, starts activities and services, ends finished activities; true if any moved. */
	private boolean move() {
		return answerPermissions() | startRequested() | startServices() | removeFinished();
	}

	/** As tick, then takes in what the app's threads post for the new time within a few frames. */
	public void catchUp() {
		tick();
		sleep(50);
		tick();
	}

	/** Lets ms of real time pass on the phone. */
	public void pass(long ms) {
		for (long end = System.nanoTime() + ms * 1000000; System.nanoTime() < end; sleep(10)) tick();
		catchUp();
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
		synchronized (events) {
			List<String> e = new ArrayList<>(events);
			events.clear();
			return e;
		}
	}

	/** Taps a view as a finger does: a down and an up at its centre (the view turns them into its click). */
	public void click(String id) {
		View v = shown(id);
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, 0, 0);
		touch(v, down + 80, MotionEvent.ACTION_UP, 0, 0);
		settle();
	}

	/** A long press: the finger stays down past the long-press time, then lifts. */
	public void hold(String id) {
		View v = shown(id);
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(v, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0);
		settle();
	}

	/** A finger drag over a view from its centre, by dx, dy pixels: a down, a few moves, an up. */
	public void swipe(String id, float dx, float dy) {
		View v = shown(id);
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, 0, 0);
		for (int i = 1; i <= 5; i++) touch(v, down + 16 * i, MotionEvent.ACTION_MOVE, dx * i / 5, dy * i / 5);
		touch(v, down + 100, MotionEvent.ACTION_UP, dx, dy);
		settle();
	}

	/** Drags a seek bar's thumb to progress as a finger does: tracking starts, the user's progress, tracking stops. */
	public void seek(String id, int progress) {
		View v = shown(id);
		if (!(v instanceof SeekBar)) throw new IllegalArgumentException(id + " is no seek bar");
		ReflectionHelpers.callInstanceMethod(SeekBar.class, v, "onStartTrackingTouch");
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, v, "setProgressInternal", ClassParameter.from(int.class, progress),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		ReflectionHelpers.callInstanceMethod(SeekBar.class, v, "onStopTrackingTouch");
		settle();
	}

	/** Turns the phone: the configuration changes, and each activity takes it as its manifest's configChanges say. */
	public void rotate(boolean landscape) {
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		Configuration config = app.getResources().getConfiguration();
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) c.configurationChange(new Configuration(config));
		events.add("turned to " + (landscape ? "landscape" : "portrait"));
		settle();
	}

	/** An incoming call: the system's PHONE_STATE broadcast, ringing. */
	public void call() {
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		events.add("a call comes in");
		settle();
	}

	/** A push message with this data, handed to the app's MESSAGING_EVENT service as Google's push service does. */
	public void push(Map<String, String> data) {
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtra("from", "push");
		for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int shown = shadowOf(notifications).size();
		ShadowVibrator.reset();
		runService(intent);
		if (vibrator.isVibrating()) events.add("the phone vibrates " + vibrator.getMilliseconds() + " ms");
		if (shadowOf(notifications).size() > shown) events.add("a notification is shown");
		settle();
	}

	/** Starts an activity of the app by its class, ".VrActivity" or a full name, as am start -n does. */
	public Activity startActivity(String name) {
		String cls = name.startsWith(".") ? app.getPackageName() + name : name;
		return start(new Intent().setComponent(new ComponentName(app.getPackageName(), cls)));
	}

	/**
	 * Turns the phone (and the head in the viewer) to each yaw (degrees, right positive) and
	 * pitch (up positive) in turn, holding each for 300 ms: its rotation vector sensor reports
	 * each orientation.
	 */
	public void head(float[][] angles) {
		for (float[] a : angles) {
			double yaw = Math.toRadians(-a[0]) / 2;
			double pitch = Math.toRadians(a[1]) / 2;
			// the orientation: the pitch about x, then the yaw about y (quaternion x, y, z, w)
			float[] q = {(float) (Math.cos(yaw) * Math.sin(pitch)), (float) (Math.sin(yaw) * Math.cos(pitch)),
					(float) (-Math.sin(yaw) * Math.sin(pitch)), (float) (Math.cos(yaw) * Math.cos(pitch))};
			SensorManager sm = sensors();
			Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(q)
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			sleep(300);
			catchUp();
		}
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
		catchUp();
		StringBuilder sb = new StringBuilder();
		Activity a = current();
		sb.append("== ").append(a == null ? "(no activity: the app is closed)" : a.getClass().getSimpleName()).append(" ==\n");
		if (a != null) describe(a.getWindow().getDecorView(), sb, "");
		for (GlThread t : glThreads.values()) {
			if (t.activity == a) describeGl(t.renderer, sb);
		}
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

	private boolean startServices() {
		boolean moved = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			moved = true;
			runService(i);
		}
		return moved;
	}

	/** As the system does: creates the service the intent names on its first start, then hands it the intent. */
	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			for (ResolveInfo ri : app.getPackageManager().queryIntentServices(intent, 0)) {
				if (ri.serviceInfo != null && app.getPackageName().equals(ri.serviceInfo.packageName)) {
					cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
				}
			}
		}
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName(), true, app.getClassLoader());
			ServiceController<? extends Service> c = services.get(cls);
			if (c == null) {
				services.put(cls, c = Robolectric.buildService(cls, intent).create());
				events.add("started service " + cls.getSimpleName());
			}
			c.withIntent(intent).startCommand(0, ++serviceStarts);
		} catch (ClassNotFoundException | RuntimeException e) {
			events.add("no service of the app takes " + intent + ": " + e);
		}
	}

	private SensorManager sensors() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	private boolean removeFinished() {
		boolean moved = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				boolean top = i == stack.size() - 1;
				Activity done = stack.get(i).get();
				end(stack.remove(i), "finished");
				moved = true;
				if (top && !stack.isEmpty()) {
					ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
					if (!c.get().isFinishing()) {
						c.restart();
						try {
							// the result of an activity started for one goes back to its starter
							shadowOf(c.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
						} catch (RuntimeException notForResult) {
							// it was started for no result
						}
						c.resume();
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

	/** True while an app request, image load, log file write or movie file read runs on a worker thread. */
	private static boolean workersBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement f : e.getValue()) {
				String c = f.getClassName();
				if (c.startsWith("jp.dalrezo.sdk.util.ConnectionBase") || c.startsWith("android.os.AsyncTask")
						|| c.startsWith("jp.dalrezo.sdk.viewinglog.ViewingLog") && f.getMethodName().equals("run")
						|| c.equals("com.google.android.exoplayer2.source.ExtractorMediaSource")) return true;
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

	// ---- the GL thread

	/**
	 * Starts a GL thread for each GLSurfaceView on the current screen, ends those whose view has
	 * gone; true while a renderer still has models queued for its next frames.
	 */
	private boolean glBusy() {
		Activity a = current();
		if (a != null) {
			for (View v : shownViews(a.getWindow().getDecorView())) {
				if (v instanceof GLSurfaceView && !glThreads.containsKey(v)
						&& ReflectionHelpers.getField(v, "mRenderer") != null) {
					GlThread t = new GlThread((GLSurfaceView) v, a);
					glThreads.put((GLSurfaceView) v, t);
					t.start();
				}
			}
		}
		boolean busy = false;
		for (GlThread t : new ArrayList<>(glThreads.values())) {
			if (t.activity.isDestroyed() || !t.view.isAttachedToWindow()) {
				t.running = false;
				glThreads.remove(t.view);
			} else if (t.isAlive()) {
				busy |= t.pending();
			}
		}
		return busy;
	}

	/** Does for one GLSurfaceView what Android's GL thread does with its renderer. */
	private class GlThread extends Thread {
		final GLSurfaceView view;
		final Activity activity;
		final GLSurfaceView.Renderer renderer;
		volatile boolean running = true;

		GlThread(GLSurfaceView view, Activity activity) {
			super("GLThread " + activity.getClass().getSimpleName());
			setDaemon(true);
			this.view = view;
			this.activity = activity;
			this.renderer = ReflectionHelpers.getField(view, "mRenderer");
		}

		@Override
		public void run() {
			int width = 0;
			int height = 0;
			try {
				renderer.onSurfaceCreated(null, null);
				while (running) {
					long start = System.nanoTime();
					// drawn while the activity is resumed and the view shown, as the surface exists
					boolean resumed = ReflectionHelpers.getField(activity, "mResumed");
					if (resumed && view.isShown()) {
						int w = view.getWidth() > 0 ? view.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
						int h = view.getHeight() > 0 ? view.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
						if (w != width || h != height) {
							renderer.onSurfaceChanged(null, width = w, height = h);
						}
						renderer.onDrawFrame(null);
					}
					Thread.sleep(Math.max(1, 16 - (System.nanoTime() - start) / 1000000));
				}
			} catch (InterruptedException e) {
				// the phone stops
			} catch (RuntimeException e) {
				// on a phone this would end the app's process
				events.add("the GL thread of " + activity.getClass().getSimpleName() + " failed: " + e);
				e.printStackTrace();
			}
		}

		boolean pending() {
			try {
				List<?> queued = ReflectionHelpers.getField(renderer, "initQueue");
				return !queued.isEmpty();
			} catch (RuntimeException e) {
				return false;
			}
		}
	}

	// ---- views

	private View shown(String id) {
		View v = find(id);
		if (v == null) throw new IllegalArgumentException("no view on screen with id " + id);
		return v;
	}

	/** A finger's touch event at the view's centre moved by dx, dy, handed to the view as the window does. */
	private static void touch(View v, long downTime, int action, float dx, float dy) {
		MotionEvent e = MotionEvent.obtain(downTime, Math.max(downTime, SystemClock.uptimeMillis()), action,
				v.getWidth() / 2f + dx, v.getHeight() / 2f + dy, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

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

	/**
	 * What a GL view shows, as a look at the display: where its camera looks (yaw right, pitch
	 * up, in degrees), the VR mode, and each shown model with its direction from the camera and
	 * whether it holds the gaze focus.
	 */
	private static void describeGl(Object renderer, StringBuilder sb) {
		sb.append("-- GL view --\n");
		try {
			float yaw = ReflectionHelpers.callInstanceMethod(renderer, "getTheta");
			float pitch = ReflectionHelpers.callInstanceMethod(renderer, "getPhi");
			boolean vr = ReflectionHelpers.getField(renderer, "vrmode");
			int eyeMode = ReflectionHelpers.getField(renderer, "eyeMode");
			sb.append(String.format("camera looks at yaw %.0f, pitch %.0f; VR mode %s, eye mode %d%n", yaw, pitch, vr ? "on" : "off", eyeMode));
			List<?> models = null;
			while (models == null) {
				try {
					models = new ArrayList<>((List<?>) ReflectionHelpers.getField(renderer, "models"));
				} catch (ConcurrentModificationException e) {
					// the GL thread is adding a model: look again
				}
			}
			for (Object m : models) {
				if (!(boolean) ReflectionHelpers.callInstanceMethod(m, "isVisible")) continue;
				float[] p = ReflectionHelpers.getField(m, "position");
				sb.append("  ").append(m.getClass().getSimpleName());
				if (Math.abs(p[0]) + Math.abs(p[1]) + Math.abs(p[2]) < 1e-3) {
					sb.append(" all around");
				} else {
					sb.append(String.format(" at yaw %.0f, pitch %.0f", Math.toDegrees(Math.atan2(p[0], -p[2])),
							Math.toDegrees(Math.atan2(p[1], Math.hypot(p[0], p[2])))));
				}
				try {
					if ((boolean) ReflectionHelpers.callInstanceMethod(m, "isFocusNow")) sb.append(" [gaze focus]");
				} catch (RuntimeException e) {
					// it takes no focus
				}
				sb.append('\n');
			}
		} catch (RuntimeException e) {
			sb.append("(its renderer tells nothing: ").append(e).append(")\n");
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
