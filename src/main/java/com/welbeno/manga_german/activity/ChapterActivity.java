/*
 * Opens one chapter of a manga passed in the intent and shows its pages one under another. It
 * first fills in pages from the stored record, marks the chapter read and saves the record. Then
 * PageLoadTask fetches the page list in the background only when none is known, and adds one image
 * view for each page.
 */
package com.welbeno.manga_german.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.DownloadTask;
import com.welbeno.manga_german.download.ImageLoadTask;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;

/**
 * The reader: shows the pages of one chapter in order, from the cache folder where they were
 * downloaded, else from the site.
 */
public class ChapterActivity extends Activity {
    private Manga manga;
    private Manga.Chapter chapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        // mergePages copies in the stored pages of chapters that come with none, so a downloaded
        // chapter opens without a network call.
        manga = AppUtils.mergePages((Manga) getIntent().getSerializableExtra("MangaInfo"));
        // When the extra is missing this falls back to index 0, the first chapter in the list.
        chapter = manga.chapters.get(getIntent().getIntExtra("iPosChapter", 0));
        setTitle(chapter.name);
        // The record is saved as read before any page loads, so the detail list already shows the
        // chapter as read on return.
        chapter.read = true;
        MangaStore.save(manga);
        new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Builds the chapter's page list from the site when it has none, and stores it. */
    final class PageLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (chapter.pages.size() == 0) {
                try {
                    // When loading fails, the exception is caught here, the save is skipped, and
                    // the pages stay empty, so no images are added.
                    DownloadTask.loadPages(manga, chapter, null);
                    MangaStore.save(manga);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LinearLayout pageList = (LinearLayout) findViewById(R.id.pageList);
            for (Manga.PageImage page : chapter.pages) {
                // Each view is added before its image loads, so the pages keep the chapter's order
                // whatever order the downloads finish in.
                ImageView imageView = new ImageView(ChapterActivity.this);
                imageView.setAdjustViewBounds(true);
                pageList.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                new ImageLoadTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{page.imageUrl, page.fileName});
            }
        }
    }
}
