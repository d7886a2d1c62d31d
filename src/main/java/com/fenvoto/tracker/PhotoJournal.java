/*
 * Keeps progress photos as app-private JPEG files named by month plus a random UUID, readable only
 * while pro() holds. Import runs from a picker intent through selected() and importPhotos() into
 * add(), which copies each content URI to a cache file, decodes it downsampled, applies EXIF
 * orientation, re-encodes it and renames it into place. list(), file() and remove() accept only
 * names matching valid(), so callers can only reach files of that shape.
 */
package com.fenvoto.tracker;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

final class PhotoJournal {
    /**
     * True for bundled builds or during the trial window; once it turns false, photos stay on disk
     * but list returns nothing and file/remove refuse.
     */
    static boolean pro(Context context) {
        return ProTrial.bundled(context)
                || ProTrial.active(ProTrial.started(context), System.currentTimeMillis());
    }

    /**
     * Four digits, a hyphen and a month from 01 to 12; 00 and 13 are rejected.
     */
    static boolean month(String value) {
        return value != null && value.matches("[0-9]{4}-(0[1-9]|1[0-2])");
    }

    /**
     * Month, underscore, 36 characters of lowercase hex and hyphens as in UUID.toString, then
     * ".jpg". The pattern allows no path separators.
     */
    static boolean valid(String name) {
        return name != null && name.matches("[0-9]{4}-(0[1-9]|1[0-2])_[a-f0-9-]{36}\\.jpg");
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), "progress-photos");
    }

    static synchronized String[] list(Context context) {
        // list() returns null when the folder is missing or unreadable; both cases give an empty
        // array.
        String[] files = pro(context) ? dir(context).list((ignored, name) -> valid(name)) : null;
        if (files == null) return new String[0];
        // Reverse lexical order puts the newest month first; within a month order follows the
        // random UUIDs.
        Arrays.sort(files, Collections.reverseOrder());
        return files;
    }

    static File file(Context context, String name) throws FileNotFoundException {
        // Does not check that the file exists; open() reports a missing file through
        // FileInputStream.
        if (!pro(context) || !valid(name)) throw new FileNotFoundException();
        return new File(dir(context), name);
    }

    static InputStream open(Context context, String name) throws IOException {
        return new FileInputStream(file(context, name));
    }

    static synchronized boolean remove(Context context, String name) {
        // False when not Pro, when the name fails valid(), or when deletion fails, including a
        // missing file.
        return pro(context) && valid(name) && new File(dir(context), name).delete();
    }

    static Intent photoPicker() {
        // The system photo picker exists on API 33 and up, or on 30–32 with R extension level 2 or
        // higher; null tells the caller to use documentPicker().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) < 2)) return null;
        int max = MediaStore.getPickImagesMaxLimit();
        // A limit under 2 would not allow multiple selection.
        if (max < 2) return null;
        return new Intent(MediaStore.ACTION_PICK_IMAGES)
                .setType("image/*").putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max);
    }

    static Intent documentPicker() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    /**
     * Multi-select results arrive as ClipData, single ones as getData(); the LinkedHashSet drops a
     * URI sent both ways and keeps first-seen order.
     */
    static List<Uri> selected(Intent data) {
        LinkedHashSet<Uri> selected = new LinkedHashSet<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) for (int index = 0; index < clip.getItemCount(); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null) selected.add(uri);
            }
            if (data.getData() != null) selected.add(data.getData());
        }
        return new ArrayList<>(selected);
    }

    /**
     * Returns how many photos were saved; each gets its own UUID, so importing the same photo
     * twice makes two files.
     */
    static int importPhotos(Context context, List<Uri> uris, String month) {
        int saved = 0;
        for (Uri uri : uris) try {
            add(context, uri, month);
            saved++;
        } catch (IOException | RuntimeException rejected) {
            // Skip photos that cannot be imported and continue with the rest.
        }
        return saved;
    }

    static void add(Context context, Uri uri, String month) throws IOException {
        // Only content URIs are accepted, so a file: URI is rejected.
        if (!pro(context) || !month(month) || !"content".equals(uri.getScheme()))
            throw new IOException("Invalid selection");
        File directory = dir(context);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
        // The input is copied to a file because both bitmap decoding and ExifInterface read by
        // path, and the data is read more than once.
        File temporary = File.createTempFile("photo-input-", ".tmp", context.getCacheDir());
        File output = null;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                    FileOutputStream copy = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException("Photo unavailable");
                byte[] buffer = new byte[16_384];
                for (int read, total = 0; (read = input.read(buffer)) != -1;) {
                    total += read;
                    // 64 MiB = 67,108,864 bytes; the running total is checked before each write.
                    if (total > 64 * 1024 * 1024) throw new IOException("Photo too large");
                    copy.write(buffer, 0, read);
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads dimensions without pixels; non-images leave them
            // non-positive.
            BitmapFactory.decodeFile(temporary.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Unsupported photo");
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = 1;
            // Power-of-two sampling until the longer side divided by the sample is at most 2000:
            // 6000×4000 goes 6000 → 3000 → 1500, so sample 4 gives about 1500×1000.
            while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 2000) {
                bounds.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(temporary.getPath(), bounds);
            if (bitmap == null) throw new IOException("Unsupported photo");
            try {
                int orientation;
                try {
                    // Missing or unreadable EXIF counts as normal orientation.
                    orientation = new ExifInterface(temporary.getPath()).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException noExif) {
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                }
                Matrix transform = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        transform.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        transform.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        transform.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        transform.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        transform.setScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        // Transpose and transverse rotate first, then mirror horizontally.
                        transform.setRotate(90);
                        transform.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        transform.setRotate(-90);
                        transform.postScale(-1, 1);
                        break;
                    default:
                }
                if (!transform.isIdentity()) {
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), transform, true);
                    // createBitmap may return the same instance, and recycling it would destroy
                    // the result.
                    if (rotated != bitmap) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
                // Created in the photo folder so the rename stays on one filesystem;
                // "saving-*.tmp" fails valid(), so list() never shows it.
                output = File.createTempFile("saving-", ".tmp", directory);
                try (FileOutputStream encoded = new FileOutputStream(output)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 87, encoded))
                        throw new IOException("Cannot encode photo");
                    // Syncs the encoded bytes to storage before the rename.
                    encoded.getFD().sync();
                }
                File target = new File(directory, month + "_" + UUID.randomUUID() + ".jpg");
                if (!output.renameTo(target)) throw new IOException("Cannot save photo");
            } finally {
                bitmap.recycle();
            }
        } finally {
            // Always drops the input copy; after a successful rename the temporary output name no
            // longer exists, so the second delete only clears failed saves.
            temporary.delete();
            if (output != null) output.delete();
        }
    }
}
