/*
 * Checks the content update the app runs at start: changed pages are downloaded into the external
 * files dir, content already known is not fetched again, a large package waits for the user's
 * consent, and content for a newer engine is refused. Each test waits for the last-check key in
 * the updates preferences, whose presence marks a completed check. Tests that change the backend's
 * data restart it so it serves the edited files.
 */
package com.tallera.android.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.tallera.android.lib.files.FileLoader;
import com.tallera.backend.BackendServer;

import java.io.File;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {

	private SharedPreferences prefs() {
		return context.getSharedPreferences(LoadApplicationUpdateTask.SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE);
	}

	private boolean checked() {
		return prefs().contains(LoadApplicationUpdateTask.SHARED_PREFERENCES_KEY_LAST_CHECK);
	}

	private void forgetCheck() {
		// commit() removes the key synchronously, so the next waitFor(checked) waits for a new
		// check instead of passing at once.
		prefs().edit().remove(LoadApplicationUpdateTask.SHARED_PREFERENCES_KEY_LAST_CHECK).commit();
	}

	private File external(String name) {
		return new File(context.getExternalFilesDir(null), name);
	}

	/** Starts a backend that reads the edited dataDir. */
	private void restartBackend() throws Exception {
		backend.stop();
		// Port 0 lets the system pick a free port, so the new backend can listen at a different
		// address from the old one.
		backend = new BackendServer(0, dataDir);
		backend.start();
		writePage("config.jsonn", config -> config.remove("login"));
		writePage("home.jsonn", page -> {});
	}

	private static AlertDialog dialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void startDownloadsTheChangedPages() throws Exception {
		startMain();
		waitFor(this::checked);
		String page = FileUtils.readFileToString(new File(dataDir, "content/page_news.jsonn"), UTF_8);
		assertEquals(page, FileUtils.readFileToString(external("page_news.jsonn"), UTF_8));
		assertEquals(page, IOUtils.toString(FileLoader.getInstance().loadPage(context, "page_news.jsonn", null), UTF_8));
	}

	@Test
	public void knownContentIsSkippedAndALargePackageIsOffered() throws Exception {
		startMain();
		waitFor(this::checked);
		// The page is deleted locally but unchanged on the backend, so the second start must not
		// download it again.
		external("page_news.jsonn").delete();
		forgetCheck();
		startMain();
		waitFor(this::checked);
		assertFalse(external("page_news.jsonn").exists());

		byte[] big = new byte[600000];
		// A fixed seed makes the 600000 random bytes the same on every run.
		new Random(1).nextBytes(big);
		FileUtils.writeByteArrayToFile(new File(dataDir, "content/big.bin"), big);
		// Appends to list.tallera, adding big.bin to the listed content.
		FileUtils.write(new File(dataDir, "content/list.tallera"), "big.bin\n", UTF_8, true);
		restartBackend();
		startMain();
		String offer = "A large content update is ready. Download it now?";
		waitFor(() -> dialog(offer) != null);
		assertFalse(external("big.bin").exists());
		// The check that raised the offer may already have set the key; removing it makes the wait
		// below end only after the accepted download records its check.
		forgetCheck();
		dialog(offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(this::checked);
		assertArrayEquals(big, FileUtils.readFileToByteArray(external("big.bin")));
	}

	@Test
	public void contentForANewerEngineIsNotDownloaded() throws Exception {
		File json = new File(dataDir, "backend.json");
		FileUtils.write(json, FileUtils.readFileToString(json, UTF_8).replace("\"engine\": 1", "\"engine\": 2"), UTF_8);
		restartBackend();
		startMain();
		waitFor(() -> dialog("This content needs a newer version of the app.") != null);
		// The refusal still records a check, and no page is downloaded.
		assertTrue(checked());
		assertFalse(external("page_news.jsonn").exists());
	}
}
