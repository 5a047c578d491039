// Stand-in for the APK expansion zip library (not served): reads a zip's central directory and
// gives stored (uncompressed) entries as file descriptors into the zip.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Entries are reached only through mHashMap; the library's ZipResourceFile also looks up
 * descriptors and input streams by entry path, which this stub lacks.
 */
public class ZipResourceFile {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int EOCD_MIN_SIZE = 22;

    public final HashMap<String, ZipEntryRO> mHashMap = new HashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The end-of-central-directory record is in the last 22 bytes plus up to 64 KiB of
            // comment.
            int tailLength = (int) Math.min(raf.length(), EOCD_MIN_SIZE + 0xFFFF);
            ByteBuffer tail = read(raf, raf.length() - tailLength, tailLength);
            int eocd = tailLength - EOCD_MIN_SIZE;
            while (eocd >= 0 && tail.getInt(eocd) != EOCD_SIGNATURE) {
                eocd--;
            }
            if (eocd < 0) {
                throw new IOException("Not a zip file: " + zipFileName);
            }
            int count = tail.getShort(eocd + 10) & 0xFFFF;
            int dirSize = tail.getInt(eocd + 12);
            long dirOffset = tail.getInt(eocd + 16) & 0xFFFFFFFFL;

            ByteBuffer dir = read(raf, dirOffset, dirSize);
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (dir.getInt(pos) != CENTRAL_SIGNATURE) {
                    throw new IOException("Bad central directory in " + zipFileName);
                }
                int method = dir.getShort(pos + 10) & 0xFFFF;
                long compressedLength = dir.getInt(pos + 20) & 0xFFFFFFFFL;
                int nameLength = dir.getShort(pos + 28) & 0xFFFF;
                int extraLength = dir.getShort(pos + 30) & 0xFFFF;
                int commentLength = dir.getShort(pos + 32) & 0xFFFF;
                long localHeaderOffset = dir.getInt(pos + 42) & 0xFFFFFFFFL;
                byte[] name = new byte[nameLength];
                dir.position(pos + 46);
                dir.get(name);

                // The data follows the local header, whose name and extra fields may differ in
                // length from the central directory's.
                ByteBuffer local = read(raf, localHeaderOffset + 26, 4);
                long dataOffset = localHeaderOffset + 30 + (local.getShort(0) & 0xFFFF) + (local.getShort(2) & 0xFFFF);

                String entryName = new String(name, StandardCharsets.UTF_8);
                mHashMap.put(entryName, new ZipEntryRO(file, method == 0, dataOffset, compressedLength));
                pos += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static final class ZipEntryRO {
        private final File mFile;
        private final boolean mStored;
        private final long mOffset;
        private final long mLength;

        ZipEntryRO(File file, boolean stored, long offset, long length) {
            mFile = file;
            mStored = stored;
            mOffset = offset;
            mLength = length;
        }

        /** A descriptor of the entry's bytes inside the zip; null for a compressed entry. */
        public AssetFileDescriptor getAssetFileDescriptor() {
            if (!mStored) {
                return null;
            }
            try {
                return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY),
                        mOffset, mLength);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
