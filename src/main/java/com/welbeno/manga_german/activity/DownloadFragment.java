/*
 * Shows the stored download list in a ListView and lets the user delete entries from it. Each time
 * the fragment resumes, and after a delete, a DownloadLoader runs in the background. It reads the
 * names stored under the "DOWNLOAD" key, loads each one through MangaStore and swaps the results
 * into the list the adapter shows. The edit, ok and cancel menu items switch the adapter's edit
 * mode. Ok also deletes each selected name's folder under AppUtils.cacheDir, drops the name from
 * the stored list and reloads.
 */
package com.welbeno.manga_german.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.adapter.DownloadAdapter;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public final class DownloadFragment extends Fragment {
    private DownloadAdapter adapter;
    private ListView listView;
    private View loadingFooter;
    /**
     * Backing list given to the adapter; it is only cleared and refilled in place in
     * onPostExecute, so the adapter keeps reading the same instance.
     */
    private ArrayList<Manga> items;

    public static DownloadFragment newInstance()
    {
        return new DownloadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Initializing views and arrays
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        // setHasOptionsMenu(true) makes this fragment take part in menu handling, so edit, ok and
        // cancel reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<>();
        // The loading footer stays visible until the first load finishes.
        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadAdapter(getActivity(), items, -1);
        listView.addFooterView(loadingFooter);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }
        if (id == R.id.action_ok) {
            ArrayList<String> set = AppUtils.getStore(getActivity()).getList("DOWNLOAD");
            for (String selected : adapter.selectedNames) {
                // Characters other than letters, digits, underscore, slash, dot and hyphen are
                // removed from the whole path, so a name "One Piece!" maps to the folder
                // ".../OnePiece".
                String path = (AppUtils.cacheDir + "/" + selected).replaceAll("[^A-Za-z0-9_/.-]+", "");
                File file = new File(path);

                try {
                    FileUtils.deleteDirectory(file);

                } catch (Exception e) {
                    // A failed delete is only logged; the name is still removed from the stored
                    // list below.
                    Log.e("cleanDirectory", e.getMessage());
                    e.printStackTrace();
                }
                set.remove(selected);
            }
            // The list is written back once, after all selected names are removed.
            AppUtils.getStore(getActivity()).setList("DOWNLOAD", set);
            adapter.editMode = false;
            new DownloadLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for every menu item, so the rows redraw in the new edit mode.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        new DownloadLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).restoreSectionTitle(3);
    }


    class DownloadLoader extends AsyncTask {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Object doInBackground(Object[] params) {
            return loadDownloads();
        }
        @Override
        protected void onPostExecute(Object params) {
            ArrayList<Manga> result = (ArrayList<Manga>)params;
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
            // Only one footer is added, so after the first load removes it the count is zero and
            // later loads skip this.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadingFooter);
            }
        }
        private ArrayList<Manga> loadDownloads() {
            ArrayList<Manga> downloadTaskList = new ArrayList<>();
            // If reading the list or loading a manga throws, the entries loaded before the failure
            // are still returned.
            try {
                ArrayList<String> items = AppUtils.getStore(getActivity()).getList("DOWNLOAD");
                for (String entry : items) {
                    Manga manga = MangaStore.load(entry);
                    // Names that MangaStore returns null for are left out of the list.
                    if(manga != null)
                        downloadTaskList.add(manga);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return downloadTaskList;
        }
    }
}
