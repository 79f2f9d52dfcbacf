/*
 * Makes sure a directory exists, creating missing parents, and reports whether it then does.
 */
package app.push;

import java.io.File;

public final class DirUtils {
    private DirUtils() {
    }

    /** Whether the directory exists after this call. */
    public static boolean ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
