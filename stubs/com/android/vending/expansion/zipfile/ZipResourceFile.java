package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Small working replacement for the APK-expansion zip library's ZipResourceFile, which no Maven
 * package serves. It reads the zip's central directory once; a stored (uncompressed) entry is then
 * given as an AssetFileDescriptor over the zip itself, opened read-only, at the entry's data offset
 * and length.
 */
public class ZipResourceFile {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int END_SIZE = 22;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int CENTRAL_SIZE = 46;
    private static final int LOCAL_SIZE = 30;

    private final File mFile;
    // entry name -> {data offset, length}, stored entries only
    private final Map<String, long[]> mEntries = new HashMap<String, long[]>();

    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        try (RandomAccessFile zip = new RandomAccessFile(mFile, "r")) {
            // The end record sits at the end, before a comment of at most 65535 bytes.
            int tailLength = (int) Math.min(zip.length(), END_SIZE + 0xffff);
            ByteBuffer tail = read(zip, zip.length() - tailLength, tailLength);
            int end = tailLength - END_SIZE;
            while (end >= 0 && tail.getInt(end) != END_SIGNATURE) {
                end--;
            }
            if (end < 0) {
                throw new IOException("Not a zip file: " + zipFileName);
            }
            int count = tail.getShort(end + 10) & 0xffff;
            ByteBuffer central = read(zip, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            int pos = 0;
            for (int i = 0; i < count && central.getInt(pos) == CENTRAL_SIGNATURE; i++) {
                int method = central.getShort(pos + 10);
                long length = central.getInt(pos + 24) & 0xffffffffL;
                int nameLength = central.getShort(pos + 28) & 0xffff;
                int skip = nameLength + (central.getShort(pos + 30) & 0xffff) + (central.getShort(pos + 32) & 0xffff);
                long local = central.getInt(pos + 42) & 0xffffffffL;
                String name = new String(central.array(), pos + CENTRAL_SIZE, nameLength, StandardCharsets.UTF_8);
                if (method == 0) {
                    // The local header's name and extra field may differ in length from the central ones.
                    ByteBuffer header = read(zip, local, LOCAL_SIZE);
                    long data = local + LOCAL_SIZE + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
                    mEntries.put(name, new long[] {data, length});
                }
                pos += CENTRAL_SIZE + skip;
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile zip, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        zip.seek(offset);
        zip.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The stored entry at assetPath, or null when there is none or the zip is gone. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = mEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY),
                    entry[0], entry[1]);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
