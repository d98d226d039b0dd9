package com.tallera.android.lib.files;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.encryption.TalleraEncryption;
import com.tallera.android.lib.remote.RemoteFile;
import com.tallera.android.lib.remote.RemoteManager;
import com.tallera.android.lib.symbols.SymbolManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;

public class FileLoader {

    // const
    private static final boolean DEBUG = false;
    private static final String TAG = "Tallera FileLoader";
    /**
     * Name of the placeholder image kept in the external files directory; loadIconAsStream returns
     * it when no other candidate is found.
     */
    public static final String MISSING_IMAGE_FILENAME = "__system_image_missing.png";

    // instance
    private static FileLoader instance = null;
    /**
     * Creates the singleton lazily and, on every call, makes sure the placeholder image can be
     * loaded, so callers get an instance whose icon fallback has a file to return.
     */
    public static FileLoader getInstance() {

        if (instance == null) {
            instance = new FileLoader();
        }

        TalleraApplication app = TalleraApplication.getInstance();

        // Used only as an existence probe: any non-null stream means some copy of the placeholder
        // is reachable, so the stream is closed right away.
        InputStream is = instance.loadIconAsStream(app, MISSING_IMAGE_FILENAME, null);

        if (is != null) {

            try {

                is.close();

            } catch (Exception e) {

                e.printStackTrace();

            }

        } else {

            try {

                is = app.getResources().openRawResource(R.drawable.missing);
                // Copies the bundled raw resource into the external files directory, which is
                // exactly where the final fallback of loadIconAsStream looks for it on later
                // calls.
                FileUtils.copyInputStreamToFile(is, new File(app.getExternalFilesDir(null), MISSING_IMAGE_FILENAME));
                is.close();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return instance;

    }

    // interface
    public interface RemoteListener {
        public enum RemoteInfo {
            DOWNLOAD_STARTED,
            DOWNLOAD_FINISHED,
            DOWNLOAD_FAILED
        }
        /**
         * Called synchronously while the loader's lock is held. A call that downloads reports
         * DOWNLOAD_STARTED and then DOWNLOAD_FINISHED or DOWNLOAD_FAILED; a call served from a
         * fresh cache entry reports nothing.
         */
        void onRemoteInfo(RemoteInfo remoteInfo);
    }

    // const
    private static final String ASSETS_EXTENSION_DELIMITER = "_";

    // constructor
    private FileLoader() {

    }

    /**
     * Precondition helper for external reads: a null context throws IllegalArgumentException, and
     * a plain file sitting where the directory should be is deleted so mkdir can create the
     * directory.
     */
    private void createExternalFilesDirUnlessExists(final Context context) {

        if (context == null) {

            throw new IllegalArgumentException("Context must not be null.");

        }

        final File externalFilesDir = context.getExternalFilesDir(null);

        if (externalFilesDir.isFile()) {

            externalFilesDir.delete();

        }

        if (!externalFilesDir.exists()) {

            externalFilesDir.mkdir();

        }

    }

    /**
     * Loads a page stream the same way loadFileAsStream does, then passes it through
     * TalleraEncryption.decodeStream with the application key unless the file name ends in .jsonn;
     * an IOException from decoding yields null.
     */
    public InputStream loadPage(final Context context, final String path, final RemoteListener remoteListener) {

        InputStream inputStream = null;

        if (path.startsWith("rem://")) {

            inputStream = getRemoteStream(context, path, remoteListener);

        } else {

            inputStream = loadFileAsStream(context, path, remoteListener);

        }

        if (inputStream != null) {

            try {

                String justFilename = path;

                if (justFilename.startsWith("rem://")) {

                    String forParse = justFilename.replaceFirst("rem://", "");

                    justFilename = forParse.split("/")[0];

                }

                boolean isNotEncrypted = justFilename.endsWith(".jsonn");

                if (!isNotEncrypted) {

                    inputStream = TalleraEncryption.decodeStream(TalleraApplication.getInstance().getKey(), inputStream);

                }

            } catch (IOException e) {

                inputStream = null;

            }

        }

        return inputStream;

    }

    public InputStream loadFileAsStream(final Context context, final String path, final RemoteListener remoteListener) {

        InputStream inputStream = null;

        if (path.startsWith("rem://")) {

            inputStream = getRemoteStream(context, path, remoteListener);

        } else {

            InputStream is = null;
            boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isExternalStorageAvailable) {

                createExternalFilesDirUnlessExists(context);

                File from = new File(context.getExternalFilesDir(null), path);

                if (from != null && from.exists()) {

                    try {

                        inputStream = new FileInputStream(from);

                        return inputStream;

                    } catch (FileNotFoundException e) {

                        inputStream = null;

                    }

                }

            }

            // Internal storage is tried even when external storage is mounted but lacks the file.
            try {

                File from = new File(context.getFilesDir(), path);

                if (from != null && from.exists()) {

                    try {

                        inputStream = new FileInputStream(from);

                        return inputStream;

                    } catch (FileNotFoundException e) {

                        inputStream = null;

                    }

                }

            } catch (Exception e) {

                inputStream = null;

            }

            // Asset names are relative to the assets root; a missing asset raises IOException,
            // which ends in null.
            try {

                is = context.getAssets().open(path);

                if (is != null) {

                    inputStream = is;

                    return inputStream;

                }

            } catch (IOException e) {

                inputStream = null;

            }

        }

        return inputStream;

    }

    /**
     * Tries the density-specific variant before the plain name at each stage, for example logo.png
     * followed by an underscore and the lowercased density text, then logo.png itself. A null path
     * returns null without the placeholder.
     */
    public InputStream loadIconAsStream(Context context, String path, RemoteListener remoteListener) {

        InputStream is = null;

        if (path == null) {

            return is;

        }

        if (path.startsWith("rem://")) {

            InputStream remoteStream = getRemoteStream(context, path, remoteListener);

            if (remoteStream != null) {

                return remoteStream;

            }

        } else {

            boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            if (isExternalStorageAvailable) {

                createExternalFilesDirUnlessExists(context);

                // icon for correct density

                File from = new File(context.getExternalFilesDir(null), path + ASSETS_EXTENSION_DELIMITER + getDensity(context).toString().toLowerCase(Locale.getDefault()));

                if (from != null && from.exists()) {

                    try {

                        InputStream inputStream = new FileInputStream(from);

                        return inputStream;

                    } catch (FileNotFoundException e) {

                        is = null;

                    }

                }

                // icon without density suffix

                File fromWithoutSuffix = new File(context.getExternalFilesDir(null), path);

                if (fromWithoutSuffix != null && fromWithoutSuffix.exists()) {

                    try {

                        InputStream inputStream = new FileInputStream(fromWithoutSuffix);

                        return inputStream;

                    } catch (FileNotFoundException e) {

                        is = null;

                    }

                }

            }

            // internal storage, then assets

            try {

                // Internal storage gets the same density-then-plain order as external storage.
                File from = new File(context.getFilesDir(), path + ASSETS_EXTENSION_DELIMITER + getDensity(context).toString().toLowerCase(Locale.getDefault()));

                if (from != null && from.exists()) {

                    try {

                        InputStream inputStream = new FileInputStream(from);

                        return inputStream;

                    } catch (FileNotFoundException e) {

                        is = null;

                    }

                }

            } catch (Exception e) {

                is = null;

            }

            try {

                File from = new File(context.getFilesDir(), path);

                if (from != null && from.exists()) {

                    try {

                        InputStream inputStream = new FileInputStream(from);

                        return inputStream;

                    } catch (FileNotFoundException e) {

                        is = null;

                    }

                }

            } catch (Exception e) {

                is = null;

            }

            // Assets are tried last, density variant first.
            try {

                is = context.getAssets().open(path + ASSETS_EXTENSION_DELIMITER + getDensity(context).toString().toLowerCase(Locale.getDefault()));

                if (is != null) {

                    return is;

                }

            } catch (IOException e) {

                is = null;

            }

            try {

                is = context.getAssets().open(path);

                if (is != null) {

                    return is;

                }

            } catch (IOException e) {

                is = null;

            }

        }

        // Final fallback for every path that reaches here: the placeholder copied by getInstance,
        // or null when it is absent.
        try {

            File from = new File(context.getExternalFilesDir(null), MISSING_IMAGE_FILENAME);

            if (from != null && from.exists()) {

                is = new FileInputStream(from);

            }

        } catch (FileNotFoundException e) {

            is = null;

        }

        return is;

    }

    /**
     * Returns an absolute file path for downloaded or stored files, or the bare asset name when
     * only an asset exists, and null otherwise. When external storage is mounted only the external
     * file is checked before assets; internal storage is consulted only when it is not mounted.
     */
    public String getPath (final Context context, final String fileName, final RemoteListener remoteListener) {

        String path;

        if (fileName.startsWith("rem://")) {

            String justFilename = fileName.replaceFirst("rem://", "");

            justFilename = justFilename.split("/")[0];

            File downloadedFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), justFilename);

            // Fetching the stream triggers the download or cache check; the stream itself is
            // discarded and only the stored file's path is kept.
            InputStream remoteStream = getRemoteStream(context, fileName, remoteListener);

            if (remoteStream != null && downloadedFile.exists() && downloadedFile.isFile()) {

                try {

                    remoteStream.close();

                } catch (IOException e) {

                    e.printStackTrace();

                }

                path = downloadedFile.getAbsolutePath();

            } else {

                path = null;

            }

        } else {

            boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            final File externalFile = new File(context.getExternalFilesDir(null), fileName);

            File internalFile = new File(context.getFilesDir(), fileName);

            if (isExternalStorageAvailable) {

                if (externalFile.exists() && externalFile.isFile()) {

                    path = externalFile.getAbsolutePath();

                    return path;

                }

            } else {

                    if (internalFile.exists() && internalFile.isFile()) {

                        path = internalFile.getAbsolutePath();

                        return path;

                }

            }

            try {

                // only checks that the asset exists
                context.getAssets().open(fileName).close();

                // The relative asset name is returned unchanged, which is how getLocation tells
                // assets apart from absolute file paths.
                path = fileName;

            } catch (Exception | Error e) {

                path = null;

                e.printStackTrace();

            }

        }

