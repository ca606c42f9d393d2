package com.welbeno.manga_german.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.adapter.ChapterAdapter;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.ImageLoadTask;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shows one manga with its chapters, and lets it be added to the favorites or downloaded.
 */
public class DetailActivity extends Activity {
    private Manga manga;
    private ListView listView;
    private ChapterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // The record from the intent may not be the stored one; stored chapter state is merged in
        // only when the list loads or a menu item is picked.
        manga = (Manga) getIntent().getSerializableExtra("MangaInfo");
        setTitle(manga.name);
        ((TextView) findViewById(R.id.txtName)).setText(manga.name);
        ((TextView) findViewById(R.id.txtGenres)).setText(manga.genres);
        ((TextView) findViewById(R.id.txtIntro)).setText(manga.intro);
        listView = (ListView) findViewById(R.id.lstChapters);
        ImageLoadTask task = new ImageLoadTask((ImageView) findViewById(R.id.imgCover));
        // The cover is cached under the manga's name plus ".jpg" in the cover folder.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{manga.cover, manga.name + ".jpg", AppUtils.coverDir});
        new ChapterLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.href);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows bind the stored chapters again, so a chapter read in the reader shows dimmed.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The stored chapter state (status, pages, read) is taken first, so it is not overwritten.
        manga = AppUtils.mergeChapters(manga);
        if (item.getItemId() == R.id.action_favorite) {
            MangaStore.save(manga);
            addToList("FAVORITES");
            return true;
        }
        if (item.getItemId() == R.id.action_download) {
            // Only unmarked chapters are marked; downloaded ones (2) keep their status and are not
            // fetched again.
            for (Manga.Chapter chapter : manga.chapters) {
                if (chapter.status == 0)
                    chapter.status = 1;
            }
            // Saved before queueing, so the download job reads the marked chapters, and a record
            // still flagged at start is queued again.
            manga.isDownloading = true;
            MangaStore.save(manga);
            addToList("DOWNLOAD");
            AppUtils.queueDownload(manga.name);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Adds the manga's name to the stored list of that key, once. */
    private void addToList(String key) {
        // Written back only when the name is added, so a repeated tap leaves the list as it was.
        ArrayList<String> list = AppUtils.getStore(this).getList(key);
        if (!list.contains(manga.name)) {
            list.add(manga.name);
            AppUtils.getStore(this).setList(key, list);
        }
    }

    /**
     * Reads the chapter list from the manga's page, newest first as the site lists it; when that
     * fails the list is empty and the stored chapters show. The genres are read from the same page.
     */
    final class ChapterLoadTask extends AsyncTask<String, Void, ArrayList<Manga.Chapter>> {
        private String genres;

        @Override
        protected ArrayList<Manga.Chapter> doInBackground(String... params) {
            ArrayList<Manga.Chapter> chapters = new ArrayList<>();
            try {
                // Five second timeout; any failure, a missing "message" block included, ends in
                // the catch.
                Document doc = Jsoup.connect(params[0]).timeout(5000).get();
                Element message = doc.body().getElementsByClass("message").first();
                // The genres are the second list item with its label removed.
                genres = message.getElementsByTag("li").get(1).text().replace(getString(R.string.genres_string), "").trim();
                for (Element link : doc.body().getElementsByClass("chapter_list_a")) {
                    Manga.Chapter chapter = new Manga.Chapter();
                    chapter.name = link.text();
                    chapter.url = link.absUrl("href");
                    // The link is the chapter's first page, "<id>-1.html"; the id names its folder.
                    chapter.id = chapter.url.substring(chapter.url.lastIndexOf('/') + 1).replace("-1.html", "");
                    chapter.dirName = chapter.id;
                    chapters.add(chapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A half-read list is dropped, so the stored chapters show instead of a partial
                // list.
                chapters.clear();
            }
            return chapters;
        }

        @Override
        protected void onPostExecute(ArrayList<Manga.Chapter> result) {
            // Null when the page was not read; the genres already shown stay.
            if (genres != null) {
                manga.genres = genres;
                ((TextView) findViewById(R.id.txtGenres)).setText(genres);
            }
            manga.chapters = result;
            // Keeps the site's order and takes status, read and pages of matching ids from the
            // store; an empty result gives the stored list.
            manga = AppUtils.mergeChapters(manga);
            adapter = new ChapterAdapter(DetailActivity.this, manga, -1);
            listView.setAdapter(adapter);
        }
    }
}
