/*
 * Robolectric tests of the list screens' edit mode, the recent list's Clear action and the
 * settings rows. Favorites and downloads are filled with records from the start of the stub
 * catalogue, then rows are ticked and removed with Ok or kept with Cancel. The settings tests
 * cover the orientation control, rebuilding the list view, deleting the cache after a confirm
 * dialog, and the rate, share and more intents.
 */
package com.welbeno.manga_german;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbeno.manga_german.activity.MainActivity;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sitestub.SiteServer;

/** Edit mode of Favorites and Downloads, Recent's Clear, and Settings. */
@RunWith(RobolectricTestRunner.class)
public class EditAndSettingsTest {
    /** Stores records of the first catalogue manga under that list key, and returns their names. */
    private static List<String> listed(String key, int count) throws Exception {
        // Only the name and cover are stored, which is enough for the list rows. The stored list
        // under the key is replaced by these names.
        List<String> names = new ArrayList<>();
        for (SiteServer.Entry e : Screens.site().catalogue.subList(0, count)) {
            Manga manga = new Manga();
            manga.name = e.name;
            manga.cover = SiteServer.HOST + "/img/cover/" + e.index + ".png";
            MangaStore.save(manga);
            names.add(e.name);
        }
        AppUtils.getStore(Screens.context()).setList(key, new ArrayList<>(names));
        return names;
    }

    /** Edit, tap the first row, then Ok or Cancel. */
    static void editFirstRow(MainActivity activity, int finish) throws Exception {
        // Edit mode is entered, the first row is ticked, then Ok or Cancel ends edit mode. The
        // final settle runs the work queued by that step.
        Screens.menu(activity, R.id.action_edit);
        Screens.list(activity).getChildAt(0).performClick();
        Screens.menu(activity, finish);
        Screens.settle();
    }

    @Test
    public void favoritesEditRemovesTheSelectedOnOkOnly() throws Exception {
        MainActivity activity = Screens.start().get();
        List<String> names = listed("FAVORITES", 3);
        Screens.pick(activity, 1);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() == 3);

