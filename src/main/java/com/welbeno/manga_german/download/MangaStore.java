package com.welbeno.manga_german.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;

/**
 * The store of Manga records: one file a record under AppUtils.dataDir, named by the manga's
 * name. The download threads and the screens both use it, so every call holds the class lock.
 */
public final class MangaStore {
    private MangaStore() {
    }

    /** Makes the store's folder ready. */
    public static synchronized void init() {
        // Needed before the first save: the file stream does not make the folder, and save would
        // only print the failure.
        new File(AppUtils.dataDir, "manga").mkdirs();
    }

    /** The stored record of that name, or null when there is none or it cannot be read. */
    public static synchronized Manga load(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)))) {
            return (Manga) in.readObject();
        } catch (Exception e) {
            // A missing file, or a record written by a changed class, gives null as well.
            return null;
        }
    }

    /** Stores the record under its name. */
    public static synchronized void save(Manga manga) {
        // Writes the whole record, so the last save wins; a failure is only printed and the caller
        // is not told.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(manga.name)))) {
            out.writeObject(manga);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File file(String name) throws Exception {
        // The name is URL-encoded into one file name, so "Fate/Zero" becomes "Fate%2FZero" and
        // makes no subfolder.
        return new File(new File(AppUtils.dataDir, "manga"), URLEncoder.encode(name, "UTF-8"));
    }
}
