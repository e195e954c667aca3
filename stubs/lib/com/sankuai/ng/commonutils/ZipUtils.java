// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.commonutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zip helpers. */
public final class ZipUtils {

    private ZipUtils() {
    }

    /** Writes src as the single entry of the zip file dest. */
    public static boolean zipFile(File src, File dest) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
            zip.putNextEntry(new ZipEntry(src.getName()));
            Files.copy(src.toPath(), zip);
            zip.closeEntry();
        }
        return true;
    }
}
