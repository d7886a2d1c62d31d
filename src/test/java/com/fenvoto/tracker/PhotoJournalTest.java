/*
 * Tests the photo journal through the bridge with the Pro trial running. Photos come from the
 * photo picker or the document picker for a month, are stored under names that PhotoJournal.valid
 * accepts, are listed by photos, served under the journal path and removed by deletePhoto.
 * photoResult reports counts that the two tests pin down: imported first, then failed.
 */
package com.fenvoto.tracker;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.webkit.WebResourceResponse;

import com.fenvoto.phone.Phone;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;

public class PhotoJournalTest extends Launched {
    /**
     * The JPEG is 40 wide and 20 tall and tagged to rotate 90 degrees, so the served copy is 20 by
     * 40, which shows that import applies the rotation. Of the two picked files, one imports and
     * the non-image fails, giving (1,1). A second delete returns false because the photo is
     * already gone.
     */
    @Test public void photosImportedRotatedListedServedAndDeleted() throws Exception {
        bridge.startProTrial();
        File photo = file(ReportFilesTest.jpeg(40, 20));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        bridge.addPhoto("2026-12");
        assertEquals("android.provider.action.PICK_IMAGES", asked().getAction());
        answer(photo, file("not an image"));
        assertEquals("window.photoResult(1,1)", script());
        JSONArray photos = new JSONArray(bridge.photos());
        assertEquals(1, photos.length());
        String name = photos.getString(0);
        assertTrue(name, PhotoJournal.valid(name) && name.startsWith("2026-12_"));
        WebResourceResponse served = Phone.request(activity, Phone.ASSETS + "journal/" + name);
        assertEquals(200, served.getStatusCode());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(served.getData(), null, bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        assertTrue(bridge.deletePhoto(name));
        assertFalse(bridge.deletePhoto(name));
        assertEquals("[]", bridge.photos());
    }

    /**
     * Peeks without consuming, unlike started, so the request stays queued for answer.
     */
    Intent asked() { return org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity(); }

    /**
     * The first started call clears what the trial start queued, so each null below means that
     * month started nothing. A month must be four digits, a dash and two digits from 01 to 12. A
     * missing file counts as one failure. A name with a path, a non-jpg ending or a bad month is
     * invalid.
     */
    @Test public void badMonthsAndNamesRefused() throws Exception {
        bridge.startProTrial();
        started();
        for (String month : new String[] {"2026-00", "2026-13", "26-01", "2026-1"}) {
            bridge.addPhotosFromFiles(month);
            assertNull(month, started());
        }
        bridge.addPhotosFromFiles("2026-01");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked().getAction());
        answer(new File("/no/such/photo.jpg"));
        assertEquals("window.photoResult(0,1)", script());
        for (String name : new String[] {"../2026-01_0123abcd-0123-4567-89ab-0123456789ab.jpg",
                "2026-01_0123abcd-0123-4567-89ab-0123456789ab.png", "2026-13_0123abcd-0123-4567-89ab-0123456789ab.jpg"})
            assertFalse(name, PhotoJournal.valid(name));
    }
}
