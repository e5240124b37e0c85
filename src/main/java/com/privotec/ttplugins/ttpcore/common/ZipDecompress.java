/*
 * Extracts each entry of the zip at mZipPath under mDestDir, creating folders as needed, and
 * reports the result as a boolean instead of throwing. Entries are streamed through one 8 KB
 * buffer. An IOException on any entry ends the loop, logs the error and returns false, and files
 * already written stay on disk.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder.
 */
public class ZipDecompress {
    private static final String TAG = "ZipDecompress";
    private final String mZipPath;
    private final String mDestDir;

    public ZipDecompress(String zipPath, String destDir) {
        mZipPath = zipPath;
        mDestDir = destDir;
    }

    public boolean unzip() {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(mZipPath))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(mDestDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry can come before its folder entry, or have none, so the parent is
                // created for each file.
                target.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(target)) {
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // inner loop copies exactly one entry per pass of the outer loop.
                    while ((count = zip.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + e.getMessage());
            return false;
        }
    }
}
