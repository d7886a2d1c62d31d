/*
 * Stand-in for Android's calendar provider (CalendarContract.AUTHORITY), which is part of the
 * phone and missing under Robolectric: calendars and events in an in-memory SQLite database,
 * answering query, insert, update and delete for Calendars.CONTENT_URI, Events.CONTENT_URI and a
 * single event's URI. register() installs it with one writable calendar, "Personal".
 */
package com.fenvoto.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.robolectric.Robolectric;

public final class CalendarStandIn extends ContentProvider {
    /** The latest database stays referenced until the next register() closes it. */
    private static SQLiteDatabase latest;
    private SQLiteDatabase database;

    public static void register() {
        if (latest != null) latest.close();
        CalendarStandIn provider = Robolectric.setupContentProvider(
                CalendarStandIn.class, android.provider.CalendarContract.AUTHORITY);
        ContentValues personal = new ContentValues();
        personal.put(Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        personal.put(Calendars.ACCOUNT_NAME, "phone");
        personal.put(Calendars.VISIBLE, 1);
        personal.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        provider.insert(Calendars.CONTENT_URI, personal);
        latest = provider.database;
    }

    @Override public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                + " account_name TEXT, visible INTEGER, calendar_access_level INTEGER)");
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, description TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** calendars, events, or events/<id>, which adds that row to the selection. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!"calendars".equals(table) && !"events".equals(table))
            throw new IllegalArgumentException("Unknown calendar URI " + uri);
        return table;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] args) {
        return uri.getPathSegments().size() < 2 ? args
                : DatabaseUtils.appendSelectionArgs(args, new String[] {uri.getLastPathSegment()});
    }

    /**
     * Checks no calendar permission, unlike the platform provider, which requires READ_CALENDAR
     * for queries and WRITE_CALENDAR for changes.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return database.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return database.update(table(uri), values, where(uri, selection), args(uri, args));
    }

    /**
     * Removes matching rows outright, unlike the platform provider, which for an app's delete
     * marks the event deleted until a sync adapter removes it.
     */
    @Override public int delete(Uri uri, String selection, String[] args) {
        return database.delete(table(uri), where(uri, selection), args(uri, args));
    }

    @Override public String getType(Uri uri) { return null; }
}