        // Each Ok removes only the ticked row from both the screen and the stored list.
        editFirstRow(activity, R.id.action_ok);
        assertEquals(names.subList(1, 3), Screens.rows(Screens.list(activity)));
        // The first row now shows the next manga, not ticked as the removed one was.
        editFirstRow(activity, R.id.action_ok);
        assertEquals(names.subList(2, 3), Screens.rows(Screens.list(activity)));
        assertEquals(names.subList(2, 3), AppUtils.getStore(activity).getList("FAVORITES"));
        // Cancel leaves the list as it was.
        editFirstRow(activity, R.id.action_cancel);
        assertEquals(names.subList(2, 3), Screens.rows(Screens.list(activity)));
    }

    @Test
    public void downloadsEditRemovesTheRowAndItsFolder() throws Exception {
        MainActivity activity = Screens.start().get();
        List<String> names = listed("DOWNLOAD", 3);
        // The folder name is the manga name with spaces removed, as the screen is expected to
        // build it.
        File folder = new File(AppUtils.cacheDir, names.get(0).replace(" ", ""));
        assertTrue(new File(folder, "1").mkdirs());
        Screens.pick(activity, 2);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() == 3);

        editFirstRow(activity, R.id.action_ok);
        assertEquals(names.subList(1, 3), Screens.rows(Screens.list(activity)));
        // Removing a downloads row also deletes that manga's folder, including the subfolder
        // inside it.
        assertFalse(folder.exists());
        editFirstRow(activity, R.id.action_ok);
        assertEquals(names.subList(2, 3), Screens.rows(Screens.list(activity)));
        editFirstRow(activity, R.id.action_cancel);
        assertEquals(names.subList(2, 3), Screens.rows(Screens.list(activity)));
    }

    @Test
    public void recentClearEmptiesIt() throws Exception {
        MainActivity activity = Screens.start().get();
        listed("RECENT", 2);
        Screens.pick(activity, 3);
        Screens.waitFor(() -> Screens.rows(Screens.list(activity)).size() == 2);
        // Clear empties the recent list on the screen at once.
        Screens.menu(activity, R.id.action_clear);
        assertTrue(Screens.rows(Screens.list(activity)).isEmpty());
    }

    @Test
    public void orientationIsStoredAndApplied() throws Exception {
        MainActivity activity = Screens.start().get();
        Screens.pick(activity, 4);
        RadioGroup control = (RadioGroup) Screens.list(activity).getChildAt(0).findViewById(R.id.segmentControl);
        int[] buttons = {R.id.btnLandscape, R.id.btnPortrait, R.id.btnBoth};
        // Each orientation value pairs by index with the button above it. Every check must both
        // store the value and apply it to the activity.
        int[] orientations = {6, 7, 4};
        for (int i = 0; i < buttons.length; i++) {
            control.check(buttons[i]);
            assertEquals(orientations[i], AppUtils.loadOrientation(activity));
            assertEquals(orientations[i], activity.getRequestedOrientation());
        }
    }

    @Test
    public void settingsListsEachRowOnceWhenItsViewIsMadeAgain() throws Exception {
        MainActivity activity = Screens.start().get();
        Screens.pick(activity, 4);
        android.app.Fragment settings = activity.getFragmentManager().findFragmentById(R.id.container);
        // Detaching and attaching the fragment makes its view again. The adapter must still hold 8
        // rows, not a second copy of them.
        activity.getFragmentManager().beginTransaction().detach(settings).commitNow();
        activity.getFragmentManager().beginTransaction().attach(settings).commitNow();
        assertEquals(8, Screens.list(activity).getAdapter().getCount());
    }

    @Test
    public void deleteCacheAsksThenEmptiesItAndResetsTheDownloads() throws Exception {
        MainActivity activity = Screens.start().get();
        SiteServer.Entry bus = Screens.site().catalogue.get(10);
        // The record has every chapter downloaded, plus one 2048-byte page file in the cache.
        Manga manga = DownloadTest.record(bus, 2, false);
        Manga.PageImage page = new Manga.PageImage();
        page.fileName = "NightBus/1001/1.jpg";
        manga.chapters.get(0).pages.add(page);
        MangaStore.save(manga);
        File file = new File(AppUtils.cacheDir, page.fileName);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[2048]);

        Screens.pick(activity, 4);
        ListView list = Screens.list(activity);
        list.performItemClick(list.getChildAt(1), 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle();
        assertTrue(file.exists());

        list.performItemClick(list.getChildAt(1), 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertFalse(file.exists());
        Manga stored = MangaStore.load(bus.name);
        assertTrue(stored.chapters.stream().allMatch(c -> c.status == 1 && c.pages.isEmpty()));
        assertTrue(AppUtils.getStore(activity).getList("DOWNLOAD").isEmpty());
        assertEquals("0 bytes", ((TextView) list.getChildAt(1).findViewById(R.id.item_value)).getText().toString());
    }

    @Test
    public void rateShareAndMoreStartTheirIntents() throws Exception {
        MainActivity activity = Screens.start().get();
        Screens.pick(activity, 4);
        // With checkActivities on, starting an intent that nothing resolves would fail, so a
        // browser is registered for each web address and a resolver for the chooser.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (String web : new String[]{"https://play.google.com/store/apps/details?id=com.welbeno.manga_german",
                "https://play.google.com/store/search?q=pub:Sample-Studio"}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        }
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), new ResolveInfo());
        ListView list = Screens.list(activity);

        // Row 3 opens the app's store page. Row 4 sends that address through a chooser that wraps
        // ACTION_SEND. Row 5 opens the second web address.
        list.performItemClick(list.getChildAt(3), 3, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.welbeno.manga_german",
                shadowOf(activity).getNextStartedActivity().getDataString());

        list.performItemClick(list.getChildAt(4), 4, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.welbeno.manga_german", share.getStringExtra(Intent.EXTRA_TEXT));

        list.performItemClick(list.getChildAt(5), 5, 0);
        assertEquals("https://play.google.com/store/search?q=pub:Sample-Studio",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
