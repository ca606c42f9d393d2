/*
 * Robolectric tests that start MainActivity against the local SiteServer and check four things:
 * the drawer's rows, which fragment fills the container, the offline first-run paths, and Home's
 * paged list. Most tests go through Screens.start, which resets AppUtils' static state, marks the
 * first-run check as passed and waits until Home shows rows. The offline tests build the activity
 * themselves after removing the network. Each expected list is computed from the server's
 * catalogue, so the tests follow whatever catalogue.txt holds rather than fixed names.
 */
package com.welbeno.manga_german;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.welbeno.manga_german.activity.DownloadFragment;
import com.welbeno.manga_german.activity.FavoritesFragment;
import com.welbeno.manga_german.activity.HomeFragment;
import com.welbeno.manga_german.activity.MainActivity;
import com.welbeno.manga_german.activity.RecentFragment;
import com.welbeno.manga_german.activity.SettingsFragment;
import com.welbeno.manga_german.download.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sitestub.SiteServer;

/** Start, the drawer and Home's paging. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * With no active network info, the connectivity manager reports no network to whatever asks
     * after this call, so it must run before the activity is built.
     */
    private static void offline() {
        ConnectivityManager manager = (ConnectivityManager) Screens.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * Gives the names of the catalogue entries at indexes from up to, but not including, to. For
     * example, names(site, 0, 5) gives the first PER_PAGE names, which is Home's first page.
     */
    private static List<String> names(SiteServer site, int from, int to) {
        List<String> names = new ArrayList<>();
        for (SiteServer.Entry e : site.catalogue.subList(from, to)) {
            names.add(e.name);
        }
        return names;
    }

    @Test
    public void startsWithTheDrawerAndHome() throws Exception {
        MainActivity activity = Screens.start().get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // The first six rows (Home through the Genres heading) are fixed. Waiting for more than
        // six waits for the genre rows, which arrive only after the site's genre index is read.
        Screens.waitFor(() -> Screens.rows(drawer).size() > 6);
        assertEquals(Arrays.asList("Home", "Favorites", "Downloads", "Recent", "Settings", "Genres", "Action", "Adventure",
                "Comedy", "Drama", "Fantasy", "Romance", "Slice of Life"), Screens.rows(drawer));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // Only the first PER_PAGE rows are compared, since the list may already have appended
        // later pages by the time it is read.
        assertEquals(names(Screens.site(), 0, SiteServer.PER_PAGE), Screens.rows(Screens.list(activity)).subList(0, SiteServer.PER_PAGE));
    }

    @Test
    public void offlineFirstRunAsksForTheInternetAndOkCloses() throws Exception {
        // No validData here, so the first-run check has not passed, and with no network the dialog
        // is shown instead of a section.
        Screens.reset();
        offline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please connect to the internet and try again!", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Only the dialog's OK finishes the activity, and settle gives the looper time to act on
        // the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineBehindTheCheckOpensDownloads() throws Exception {
        Screens.reset();
        // With the first-run check marked as passed, starting offline opens Downloads instead of
        // asking for the internet.
        Screens.validData();
        offline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DownloadFragment);
    }

    @Test
    public void drawerRowsOpenTheirSections() throws Exception {
        MainActivity activity = Screens.start().get();
        // The three arrays are read in step, so that each drawer position has its fragment class
        // and action bar title. Home comes last so the loop ends on Home, and the identity check
        // below starts from it.
        Class<?>[] sections = {FavoritesFragment.class, DownloadFragment.class, RecentFragment.class, SettingsFragment.class, HomeFragment.class};
        String[] titles = {"Favorites", "Downloads", "Recent", "Settings", "Home"};
        int[] positions = {1, 2, 3, 4, 0};
        for (int i = 0; i < positions.length; i++) {
            Screens.pick(activity, positions[i]);
            assertTrue(titles[i], sections[i].isInstance(activity.getFragmentManager().findFragmentById(R.id.container)));
            assertEquals(titles[i], activity.getActionBar().getTitle().toString());
        }

        Object home = activity.getFragmentManager().findFragmentById(R.id.container);
        // Position 5 is the Genres heading: picking it must leave the very same fragment instance
        // in place, which is why the check is == rather than instanceof.
        Screens.pick(activity, 5);
        assertTrue(home == activity.getFragmentManager().findFragmentById(R.id.container));

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        Screens.waitFor(() -> Screens.rows(drawer).size() > 6);
        // The position is looked up by name, since the genre rows come from the site and their
        // count is not fixed.
        int slice = Screens.rows(drawer).indexOf("Slice of Life");
        Screens.pick(activity, slice);
        assertEquals("Slice of Life", activity.getActionBar().getTitle().toString());
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() > 0);
        // Expected rows are the entries tagged with the genre, in catalogue order, which is the
        // order the site's listing serves them.
        List<String> expected = new ArrayList<>();
        for (SiteServer.Entry e : Screens.site().catalogue) {
            if (e.genres.contains("Slice of Life")) {
                expected.add(e.name);
            }
        }
        assertEquals(expected, Screens.rows(Screens.list(activity)));
    }

    /** Scrolls Home's list to its end until the last page is loaded, and gives its rows. */
    private static List<String> allRows(MainActivity activity) throws InterruptedException {
        ListView list = Screens.list(activity);
        // Each round selects the last row, which makes the list ask for the next page. The list
        // drops its footer once a page comes back empty past the last one, and that ends the wait.
        Screens.waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getFooterViewsCount() == 0;
        });
        return Screens.rows(list);
    }

    @Test
    public void homeLoadsThePagesToTheEndThenDropsTheFooter() throws Exception {
        MainActivity activity = Screens.start().get();
        int all = Screens.site().catalogue.size();
        // Every catalogue entry must appear once and in order across all pages. For example, 12
        // entries arrive as pages of 5, 5 and 2.
        assertEquals(names(Screens.site(), 0, all), allRows(activity));
    }

    @Test
    public void anExclusionListDropsOnlyTheExcludedAndThoseWhosePageIsLost() throws Exception {
        // excludedGenres is static and is read when Home loads, so it is set before start. The
        // finally block restores "" so later tests in the same JVM see no exclusion.
        AppUtils.excludedGenres = "Romance";
        try {
            MainActivity activity = Screens.start().get();
            List<String> expected = new ArrayList<>();
            for (SiteServer.Entry e : Screens.site().catalogue) {
                // Entries marked gone get a 404 for their detail page from the site, so they are
                // expected to drop out along with the Romance ones.
                if (!e.gone && !e.genres.contains("Romance")) {
                    expected.add(e.name);
                }
            }
            assertEquals(expected, allRows(activity));
        } finally {
            AppUtils.excludedGenres = "";
        }
    }
}
