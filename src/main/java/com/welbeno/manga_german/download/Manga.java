package com.welbeno.manga_german.download;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One manga with its chapters; the name is its key in the lists, the store and the cache folders.
 */
public class Manga implements Serializable {
    /**
     * Stored by Java serialization with no fixed serialVersionUID, so changing these fields can
     * make stored records unreadable, and MangaStore.load then gives null.
     */
    public String name = "";
    public String href = "";
    public String intro = "";
    public String genres = "";
    public String lastChapter = "";
    public String lastChapterHref = "";
    public String cover = "";
    public String release = "";
    /**
     * Newest first, as the site lists them.
     */
    public ArrayList<Chapter> chapters = new ArrayList<>();
    /**
     * Stays set in the store while a download runs; a record still set at start is queued again.
     */
    public boolean isDownloading;
    public boolean downloaded;
    public boolean isNew;
    public int savedState;

    public static class Chapter implements Serializable {
        /**
         * Taken from the chapter URL; merges match stored and fresh chapters by it.
         */
        public String id = "";
        public String name = "";
        /** The chapter's first page. */
        public String url = "";
        public String dirName = "";
        /** 0 not marked, 1 marked for download, 2 downloaded. */
        public int status;
        public boolean read;
        public ArrayList<PageImage> pages = new ArrayList<>();
    }

    public static class PageImage implements Serializable {
        /**
         * A path under the cache folder, as "NinjaRoad/1/11.jpg".
         */
        public String fileName = "";
        public String imageUrl = "";
    }
}
