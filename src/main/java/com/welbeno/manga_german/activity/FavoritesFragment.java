/*
 * Shows the manga saved under the "FAVORITES" store key and lets the user remove some of them.
 * onCreateView builds an empty list with a loading footer. Every onResume then starts a
 * FavoritesLoadTask that reads the stored entries off the UI thread, turns each into a Manga and
 * swaps them into the items list that backs the adapter. The edit, cancel and ok menu actions
 * toggle the adapter's edit mode, and ok also rewrites the stored list without the selected names
 * and reloads it.
 */
package com.welbeno.manga_german.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.adapter.MangaAdapter;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;

import java.util.ArrayList;

public final class FavoritesFragment extends Fragment {
    public static FavoritesFragment newInstance() {
	return new FavoritesFragment();
    }

    private ListView listView;
    private ArrayList<Manga> items;
    private MangaAdapter adapter;
    private View footerView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
	// Needed so onOptionsItemSelected receives the edit, cancel and ok actions.
	setHasOptionsMenu(true);
	
	listView = (ListView) rootView.findViewById(R.id.mangaList);
	items = new ArrayList<>();
	footerView = inflater.inflate(R.layout.loading, null, false);
	adapter = new MangaAdapter(getActivity(), items, -1);

	listView.addFooterView(footerView);
	listView.setAdapter(adapter);
	
	return rootView;
    }

    @Override
    public final void onResume() {
	// Runs on every resume, so changes to the stored favorites made elsewhere appear when the user
	// returns; the task replaces the list contents rather than appending to them.
	new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	super.onResume();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
	int id = item.getItemId();
	if (id == R.id.action_edit) {
	    adapter.editMode = true;
	}
	if (id == R.id.action_cancel) {
	    adapter.editMode = false;
	}
	if (id == R.id.action_ok) {
	    // ArrayList.remove(Object) drops only the first equal entry, so a name stored twice keeps
	    // one copy after this pass.
	    ArrayList<String> dataset = AppUtils.getStore(getActivity()).getList("FAVORITES");
	    for (String name : adapter.selectedNames) {
		dataset.remove(name);
	    }
	    AppUtils.getStore(getActivity()).setList("FAVORITES", dataset);
	    adapter.editMode = false;

	    new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}
	// Runs for any menu item, so rows redraw when edit mode switches on or off.
	adapter.notifyDataSetChanged();
	return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onAttach(Activity activity) {
	super.onAttach(activity);
	((MainActivity) activity).restoreSectionTitle(2);
    }

    final class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<Manga>> {
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected final ArrayList<Manga> doInBackground(String... params) {
	    return loadFavorites();
	}

	@Override
	protected final void onPostExecute(ArrayList<Manga> result) {
	    items.clear();
	    items.addAll(result);
	    adapter.notifyDataSetChanged();

	    // The footer is added only once, in onCreateView, so it stays gone on later reloads; the
	    // count check keeps it from being removed a second time.
	    if (listView.getFooterViewsCount() > 0) {
		listView.removeFooterView(footerView);
	    }
	}

	private ArrayList<Manga> loadFavorites() {
	    ArrayList<Manga> items = new ArrayList<>();
	    try {
		ArrayList<String> dataset = AppUtils.getStore(getActivity()).getList("FAVORITES");
		for (String item : dataset) {
		    // Each stored entry is turned back into a Manga; unreadable entries are skipped
		    Manga manga = MangaStore.load(item);
		    if (manga != null) {
			items.add(manga);
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return items;
	}
    }
}
