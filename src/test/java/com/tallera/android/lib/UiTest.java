package com.tallera.android.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.OrderItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Clicks through the shown app: waits for its tasks, finds the start page's components and the dialogs.
 */
public abstract class UiTest extends AppTest {

	protected MainActivity main;
	/**
	 * AsyncTasks started but not yet finished.
	 */
	private final AtomicInteger tasks = new AtomicInteger();

	/**
	 * Starts the app and waits until its start tasks (ratings, availability) have laid the page out. The content
	 * update is left out (UpdateTest covers it).
	 */
	protected void startSettled() {
		// Points update_url at a backend path with no update and reloads AppConfig before the app
		// starts, so the start runs no content update.
		try {
			File file = new File(context.getExternalFilesDir(null), "config.jsonn");
			JSONObject config = (JSONObject) new JSONParser().parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
			config.put("update_url", backend.url("/no-update/"));
			writeFile("config.jsonn", config.toJSONString());
			AppConfig.reload(context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		main = startMain();
		settle();
	}

	/** Counts the AsyncTasks that are not done yet (those started with execute() then run in parallel too). */
	@Before
	public void countTasks() {
		// Every AsyncTask passes through here. The decrement is in finally, so a task that throws
		// still counts as done and settle does not wait forever.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
	}

	/** Lets the test's tasks finish before the next test's app starts. */
	@After
	public void finishTasks() {
		settle();
	}

	/** Waits until no AsyncTask runs or waits and the main looper is idle. */
	protected void settle() {
		// Checks both together: a finishing task posts its result to the main looper, and looper
		// work may start new tasks.
		waitFor(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Lets timers of the given delay fire, then settles. */
	protected void pause(long millis) {
		// Waits on the wall clock, because the app's timers run on real time.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
		settle();
	}

	protected View component(int index) {
		return ((ViewGroup) main.findViewById(R.id.componentList)).getChildAt(index);
	}

	/**
	 * Null if the cart has no such item.
	 */
	protected static OrderItem cartItem(String itemID) {
		for (OrderItem item : CartManager.getInstance().getCart().getItems())
			if (item.getItemID().equals(itemID))
				return item;
		return null;
	}

	/** The alert (not progress) dialog shown now. */
	protected static AlertDialog awaitDialog() {
		// ProgressDialog is an AlertDialog too, so it is skipped while a task is running.
		waitFor(() -> {
			Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Settles so that the work the OK starts is done before the test goes on.
	 */
	protected void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}
}
