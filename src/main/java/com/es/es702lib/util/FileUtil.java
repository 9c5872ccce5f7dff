/*
 * Writes and removes files on external storage. save2Data and saveData2File append UTF-8 text and
 * first create any missing parent folders. deleteFile removes a file, or a whole folder tree depth
 * first. DATA_DIR is fixed once, when the class loads.
 */
package com.es.es702lib.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    public static final String DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "es702lib";

    /**
     * Appends text to a file under DATA_DIR.
     */
    public static void save2Data(String fileName, String content) {
        saveData2File(DATA_DIR + File.separator + fileName, content);
    }

    /**
     * Appends text to the file at path, creating its folder.
     */
    public static void saveData2File(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. If the folder cannot be made, opening the
            // stream below throws and the exception is caught there.
            parent.mkdirs();
        }
        // true opens the file in append mode, so repeated calls add to it rather than replace it.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Errors are only printed, so callers get no sign that nothing was saved.
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, so only folders recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Children go first because File.delete fails on a folder that is not empty. The result of
        // delete is ignored.
        file.delete();
    }
}
