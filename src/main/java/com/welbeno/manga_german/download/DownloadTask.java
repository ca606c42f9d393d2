/*
 * Downloads the images of a manga's chapters into the cache directory. run loads the manga saved
 * under the key and walks its chapters. It fills an empty page list through loadPages, then
 * fetches each uncached page image, saving the manga after each step so progress survives a stop.
 * Before each chapter and each image it checks the download queue and stops once the key has left
 * it.
 */
package com.welbeno.manga_german.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class DownloadTask implements Runnable {
    private String mangaKey;
    public DownloadTask(String key) {
        this.mangaKey = key;
    }
    @Override
    public final void run() {
        Manga manga = MangaStore.load(mangaKey);

        // A missing manga, or one not marked as downloading, ends the task before the try, so the
        // finally block does not run and the thread slot is released here instead.
        if (manga == null || !manga.isDownloading){
            AppUtils.activeThreads--;
            AppUtils.startNextThread();
            return;
        }
        try {
            // Chapters are taken from the last list index down to the first.
            for (int i = manga.chapters.size() - 1; i >= 0; i--) {
                if (AppUtils.isNotQueued(mangaKey))
                    return;
                Manga.Chapter c = manga.chapters.get(i);
                // Only chapters with status 1 are fetched; once all their images are cached they
                // become status 2, so a later run skips them.
                if (c.status == 1) {
                    if (c.pages.size() == 0) {
                        try {
                            if (!loadPages(manga, c, mangaKey))
                                return;
                            // Saving here keeps the fetched page list, so a later image failure
                            // does not force the pages to be read again.
                            MangaStore.save(manga);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                            throw ex;
                        }
                    }
                    for (Manga.PageImage p: c.pages) {
                        if (AppUtils.isNotQueued(mangaKey))
                            return;
                        // Images already in the cache are skipped, which lets a stopped download
                        // resume where it left off.
                        if (!AppUtils.fileExists(p.fileName, AppUtils.cacheDir)) {
                            try {
                                String imgUrl = p.imageUrl.replaceAll(" ", "%20");
                                InputStream imageStream = new URL(imgUrl).openStream();
                                Bitmap mangaImage = BitmapFactory.decodeStream(imageStream);
                                imageStream.close();
                                AppUtils.saveBitmap(mangaImage, p.fileName, AppUtils.cacheDir);
                            }
                            catch (Exception ex) {
                                Log.e("Error", ex.getMessage());
                                ex.printStackTrace();
                                // Rethrowing ends the whole run at the outer catch, so one failed
                                // image also stops the remaining chapters.
                                throw ex;
                            }
                        }
                    }
                    c.status = 2;
                    MangaStore.save(manga);
                }
            }
        } catch (Exception ex) {
            Log.e("DownloadManga", ex.getMessage());
        }
        finally {
            // This also runs after a return on leaving the queue or after a failure, so the stored
            // manga is not left marked as downloading.
            manga.isDownloading = false;
            MangaStore.save(manga);
            AppUtils.activeThreads--;
            AppUtils.startNextThread();
        }
    }

    /**
     * Builds the page list of chapter c from the site, page by page from its first page c.url.
     * Returns false when key (null for none) leaves the download queue part way; then, or when a
     * page fails, c keeps no pages, so a later run builds the whole list again.
     */
    public static boolean loadPages(Manga manga, Manga.Chapter c, String key) throws IOException {
        int page_count, counter = 1;
        ArrayList<Manga.PageImage> pages = new ArrayList<>();
        Document doc = Jsoup.connect(c.url).timeout(5000).get();
        Element body = doc.body();
        // The number of option entries inside the element with id "page" is taken as the chapter's
        // page count.
        page_count = body.getElementById("page").getElementsByTag("option").size();
        for (int p = 1; p <= page_count; p++) {
            if (key != null && AppUtils.isNotQueued(key)) {
                return false;
            }
            if (p > 1) {
                String pn = String.valueOf(p);
                // Swaps the digit just before ".html" in the first page's URL for the page
                // number, e.g. "x_1.html" becomes "x_2.html" and "x_12.html".
                String nextPage = c.url.replaceAll("\\d.html", pn + ".html");
                doc = Jsoup.connect(nextPage).timeout(5000).get();
                body = doc.body();
            }
            // Each "pic_box" element adds one image, and counter keeps running across pages: a
            // chapter whose two pages hold 3 and 2 boxes gets files 1.jpg to 5.jpg.
            for (Element box : body.getElementsByClass("pic_box")) {
                // Local path of the page image, stripped of characters not allowed in file names
                String fileName = (manga.name + "/" + c.dirName + "/" + String.valueOf(counter) + ".jpg").replaceAll("[^A-Za-z0-9_/.-]+", "");
                String imageUrl = box.getElementsByTag("img").first().attr("src");
                Manga.PageImage img = new Manga.PageImage();
                img.fileName = fileName;
                img.imageUrl = imageUrl;
                pages.add(img);
                counter++;
            }
        }
        c.pages.addAll(pages);
        return true;
    }
}
