/*
 * Serves report page JPEGs to other apps read-only and also provides static helpers that check a
 * JSON list of journal photo paths and pack those photos into a zip. On the provider side,
 * openFile and query turn a URI into a file through ReportFiles.resolve, so the same job, name,
 * age and pro checks apply to both. query returns one row holding the display name and size, or an
 * empty cursor. Any write through the provider is refused.
 */
package com.fenvoto.tracker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public final class ProgressShareProvider extends ContentProvider {

    /**
     * Throws IOException when PhotoJournal.pro is false and FileNotFoundException on a repeated
     * path or on one whose PhotoJournal.file is not a regular file, so the result keeps input
     * order with no duplicates; ["a","a"] fails on the second entry because seen.add returns
     * false.
     */
    static List<String> selection(Context context, String value) throws Exception {
        if (!PhotoJournal.pro(context)) throw new IOException("Unavailable");
        JSONArray paths = new JSONArray(value);
        List<String> files = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < paths.length(); index++) {
            String path = paths.getString(index);
            if (!seen.add(path) || !PhotoJournal.file(context, path).isFile()) throw new FileNotFoundException();
            files.add(path);
        }
        return files;
    }

    /**
     * Takes the first seven characters of the path and adds the one-based position padded to two
     * digits; "abcdefghij" at position 0 gives "abcdefg-01.jpg".
     */
    static String displayName(String relativePath, int position) {
        return String.format(Locale.ROOT, "%s-%02d.jpg", relativePath.substring(0, 7), position + 1);
    }

    /**
     * The first entry is FENVOTO.txt with the manifest in UTF-8, then each file follows in list
     * order, so position numbering follows the list.
     */
    static void archive(Context context, File target, String manifest, List<String> files) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            out.putNextEntry(new ZipEntry("FENVOTO.txt"));
            out.write(manifest.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            byte[] buffer = new byte[16 * 1024];
            for (int index = 0; index < files.size(); index++) {
                // Opening the input before putNextEntry means a file that cannot be opened adds no
                // entry; the exception then closes the archive and propagates.
                try (InputStream input = PhotoJournal.open(context, files.get(index))) {
                    out.putNextEntry(new ZipEntry(displayName(files.get(index), index)));
                    int count;
                    while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
                    out.closeEntry();
                }
            }
        }
    }

    /**
     * Every URI reports image/jpeg, matching the only names ReportFiles.resolve accepts.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" or "rwt", fails before the path is
        // resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(ReportFiles.resolve(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A null projection falls back to the two OpenableColumns a receiving app normally asks
        // for.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File source = ReportFiles.resolve(getContext(), uri);
            if (!source.isFile()) return cursor;
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                // Display name comes from the last URI segment, size from the file length, and any
                // other requested column gets null.
                row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? uri.getLastPathSegment()
                        : OpenableColumns.SIZE.equals(column) ? source.length() : null);
            }
        } catch (FileNotFoundException ignored) {
        }
        // A URI that resolve rejects also ends with an empty cursor, because the exception is
        // swallowed.
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Insert, delete and update all throw, so the provider stays read-only.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
