/*
 * Unit tests, run under Robolectric, for the helpers that the downloads and screens rely on. They
 * check genre exclusion, bitmap sample sizes, merging of stored chapter state, file lookup, the
 * three-slot download queue, the progress and storage labels, both stores, and page URLs read from
 * the stub site. Each test first points the cache and data folders at the test context, so all
 * records and files are written there.
 */
package com.welbeno.manga_german;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.TextView;

import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.DownloadTask;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;
import com.welbeno.manga_german.download.StringListStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sitestub.SiteServer;

/** The rules the jobs rest on: AppUtils, the list store, the record store and page URLs. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * dataDir is set before MangaStore.init because init creates the "manga" folder under whatever
     * dataDir holds at that moment.
     */
    @Before
    public void paths() {
        Screens.reset();
        AppUtils.cacheDir = Screens.context().getFilesDir() + "/MangaDownload";
        AppUtils.dataDir = Screens.context().getCacheDir().getPath();
        MangaStore.init();
    }

    private static Manga.Chapter chapter(String id, int status) {
        Manga.Chapter chapter = new Manga.Chapter();
        chapter.id = id;
        chapter.status = status;
        return chapter;
    }

    @Test
    public void exclusionAndSampleSize() {
        // An empty genre string counts as excluded even when nothing is excluded.
        assertFalse(AppUtils.isNotExcluded(""));
        assertTrue(AppUtils.isNotExcluded("Action"));
        // excludedGenres is static and shared by every test, so the finally block puts back the
        // empty value.
        AppUtils.excludedGenres = "Horror;Ecchi";
        try {
            assertFalse(AppUtils.isNotExcluded("Action, Horror"));
            assertTrue(AppUtils.isNotExcluded("Action, Comedy"));
        } finally {
            AppUtils.excludedGenres = "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For a 4000x3000 image the expected factor is 2 when 1000x1000 is asked, and 1 when the
        // full size is asked.
        assertEquals(2, AppUtils.calculateInSampleSize(options, 1000, 1000));
        assertEquals(1, AppUtils.calculateInSampleSize(options, 4000, 3000));
    }

    @Test
    public void mergeTakesTheStoredChaptersAndPages() {
        Manga stored = new Manga();
        stored.name = "Stored";
        stored.chapters.add(chapter("1", 2));
        stored.chapters.add(chapter("2", 1));
        stored.chapters.get(0).read = true;
        stored.chapters.get(0).pages.add(new Manga.PageImage());
        MangaStore.save(stored);

        Manga fresh = new Manga();
        fresh.name = "Stored";
        fresh.chapters.add(chapter("3", 0));
        fresh.chapters.add(chapter("1", 0));
        // The fresh list keeps its own order, so new chapter "3" stays first, while chapter "1"
        // takes its stored status 2 and read flag.
        Manga merged = AppUtils.mergeChapters(fresh);
        assertEquals("3", merged.chapters.get(0).id);
        assertEquals(2, merged.chapters.get(1).status);
        assertTrue(merged.chapters.get(1).read);

        Manga empty = new Manga();
        empty.name = "Stored";
        // A fresh record with no chapters gets both stored chapters. A name with no stored record
        // stays empty.
        assertEquals(2, AppUtils.mergeChapters(empty).chapters.size());
        Manga unknown = new Manga();
        unknown.name = "Unknown";
        assertTrue(AppUtils.mergeChapters(unknown).chapters.isEmpty());

        Manga pages = new Manga();
        pages.name = "Stored";
        pages.chapters.add(chapter("1", 0));
        pages.chapters.add(chapter("2", 0));
        pages.chapters.get(1).pages.add(new Manga.PageImage());
        pages.chapters.get(1).pages.add(new Manga.PageImage());
        // mergePages changes the record in place. It copies the stored page into chapter 1, which
        // has none, keeps chapter 2's own two pages, and does not copy the status.
        AppUtils.mergePages(pages);
        assertEquals(0, pages.chapters.get(0).status);
        assertEquals(1, pages.chapters.get(0).pages.size());
        assertEquals(2, pages.chapters.get(1).pages.size());
    }

    @Test
    public void filesAreFoundInTheFolderElseTheCache() throws Exception {
        // The file is written only to the cache folder "MyManga", while the lookup asks for "My
        // Manga!/1.jpg" under a folder that does not exist.
        File cached = new File(AppUtils.cacheDir, "MyManga/1.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[1]);
        assertTrue(AppUtils.fileExists("My Manga!/1.jpg", "/nowhere"));
        assertEquals(cached.getAbsolutePath(), AppUtils.findFilePath("My Manga!/1.jpg", "/nowhere"));
        assertFalse(AppUtils.fileExists("My Manga!/2.jpg", ""));
        // A missing file gives false or null, whether the folder passed is empty or null.
        assertNull(AppUtils.findFilePath("My Manga!/2.jpg", null));
    }

    @Test
    public void atMostThreeDownloadsRunAndAFreedSlotStartsTheNext() throws Exception {
        // Setting the count to 3 fills every slot, so queueDownload only queues the name and
        // starts nothing.
        AppUtils.activeThreads = 3;
        AppUtils.queueDownload("Waiting");
        assertFalse(AppUtils.isNotQueued("Waiting"));
        Screens.settle();
        assertEquals(3, AppUtils.activeThreads);

        // A slot frees: the waiting one starts, ends (it has no record) and frees its slot.
        AppUtils.activeThreads--;
        // Freeing one slot lets the queued name start. It has no stored record and ends at once,
        // so the count falls from 3 to 2. The test waits because this happens on another thread.
        AppUtils.startNextThread();
        Screens.waitFor(() -> AppUtils.activeThreads == 2);
        // The queue is empty now, so this call starts nothing.
        AppUtils.startNextThread();
        assertEquals(2, AppUtils.activeThreads);

        AppUtils.activeThreads = 3;
        AppUtils.queueDownload("Cancelled");
        // Cancelling a queued name takes it off the queue without changing the slot count.
        AppUtils.cancelThread("Cancelled");
        assertTrue(AppUtils.isNotQueued("Cancelled"));
        assertEquals(3, AppUtils.activeThreads);
    }

    @Test
    public void progressAndStorageFigures() throws Exception {
        Manga manga = new Manga();
        manga.name = "Figures";
        // Three chapters are downloaded, one is marked and one is unmarked. The expected 75%
        // equals 3 of the 4 marked chapters.
        for (int status : new int[]{2, 2, 2, 1, 0}) {
            manga.chapters.add(chapter(String.valueOf(manga.chapters.size()), status));
        }
        MangaStore.save(manga);
        File folder = new File(AppUtils.cacheDir, "Figures");
        folder.mkdirs();
        Files.write(new File(folder, "1.jpg").toPath(), new byte[2048]);

        TextView[] labels = new TextView[4];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new TextView(Screens.context());
        }
        new AppUtils.ProgressPercentTask(labels[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Figures"});
        new AppUtils.ProgressPercentTask(labels[1]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"None"});
        new AppUtils.StorageSizeTask(labels[2]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{folder.getPath()});
        new AppUtils.StorageSizeTask(labels[3]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{folder.getPath() + "/none"});
        // The tasks run on the thread pool, so the test waits until all four labels have text.
        Screens.waitFor(() -> Arrays.stream(labels).allMatch(label -> label.getText().length() > 0));
        assertEquals("75%", labels[0].getText().toString());
        assertEquals("0%", labels[1].getText().toString());
        // A 2048-byte folder shows as "2 KB". A folder that does not exist shows "0 bytes", and a
        // name with no record shows "0%".
        assertEquals("2 KB", labels[2].getText().toString());
        assertEquals("0 bytes", labels[3].getText().toString());
    }

    @Test
    public void storesKeepWhatIsWritten() {
        StringListStore lists = new StringListStore(Screens.context());
        lists.setList("FAVORITES", new ArrayList<>(Arrays.asList("A", "B C")));
        assertEquals(Arrays.asList("A", "B C"), lists.getList("FAVORITES"));
        lists.setList("FAVORITES", new ArrayList<>());
        assertTrue(lists.getList("FAVORITES").isEmpty());

        // MangaStore URL-encodes the name, so the slash in "Fate/Zero" stays inside one file name
        // and does not create a subfolder.
        assertNull(MangaStore.load("Fate/Zero"));
        assertNull(MangaStore.load(""));
        Manga manga = new Manga();
        manga.name = "Fate/Zero";
        manga.chapters.add(chapter("7", 2));
        MangaStore.save(manga);
        Manga stored = MangaStore.load("Fate/Zero");
        assertEquals("Fate/Zero", stored.name);
        assertEquals(2, stored.chapters.get(0).status);
    }

    @Test
    public void pageUrlsPastPageTenFollowTheFirstPage() throws Exception {
        SiteServer.Entry ninja = Screens.site().catalogue.get(0);
        Manga manga = new Manga();
        manga.name = ninja.name;
        Manga.Chapter chapter = chapter(ninja.chapterId(1), 1);
        chapter.dirName = chapter.id;
        chapter.url = ninja.chapterUrl(1, 1);
        assertTrue(DownloadTask.loadPages(manga, chapter, null));
        assertEquals(12, chapter.pages.size());
        // The eleventh page, at index 10, gets an image URL and a file name of the form
        // "<folder>/<chapter id>/11.jpg".
        assertEquals(SiteServer.HOST + "/img/page/0/1/11.png", chapter.pages.get(10).imageUrl);
        assertEquals("NinjaRoad/1/11.jpg", chapter.pages.get(10).fileName);

        // From page 11 on, the chapter's third page is not found: it keeps no pages.
        Manga.Chapter broken = chapter(ninja.chapterId(1), 1);
        broken.url = ninja.chapterUrl(1, 11);
        // loadPages throws IOException rather than returning false, and leaves the page list
        // empty.
        assertThrows(IOException.class, () -> DownloadTask.loadPages(manga, broken, null));
        assertTrue(broken.pages.isEmpty());
    }
}
