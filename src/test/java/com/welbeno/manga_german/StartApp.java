/*
 * Runs a fresh start of the app the way the launcher does, taking the activity class from the
 * package's launch intent rather than naming it. Native graphics and a 400×700 dp screen let the
 * decor view draw real pixels. It waits until the drawer's genres, Home's rows and the cover
 * directory exist, prints what the screen shows, and saves a PNG before and after the home item
 * toggles the drawer.
 */
package com.welbeno.manga_german;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.welbeno.manga_german.download.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start command (README): a fresh install opened as the launcher opens it, with the site
 * stand-in up. It prints the screen's text and writes target/start.png, then closes the drawer
 * through the home item and writes target/home.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Screens.site();
        Intent launch = Screens.context().getPackageManager().getLaunchIntentForPackage(Screens.context().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // The wait stops after 30 seconds without failing, so the printout and images show
        // whatever state was reached by then.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (Screens.rows(drawer).size() <= 6 || Screens.rows(Screens.list(activity)).isEmpty()
                || !new File(AppUtils.coverDir).exists())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Screens.settle();
        System.out.println("Action bar title: " + activity.getActionBar().getTitle());
        System.out.println("Drawer rows: " + Screens.rows(drawer));
        System.out.println("List rows: " + Screens.rows(Screens.list(activity)));
        System.out.println("Finishing: " + activity.isFinishing());
        png(activity, "target/start.png");
        // The home item toggles the drawer, so the second image shows the opposite drawer state
        // from the first.
        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        Screens.settle();
        System.out.println("After the home item, action bar title: " + activity.getActionBar().getTitle());
        png(activity, "target/home.png");
    }

    /**
     * Draws the laid-out decor view into a bitmap of its own size and writes it as a PNG. The path
     * is relative to the working directory, and FileOutputStream throws if its folder does not
     * exist.
     */
    private static void png(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(path).getAbsolutePath());
    }
}
