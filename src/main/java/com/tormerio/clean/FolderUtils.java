package com.tormerio.clean;

import java.io.File;

/**
 * Sizes, counts and deletion of files and folders.
 */
class FolderUtils {

    static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * counts[0] gets the files and counts[1] the folders inside the folder.
     */
    static void count(File folder, int[] counts) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                counts[1]++;
                count(child, counts);
            } else {
                counts[0]++;
            }
        }
    }

    /**
     * Deletes the file or the folder with all it holds, and returns the bytes of the files
     * deleted.
     */
    static long delete(File file) {
        long deleted = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleted += delete(child);
                }
            }
            file.delete();
        } else {
            long length = file.length();
            if (file.delete()) {
                deleted += length;
            }
        }
        return deleted;
    }
}
