/*
 * Main screen that holds the navigation drawer, an ad banner and one content fragment in
 * R.id.container. onCreate sets up ads and the storage folders in AppUtils. On first run it checks
 * the network connection and the app version, then queues unfinished downloads again and hands the
 * drawer its layout. Drawer picks arrive in onNavigationDrawerItemSelected, which swaps fragments
 * and sets AppUtils.categoryUrl, and fragments report their section back through
 * restoreSectionTitle. onCreateOptionsMenu builds the action bar menu from currentTitle, and the
 * search box drives SearchFragment through AppUtils.searchQuery.
 */
package com.welbeno.manga_german.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;
import com.mopub.mobileads.MoPubView;
import com.startapp.android.publish.StartAppSDK;

public class MainActivity extends Activity implements SearchView.OnQueryTextListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Title of the shown section; onCreateOptionsMenu compares it with the section strings to pick
     * a menu.
     */
    private CharSequence currentTitle;
    private MoPubView   adView;
    /**
     * Set each time the main menu is built; the listeners and onQueryTextSubmit read this field,
     * so they act on the newest search box.
     */
    SearchView searchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

        setContentView(R.layout.activity_main);

        /*** Set up ads  *****/
        adView = (MoPubView)findViewById(R.id.adview);
        // Tablets and phones use separate ad unit ids.
        if(AppUtils.isTablet(this)){
            adView.setAdUnitId("YOUR_TABLET_AD_UNIT_ID");
        }else{
            adView.setAdUnitId("YOUR_PHONE_AD_UNIT_ID");
        }
        adView.loadAd();

        // initStore runs before the getStore call further down.
        AppUtils.initStore(this);
        // When external storage is ready, the three folders go to the app's external download and
        // cache folders. Any exception there, such as getExternalFilesDir returning null, falls
        // back to internal storage. A path is only filled while it is empty, so one that is
        // already set is kept.
        if (AppUtils.isExternalStorageReady()) {
            try {
                if (AppUtils.cacheDir.isEmpty())
                    AppUtils.cacheDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/MangaDownload";
                if (AppUtils.coverDir.isEmpty())
                    AppUtils.coverDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/MangaCover";
                if (AppUtils.dataDir.isEmpty())
                    AppUtils.dataDir = getExternalCacheDir().getPath();
            } catch (Exception ignored) {
                if (AppUtils.cacheDir.isEmpty())
                    AppUtils.cacheDir = getFilesDir().getPath() + "/MangaDownload";
                if (AppUtils.coverDir.isEmpty())
                    AppUtils.coverDir = getFilesDir().getPath() + "/MangaCover";
                if (AppUtils.dataDir.isEmpty())
                    AppUtils.dataDir = getCacheDir().getPath();
            }
        } else {
            // Without external storage, internal files and cache folders are used.
            if (AppUtils.cacheDir.isEmpty())
                AppUtils.cacheDir = getFilesDir().getPath() + "/MangaDownload";
            if (AppUtils.coverDir.isEmpty())
                AppUtils.coverDir = getFilesDir().getPath() + "/MangaCover";
            if (AppUtils.dataDir.isEmpty())
                AppUtils.dataDir = getCacheDir().getPath();
        }

        final SharedPreferences store = getSharedPreferences("MangaInfo", MODE_PRIVATE);
        // While the "ValidData" flag in the "MangaInfo" preferences is false, the connection and
        // version checks below run.
        if (!store.getBoolean("ValidData", false)) {
            if (!AppUtils.isNetworkAvailable(this)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Please connect to the internet and try again!");
                // Back presses and outside taps cannot dismiss the dialog; its only button closes
                // the activity.
                alertDialogBuilder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // permitAll lifts StrictMode limits on the main thread, so the version check that
                // follows can do any work there, network access included, without penalties.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
               if (!AppUtils.isValidVersion(this)) {
                    // finish() does not end onCreate; the setup below still runs before the
                    // activity closes.
                    finish();
               }
            }
        }
        // Every stored download whose manga is still marked isDownloading is queued again, so
        // unfinished downloads resume on each start.
        MangaStore.init();
        java.util.List<String> items = AppUtils.getStore(this).getList("DOWNLOAD");
        for (String item : items) {
            Manga m = MangaStore.load(item);
            if (m != null) {
                if (m.isDownloading)
                    AppUtils.queueDownload(item);
            }
        }
        navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        currentTitle = getTitle();
        // setUp gets the DrawerLayout so the drawer fragment can open, close and sync its toggle.
        navigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout)findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        // The saved orientation is applied on every resume, so a changed setting takes effect when
        // the user comes back.
        setRequestedOrientation(AppUtils.loadOrientation(this));
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String title)
     {
        // Initializing
        FragmentManager fragmentManager = getFragmentManager();

        // Removing previous value
        AppUtils.categoryUrl = "";
        // Positions 0 to 4 open the fixed sections without touching currentTitle; a fragment sets
        // that through restoreSectionTitle, as DownloadFragment does. Any other position is a
        // category named by its title.
        if (position == 0)
            fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        else if (position == 1)
            fragmentManager.beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
        else if (position == 2)
            fragmentManager.beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
        else if (position == 3)
            fragmentManager.beginTransaction().replace(R.id.container, RecentFragment.newInstance()).commit();
        else if (position == 4)
            fragmentManager.beginTransaction().replace(R.id.container, SettingsFragment.newInstance()).commit();
        else {
            currentTitle = title;
            // A category title becomes a URL slug: "Action Comedy" gives
            // ".../category/action+comedy". HomeFragment is then shown with categoryUrl set; for
            // fixed sections categoryUrl stays empty.
            AppUtils.categoryUrl = "http://de.ninemanga.com/category/" + currentTitle.toString().toLowerCase().replaceAll(" ", "+");
            fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        }
    }

    /**
     * Maps a one-based section number, 1 to 5, to its title_section string; any other number
     * leaves currentTitle unchanged. Only the field changes here; the action bar shows it when
     * onCreateOptionsMenu next runs.
     */
    public void restoreSectionTitle(int number) {
        switch (number) {
            case 1:
                currentTitle = getString(R.string.title_section1);
                break;
            case 2:
                currentTitle = getString(R.string.title_section2);
                break;
            case 3:
                currentTitle = getString(R.string.title_section3);
                break;
            case 4:
                currentTitle = getString(R.string.title_section4);
                break;
            case 5:
                currentTitle = getString(R.string.title_section5);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean returnValue;
        // While the drawer is open, the activity adds no menu and leaves the menu and title to
        // NavigationDrawerFragment, which inflates its global menu then.
        if (!navigationDrawerFragment.isDrawerOpen()) {
            // Section 4 gets the recent menu. Sections 2 and 3 get menus with edit buttons.
            // Section 5 gets no menu. Everything else, category titles included, gets the main
            // menu with search.
            if (currentTitle.equals(getString(R.string.title_section4))) {
                getMenuInflater().inflate(R.menu.recent, menu);
            } else if (currentTitle.equals(getString(R.string.title_section2))) {
                getMenuInflater().inflate(R.menu.favorites, menu);
                setupEditButtons(menu);
            } else if (currentTitle.equals(getString(R.string.title_section3))) {
                getMenuInflater().inflate(R.menu.download, menu);
                setupEditButtons(menu);
            }
            else if(!currentTitle.equals(getString(R.string.title_section5))){
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.main, menu);
                searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
                searchView.setIconifiedByDefault(true);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // onActionViewCollapsed exists only from API 14 on, hence the version
                        // check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            searchView.onActionViewCollapsed();
                        }
                        // Clearing searchQuery lets the next submit of the same query run the search
                        // again.
                        AppUtils.searchQuery = "";
                        // Closing search goes back to HomeFragment.
                        getFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
                        return true;
                    }
                });
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // When the search box loses focus, for example through clearFocus after a
                        // submit, the soft keyboard is hidden.
                        if(!searchView.isFocused()) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        }
                    }
                });
            }
            // Navigation mode and title are reset on every rebuild, so the bar shows currentTitle
            // after a section change.
            ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(currentTitle);
            returnValue = true;
        } else
            returnValue = super.onCreateOptionsMenu(menu);
        return returnValue;
    }

    /**
     * Edit hides itself and shows ok and cancel; ok or cancel swap them back. Each listener
     * returns false, so the click still goes on to onOptionsItemSelected, where a shown fragment
     * such as DownloadFragment acts on edit, ok and cancel.
     */
    private void setupEditButtons(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menu.findItem(R.id.action_ok).setVisible(true);
                menu.findItem(R.id.action_cancel).setVisible(true);
                menu.findItem(R.id.action_edit).setVisible(false);
                return false;
            }
        });
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menu.findItem(R.id.action_ok).setVisible(false);
                menu.findItem(R.id.action_cancel).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
                return false;
            }
        });
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menu.findItem(R.id.action_ok).setVisible(false);
                menu.findItem(R.id.action_cancel).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Search opens with an empty box.
            searchView.setQuery("", false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty queries and a repeat of the current AppUtils.searchQuery are ignored, so the same
        // text submitted twice does not reload SearchFragment.
        if (!query.isEmpty()) {
            if (!AppUtils.searchQuery.equals(query)) {
                FragmentManager fragmentManager = getFragmentManager();
                // SearchFragment.newInstance takes no arguments, so the query reaches it through
                // AppUtils.searchQuery, set before the swap.
                AppUtils.searchQuery = query;
                fragmentManager.beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
                searchView.clearFocus();
            }
        }
        // Returning false leaves the SearchView's own submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing alone does nothing; only a submit starts a search.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view is destroyed along with the activity.
        adView.destroy();
    }
}
