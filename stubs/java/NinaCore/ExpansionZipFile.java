// Stand-in for the absent SDK core (NinaCore): reads an APK expansion file (a zip whose entries
// are stored uncompressed) and hands out its entries as asset file descriptors into the zip.
package NinaCore;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExpansionZipFile {
    private final File file;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    public ExpansionZipFile(String fileName) throws IOException {
        file = new File(fileName);
        // The zip must be readable as a whole; a damaged one throws here.
        try (ZipFile zip = new ZipFile(file)) {
            if (!zip.entries().hasMoreElements()) {
                throw new IOException("Empty expansion file " + fileName);
            }
        }
        // Local headers in file order give each stored entry's data offset.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long pos = 0;
            byte[] header = new byte[30];
            while (pos + 30 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(header);
                if (le32(header, 0) != 0x04034b50) {
                    break;
                }
                int method = le16(header, 8);
                long compressedSize = le32(header, 18) & 0xffffffffL;
                long size = le32(header, 22) & 0xffffffffL;
                int nameLength = le16(header, 26);
                int extraLength = le16(header, 28);
                byte[] name = new byte[nameLength];
                raf.readFully(name);
                long dataOffset = pos + 30 + nameLength + extraLength;
                String entryName = new String(name, "UTF-8");
                entries.put(entryName, new Entry(entryName, dataOffset, size, method == ZipEntry.STORED));
                pos = dataOffset + compressedSize;
            }
        }
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    private static int le32(byte[] b, int i) {
        return le16(b, i) | (le16(b, i + 2) << 16);
    }

    /** Entries whose names start with the given directory ("" for all), directories left out. */
    public Entry[] getEntries(String dir) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry entry : entries.values()) {
            if (entry.fileName.startsWith(dir) && !entry.fileName.endsWith("/")) {
                list.add(entry);
            }
        }
        return list.toArray(new Entry[0]);
    }

    /** A descriptor over the stored entry's bytes, or null if there is no such stored entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String entryName) {
        Entry entry = entries.get(entryName);
        if (entry == null || !entry.stored) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.offset, entry.length);
        } catch (IOException e) {
            Logger.logException(this, "Unable to open " + entryName, e);
            return null;
        }
    }

    public static final class Entry {
        public final String fileName;
        public final long offset;
        public final long length;
        final boolean stored;

        Entry(String fileName, long offset, long length, boolean stored) {
            this.fileName = fileName;
            this.offset = offset;
            this.length = length;
            this.stored = stored;
        }
    }
}
