package zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

import lombok.SneakyThrows;

/**
 * Utility methods for reading a ZIP file.
 */
/*package*/ abstract class ZipArchive {

    /** Models the <tt>End Of Central Directory</tt> record. */
    /*package*/ static class EndRecord {
        /** The size of central directory, in bytes. */
        long centralDirSize;

        /** The offset of central directory, in bytes. */
        long centralDirOffset;
    }

    /**
     * Calculate the CRC32 checksum of the central directory of {@code zipFile}.
     *
     * @param zipFile ZIP file to handle
     * @return CRC32 checksum
     *
     * @throws IOException  if an I/O error occurred
     * @throws ZipException if cannot found required header
     */
    @SneakyThrows
    /*package*/ static long checksum(File zipFile) {
        // The file is closed when this block exits, whether the checksum succeeds or an exception
        // is thrown. @SneakyThrows lets IOException and ZipException escape without a throws
        // clause.
        try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
            return crcOf(raf, findEndRecord(raf));
        }
    }

    /**
     * Locate the <tt>End Of Central Directory</tt> record.
     *
     * @param raf the {@code RandomAccessFile} object to parse
     * @return the located record
     *
     * @throws IOException  if error occurred
     * @throws ZipException if cannot locate a valid E.O.C.D.
     */
    /*package*/ static EndRecord findEndRecord(RandomAccessFile raf)
            throws IOException {
        EndRecord result;
        long endRecordPointer;
        long start, stop;

        // Ensure that the file content is enough to hold such a record.
        start = raf.length() - 22L;
        if (start < 0) {
            throw new ZipException("File too short to be a zip file: "
                    + raf.length());
        }

        // Locate E.O.C.D., DO NOT compare it by its size, comment could be
        // appended.
        stop = start - 65536L;
        if (stop < 0) {
            stop = 0;
        }

        // Scans backwards, so when a comment contains bytes that look like a signature, the match
        // nearest the end wins.
        for (endRecordPointer = start; endRecordPointer >= stop;
                --endRecordPointer) {
            raf.seek(endRecordPointer);

            // ZIP stores fields little-endian while readInt reads big-endian, so the signature
            // constant is byte-reversed before comparing.
            if (raf.readInt()
                    == Integer.reverseBytes(101010256)) {
                // skip numbers
                raf.skipBytes(2); // number of this disk
                raf.skipBytes(2); // number of the central directory
                raf.skipBytes(2); // total number of entries
                raf.skipBytes(2); // total number of all entries

                // creates the end record
                result = new EndRecord();

                // size of central directory, up to 4GB
                result.centralDirSize
                        = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;

                // offset of central directory, up to 4GB
                result.centralDirOffset
                        = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;

                return result;
            }
        }

        throw new ZipException(
                "End Of Central Directory signature not found");
    }

    /**
     * Computes CRC32 checksum of the central directory of {@code raf}.
     *
     * @param raf       the {@code RandomAccessFile} object to parse
     * @param endRecord the <tt>E.O.C.D.</tt> record mapping to {@code raf}
     *
     * @throws IOException if error occurred
     */
    /*package*/ static long crcOf(RandomAccessFile raf,
                              EndRecord endRecord) throws IOException {
        CRC32 crc32;
        byte[] buffer;
        long remaining;
        int read;

        remaining = endRecord.centralDirSize;
        // Reads at most 16384 bytes per call, and never past centralDirSize.
        raf.seek(endRecord.centralDirOffset);
        read = (int) Math.min(16384L, remaining);

        crc32 = new CRC32();
        buffer = new byte[16384];

        // A read may return fewer bytes than asked, so remaining drives the next length. A size of
        // 40000 reads 16384, 16384, then 7232. If EOF comes first, the CRC covers only the bytes
        // actually read.
        for (read = raf.read(buffer, 0, read); read != -1;
                read = raf.read(buffer, 0,
                        (int) Math.min(16384L, remaining))) {
            crc32.update(buffer, 0, read);
            // A size of 0 asks for 0 bytes, gets 0, and stops here with the CRC of no data.
            if ((remaining -= read) == 0) {
                break;
            }
        }

        return crc32.getValue();
    }
}
