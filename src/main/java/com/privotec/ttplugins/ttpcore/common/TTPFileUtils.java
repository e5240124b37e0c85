/*
 * File helpers that work on path strings: CRC32 checksums, an existence check, and creating,
 * listing and removing files and folders. Failures come back as 0, false or null rather than
 * exceptions, except from calcCRC, which throws IOException.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class TTPFileUtils {
    public static AssetManager getAssetManager(Activity activity) {
        return activity.getAssets();
    }

    public boolean isFileExist(String path) {
        // This is false for folders.
        return new File(path).isFile();
    }

    /** The CRC32 of the file, 0 when it can't be read. */
    public long calcFileCRC(String path) {
        try (InputStream input = new FileInputStream(path)) {
            // calcCRC closes the stream and try-with-resources closes it again; a second close has
            // no effect.
            return calcCRC(input);
        } catch (IOException e) {
            // A missing or unreadable file gives 0, the same value an empty file's checksum has.
            return 0;
        }
    }

    /** The CRC32 of the stream, read to its end and closed. */
    public long calcCRC(InputStream input) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = input.read(buffer)) > 0) {
                crc.update(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        return crc.getValue();
    }

    /** Removes the folder's content and the folder itself. */
    public void clearDir(String path) {
        File[] files = listFiles(path);
        // listFiles is null when the path is not a folder or can't be read; then only the final
        // delete runs.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDir(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        // File.delete removes only an empty folder, so this quietly fails if any child could not
        // be removed.
        new File(path).delete();
    }

    public boolean makeDir(String path) {
        File dir = new File(path);
        // This returns false when a plain file sits at the path.
        return dir.isDirectory() || dir.mkdirs();
    }

    public File[] listFiles(String path) {
        return new File(path).listFiles();
    }

    public boolean removeFile(String path) {
        return new File(path).delete();
    }
}
