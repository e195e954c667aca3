/*
 * Streams file bytes through an 8 KB buffer, either into one target file or into successive
 * entries of a new zip archive. Try-with-resources closes every stream, even on failure.
 */
package app.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File copy and flat zip of files, for dump commands.
 */
public class ZipUtils2 {
    public static void copyFile(File from, File to) throws IOException {
        // An existing target file is truncated and overwritten, and an IOException goes to the
        // caller.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Writes each file as one entry by its name; on an error the zip is deleted.
     */
    public static void zipFiles(File zipFile, File[] files) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buf = new byte[8192];
            for (File f : files) {
                // Entries use the bare file name, so two files with the same name in different
                // folders make putNextEntry throw a duplicate-entry ZipException, which deletes
                // the zip.
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            // The error is not rethrown, so a caller learns of a failure only because the zip file
            // is missing.
            zipFile.delete();
        }
    }
}
