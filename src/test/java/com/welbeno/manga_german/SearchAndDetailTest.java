/*
 * Robolectric tests for search, the detail screen with Favorite, and the reader. Robolectric
 * records a started activity's intent without launching it, so each test takes that intent from
 * the shadow and builds the next activity with it. Expected rows come from the SiteServer
 * catalogue, and the detail and reader tests rely on its first entry, checked to be "Ninja Road"
 * with chapters 1 to 3.
 */
package com.welbeno.manga_german;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.welbeno.manga_german.activity.ChapterActivity;
import com.welbeno.manga_german.activity.DetailActivity;
import com.welbeno.manga_german.activity.HomeFragment;
import com.welbeno.manga_german.activity.MainActivity;
import com.welbeno.manga_german.activity.SearchFragment;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sitestub.SiteServer;

/** Search, the detail screen with its Favorite action, and the reader. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndDetailTest {
    /**
     * The fragment now in the container, compared by identity to tell whether a step replaced it.
     */
    private static Object shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void searchListsMatchesOrSaysNoneAndClosesToHome() throws Exception {
        MainActivity activity = Screens.start().get();
        Screens.pick(activity, 0);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();

        // The site matches names case-insensitively, spaces included, so the expected list
        // lowercases both sides with "er c".
        search.setQuery("ER C", true);
        Screens.waitFor(() -> shown(activity) instanceof SearchFragment && Screens.rows(Screens.list(activity)).size() > 0);
        List<String> expected = new ArrayList<>();
        for (SiteServer.Entry e : Screens.site().catalogue) {
            if (e.name.toLowerCase().contains("er c")) {
                expected.add(e.name);
            }
        }
        assertEquals(expected, Screens.rows(Screens.list(activity)));

        Object results = shown(activity);
        // An empty submit must keep the same results fragment rather than start a new search.
        activity.onQueryTextSubmit("");
        Screens.settle();
        assertTrue(results == shown(activity));

        ShadowToast.reset();
        // "zzz" matches no name. The wait is on the toast, since an empty result gives no rows to
        // wait for.
        search.setQuery("zzz", true);
        Screens.waitFor(() -> "Not found manga!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Screens.rows(Screens.list(activity)).isEmpty());

        search.setQuery("", false);
        // SearchView has no getter for its close button, so the button is found by its framework
        // id name.
        int close = Resources.getSystem().getIdentifier("search_close_btn", "id", "android");
        search.findViewById(close).performClick();
        Screens.settle();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    /** Taps the first row of Home and opens the detail screen it starts. */
    static DetailActivity openDetail(MainActivity activity) throws Exception {
        // The first child of Home's list is catalogue entry 0, which the test below checks is
        // "Ninja Road".
        Screens.list(activity).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ListView chapters = (ListView) detail.findViewById(R.id.lstChapters);
        Screens.waitFor(() -> Screens.rows(chapters).size() > 0);
        return detail;
    }

    @Test
    public void detailShowsTheChaptersAndFavoriteAddsToFavorites() throws Exception {
        MainActivity activity = Screens.start().get();
        DetailActivity detail = openDetail(activity);
        // Chapters are newest first because the site's detail page lists them from the highest
        // chapter number down.
        assertEquals(Arrays.asList("Ninja Road 3", "Ninja Road 2", "Ninja Road 1"),
                Screens.rows((ListView) detail.findViewById(R.id.lstChapters)));
        SiteServer.Entry served = Screens.site().catalogue.get(0);
        assertEquals("Ninja Road", served.name);
        // The site writes the genres joined with ", ", and the screen must show that same string.
        assertEquals(String.join(", ", served.genres), ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());

        Screens.menu(detail, R.id.action_favorite);
        Screens.menu(detail, R.id.action_favorite);
        // Drawer position 1 is Favorites.
        Screens.pick(activity, 1);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() > 0);
        assertEquals(Arrays.asList("Ninja Road"), Screens.rows(Screens.list(activity)));
    }

    @Test
    public void readerShowsThePagesThenTheChapterIsReadAndRecent() throws Exception {
        MainActivity activity = Screens.start().get();
        DetailActivity detail = openDetail(activity);
        ListView chapters = (ListView) detail.findViewById(R.id.lstChapters);
        // Child 2 is the third row, which is chapter 1, the oldest, because the list is newest
        // first.
        chapters.getChildAt(2).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), intent.getComponent().getClassName());
        ChapterActivity reader = Robolectric.buildActivity(ChapterActivity.class, intent).setup().get();

        LinearLayout pages = (LinearLayout) reader.findViewById(R.id.pageList);
        // Twelve is the page count the catalogue gives this chapter, and the reader adds one view
        // per page.
        Screens.waitFor(() -> pages.getChildCount() == 12);
        Manga stored = MangaStore.load("Ninja Road");
        List<Manga.PageImage> images = stored.chapters.get(2).pages;
        // The site builds page URLs as /img/page/index/chapterId/page.png. For index 0 and chapter
        // 1, the id is 0 × 100 + 1 = 1, so the replace swaps in the id the store holds for that
        // chapter.
        assertEquals("http://de.ninemanga.com/img/page/0/1/12.png".replace("/1/", "/" + stored.chapters.get(2).id + "/"),
                images.get(11).imageUrl);
        // The last page's image must end up in the cache directory under its stored file name.
        Screens.waitFor(() -> new File(AppUtils.cacheDir, images.get(11).fileName).exists());

        View read = chapters.getAdapter().getView(2, null, chapters);
        View unread = chapters.getAdapter().getView(0, null, chapters);
        // After reading, the read chapter's name is drawn at alpha 0.6 while an unread one stays
        // at 1.
        assertEquals(0.6f, read.findViewById(R.id.txtChapterName).getAlpha(), 0.001);
        assertEquals(1f, unread.findViewById(R.id.txtChapterName).getAlpha(), 0.001);

        // Drawer position 3 is Recent, where the manga just read must come first.
        Screens.pick(activity, 3);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() > 0);
        assertEquals("Ninja Road", Screens.rows(Screens.list(activity)).get(0));
    }
}