        return path;

    }

    /**
     * openFd throws for assets stored compressed in the package, which yields null here just like
     * a missing asset.
     */
    public AssetFileDescriptor getAssetsFileDescriptor(final Context context, final String fileName) {

        AssetFileDescriptor afd = null;

        try {

            afd = context.getAssets().openFd(fileName);

        } catch (IOException e) {

            afd = null;

            e.printStackTrace();

        }

        return afd;

    }

    public Location getLocation(Context context, String pathArg, RemoteListener remoteListener) {

        Location location;

        if (pathArg.startsWith("rem://")) {

            InputStream remoteStream = getRemoteStream(context, pathArg, remoteListener);

            if (remoteStream != null) {

                try {

                    remoteStream.close();

                } catch (IOException e) {

                    e.printStackTrace();

                }

                location = Location.FILESYSTEM;

            } else {

                location = null;

            }

        } else {

            String path = getPath(context, pathArg, remoteListener);

            if (path != null) {

                // getPath returns absolute paths for stored files and the unchanged name for
                // assets, so the leading separator is enough to tell them apart.
                if (path.startsWith(File.separator)) {

                    location = Location.FILESYSTEM;

                } else {

                    location = Location.ASSETS;

                }

            } else {

                location = null;

            }

        }

        return location;

    }

    /**
     * Buckets the display density scale into the largest threshold it reaches; for example, 2.625
     * is at least 2.0 but below 3.0, giving XHDPI, and 1.0 gives MDPI.
     */
    public static Density getDensity(Context context) {

        Density density;

        float densityScale = context.getResources().getDisplayMetrics().density;

        if (densityScale >= 4.0) {

            density = Density.XXXHDPI;

        } else if (densityScale >= 3.0) {

            density = Density.XXHDPI;

        } else if (densityScale >= 2.0) {

            density = Density.XHDPI;

        } else if (densityScale >= 1.5) {

            density = Density.HDPI;

        } else if (densityScale >= 1.0) {

            density = Density.MDPI;

        } else if (densityScale >= 0.75) {

            density = Density.LDPI;

        } else {

            // Scales below 0.75 fall through to XHDPI, so 0.5 also maps to XHDPI.
            density = Density.XHDPI;

        }

        return density;

    }

    private InputStream getRemoteStream(final Context context, final String fileName, final RemoteListener remoteListener) {

        // Locking on the singleton serializes every remote fetch, record update and cache eviction
        // across threads. Java locks are reentrant, so the recursive call at the end can take the
        // lock again.
        synchronized (instance) {

            // parse request

            String just = fileName.replaceFirst("rem://", "");

            String[] justArr = just.split("/");
            String justFilename = justArr[0];
            // The second segment is the freshness window in seconds. A missing segment or a
            // non-number throws before the try block, so the exception reaches the caller and no
            // listener event fires.
            int ttl = Integer.parseInt(justArr[1]);

            // references
            File externalDownloadFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File externalDownloadsFile = new File(externalDownloadFilesDir, justFilename);
            RemoteManager remoteManager = RemoteManager.getInstance();
            RemoteFile remoteFileDb = remoteManager.getRemoteFile(justFilename);

            // ttl determines what result to return
            boolean useCachedFile = false;
            boolean forceDownload = false;

            if (remoteFileDb != null) {

                // remote file is in the db

                long ttlDiff = System.currentTimeMillis() - remoteFileDb.getDownloaded().getTime();

                // With a ttl of 3600 the window is 3,600,000 ms, so a file downloaded two hours
                // ago (7,200,000 ms) is stale and must be downloaded again.
                if (ttlDiff > ttl * 1000L) {

                    forceDownload = true;

                } else {

                    // cached file is still fresh

                    useCachedFile = true;

                    // Refreshing the last-used time on each hit keeps frequently read files away
                    // from the eviction loop below.
                    remoteFileDb.setLastUsed(Calendar.getInstance().getTime());
                    remoteManager.createOrUpdateRemoteFile(remoteFileDb);

                }

            }

            if (useCachedFile) {

                // have result from db

                boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (isExternalStorageAvailable) {

                    createExternalFilesDirUnlessExists(context);

                    if (externalDownloadsFile != null && externalDownloadsFile.exists()) {

                        try {

                            InputStream inputStream = new FileInputStream(externalDownloadsFile);

                            return inputStream;

                        } catch (FileNotFoundException e) {

                        }

                    }

                }

                // A fresh record whose file is missing or unreadable, or whose storage is
                // unmounted, returns null without attempting a download or firing events.
                return null;

            }

            if (remoteListener != null) {

                remoteListener.onRemoteInfo(RemoteListener.RemoteInfo.DOWNLOAD_STARTED);

            }

            // the outdated file stays usable as a fallback until it is deleted
            boolean staleFileKept = forceDownload;

            try {

                // download file and store file & db (and return result;)

                int timeoutConnection = 10000;
                // Both values are in milliseconds: one bounds connecting, the other bounds waiting
                // for data on the socket.
                int timeoutSocket = 10000;

                BasicHttpParams httpParameters = new BasicHttpParams();

                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                HttpClient client = new DefaultHttpClient(httpParameters);

                String remoteUrl = AppConfig.getInstance().getRemote().getBaseUrl() + justFilename;

                if (remoteUrl.contains("?")) {

                    // A base URL that already holds a query string gets the language and size
                    // parameters appended with an ampersand instead of a question mark.
                    remoteUrl += "&lang=" + AppConfig.getInstance().getApplicationLanguage().getCode() + "&size=" + getDensity(context).toString().toLowerCase(Locale.getDefault());

                } else {

                    remoteUrl += "?lang=" + AppConfig.getInstance().getApplicationLanguage().getCode() + "&size=" + getDensity(context).toString().toLowerCase(Locale.getDefault());

                }

                // All current symbols are sent as one JSON object in the UTF-8 POST body.
                JSONObject symbolsJson = new JSONObject();

                Map<String, String> syms = SymbolManager.getInstance().getSymbols();

                for (String key : syms.keySet()) {

                    symbolsJson.put(key, syms.get(key));

                }

                HttpPost post = new HttpPost(new URI(remoteUrl));
                ByteArrayEntity requestEntity = new ByteArrayEntity(symbolsJson.toJSONString().getBytes("UTF-8"));
                requestEntity.setContentEncoding("UTF-8");
                requestEntity.setContentType("application/json");
                post.setEntity(requestEntity);

                HttpResponse response = client.execute(post);

                // Any status other than 200 becomes an exception, so it follows the same failure
                // path as network errors.
                if (response.getStatusLine().getStatusCode() == 200) {

                    InputStream newFileStream = response.getEntity().getContent();

                    // The body is first written to a .temp file, so a download that fails midway
                    // leaves any stale copy and its record untouched.
                    File newFileTemp = new File(externalDownloadFilesDir, justFilename + ".temp");
                    FileUtils.copyInputStreamToFile(newFileStream, newFileTemp);
                    newFileStream.close();

                    // The stale file and its record are removed only after the new content is
                    // safely on disk; once deleted there is no fallback left, hence the flag is
                    // cleared.
                    if (forceDownload) {

                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                            if (externalDownloadsFile != null && externalDownloadsFile.exists()) {

                                externalDownloadsFile.delete();
                                remoteManager.deleteRemoteFile(remoteFileDb);

                                staleFileKept = false;

                            }

                        }

                    }

                    FileUtils.copyFile(newFileTemp, externalDownloadsFile);
                    newFileTemp.delete();

                    // A new record marks the file as both downloaded and used now, which makes it
                    // fresh for the recursive call below.
                    RemoteFile remoteFile = new RemoteFile();
                    remoteFile.setPath(justFilename);

                    Date currentDate = Calendar.getInstance().getTime();

                    remoteFile.setDownloaded(currentDate);
                    remoteFile.setLastUsed(currentDate);

                    remoteManager.createOrUpdateRemoteFile(remoteFile);

                    // evict least recently used files while the cache is over its limit
                    float folderSize = getFolderSize(externalDownloadFilesDir);
                    // The configured limit is multiplied by 1024 twice, so a value of 50 becomes
                    // 52,428,800 bytes.
                    long maxCacheSize = AppConfig.getInstance().getRemote().getMaxCache() * 1024L * 1024L;

                    // Evicts one least-recently-used file per pass and measures the folder again
                    // until the total fits. The file just stored is kept, even when it alone is
                    // over the limit.
                    while (folderSize > maxCacheSize) {

                        // Each pass deletes both the file and its record, so the next query
                        // returns the next least-recently-used entry.
                        RemoteFile mostUnusedRemoteFile = remoteManager.getMostUnusedRemoteFile();
                        if (mostUnusedRemoteFile.getPath().equals(justFilename)) {
                            break;
                        }
                        new File(externalDownloadFilesDir, mostUnusedRemoteFile.getPath()).delete();
                        remoteManager.deleteRemoteFile(mostUnusedRemoteFile);

                        folderSize = getFolderSize(externalDownloadFilesDir);

                    }

                    // After reporting success, the method calls itself; the new record is now
                    // fresh, so that call takes the cached branch and opens the stored file.
                    if (remoteListener != null) {

                        remoteListener.onRemoteInfo(RemoteListener.RemoteInfo.DOWNLOAD_FINISHED);

                    }

                    // recursion
                    return getRemoteStream(context, fileName, remoteListener);

                } else {

                    throw new RuntimeException("Status code " + response.getStatusLine().getStatusCode());

                }

            } catch (Error | Exception e) {

                // Errors as well as exceptions are caught here, so any download failure ends in
                // either the stale fallback or DOWNLOAD_FAILED.
                e.printStackTrace();

                // The flag is true only when an expired record existed and its file was not yet
                // deleted; that outdated copy is served and reported as DOWNLOAD_FINISHED.
                if (staleFileKept) {

                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                        createExternalFilesDirUnlessExists(context);

                        if (externalDownloadsFile != null && externalDownloadsFile.exists()) {

                            try {

                                InputStream inputStream = new FileInputStream(externalDownloadsFile);

                                if (remoteListener != null) {

                                    remoteListener.onRemoteInfo(RemoteListener.RemoteInfo.DOWNLOAD_FINISHED);

                                }

                                return inputStream;

                            } catch (FileNotFoundException fe) {

                            }

                        }

                    }

                }

            }

            // Reached when there was no earlier copy, or when the kept stale file could not be
            // opened.
            if (remoteListener != null) {

                remoteListener.onRemoteInfo(RemoteListener.RemoteInfo.DOWNLOAD_FAILED);

            }

            return null;

        }

    }

    /**
     * Sums file sizes recursively, so files in subdirectories of the downloads folder count toward
     * the cache limit too.
     */
    private long getFolderSize(File directory) {

        long length = 0;

        for (File file : directory.listFiles()) {

            if (file.isFile()) {

                length += file.length();

            } else {

                length += getFolderSize(file);

            }

        }

        return length;

    }

}
