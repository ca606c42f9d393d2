package com.welbeno.manga_german;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welbeno.manga_german.activity.MainActivity;
import com.welbeno.manga_german.download.AppUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;

import sitestub.SiteServer;

/** What the tests share: the site stand-in, a clean start of the app, and waiting for the UI. */
public final class Screens {
    private static SiteServer site;

    private Screens() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The site stand-in, started once for the whole run. */
    public static SiteServer site() throws Exception {
        if (site == null) {
            site = SiteServer.start();
        }
        return site;
    }

    /** AppUtils' shared state as a fresh process has it, the store on this test's preferences. */
    public static void reset() {
        // These statics outlive a test, so each one is cleared before the next start.
        AppUtils.cacheDir = "";
        AppUtils.dataDir = "";
        AppUtils.coverDir = "";
        AppUtils.searchQuery = "";
        AppUtils.categoryUrl = "";
        AppUtils.activeThreads = 0;
        AppUtils.initStore(context());
    }

    /** Passes the first-run check as the check itself leaves it: "ValidData" true. */
    public static void validData() {
        // commit() writes before it returns, so the activity started next already sees the flag.
        context().getSharedPreferences("MangaInfo", 0).edit().putBoolean("ValidData", true).commit();
    }

    /** Starts MainActivity behind the first-run check, with the site up, and waits for Home's rows. */
    public static ActivityController<MainActivity> start() throws Exception {
        reset();
        return launch();
    }

    /** Starts MainActivity behind the first-run check, with AppUtils' state as it is. */
    public static ActivityController<MainActivity> launch() throws Exception {
        // Started first so the proxy properties are set before the app makes its first request.
        site();
        validData();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> rows(list(controller.get())).size() > 0);
        return controller;
    }

    /** Runs the main looper, with the clock, until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // idleFor moves the looper's clock forward, so delayed posts such as the drawer's 250
            // ms callback run; the sleep gives the server and background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run for a while, for what is not to happen. */
    public static void settle() throws InterruptedException {
        // 15 passes advance the clock by 1.5 s and sleep about 0.3 s of real time.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Opens the drawer with the home item when it is closed, then taps its row at that position. */
    public static void pick(Activity activity, int position) throws InterruptedException {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // A closed drawer is not VISIBLE; it is opened through the activity's own handling of the
        // home item.
        if (drawer.getVisibility() != View.VISIBLE) {
            activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        }
        drawer.performItemClick(null, position, 0);
        settle();
    }

    /** Taps an item of the activity's options menu as the action bar does. */
    public static void menu(Activity activity, int id) throws InterruptedException {
        // When the shadow has no options menu, the item goes straight to onMenuItemSelected.
        if (shadowOf(activity).getOptionsMenu() != null) {
            shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        } else {
            activity.onMenuItemSelected(0, new RoboMenuItem(id));
        }
        settle();
    }

    /** The list on screen in the container. */
    public static ListView list(Activity activity) {
        View container = activity.findViewById(R.id.container);
        // Null when the activity has no container.
        return container == null ? null : find((ViewGroup) container, ListView.class);
    }

    /**
     * Depth first in child order; the first match wins.
     */
    private static <T> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The title of each row of a list's adapter (the footer left out). */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        if (list == null || list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header and footer rows report a negative view type, so only the adapter's own rows
            // are kept.
            if (list.getAdapter().getItemViewType(i) >= 0) {
                rows.add(title(list.getAdapter().getView(i, null, list)));
            }
        }
        return rows;
    }

    /** The title of a row of any of the app's lists. */
    public static String title(View row) {
        // The first of these ids that the row has gives the title; null if it has none.
        for (int id : new int[]{R.id.txtManga, R.id.textView1, R.id.txtChapterName, R.id.item_title}) {
            if (row.findViewById(id) != null) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return null;
    }
}
