/*
 * Stand-in for Commons IO's FileUtils, under the short name the app's code uses. It hands on to
 * commons-io.
 */
package org.a.a.a;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class a {
    private a() {
    }

    /** Deletes a folder with its contents. */
    public static void a(File directory) throws IOException {
        FileUtils.deleteDirectory(directory);
    }

    /** The size of a folder with its contents, in bytes. */
    public static long b(File directory) {
        return FileUtils.sizeOfDirectory(directory);
    }

    /** A size for display, such as "12 KB". */
    public static String a(long size) {
        return FileUtils.byteCountToDisplaySize(size);
    }
}
