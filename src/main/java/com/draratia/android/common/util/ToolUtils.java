/*
 * Deletes a file tree depth first.
 */
package com.draratia.android.common.util;

import java.io.File;

public class ToolUtils {

    /**
     * Deletes the folder and everything below it.
     */
    public static void removeDir(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or an unreadable folder, which then is deleted
        // directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete fails on a non-empty folder; its result is
        // ignored.
        file.delete();
    }
}
