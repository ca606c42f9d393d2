/*
 * Robolectric tests of downloads started from the detail screen menu, from a download row's
 * play/pause button, and again at app start. Helpers store a Manga record for a stub-site
 * catalogue entry and list it under DOWNLOAD. Another helper waits until the stored record shows
 * every chapter downloaded and then checks each page file on disk.
 */
package com.welbeno.manga_german;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welbeno.manga_german.activity.DetailActivity;
import com.welbeno.manga_german.activity.MainActivity;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sitestub.SiteServer;

/** Downloads: from the detail screen, the play/pause button, and resuming on start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /** A stored record of a catalogue manga with every chapter at that status, listed in DOWNLOAD. */
    static Manga record(SiteServer.Entry e, int status, boolean downloading) {
        // Chapters are added from the last number down to 1, so the newest comes first, as in the
        // chapter list the site gives.
        Manga manga = new Manga();
        manga.name = e.name;
        manga.isDownloading = downloading;
        for (int c = e.pages.length; c >= 1; c--) {
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = e.chapterName(c);
            chapter.url = e.chapterUrl(c, 1);
            chapter.id = e.chapterId(c);
            chapter.dirName = chapter.id;
            chapter.status = status;
            manga.chapters.add(chapter);
        }
        MangaStore.save(manga);
        // The DOWNLOAD list is replaced and holds only this name afterwards.
        AppUtils.getStore(Screens.context()).setList("DOWNLOAD", new ArrayList<>(Arrays.asList(e.name)));
        return manga;
    }

    /** Waits until every chapter of the stored record is downloaded, with all its page files. */
    static void waitDownloaded(SiteServer.Entry e) throws InterruptedException {
        Screens.waitFor(() -> {
            Manga stored = MangaStore.load(e.name);
            // The test waits for isDownloading to be cleared as well as for every chapter to reach
            // status 2, because the record is saved many times while the download runs.
            return stored != null && !stored.isDownloading && stored.chapters.stream().allMatch(c -> c.status == 2);
        });
        Manga stored = MangaStore.load(e.name);
        for (Manga.Chapter chapter : stored.chapters) {
            // The chapter number comes from the id: for an entry with index 10, id "1001" gives
            // 1001 - 1000 = 1, which picks the page count the site has for that chapter.
            int number = Integer.parseInt(chapter.id) - e.index * 100;
            assertEquals(chapter.name, e.pages[number - 1], chapter.pages.size());
            for (Manga.PageImage page : chapter.pages) {
                assertTrue(page.fileName, new File(AppUtils.cacheDir, page.fileName).exists());
            }
        }
    }

    @Test
    public void downloadFromDetailStoresEveryPageAndTheRowCountsIt() throws Exception {
        MainActivity activity = Screens.start().get();
        DetailActivity detail = SearchAndDetailTest.openDetail(activity);
        // Starting the download from the menu marks every chapter and queues the manga. The test
        // then waits on the stored record.
        Screens.menu(detail, R.id.action_download);
        SiteServer.Entry ninja = Screens.site().catalogue.get(0);
        waitDownloaded(ninja);

        // Tab 2 is the downloads list. Its row should count all three chapters and show a storage
        // size other than zero.
        Screens.pick(activity, 2);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() > 0);
        View row = Screens.list(activity).getChildAt(0);
        assertEquals("Downloaded: 3/3 chapters", ((TextView) row.findViewById(R.id.txtDownload)).getText().toString());
        TextView storage = (TextView) row.findViewById(R.id.txtStorage);
        Screens.waitFor(() -> storage.getText().length() > 0);
        assertNotEquals("0 bytes", storage.getText().toString());
    }

    @Test
    public void playAndPauseStartAndStopTheDownload() throws Exception {
        MainActivity activity = Screens.start().get();
        SiteServer.Entry bus = Screens.site().catalogue.get(10);
        // A record with every chapter marked but not downloading shows its button with tag 0, the
        // stopped state.
        record(bus, 1, false);
        Screens.pick(activity, 2);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() > 0);
        View button = Screens.list(activity).getChildAt(0).findViewById(R.id.btnDownload);
        assertEquals(0, button.getTag());

        // A click sets the tag to 1 and queues the manga. A second click, after the download ends,
        // sets the tag back to 0, takes the name off the queue and saves isDownloading as false.
        button.performClick();
        assertEquals(1, button.getTag());
        assertFalse(AppUtils.isNotQueued(bus.name));
        waitDownloaded(bus);

        button.performClick();
        assertEquals(0, button.getTag());
        assertTrue(AppUtils.isNotQueued(bus.name));
        assertFalse(MangaStore.load(bus.name).isDownloading);
    }

    @Test
    public void aRowShowsOnlyTheProgressOfTheMangaItNowShows() throws Exception {
        MainActivity activity = Screens.start().get();
        SiteServer.Entry kite = Screens.site().catalogue.get(6);
        SiteServer.Entry bus = Screens.site().catalogue.get(10);
        // The running kite download is listed first and the finished bus download second, so
        // removing the first row makes the same row view show bus.
        record(bus, 2, false);
        record(kite, 1, true);
        AppUtils.getStore(activity).setList("DOWNLOAD", new ArrayList<>(Arrays.asList(kite.name, bus.name)));
        Screens.pick(activity, 2);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() == 2);

        // The first row, refreshing a running download, is taken out; its view now shows the next.
        EditAndSettingsTest.editFirstRow(activity, R.id.action_ok);
        // The looper is run 11 seconds ahead, so any refresh still due for the removed download
        // would have reached the row by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        View row = Screens.list(activity).getChildAt(0);
        assertEquals(bus.name, Screens.title(row));
        assertEquals("Downloaded: 2/2 chapters", ((TextView) row.findViewById(R.id.txtDownload)).getText().toString());
        // The reused row must show bus's own state: 2 of 2 chapters and a stopped button.
        assertEquals(0, row.findViewById(R.id.btnDownload).getTag());
    }

    /**
     * At launch, a record still marked as downloading is queued again, and the test waits for it
     * to finish.
     */
    @Test
    public void aDownloadStillRunningAtStartIsQueuedAgain() throws Exception {
        Screens.reset();
        AppUtils.dataDir = Screens.context().getCacheDir().getPath();
        MangaStore.init();
        SiteServer.Entry kite = Screens.site().catalogue.get(6);
        record(kite, 1, true);
        Screens.launch();
        waitDownloaded(kite);
    }
}
