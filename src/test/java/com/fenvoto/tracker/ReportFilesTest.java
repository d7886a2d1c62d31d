/*
 * Tests the visual report flow through the bridge. beginReport gives a job id, pages are written
 * in order as base64 JPEG, and finishReport either shares the pages through ProgressShareProvider
 * or asks where to save them. Small blank bitmaps compressed to JPEG serve as real page data.
 * Saved results are checked by their bytes or by zip entry names. The last test covers saving
 * chosen progress photos with a text manifest.
 */
package com.fenvoto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.fenvoto.phone.Phone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportFilesTest extends Launched {
    /**
     * Real JPEG bytes from a blank bitmap at quality 90; different sizes give different bytes.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * NO_WRAP keeps the encoding free of line breaks inside the single string argument.
     */
    static String base64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Collects entry names in the order they are stored.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) names.add(entry.getName());
        }
        return names;
    }

    String report(byte[]... pages) {
        String id = bridge.beginReport();
        // Pages are numbered from 1; the test fails at the first refused page.
        for (int i = 0; i < pages.length; i++) assertTrue(bridge.writeReportPage(id, i + 1, base64(pages[i])));
        return id;
    }

    @Test public void sharedPagesOpenReadOnlyThroughTheProvider() throws Exception {
        bridge.startProTrial();
        byte[] one = jpeg(8, 8), two = jpeg(16, 8);
        String id = report(one, two);
        // Sharing, not saving: the started chooser holds a SEND_MULTIPLE intent with one content
        // URI per page.
        assertTrue(bridge.finishReport(id, 2, false));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        try (InputStream page = app.getContentResolver().openInputStream(uris.get(1))) {
            assertArrayEquals(two, page.readAllBytes());
        }
        // Each URI answers OpenableColumns: the display name numbers the page with four digits,
        // and the size is the page's byte count.
        try (Cursor row = app.getContentResolver().query(uris.get(0), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("FENVOTO-0001.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(one.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A direct instance shows what the provider refuses: a writable open throws
        // FileNotFoundException, insert is unsupported, and a name that is not a report page
        // matches no row.
        ProgressShareProvider provider = Robolectric.setupContentProvider(ProgressShareProvider.class, "test.progress");
        try { provider.openFile(uris.get(0), "rw"); fail(); } catch (FileNotFoundException expected) { }
        try { provider.insert(uris.get(0), new ContentValues()); fail(); } catch (UnsupportedOperationException expected) { }
        try (Cursor none = provider.query(Uri.parse(uris.get(0).toString().replace("FENVOTO-", "OTHER-")), null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
    }

    @Test public void exportSavesOnePageAsJpegAndSeveralAsZip() throws Exception {
        bridge.startProTrial();
        byte[] page = jpeg(8, 8);
        assertTrue(bridge.finishReport(report(page), 1, true));
        // A single page is offered as a .jpg, and the saved bytes equal the page exactly.
        assertEquals("FENVOTO.jpg", shadowOf(activity).peekNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
        File saved = file("");
        answer(saved);
        assertArrayEquals(page, Files.readAllBytes(saved.toPath()));
        assertTrue(bridge.finishReport(report(page, page), 2, true));
        // Two pages are saved as a zip with numbered entries.
        assertEquals("application/zip", shadowOf(activity).peekNextStartedActivity().getType());
        answer(saved);
        assertEquals(Arrays.asList("FENVOTO-0001.jpg", "FENVOTO-0002.jpg"), entries(saved));
    }

    @Test public void pagesOnlyInOrderOnceEachAndStaleJobsRefused() throws Exception {
        bridge.startProTrial();
        String jpg = base64(jpeg(8, 8)), id = bridge.beginReport();
        // Page 2 before page 1 is refused, as are bytes that are not a JPEG and a second page 1.
        assertFalse(bridge.writeReportPage(id, 2, jpg));
        assertFalse(bridge.writeReportPage(id, 1, base64(new byte[] {1, 2, 3, 4})));
        assertTrue(bridge.writeReportPage(id, 1, jpg));
        assertFalse(bridge.writeReportPage(id, 1, jpg));
        assertFalse("count must match", bridge.finishReport(id, 2, true));
        // An id that leaves the reports folder is refused.
        assertFalse(bridge.writeReportPage("../" + id.substring(3), 2, jpg));
        // Dating the job folder 25 hours back makes it stale: later writes and finishing fail, and
        // the next beginReport deletes the folder.
        new File(app.getCacheDir(), "visual-reports/" + id).setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
        assertFalse(bridge.writeReportPage(id, 2, jpg));
        assertFalse(bridge.finishReport(id, 1, true));
        bridge.beginReport();
        assertFalse("purged", new File(app.getCacheDir(), "visual-reports/" + id).exists());
    }

    @Test public void originalsSelectionRefusesRepeatsAndMissingPhotos() throws Exception {
        bridge.startProTrial();
        File folder = new File(app.getFilesDir(), "progress-photos");
        folder.mkdirs();
        String name = "2026-12_0123abcd-0123-4567-89ab-0123456789ab.jpg";
        Files.write(new File(folder, name).toPath(), jpeg(4, 4));
        // Each selection must throw: the same photo twice, a name with no file, and a path outside
        // the folder.
        for (String bad : new String[] {"[\"" + name + "\",\"" + name + "\"]", "[\"" + name.replace('0', '1') + "\"]", "[\"../x.jpg\"]"}) {
            try { ProgressShareProvider.selection(app, bad); fail(bad); } catch (Exception expected) { }
        }
        bridge.saveOriginals("Manifest text", "[\"" + name + "\"]");
        Phone.settle();
        File saved = file("");
        answer(saved);
        // The zip holds the manifest first, then the photo renamed after its "2026-12" prefix to
        // the first day of that month.
        assertEquals(Arrays.asList("FENVOTO.txt", "2026-12-01.jpg"), entries(saved));
    }
}
