/*
 * Keeps the rendered pages of each report job in its own folder under cache/visual-reports. A
 * caller starts with begin, which purges folders older than a day and returns a fresh UUID job id.
 * It then stores pages 1, 2, 3… in order with writePage and collects them with pages. Next, share
 * builds a send intent whose content URIs the provider maps back through resolve, or export copies
 * the pages into a single jpg or zip, and discard drops the folder. Every job lookup goes through
 * folder, which rechecks pro status, the id format and the folder's age.
 */
package com.fenvoto.tracker;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ReportFiles {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; folders older than this are purged by begin and refused
     * by folder.
     */
    private static final long LIFETIME = 24 * 60 * 60 * 1000L;

    private static File root(Context context) { return new File(context.getCacheDir(), "visual-reports"); }

    static String begin(Context context) throws IOException {
        if (!PhotoJournal.pro(context)) throw new IOException();
        File root = root(context);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
        File[] old = root.listFiles();
        // listFiles returns null when the root cannot be listed, hence the check before purging.
        if (old != null) for (File file : old) if (stale(file)) remove(file);
        String job = UUID.randomUUID().toString();
        // mkdir fails if the name already exists, so each job gets a new, empty folder or an
        // error.
        if (!new File(root, job).mkdir()) throw new IOException();
        return job;
    }

    /**
     * Counts from lastModified: an entry touched 25 hours ago is stale, while one touched 23 hours
     * ago is not.
     */
    private static boolean stale(File file) { return System.currentTimeMillis() - file.lastModified() > LIFETIME; }

    private static File folder(Context context, String job) throws FileNotFoundException {
        // The pattern allows 36 characters of lowercase hex and hyphens, the length of
        // UUID.toString(), with no slash or dot, so the folder is always a direct child of root.
        if (!PhotoJournal.pro(context) || job == null || !job.matches("[a-f0-9-]{36}")) throw new FileNotFoundException();
        File folder = new File(root(context), job);
        // An expired folder counts as absent even before begin gets to purge it.
        if (!folder.isDirectory() || stale(folder)) throw new FileNotFoundException();
        return folder;
    }

    /**
     * Pads to four digits: page 7 gives FENVOTO-0007.jpg, and page 12345 gives five digits,
     * which resolve's 4–10 digit pattern still accepts.
     */
    private static String name(int page) { return String.format(Locale.ROOT, "FENVOTO-%04d.jpg", page); }

    static void writePage(Context context, String job, int page, String value) throws IOException {
        // Rejects a page below 1, a null value, or base64 text over 20 × 1024 × 1024 = 20,971,520
        // characters before touching disk.
        if (page < 1 || value == null || value.length() > 20 * 1024 * 1024) throw new IOException();
        File folder = folder(context, job);
        File target = new File(folder, name(page));
        // Pages arrive once each and in order: page 3 is refused unless FENVOTO-0002.jpg exists,
        // and writing a page again fails.
        if (target.exists() || (page > 1 && !new File(folder, name(page - 1)).isFile())) throw new IOException();
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        // Must start with the JPEG SOI marker and end with the EOI marker.
        if (bytes.length < 4 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8
                || (bytes[bytes.length - 2] & 0xff) != 0xff || (bytes[bytes.length - 1] & 0xff) != 0xd9) {
            throw new IOException();
        }
        // Writing to a temp file in the same folder and then renaming means the page name only
        // appears after the whole write is done; the finally deletes the temp, which no longer
        // exists after a successful rename.
        File temp = File.createTempFile("page-", ".tmp", folder);
        try {
            try (OutputStream out = new FileOutputStream(temp)) { out.write(bytes); }
            if (!temp.renameTo(target)) throw new IOException();
        } finally {
            temp.delete();
        }
    }

    static List<File> pages(Context context, String job, int count) throws IOException {
        File folder = folder(context, job);
        String[] entries = folder.list();
        // Checking the entry count means a leftover temp file or an extra page makes the call
        // fail, not only a missing page.
        if (count < 1 || entries == null || entries.length != count) throw new IOException();
        List<File> files = new ArrayList<>();
        for (int page = 1; page <= count; page++) {
            File file = new File(folder, name(page));
            if (!file.isFile()) throw new IOException();
            files.add(file);
        }
        return files;
    }

    static Intent share(Context context, String job, List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(new Uri.Builder().scheme("content").authority(context.getPackageName() + ".progress")
                    .appendPath("reports").appendPath(job).appendPath(file.getName()).build());
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting every URI in the ClipData lets the read-permission flag cover all of them.
        ClipData clip = ClipData.newRawUri("FENVOTO", uris.get(0));
        for (int index = 1; index < uris.size(); index++) clip.addItem(new ClipData.Item(uris.get(index)));
        intent.setClipData(clip);
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent;
    }

    static File resolve(Context context, Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        // Only reports/<job>/<page name> is accepted, and the job then passes through folder's
        // checks.
        if (parts.size() != 3 || !"reports".equals(parts.get(0)) || !parts.get(2).matches("FENVOTO-[0-9]{4,10}\\.jpg")) {
            throw new FileNotFoundException();
        }
        File file = new File(folder(context, parts.get(1)), parts.get(2));
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    /**
     * Streams in 16 KiB chunks and leaves target open, so export can keep writing further zip
     * entries after it.
     */
    static void copy(File source, OutputStream target) throws IOException {
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) target.write(buffer, 0, count);
        }
    }

    /**
     * A single page is copied as a plain .jpg, and several go into a .zip named by page file
     * names. The result sits in cacheDir outside visual-reports, so begin's purge never removes
     * it.
     */
    static File export(Context context, List<File> files) throws IOException {
        boolean single = files.size() == 1;
        File target = File.createTempFile("fenvoto-report-", single ? ".jpg" : ".zip", context.getCacheDir());
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            if (single) copy(files.get(0), output);
            else try (ZipOutputStream zip = new ZipOutputStream(output)) {
                for (File source : files) {
                    zip.putNextEntry(new ZipEntry(source.getName()));
                    copy(source, zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException failed) {
            // A partial output is deleted before the failure is rethrown.
            target.delete();
            throw failed;
        }
        return target;
    }

    static void discard(Context context, String job) {
        // Errors from folder (bad id, expired job, no pro) are ignored, so discarding twice does
        // nothing the second time.
        try { remove(folder(context, job)); } catch (IOException ignored) {}
    }

    /**
     * Deletes only direct children and then the folder itself, which fits job folders that hold
     * only files; delete results are not checked.
     */
    private static void remove(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) child.delete();
        file.delete();
    }
}
