package com.tallera.android.lib;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.remote.RemoteManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FileLoaderTest extends UiTest {

	private static String read(InputStream in) throws Exception {
		// try-with-resources closes the loader's stream once it has been read.
		try (InputStream stream = in) {
			return IOUtils.toString(stream, StandardCharsets.UTF_8);
		}
	}

	private String load(String path) throws Exception {
		return read(FileLoader.getInstance().loadFileAsStream(context, path, null));
	}

	private void serve(String name, byte[] content) throws Exception {
		FileUtils.writeByteArrayToFile(new File(dataDir, "files/" + name), content);
	}

	@Test
	public void showsTheStartPageFromAssetsWithItsRemoteIcon() {
		// Deleting the copy that setup wrote makes the loader fall back to the page in the assets.
		new File(context.getExternalFilesDir(null), "home.jsonn").delete();
		startSettled();
		ImageView icon = main.findViewById(R.id.cbutton_ivwIcon);
		assertEquals(0xFF2E7D32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24));
	}

	@Test
	public void looksInExternalThenInternalThenAssetsAndPrefersTheDensity() throws Exception {
		String asset = load("page_news.jsonn");
		assertTrue(asset.contains("news_title"));
		FileUtils.write(new File(context.getFilesDir(), "page_news.jsonn"), "internal", StandardCharsets.UTF_8);
		// An internal file overrides the asset, and the external file written next overrides both.
		assertEquals("internal", load("page_news.jsonn"));
		writeFile("page_news.jsonn", "external");
		assertEquals("external", load("page_news.jsonn"));

		writeFile("x.png", "plain");
		assertEquals("plain", read(FileLoader.getInstance().loadIconAsStream(context, "x.png", null)));
		// A name with a "_" and the lower-cased density appended is preferred over the plain name
		// once it exists.
		writeFile("x.png_" + FileLoader.getDensity(context).toString().toLowerCase(Locale.ROOT), "dense");
		assertEquals("dense", read(FileLoader.getInstance().loadIconAsStream(context, "x.png", null)));
	}

	@Test
	public void downloadsRemoteFilesAgainOnlyWhenStale() throws Exception {
		serve("a.txt", "one".getBytes(StandardCharsets.UTF_8));
		assertEquals("one", load("rem://a.txt/3600"));
		serve("a.txt", "two".getBytes(StandardCharsets.UTF_8));
		// Within the 3600-second lifetime, the cached "one" is returned even though the backend
		// now serves "two".
		assertEquals("one", load("rem://a.txt/3600"));
		// ttl 0 would download forever: the recursion after a download finds its own copy stale
		Thread.sleep(1100);
		// After more than 1 second the copy is stale, so it is downloaded again and "two" is
		// returned.
		assertEquals("two", load("rem://a.txt/1"));
		backend.stop();
		Thread.sleep(1100);
		// With the backend stopped and the copy stale again, the loader still returns the cached
		// copy.
		assertEquals("two", load("rem://a.txt/1"));
	}

	@Test
	public void evictsTheLeastRecentlyUsedFilePastMaxCache() throws Exception {
		// Under this limit two of the 400 KB files fit and a third does not, as the asserts below
		// show.
		writePage("config.jsonn", config -> {
			config.remove("login");
			((JSONObject) config.get("remote")).put("max_cache", 1L);
		});
		for (String name : new String[] {"a", "b", "c"})
			serve(name, new byte[400 * 1024]);
		// Loading "a" a second time refreshes its last use, so "b" is the least recently used file
		// when "c" arrives; the 20 ms sleeps keep the last-use times distinct.
		for (String name : new String[] {"a", "b", "a", "c"}) {
			load("rem://" + name + "/3600");
			Thread.sleep(20);
		}
		File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		assertTrue(new File(downloads, "a").exists());
		assertTrue(new File(downloads, "c").exists());
		assertFalse(new File(downloads, "b").exists());
		// Eviction deletes both the downloaded file and its cache record.
		assertNull(RemoteManager.getInstance().getRemoteFile("b"));

		// a file over the limit on its own is still served, and only the others are evicted
		serve("d", new byte[1200 * 1024]);
		// 1200 KB of zero bytes read as UTF-8 gives that many characters, so the length checks
		// that the whole file was served.
		assertEquals(1200 * 1024, load("rem://d/3600").length());
		assertTrue(new File(downloads, "d").exists());
		assertFalse(new File(downloads, "a").exists());
	}
}
