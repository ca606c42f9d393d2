/*
 * Stand-in for the support library's ActionBarDrawerToggle: the listener that DrawerLayout tells
 * when its drawer opens or closes, and the action bar's home item that opens or closes the drawer.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int icon;
    private final int openText;
    private final int closeText;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int icon, int openText, int closeText) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.icon = icon;
        this.openText = openText;
        this.closeText = closeText;
    }

    /** The drawer has opened. */
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    /** The drawer has closed. */
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /** Syncs the home item with the drawer: its icon, and the text that says what a tap does. */
    public void syncState() {
        if (activity.getActionBar() != null) {
            boolean open = drawerLayout.isDrawerOpen(drawerLayout.drawer());
            // The same icon is set whether the drawer is open or shut; the support library's
            // toggle moves its indicator with the drawer.
            activity.getActionBar().setHomeAsUpIndicator(icon);
            activity.getActionBar().setHomeActionContentDescription(open ? closeText : openText);
        }
    }

    /** The configuration has changed. */
    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /** The home item opens or closes the drawer; any other item is not handled here. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        View drawer = drawerLayout.drawer();
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
        } else {
            drawerLayout.openDrawer(drawer);
        }
        return true;
    }
}
