/*
 * Writes a workout routine into a calendar on the device through CalendarContract. options lists
 * the visible calendars the app may write to; save inserts one event per occurrence and returns a
 * receipt mapping each occurrence id to its event id, removing what it made when an insert fails;
 * refresh reads the receipt's events back, and viewOccurrence opens one of them. Every call needs
 * both calendar permissions.
 */
package com.fenvoto.tracker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.IOException;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkoutCalendars {
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    static boolean allowed(Context context) {
        for (String permission : PERMISSIONS)
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Only calendars shown to the user with contributor access or above can take new events.
     */
    static JSONObject options(Context context) throws JSONException {
        JSONArray calendars = new JSONArray();
        if (allowed(context)) try (Cursor cursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME},
                CalendarContract.Calendars.VISIBLE + " = ? AND "
                        + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[] {"1", String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            while (cursor != null && cursor.moveToNext()) calendars.put(new JSONObject()
                    .put("id", String.valueOf(cursor.getLong(0)))
                    .put("name", cursor.getString(1)).put("account", cursor.getString(2)));
        }
        return new JSONObject().put("calendars", calendars);
    }

    static JSONObject save(Context context, String calendarId, String json) throws Exception {
        JSONArray calendars = options(context).getJSONArray("calendars");
        boolean listed = false;
        for (int i = 0; i < calendars.length(); i++)
            listed |= calendars.getJSONObject(i).getString("id").equals(calendarId);
        if (!listed) throw new IOException("Calendar unavailable");
        JSONObject routine = new JSONObject(json);
        JSONArray occurrences = routine.getJSONArray("occurrences");
        ContentResolver resolver = context.getContentResolver();
        JSONObject events = new JSONObject();
        try {
            for (int i = 0; i < occurrences.length(); i++) {
                JSONObject occurrence = occurrences.getJSONObject(i);
                String id = occurrence.getString("id");
                if (id.length() > 84) throw new IOException("Occurrence id too long");
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarId));
                values.put(CalendarContract.Events.TITLE, occurrence.getString("title"));
                values.put(CalendarContract.Events.DTSTART, occurrence.getLong("begin"));
                values.put(CalendarContract.Events.DTEND, occurrence.getLong("end"));
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                values.put(CalendarContract.Events.DESCRIPTION,
                        "FENVOTO program: " + routine.optString("name"));
                Uri event = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                if (event == null) throw new IOException("Event not saved");
                events.put(id, ContentUris.parseId(event));
            }
        } catch (Exception e) {
            // Events made before the failure are removed, so a failed save leaves nothing behind.
            for (Iterator<String> keys = events.keys(); keys.hasNext();)
                resolver.delete(event(events.getLong(keys.next())), null, null);
            throw e;
        }
        return new JSONObject().put("receipt", UUID.randomUUID().toString())
                .put("calendarId", calendarId).put("events", events);
    }

    /**
     * Each occurrence maps to its event's current begin and end, or to null when the event is gone.
     */
    static JSONObject refresh(Context context, JSONObject receipt) throws JSONException {
        JSONObject events = receipt.getJSONObject("events"), status = new JSONObject();
        for (Iterator<String> keys = events.keys(); keys.hasNext();) {
            String id = keys.next();
            long[] times = times(context, events.getLong(id));
            status.put(id, times == null ? JSONObject.NULL
                    : new JSONObject().put("begin", times[0]).put("end", times[1]));
        }
        return new JSONObject().put("receipt", receipt.getString("receipt")).put("events", status);
    }

    static Intent viewOccurrence(Context context, JSONObject receipt, String occurrenceId)
            throws JSONException {
        JSONObject events = receipt.getJSONObject("events");
        if (!events.has(occurrenceId)) return null;
        long event = events.getLong(occurrenceId);
        long[] times = times(context, event);
        if (times == null) return null;
        return new Intent(Intent.ACTION_VIEW, event(event))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, times[0])
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, times[1]);
    }

    private static Uri event(long id) {
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
    }

    /**
     * Begin and end of an event that still exists and is not marked deleted, else null.
     */
    private static long[] times(Context context, long event) {
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND},
                CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events.DELETED + " = ?",
                new String[] {String.valueOf(event), "0"}, null)) {
            return cursor != null && cursor.moveToFirst()
                    ? new long[] {cursor.getLong(0), cursor.getLong(1)} : null;
        }
    }
}
