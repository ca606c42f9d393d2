/*
 * Provides static helpers and shared state for the download side: folder paths, a lazily created
 * string-list store, and a map of download threads with at most three running at once. It also
 * merges freshly fetched manga data with saved records, stores bitmaps as files, and keeps the
 * screen orientation preference. Before touching disk, the path helpers strip every character
 * other than letters, digits, '_', '/', '.' and '-' from names. fileExists and findFilePath fall
 * back from the given folder to cacheDir. Two small AsyncTasks compute a download percentage and a
 * folder size off the main thread and write the text into a TextView.
 */
package com.welbeno.manga_german.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public final class AppUtils {
    /**
     * Starts empty; the file helpers use it when no folder is given, and the settings screen
     * deletes it when clearing downloads.
     */
    public static String cacheDir = "";
    public static String dataDir = "";
    /**
     * Created on first getStore call, or replaced by initStore.
     */
    private static StringListStore store;
    /**
     * Holds both threads waiting for a slot and threads already started, keyed by the string
     * passed to queueDownload.
     */
    private static Map<String, Thread> threads = new HashMap<>();
    public static String coverDir = "";
    public static String excludedGenres = "";
    /**
     * Counts threads started by queueDownload or startNextThread against the limit of three.
     */
    public static int activeThreads = 0;
    public static String searchQuery = "";
    public static String categoryUrl = "";

    /**
     * Shows the share of marked chapters that are downloaded. For example, chapter statuses 0, 1,
     * 2, 2, 1 give 4 marked and 2 downloaded, so the label reads "50%". A missing manga, or one
     * with no marked chapter, gives "0%".
     */
    public static final class ProgressPercentTask extends AsyncTask {
        private TextView label;

        public ProgressPercentTask(TextView textView) {
            this.label = textView;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Manga manga = MangaStore.load(((String[]) params)[0]);
            String percent = "0%";
            if (manga != null) {
                int downloadedCount = 0;
                int markedCount = 0;
                for (Manga.Chapter chapter : manga.chapters) {
                    if (chapter.status != 0) {
                        markedCount++;
                        if (chapter.status == 2) {
                            downloadedCount++;
                        }
                    }
                }
                if (markedCount > 0) {
                    // Multiplying before dividing keeps whole percents; integer division floors,
                    // so 1 of 3 gives "33%".
                    percent = (downloadedCount * 100) / markedCount + "%";
                }
            }
            return percent;
        }

        @Override
        protected final void onPostExecute(Object result) {
            this.label.setText((String) result);
        }
    }

    /**
     * Shows a folder's size as display text; a missing folder gives "0 bytes", and any error
     * leaves an empty label.
     */
    public static final class StorageSizeTask extends AsyncTask {
        private TextView label;

        public StorageSizeTask(TextView textView) {
            this.label = textView;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            String[] paths = (String[]) params;
            // Uses the same character filter as the file helpers, so "my dir/x" becomes "mydir/x".
            String path = paths[0].replaceAll("[^A-Za-z0-9_/.-]+", "");
            File file = new File(path);
            String size = "";
            try {
                long bytes = file.exists() ? FileUtils.sizeOfDirectory(file) : 0;
                size = FileUtils.byteCountToDisplaySize(bytes);
            } catch (Exception e) {
                Log.e("loadStorage", String.valueOf(e.getMessage()));
            }
            return size;
        }

        @Override
        protected final void onPostExecute(Object result) {
            this.label.setText((String) result);
        }
    }

    /**
     * Later calls return the same store whatever context they pass.
     */
    public static StringListStore getStore(Context context) {
        if (store == null) {
            initStore(context);
        }
        return store;
    }

    public static void initStore(Context context) {
        store = new StringListStore(context);
    }

    /**
     * Compares the installed version name with the version text on the public store page. The
     * result is false when the installed version is numerically higher, or when anything throws: a
     * network failure, the 3-second timeout, a missing element dereferenced as null, or a
     * non-numeric part. ValidData is written only as true and never reset here.
     */
    public static boolean isValidVersion(Context context) {
        boolean valid = true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("MangaInfo", 0);
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Element versionElement = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en").timeout(3000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get().select("div[itemprop=softwareVersion]").first();
            if (parseVersion(versionName) > parseVersion(versionElement.ownText())) {
                valid = false;
            }
            if (valid) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("ValidData", true);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }

    private static long parseVersion(String version) {
        String trimmed = version.trim();
        // Each dotted part shifts the earlier ones by a factor of 100, so "1.2.0" →
        // (1*100+2)*100+0 = 10200. A part of 100 or more spills into the next field, so "1.100"
        // equals "2.0".
        return trimmed.contains(".") ? (parseVersion(trimmed.substring(0, trimmed.lastIndexOf("."))) * 100) + parseVersion(trimmed.substring(trimmed.lastIndexOf(".") + 1)) : Long.valueOf(trimmed).longValue();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // True only when there is an active network and it reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isNotExcluded(String genres) {
        if (genres.isEmpty()) {
            return false;
        }
        if (!excludedGenres.isEmpty()) {
            // split drops trailing empty entries, but an empty entry between two ';' would match
            // every genre, since any string contains "".
            for (String excluded : excludedGenres.split(";")) {
                // excludedGenres is a ';'-separated list matched as substrings; empty genres
                // always count as excluded.
                if (genres.contains(excluded)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void queueDownload(String key) {
        if (threads.containsKey(key)) {
            // Queueing a key again interrupts and replaces its earlier thread.
            cancelThread(key);
        }
        Thread thread = new Thread(new DownloadTask(key));
        threads.put(key, thread);
        // At most three threads run at once and only they are counted; the rest wait in the map
        // until a running task ends and startNextThread starts one.
        int running = activeThreads + 1;
        if (running <= 3) {
            activeThreads = running;
            thread.start();
        }
    }

    public static boolean isNotQueued(String key) {
        return !threads.containsKey(key);
    }

    /**
     * HashMap iteration order is unspecified, so the thread started next is not necessarily the
     * one queued first; if none is waiting, the counter stays unchanged.
     */
    public static void startNextThread() {
        for (Thread thread : threads.values()) {
            // Only a thread that has not started yet is started; one that has finished stays in
            // the map and cannot be started again.
            if (thread.getState() == Thread.State.NEW) {
                activeThreads++;
                thread.start();
                return;
            }
        }
    }

    public static void cancelThread(String key) {
        Thread thread = threads.get(key);
        if (thread != null) {
            // Interruption only signals the thread; it stops only if its task checks for it.
            thread.interrupt();
            threads.remove(key);
            // A waiting thread was never counted, and a started one frees its slot, and starts
            // the next, when its task ends.
        }
    }

    /**
     * Keeps the fetched chapter list and only fills empty page lists from the stored chapter with
     * the same id; the first match ends the search. When nothing was fetched, all stored chapters
     * are taken as they are.
     */
    public static Manga mergePages(Manga manga) {
        Manga stored = MangaStore.load(manga.name);
        // A stored record with an empty name counts as no stored record.
        if (stored == null || stored.name.isEmpty()) {
            return manga;
        }
        if (manga.chapters.size() == 0) {
            manga.chapters.addAll(stored.chapters);
            return manga;
        }
        for (int i = 0; i < manga.chapters.size(); i++) {
            Manga.Chapter chapter = manga.chapters.get(i);
            Iterator<Manga.Chapter> it = stored.chapters.iterator();
            while (true) {
                if (it.hasNext()) {
                    Manga.Chapter storedChapter = it.next();
                    if (chapter.id.equals(storedChapter.id)) {
                        if (chapter.pages.size() == 0) {
                            chapter.pages.addAll(storedChapter.pages);
                            break;
                        } else {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return manga;
    }

    /**
     * Takes the downloaded flag and saved state from the stored record and swaps each fetched
     * chapter for the stored object with the same id, keeping the fetched order. For example,
     * fetched [a, b, c] with stored [b, d] gives [a, stored b, c]. A stored chapter that is not
     * fetched is dropped unless the fetched list is empty.
     */
    public static Manga mergeChapters(Manga manga) {
        Manga stored = MangaStore.load(manga.name);
        if (stored == null || stored.name.isEmpty()) {
            return manga;
        }
        manga.downloaded = stored.downloaded;
        manga.savedState = stored.savedState;
        if (manga.chapters.size() == 0) {
            manga.chapters.addAll(stored.chapters);
            return manga;
        }
        for (int i = 0; i < manga.chapters.size(); i++) {
            Manga.Chapter chapter = manga.chapters.get(i);
            Iterator<Manga.Chapter> it = stored.chapters.iterator();
            while (true) {
                if (it.hasNext()) {
                    Manga.Chapter storedChapter = it.next();
                    if (chapter.id.equals(storedChapter.id)) {
                        // Removing then inserting at i keeps both the position and the list size,
                        // so the loop index stays valid.
                        manga.chapters.remove(i);
                        manga.chapters.add(i, storedChapter);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return manga;
    }

    public static boolean fileExists(String name, String dir) {
        String folder = cacheDir;
        if (dir != null && !dir.isEmpty()) {
            folder = dir;
        }
        String fileName = name.replaceAll("[^A-Za-z0-9_/.-]+", "");
        File file = new File(folder, fileName);
        // The fallback is skipped when the given folder already is cacheDir, which avoids checking
        // the same path twice.
        if (!file.exists() && !folder.equals(cacheDir)) {
            file = new File(cacheDir, fileName);
        }
        return file.exists();
    }

    /**
     * Same lookup and fallback as fileExists, but returns the absolute path, or null when neither
     * folder has the file.
     */
    public static String findFilePath(String name, String dir) {
        String folder = cacheDir;
        if (dir != null && !dir.isEmpty()) {
            folder = dir;
        }
        String fileName = name.replaceAll("[^A-Za-z0-9_/.-]+", "");
        File file = new File(folder, fileName);
        if (!file.exists() && !folder.equals(cacheDir)) {
            file = new File(cacheDir, fileName);
        }
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG under the filtered name and returns true once the stream is closed.
     * Any exception is logged and gives false, and an empty folder setting gives false without
     * touching disk.
     */
    public static boolean saveBitmap(Bitmap bitmap, String name, String dir) {
        String folder = cacheDir;
        if (dir != null && !dir.isEmpty()) {
            folder = dir;
        }
        if (!folder.isEmpty()) {
            try {
                File file = new File(folder);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String fileName = name.replaceAll("[^A-Za-z0-9_/.-]+", "");
                if (fileName.contains("/")) {
                    // A name with a slash gets its parent folders made first; for example,
                    // "a/3/p1.png" under folder F creates F/a/3.
                    File subFolder = new File(folder + "/" + fileName.substring(0, fileName.lastIndexOf("/")));
                    if (!subFolder.exists()) {
                        subFolder.mkdirs();
                    }
                }
                File target = new File(folder + "/" + fileName);
                // createNewFile leaves an existing file in place, and the stream below then
                // overwrites it.
                target.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(target);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                } finally {
                    // Closed in finally, so the file handle is released even when compress throws.
                    fileOutputStream.close();
                }
                return true;
            } catch (Exception e) {
                Log.e("saveToExternalStorage", e.getMessage());
            }
        }
        return false;
    }

    public static boolean isExternalStorageReady() {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only media counts as available too, so true does not promise that writing will
        // work.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
    }

    /**
     * Unlike fileExists, there is no fallback to cacheDir here; decodeFile gives null for a
     * missing file, and callers retry themselves.
     */
    public static Bitmap loadThumbnail(String name, String dir) {
        String folder = cacheDir;
        if (dir != null && !dir.isEmpty()) {
            folder = dir;
        }
        try {
            if (!folder.isEmpty()) {
                return BitmapFactory.decodeFile(folder + "/" + name.replaceAll("[^A-Za-z0-9_/.-]+", ""));
            }
            return null;
        } catch (Exception e) {
            Log.e("getThumbnail() external", e.getMessage());
            return null;
        }
    }

    /**
     * Doubles the sample size while both halved dimensions stay above the request. For example, a
     * 2000x3000 image with a request of 100x120 starts from halves 1000 and 1500; it passes at 1,
     * 2, 4 and 8 and stops at 16, since 1500/16 = 93 is not above 120. The decode then comes out
     * at about 125x187.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize > reqHeight && halfWidth / sampleSize > reqWidth) {
                sampleSize <<= 1;
            }
        }
        return sampleSize;
    }

    public static boolean isTablet(Context context) {
        // Large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    public static void saveOrientation(Context context, int orientation) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).edit();
        editor.putInt("Screen-Orientation", orientation);
        editor.apply();
    }

    public static int loadOrientation(Context context) {
        // With nothing saved, the result is SENSOR, which the settings row shows as Both.
        return context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getInt("Screen-Orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
