/*
 * Drawer list of app sections plus genre categories taken from a web page; each pick goes to the
 * host activity through NavigationDrawerCallbacks. The list starts with five section titles and a
 * genres heading. When a network connection is available, CategoryLoader fetches the category page
 * in the background and appends the titles after these entries; without one, the Download section
 * is picked. The selected position survives recreation. The drawer opens by itself until the user
 * has opened it once, a flag kept in default preferences. setUp, called by the activity with its
 * DrawerLayout, wires a toggle that opens and closes the drawer and rebuilds the options menu.
 */
package com.welbeno.manga_german.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.adapter.DrawerAdapter;
import com.welbeno.manga_german.download.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NavigationDrawerFragment extends Fragment {
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View drawerContainer;
    /**
     * Index into titleList of the current pick; 0 unless restored from saved state.
     */
    private int currentPosition = 0;
    private boolean fromSavedInstanceState;
    boolean userLearnedDrawer;
    private String[] titles;
    private String[] badges;
    private int[] iconIds;
    /**
     * One-element array holding the checked position; it is given to DrawerAdapter and updated in
     * place before notifyDataSetChanged.
     */
    private int[] checkedPosition;
    private DrawerAdapter drawerAdapter;
    /**
     * Holds the six fixed titles at indexes 0 to 5, followed by loaded categories from index 6;
     * DrawerAdapter is built on this list.
     */
    private List<String> titleList;

    class CategoryLoader extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadCategories();
        }
        @Override
        protected void onPostExecute(Object o) {
            // titleList is the adapter's data, so it is changed and the adapter refreshed on the
            // UI thread.
            titleList.addAll((List<String>) o);
            if (drawerAdapter != null)
                drawerAdapter.notifyDataSetChanged();
        }
        private List<String> loadCategories() {
            List<String> temp = new ArrayList<>();
            try {
                // The page is fetched with a five-second timeout. The first element of class
                // "abcidex" is taken, and the text of each li's first link becomes a title unless
                // AppUtils.isNotExcluded rejects it.
                Document doc = Jsoup.connect("http://de.ninemanga.com/category/index").timeout(5000).get();
                Element list  = doc.body().getElementsByClass("abcidex").first();
                Elements items = list.getElementsByTag("li");
                for(Element item : items)
                {
                    String title = item.getElementsByTag("a").first().text();
                    if(AppUtils.isNotExcluded(title)) {
                        temp.add(title);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure, a missing element included, drops the titles collected so far, so
                // either the full list or nothing is appended.
                temp.clear();
            }
            return temp;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whether the user has opened the drawer before, read from default shared preferences.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = false;
        }
        // onAttach has already set callbacks, so the activity receives the initial or restored
        // pick. titleList is still null here, so the title passed is "".
        selectItem(currentPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 5 is the genres heading and ignores clicks.
                if (position != 5) {
                    if (position == 0) {
                        iconIds[0] = R.drawable.home_icon;
                        iconIds[1] = R.drawable.favorites_icon;
                        iconIds[2] = R.drawable.download_green;
                        iconIds[3] = R.drawable.recent_icon;
                        iconIds[4] = R.drawable.setting;
                    } else if (position == 1) {
                        iconIds[0] = R.drawable.home_icon;
                        iconIds[1] = R.drawable.favorites_icon;
                        iconIds[2] = R.drawable.download_green;
                        iconIds[3] = R.drawable.recent_icon;
                        iconIds[4] = R.drawable.setting;
                    } else if (position == 2) {
                        iconIds[0] = R.drawable.home_icon;
                        iconIds[1] = R.drawable.favorites_icon;
                        iconIds[2] = R.drawable.download_green;
                        iconIds[3] = R.drawable.recent_icon;
                        iconIds[4] = R.drawable.setting;
                    } else if (position == 3) {
                        iconIds[0] = R.drawable.home_icon;
                        iconIds[1] = R.drawable.favorites_icon;
                        iconIds[2] = R.drawable.download_green;
                        iconIds[3] = R.drawable.recent_icon;
                        iconIds[4] = R.drawable.setting;
                    }
                    // Writing the array element and notifying the adapter moves the highlight
                    // before the pick is reported.
                    checkedPosition[0] = position;
                    drawerAdapter.notifyDataSetChanged();
                    selectItem(position);
                }
            }
        });

        titles = new String[]{ getString(R.string.title_section1), getString(R.string.title_section2),
                              getString(R.string.title_section3),  getString(R.string.title_section4),
                              getString(R.string.title_section5), getString(R.string.genres_name)};

        iconIds = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting};

        checkedPosition = new int[]{currentPosition};
        badges = new String[]{null, null, null, null, null};
        // A growable copy of the titles, because the fixed-size list from Arrays.asList cannot
        // take appended categories.
        titleList = new ArrayList<>(Arrays.asList(titles));
        drawerAdapter = new DrawerAdapter(getActivity(), titleList, badges, iconIds, checkedPosition);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setItemChecked(currentPosition, true);
        // With a connection the categories are loaded; otherwise the Download section, index 2, is
        // selected at once.
        if(AppUtils.isNetworkAvailable(getActivity()))
            new CategoryLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            checkedPosition[0] = 2;
            selectItem(2);
        }

        return drawerListView;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    public void setUp(int fragmentId, final DrawerLayout drawerLayout) {
        drawerContainer = getActivity().findViewById(R.id.navigation_drawer);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // give null, so they are dropped then.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // invalidateOptionsMenu makes the activity and this fragment rebuild the menu for
                // the new drawer state.
                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // The flag is saved the first time the drawer opens, so the drawer no longer opens
                // by itself on later starts.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }
                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }
        };
        // The drawer starts open until the user has opened it once.
        if (!userLearnedDrawer) {
            drawerLayout.openDrawer(drawerContainer);
        }

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // The toggle receives drawer events, updates its indicator and runs the overrides above.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Records the position, checks it in the list and closes the drawer when those views exist,
     * then reports the pick. The title is sent only when titleList holds that index. For example,
     * position 7 with six fixed titles and two categories sends the second category. Otherwise ""
     * is sent.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (drawerListView != null)
            drawerListView.setItemChecked(position, true);
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerContainer);
        if (callbacks != null) {
            if(titleList != null && titleList.size() > position)
                callbacks.onNavigationDrawerItemSelected(position, titleList.get(position));
            else
                callbacks.onNavigationDrawerItemSelected(position, "");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            // The host activity must implement NavigationDrawerCallbacks; otherwise attaching
            // fails with this message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem no longer reports to an activity the fragment has left.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this position back.
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the drawer open, the global menu and the app name replace the section's menu and
        // title.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.app_name);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button, opening or closing the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar(){
        return getActivity().getActionBar();
    }

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String text);
    }
}
