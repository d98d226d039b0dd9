package com.tallera.android.lib;

import android.content.Context;
import android.os.Environment;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.strings.TalleraStringManager;
import com.tallera.backend.BackendServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/**
 * Runs the demo app against the backend stand-in on a free port of 127.0.0.1: its config and pages
 * are copied into the external files dir (read first by FileLoader) with the URLs pointing there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * The base URL in the demo app's asset files; writePage replaces it with the test backend's
	 * URL.
	 */
	protected static final String DEMO_URL = "http://127.0.0.1:8765";

	protected Context context;
	protected File dataDir;
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// Marks external storage as mounted so that getExternalFilesDir gives a directory for the
		// test files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		// the app's singletons outlive the Application that Robolectric makes for each test
		TalleraStringManager.resetInstance();
		// clearSingleton needs a static field named exactly "instance"; renaming it makes every
		// test fail with NoSuchFieldException.
		clearSingleton(com.tallera.android.lib.symbols.SymbolManager.class);
		clearSingleton(com.tallera.android.lib.components.form.FormManager.class);
		clearSingleton(RatingManager.class);

		// Each test works on its own copy of the stubs, so edits such as CartTest's change to
		// backend.json do not carry over to other tests.
		dataDir = new File(context.getCacheDir(), "backend-data");
		FileUtils.copyDirectory(new File("stubs/backend-data"), dataDir);
		// an update keeps the test's pages
		FileUtils.write(new File(dataDir, "content/list.tallera"), "config.jsonn\nhome.jsonn\ncart.jsonn\n",
				StandardCharsets.UTF_8, true);
		backend = new BackendServer(0, dataDir);
		backend.start();

		// All three files are written to the external dir at the start, so later writePage calls
		// only replace them.
		writePage("config.jsonn", config -> config.remove("login"));
		writePage("home.jsonn", page -> {});
		writePage("cart.jsonn", page -> {});
	}

	@After
	public void stopBackend() {
		// Stops whichever server the field holds at the end, including one a test replaced.
		backend.stop();
	}

	private static void clearSingleton(Class<?> type) throws Exception {
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * Writes the demo app's file with the URLs pointing at the test's backend, as edited.
	 */
	protected void writePage(String name, Consumer<JSONObject> edit) throws Exception {
		// A plain text replace, so every occurrence of the demo URL changes, including ones inside
		// longer URLs.
		String text = IOUtils.toString(context.getAssets().open(name), StandardCharsets.UTF_8)
				.replace(DEMO_URL, backend.url(""));
		JSONObject json = (JSONObject) new JSONParser().parse(text);
		edit.accept(json);
		writeFile(name, json.toJSONString());
		// Reloaded after every write, so config edits take effect before the app starts.
		AppConfig.reload(context);
	}

	protected void writeFile(String name, String content) throws Exception {
		FileUtils.write(new File(context.getExternalFilesDir(null), name), content, StandardCharsets.UTF_8);
	}

	protected MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Idles the main looper until the condition holds, while the app's tasks run.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 s. The main looper is idled before each check so that posted callbacks
		// run, and the 20 ms sleep lets background threads make progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Throws AssertionError, which fails the test.
		fail("condition not reached");
	}
}
