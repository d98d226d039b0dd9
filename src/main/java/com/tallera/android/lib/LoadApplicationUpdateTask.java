/*
 * Checks a server for an application content update in the background, downloads and unpacks the
 * zip package into the app's external files folder, and deletes files there that a list file does
 * not name. doInBackground gets update metadata as JSON, unless the caller passes an Update. It
 * hands the update back to the caller when it names an engine or is larger than the size limit;
 * otherwise it installs the package itself and reloads the app config. Progress is published as
 * (bytes, total) pairs, which drive a progress dialog on the UI thread. onPostExecute dismisses
 * the dialog, resets the strings after an install, and calls onUpdateAvailable for a returned
 * update or onUpdateFinished otherwise. The time of each completed check is stored in the update
 * preferences.
 */
package com.tallera.android.lib;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.strings.TalleraStringManager;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.update.Update;
import com.tallera.android.push.TalleraPushReceiver;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class LoadApplicationUpdateTask extends AsyncTask<Object, Long, Update> {

	private static final String TAG = "LoadApplicationUpdateTask";

	public static final String SHARED_PREFERENCES_KEY_UUID = "uuid";
	/**
	 * Holds the millisecond time of the last completed check; it is written after a 304 reply,
	 * when an update is handed back, and after an install.
	 */
	public static final String SHARED_PREFERENCES_KEY_LAST_CHECK = "update_last_checked";

	public static final String SHARED_PREFERENCES_NAME_UPDATES = "update_preferences";

	/** The size limit in bytes for the update package. */
	private static final long UPDATE_SIZE_LIMIT = 500000L;

	protected Context context;
	/**
	 * Created lazily by the first progress report, so no dialog appears when nothing is
	 * downloaded.
	 */
	ProgressDialog dialog = null;
	String dialogTitle;
	String dialogMessage = null;
	/**
	 * Written on the worker thread and read in onPostExecute, which runs after doInBackground
	 * returns.
	 */
	boolean installed = false;

	/**
	 * To check for updates, and download them if need be.
	 * @param context is used for the progress dialogs and the update files
	 */
	public LoadApplicationUpdateTask(Context context) {
		this.context = context;
		StringManager sm=StringManager.getInstance();
		// The dialog texts are read once here, on the thread that creates the task, and reused for
		// every dialog.
		dialogTitle = sm.getString("update_content_title"); 
		dialogMessage = sm.getString("update_content_message_downloading"); 

		// register the device for push messages
		TalleraPushReceiver.registerToGCM(context);
	}
	
	/**
	 * Returns a non-null Update only when the package is left for the caller to handle; errors, a
	 * non-200 reply and a finished install all return null.
	 */
	@Override
	protected Update doInBackground(Object... args) {

		long updateSizeLimit = UPDATE_SIZE_LIMIT;
		Update update = null;

		if (args != null) {
			// An optional Long first argument replaces the default size limit, and an optional
			// Update second argument skips the metadata request entirely.
			if (args.length >= 1 && args[0] != null && args[0] instanceof Long) {
				updateSizeLimit = (Long) args[0];
			}

			if (args.length >= 2 && args[1] != null && args[1] instanceof Update) {
				update = (Update) args[1];
			}
		}

		// setup http 
		HttpClient httpclient = new DefaultHttpClient();
		String url = AppConfig.getInstance().getUpdateURL()+"1";

		// retrieve/generate client-id
		SharedPreferences prefs = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE);
		String uuid = prefs.getString(SHARED_PREFERENCES_KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the same generated id is sent on every later check.
			prefs.edit().putString(SHARED_PREFERENCES_KEY_UUID, uuid).commit();
		}
		try {
			// A URL that already has a query string gets "&uuid=…", and one without gets
			// "?uuid=…".
			url += (url.contains("?") ? "&" : "?") + "uuid=" + URLEncoder.encode(uuid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpGet httpget = new HttpGet(url);

		System.out.println(url);


		try {
			// check the info for updates
			if (update == null) {
				HttpResponse response = httpclient.execute(httpget);
				// Any status other than 200, or a reply with no body, ends the check with null;
				// only a 304 still counts as a completed check and records its time.
				if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode() || response.getEntity() == null) {
					System.out.println(response.getStatusLine());

					if (HttpStatus.SC_NOT_MODIFIED == response.getStatusLine().getStatusCode()) {
						TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();
					}

					return null;
				}
				String jsonString = IOUtils.toString(response.getEntity().getContent());

				// read the json info
				JSONParser parser = new JSONParser();
				JSONObject updateJSON = (JSONObject) parser.parse(jsonString);

				// get the update info
				update = new Update(updateJSON);
			}

			// check if the result actually contains updates
			int read;
			// The buffer and the byte counter are shared by the download and the unpacking loops,
			// so progress during unpacking counts on from the downloaded total against the same
			// size.
			byte[] buffer = new byte[1024];
			long downloaded = 0;

			if (update.getURL() != null) {
				System.out.println(update.getSize());
				// An update that names an engine, or whose size is above the limit, is not
				// downloaded here. For example, with the default limit of 500000, a size of 600000
				// is returned to onUpdateAvailable.
				if (update.getEngine() != null) {
					TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();
					return update;
				} else if (update.getSize() > updateSizeLimit) {
					TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();
					return update;
				}

				// send request for the app
				HttpResponse response = httpclient.execute(new HttpGet(update.getURL()));
				System.out.println(response.getStatusLine());

				// are there any updates?
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					InputStream instream = response.getEntity().getContent();

					// prepare the folder for the updates
					File cachedir = context.getCacheDir();
					if (!cachedir.exists()) {
						cachedir.mkdirs();
					}

					// create the file, which is going to be updated with the content of the request
					File tempfile = new File(cachedir.getAbsolutePath(), "update_temppackage.zip");
					// Removing the old package starts each download from an empty file.
					if (tempfile.exists()) {
						tempfile.delete();
					}

					// save package
					FileOutputStream fos = new FileOutputStream(tempfile);
					while ((read = instream.read(buffer)) > 0) {
						fos.write(buffer, 0, read);
						downloaded += read;
						publishProgress(downloaded, update.getSize());
					}
					fos.close();
					instream.close();
					// Long.MIN_VALUE is the signal that the download has ended; onProgressUpdate
					// then swaps the bar for a spinner while the package is unpacked.
					publishProgress(Long.MIN_VALUE, update.getSize());

					FileInputStream fis = new FileInputStream(tempfile);
					ZipInputStream zipInputStream = new ZipInputStream(fis);

					// unzip the content
					ZipEntry entry;
					File unzippedFilesDir = new File(cachedir.getAbsolutePath() + File.separator + "update_tempfiles");
					if (!unzippedFilesDir.exists()) {
						unzippedFilesDir.mkdirs();
					}
					// Emptying the folder first means that files from an earlier run are never
					// mixed with this package's entries.
					FileUtils.cleanDirectory(unzippedFilesDir);
					Set<File> files = new HashSet<File>();

					entry = zipInputStream.getNextEntry();
					while (entry != null) {
						String name = entry.getName();

						System.out.println("ZIP "+name);

						// unpack into the temporary folder first
						File newFile = new File(unzippedFilesDir.getAbsolutePath() + File.separator + name);

						// skip entries that would end up outside the temporary folder
						if (!newFile.getCanonicalPath().startsWith(unzippedFilesDir.getCanonicalPath() + File.separator)) {
							entry = zipInputStream.getNextEntry();
							continue;
						}

						// save the file
						FileOutputStream entryOutput = new FileOutputStream(newFile);             

						while ((read = zipInputStream.read(buffer)) > 0) {
							entryOutput.write(buffer, 0, read);
							downloaded += read;
							publishProgress(downloaded, update.getSize());
						}

						entryOutput.close();   

						entry = zipInputStream.getNextEntry();
						// Only entries that were actually written are collected, because skipped
						// entries continue the loop before this point.
						files.add(newFile);
					}
					zipInputStream.closeEntry();
					zipInputStream.close();

					// copy the files to the external storage
					File externalDir = context.getExternalFilesDir(null);
					if (externalDir == null) {
						throw new IOException("External storage is not available");
					}
					if (!externalDir.exists()) {
						externalDir.mkdirs();
					}
					for (File file : files) {
						// Each file is copied directly into the external folder by name, replacing
						// any existing file with that name.
						FileUtils.copyFileToDirectory(file, externalDir);
					}
					tempfile.delete();
					FileUtils.cleanDirectory(unzippedFilesDir);
				}
			}

			// Remove files that are not listed in list.tallera
			Set<String> filesFromList = new HashSet<String>();
			// list.tallera is read even when nothing was downloaded; if it is missing, the
			// IOException ends the task with null and the check time is not recorded.
			filesFromList.addAll(FileUtils.readLines(new File(context.getExternalFilesDir(null), "list.tallera")));

			Set<String> filesInPublicStorage = new HashSet<String>();
			filesInPublicStorage.addAll(Arrays.asList(context.getExternalFilesDir(null).list()));

			filesInPublicStorage.removeAll(filesFromList);
			for (String file : filesInPublicStorage) {
				File fileToDelete = new File(context.getExternalFilesDir(null), file);
				System.out.println("DELETE "+file);
				// Files with these three endings are kept even when the list does not name them.
				if (file.endsWith("-wal")) {
					System.out.println("SKIPPING DELETE 1: "+fileToDelete);
					continue;
				}
				if (file.endsWith("-shm")) {
					System.out.println("SKIPPING DELETE 2: "+fileToDelete);
					continue;
				}
				if (file.endsWith("effortixdbs")) {
					System.out.println("SKIPPING DELETE 3: "+fileToDelete);
					continue;
				}
				if (fileToDelete.exists()) {
					fileToDelete.delete();
				}
			}

			System.out.println("@@@ UPDATE FINISHED");

			// reload app config; the strings are reopened on the UI thread, which reads them
			installed = true;
			AppConfig.reload(context);

			// mark the current update status
			TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCES_KEY_LAST_CHECK, System.currentTimeMillis()).commit();

		} catch(IOException ex) {
			Log.e(TAG, "IO Exception thrown while contacting the update server: "+ex.getMessage());
			ex.printStackTrace();
		} catch (ParseException ex) {
			Log.e(TAG, "Parsing update has failed: "+ex.getMessage());
			ex.printStackTrace();
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onProgressUpdate(Long... progressObjects) {
		// Each call carries a (bytes so far, total size) pair.
		long progress = progressObjects[0];
		long total = progressObjects[1];

		// create a dialog for progress bar
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogMessage);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog.setProgressNumberFormat(null);
			}
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		// A negative progress value, sent once after the download, replaces the bar with a spinner
		// that stays until the task ends.
		if (progress < 0) {
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = new ProgressDialog(context);
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogMessage);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		} else {
			// update progress
			dialog.setProgress((int) (progress / (float) total * 100));
			
		}

		super.onProgressUpdate(progressObjects);
	}

	@Override
	protected void onPostExecute(Update result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (installed) {
			TalleraStringManager.resetInstance();
		}
		// A null result covers an install, an error and "no update" alike, so onUpdateFinished
		// cannot tell these cases apart.
		if (result == null) {
			onUpdateFinished();
		} else {
			onUpdateAvailable(result);
		}
		
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// This dismisses a dialog left open when the task is cancelled, because onPostExecute is
		// then not called.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onCancelled();
	}

	public abstract void onUpdateAvailable(Update update);
	public abstract void onUpdateFinished();
}
