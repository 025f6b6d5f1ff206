/*
 * Tests FileManager against the Robolectric application context, with a fresh manager for the
 * subfolder "data" made in setUp for every test. Covered are byte and character writes read back,
 * name searches, renames, deletes and directories. The tests also cover zip expansion files: once
 * mounted, their entries are read through the same calls as ordinary files, with an optional
 * folder prefix removed from their names. Failures are checked as return values or status codes,
 * apart from one expected exception.
 */
package com.ixnotec.dragon.toolkit.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Writer;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileManagerTest {
    private Context context;
    private FileManager files;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The two-argument constructor is used here; the tests that need it build managers with
        // three arguments (empty paths, or a null internal path).
        files = new FileManager(context, "data");
    }

    /**
     * A single read of at most 4096 bytes, enough for the short files here; an empty stream (-1)
     * yields "".
     */
    private static String read(InputStream in) throws Exception {
        byte[] buf = new byte[4096];
        int n = in.read(buf);
        in.close();
        return n < 0 ? "" : new String(buf, 0, n, "UTF-8");
    }

    @Test
    public void readsBackWhatItWrote() throws Exception {
        // Writing "sub/a.txt" and reading it back shows the missing parent folder is created on
        // write.
        FileOutputStream out = files.openFileForWriting("sub/a.txt");
        out.write("pizza".getBytes("UTF-8"));
        out.close();
        Writer w = files.openFileForWritingChar("b.txt");
        w.write("crème");
        w.close();
        assertEquals("pizza", read(files.openFileForReading("sub/a.txt")));
        // "crème" reads back as UTF-8, so the character writer encodes in UTF-8.
        assertEquals("crème", read(files.openFileForReading("b.txt")));
        assertEquals(5, files.getSize("sub/a.txt"));
        // A missing file gives a null stream and a size of -1 rather than an exception.
        assertNull(files.openFileForReading("missing.txt"));
        assertEquals(-1, files.getSize("missing.txt"));
    }

    @Test
    public void findsRenamesAndDeletes() throws Exception {
        files.openFileForWriting("enus_cmd_x1_16k.bin").close();
        files.openFileForWriting("notes.txt").close();
        // A Pattern must match the whole name, while a String matches part of one; no match
        // returns null, not an empty array.
        assertArrayEquals(new String[] {"enus_cmd_x1_16k.bin"}, files.findFiles(Pattern.compile(".*\\.bin")));
        assertArrayEquals(new String[] {"notes.txt"}, files.findFiles("notes"));
        assertNull(files.findFiles("nothing"));
        assertTrue(files.rename("notes.txt", "kept.txt"));
        assertFalse(files.exists("notes.txt"));
        assertTrue(files.exists("kept.txt"));
        assertTrue(files.delete("kept.txt"));
        assertFalse(files.exists("kept.txt"));
        // Nested directories are created in one call, and deleteDir removes "x" together with "y".
        assertTrue(files.createDir("x/y"));
        assertTrue(files.deleteDir("x"));
        // A manager with empty paths cannot delete the file made through "data".
        assertFalse(new FileManager(context, "", "").delete("kept.txt"));
    }

    @Test(expected = IllegalStateException.class)
    public void writingNeedsAnInternalPath() {
        // A null internal path makes opening for writing throw IllegalStateException.
        new FileManager(context, null, "").openFileForWriting("a.txt");
    }

    @Test
    public void expansionFilesAreMountedAndRead() throws Exception {
        File obb = new File(context.getCacheDir(), "main.1.obb");
        byte[] data = "model data".getBytes("UTF-8");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        ZipEntry entry = new ZipEntry("en/model.bin");
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
        // ZipException.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
        zip.close();

        assertEquals(FileManager.ExpansionStatus.OK, files.getExpansionFileStatus(obb.getPath()));
        // Mounting with folder "en" exposes "en/model.bin" as "model.bin"; after unmounting it is
        // gone, and a mount with no folder exposes it by its full entry path.
        assertEquals(FileManager.ExpansionStatus.OK, files.mountExpansionFile(obb.getPath(), "en"));
        assertArrayEquals(new String[] {"model.bin"}, files.findFiles("model"));
        assertTrue(files.exists("model.bin"));
        FileInputStream in = files.openFileForReading("model.bin");
        assertEquals("model data", read(in));
        assertEquals(data.length, files.getSize("model.bin"));
        files.unmountExpansionFile(obb.getPath());
        assertFalse(files.exists("model.bin"));
        assertEquals(FileManager.ExpansionStatus.OK, files.mountExpansionFile(obb.getPath()));
        assertEquals("model data", read(files.openFileForReading("en/model.bin")));
    }

    @Test
    public void expansionFileErrors() throws Exception {
        File dir = context.getCacheDir();
        // A missing file gives FILE_NOT_FOUND, a missing parent folder gives DIR_NOT_FOUND, and a
        // file that is not a zip gives FILE_CORRUPTED.
        assertEquals(FileManager.ExpansionStatus.FILE_NOT_FOUND, files.getExpansionFileStatus(new File(dir, "none.obb").getPath()));
        assertEquals(FileManager.ExpansionStatus.DIR_NOT_FOUND, files.mountExpansionFile(new File(dir, "no/none.obb").getPath()));
        File bad = new File(dir, "bad.obb");
        FileOutputStream out = new FileOutputStream(bad);
        out.write("not a zip".getBytes("UTF-8"));
        out.close();
        assertEquals(FileManager.ExpansionStatus.FILE_CORRUPTED, files.mountExpansionFile(bad.getPath()));
    }
}
