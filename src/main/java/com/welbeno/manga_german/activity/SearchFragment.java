/*
 * Shows paged search results for AppUtils.searchQuery, scraped with Jsoup. onCreateView resets the
 * paging state and starts a SearchLoadTask for page 1, and the scroll listener asks for the next
 * page when the end of the list is reached. Each task parses a result page in the background and
 * appends the matches to the adapter's items. An empty page caps maxPage at the current page and
 * shows a toast, and the footer is removed as soon as the last known page has loaded.
 */
package com.welbeno.manga_german.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.adapter.MangaAdapter;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class SearchFragment extends Fragment {
    public static SearchFragment newInstance() {
	return new SearchFragment();
    }

    private ListView listView;
    private ArrayList<Manga> items;
    private MangaAdapter adapter;
    private View footerView;
    private String url = "";
    private boolean loading = false;
    /**
     * maxPage tracks the highest page number seen in the pager and page the last page requested;
     * loads continue while maxPage > page.
     */
    private int maxPage = 1, page = 1;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.activity_search, container, false);
		page = 1;
		maxPage = 1;
		// Set before the first task, so scrolling during the initial load cannot start page 2
		// before page 1 arrives.
		loading = true;
		listView = (ListView) rootView.findViewById(R.id.lstDetail);
		items = new ArrayList<>();
		adapter = new MangaAdapter(getActivity(), items, -1);
		footerView = inflater.inflate(R.layout.loading, null, false);
		listView.addFooterView(footerView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			    // While the footer is attached it counts in totalItemCount, so the next page
			    // starts only once the footer row itself is on screen.
			    int lastInScreen = firstVisibleItem + visibleItemCount;
			    // Load the next page once the end of the list is visible
			    if ((lastInScreen == totalItemCount) && (!loading) && (maxPage > page)) {
					loading = true;
					page++;
					new SearchLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, String.valueOf(page));
			    }
			}
		});
		listView.setAdapter(adapter);
		// The page number and ".html" are appended per request in parseSearchPage, so the request
		// for page 2 ends in "&page=2.html".
		url = "http://de.ninemanga.com/search/?wd=" + AppUtils.searchQuery + "&page=";
		new SearchLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, String.valueOf(page));
		return rootView;
    }

    @Override
    public final void onResume() {
	super.onResume();
    }

    @Override
    public final void onAttach(Activity activity) {
	super.onAttach(activity);
    }

    final class SearchLoadTask extends AsyncTask<String, Void, List<Manga>> {
	@Override
	protected void onPreExecute() {

	}

	@Override
	protected final List<Manga> doInBackground(String... params) {
	    return parseSearchPage(params);
	}

	@Override
	protected final void onPostExecute(List<Manga> result) {
	    if (result.size() == 0) {
		// An empty page, including one lost to a network error through the catch in
		// parseSearchPage, sets maxPage to page so the scroll listener stops; the footer is then
		// removed below.
		maxPage = page;
				// The fragment may already be detached when the task finishes, and then no toast
				// is shown.
				if (getActivity() != null) {
				    Toast.makeText(getActivity(), "Not found manga!", Toast.LENGTH_SHORT).show();
				}
		    } else {
				items.addAll(result);
				adapter.notifyDataSetChanged();
		}
		
	    loading = false;
	    // Checked after every load: a single-page result (page 1, maxPage 1) drops the footer at
	    // once, and setting it to null prevents a second removal.
	    if ((page >= maxPage) && (footerView != null)) {
		    listView.removeFooterView(footerView);
		    footerView = null;
	    }
	}

	private List<Manga> parseSearchPage(String... params) {
	    List<Manga> items;
	    items = new ArrayList<>();
	    try {
		Document doc = Jsoup.connect(params[0] + params[1] + ".html").timeout(5000).get();
		Element body = doc.body();
		Element pageList = null, direList;

		// A missing pager leaves maxPage unchanged, so a first page without one is the only page
		// loaded.
		pageList = body.getElementsByClass("pagelist").first();
		if (pageList != null) {
		    for (Element el : pageList.getElementsByTag("li")) {
			String txt = el.text();
			if (StringUtil.isNumeric(txt)) {
			    int p = Integer.parseInt(txt);
			    if (maxPage < p) {
				maxPage = p;
			    }
			}
		    }
		}

		direList = body.getElementsByClass("direlist").first();
		Elements direArray = direList.getElementsByClass("bookinfo");

		// An exception on any entry ends parsing of the page, and the entries added before it are
		// still returned.
		for (Element el : direArray) {
		    Element img = el.getElementsByTag("img").first();
		    Element bookname = el.getElementsByClass("bookname").first();
		    Element bookintro = el.getElementsByTag("p").first();
		    Element chaptername = el.getElementsByClass("chaptername").first();
		    Element timeElement = el.getElementsByTag("span").first();

		    String name = bookname.text();
		    String href = "http://de.ninemanga.com" + bookname.attr("href");
		    String intro = bookintro.text();
		    String genres = "";
		    String lastchapter = chaptername.text();
		    String lastchapterhref = "http://de.ninemanga.com" + chaptername.attr("href");
		    String cover = img.attr("src");
		    String release = timeElement.text();

		    // With an exclusion list set, read the genres from the detail page and skip excluded entries
		    if (!AppUtils.excludedGenres.isEmpty()) {
			// A detail page that can't be read leaves the genres empty, which counts as excluded;
			// the other entries still load.
			try {
				Document doc2 = Jsoup.connect(href + "?waring=1").get();
				Element body2 = doc2.body();
				Element message = body2.getElementsByClass("message").first();
				// The genres come from the second li of the message block, with the genres_string
				// label removed and the rest trimmed.
				genres = message.getElementsByTag("li").get(1).text().replace(getString(R.string.genres_string), "").trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!AppUtils.isNotExcluded(genres)) {
			    continue;
			}
		    }

		    Manga manga = new Manga();
		    manga.name = name;
		    manga.href = href;
		    manga.intro = intro;
		    manga.genres = genres;
		    manga.lastChapter = lastchapter;
		    manga.lastChapterHref = lastchapterhref;
		    manga.cover = cover;
		    manga.release = release;

		    items.add(manga);
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return items;
	}
    }
}
