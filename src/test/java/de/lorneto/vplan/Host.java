/*
 * Gives the tests a Robolectric application, preference and view helpers, and a local HTTP server
 * that the app reaches through the proxy system properties. resetStatics clears two singletons
 * before every test, and stopServer shuts the server down afterwards. serve rewrites the plan
 * file, starts the server on its first call only and always points the proxy at it.
 * runStartedServices drives the main looper and every queued service in turn, so a test can
 * trigger an update and then assert on its saved, notified and displayed results.
 */
package de.lorneto.vplan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.lorneto.vplan.updating.UpdateService;
import de.lorneto.vplan.util.Debug;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import school.SchoolServer;

/**
 * Base of the tests: the Robolectric host, the school-server stand-in reached by proxy, and the
 * host's part of running started services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	/**
	 * The default plan file, in columns classes;period;teacher;subject;room;replaced subject. The
	 * first day has one message and five rows, with 7bc becoming two classes, which gives the six
	 * entries the tests count; the second day has one row.
	 */
	public static final String[] PLAN = {
			"day Montag, 3.2.2025",
			"message Heute keine AGs.|Bitte Aushang beachten.",
			"row 7bc;3;Mü;Ma;P103;De",
			"row 10;1;Ab;---;;Ek",
			"row 5a;2;Kl;Bio;H04;Mu",
			"row 7;6;Ab;---;;Ch",
			"row 12;5;Xy;Lk De;B2;Lk De",
			"day Dienstag, 4.2.2025",
			"row 7b;4;Mü;Sp;Halle;Ku" };

	/**
	 * Created by the first serve of a test and reused by later ones; the server rereads the plan
	 * file on every request, so rewriting the file is enough.
	 */
	private HttpServer mServer;
	/**
	 * One fixed path in the temp directory, shared by all tests and overwritten by each serve.
	 */
	private final File mPlanFile = new File(System.getProperty("java.io.tmpdir"), "vplan-test-plan.txt");

	@Before
	public void resetStatics() throws Exception {
		// Support-v4's singleton outlives a test, and with it the receivers of earlier tests.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Debug's one instance writes to the files of the test that made it.
		instance = Debug.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		// Null when the test never called serve, for example when it used serveNothing.
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Set up as the settings screen leaves it. */
	public static void setUp(String level, String name, String courses) {
		// The keys are literals matching SettingsActivity.PREF_IS_SET_UP and the settings screen's
		// preferences; commit makes them hold before the next call reads them.
		prefs().edit().putBoolean("pref_is_set_up", true).putString("pref_year_level", level)
				.putString("pref_year_name", name).putString("pref_choose_courses", courses).commit();
	}

	/** The stand-in serves these plan-file lines from now on. */
	public void serve(String... lines) throws IOException {
		Files.write(mPlanFile.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		// Only the first call starts a server, but the proxy is set on every call, which also
		// undoes an earlier serveNothing.
		if (mServer == null) {
			mServer = SchoolServer.start(mPlanFile, 0);
		}
		proxy(mServer.getAddress().getPort());
	}

	/** Points the app at a port where no server listens. */
	public static void serveNothing() throws IOException {
		// Binding port 0 takes a free port; closing it at once leaves a port where nothing
		// listens, so fetches fail to connect.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		proxy(socket.getLocalPort());
	}

	private static void proxy(int port) {
		// These are JVM-wide properties that are never reset, so they carry over into every later
		// HTTP connection and test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Delivers pending broadcasts and runs the update services they started, as the host does. */
	public static void runStartedServices() throws InterruptedException {
		// The first idle delivers pending broadcasts whose receivers queue the service. Each
		// service is started with id 1 and polled every 10 ms until it stops itself, for at most
		// 30 seconds; after that the loop moves on without failing. The next idle hands the
		// results to the activity.
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			UpdateService service = Robolectric.buildService(UpdateService.class, intent).create()
					.startCommand(0, 1).get();
			long end = System.currentTimeMillis() + 30000;
			while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			idle();
		}
	}

	public static void idle() {
		// Runs every task queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> texts(android.app.Activity root, int id) {
		// The group must exist and every child must be a TextView; otherwise the cast or the null
		// group throws.
		ViewGroup group = (ViewGroup) root.findViewById(id);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	public static int colour(android.app.Activity root, int id, int index) {
		return ((TextView) ((ViewGroup) root.findViewById(id)).getChildAt(index)).getCurrentTextColor();
	}

	/** Picks an item of the activity's options menu, as a tap on it does. */
	public static boolean clickMenuItem(android.app.Activity activity, int id) {
		// Builds the menu through the activity's panel callbacks, as the framework does; the
		// result is what the item selection returned, true for items the activity handles.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	public static String text(android.app.Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
