/*
 * Tests writing a program's workout occurrences into the device calendar, here the in-memory
 * provider with its one "Personal" calendar. Results reach the page as scripts of the form
 * window.name(json), which result() unwraps. The receipt returned by a write is then used to
 * refresh status and to open single occurrences.
 */
package com.fenvoto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.fenvoto.phone.Phone;

import org.json.JSONObject;
import org.junit.Test;

public class WorkoutCalendarsTest extends Launched {
    /**
     * Two one-hour occurrences (end minus begin is 3,600,000 ms), keyed by workout id and date.
     */
    static final String ROUTINE = "{\"name\":\"Strength\",\"occurrences\":["
            + "{\"id\":\"w1/2026-12-21\",\"title\":\"Legs\",\"begin\":1797836400000,\"end\":1797840000000},"
            + "{\"id\":\"w1/2026-12-23\",\"title\":\"Legs\",\"begin\":1798009200000,\"end\":1798012800000}]}";

    JSONObject result(String script, String function) throws Exception {
        assertTrue(script, script.startsWith("window." + function + "("));
        // The prefix is the function name plus 8 characters, "window." (7) and "(" (1); the
        // trailing ")" is dropped as well. A literal null gives null.
        String json = script.substring(function.length() + 8, script.length() - 1);
        return "null".equals(json) ? null : new JSONObject(json);
    }

    @Test public void routineWrittenReadBackAndOpened() throws Exception {
        bridge.startProTrial();
        // Without calendar permission the write is refused outright.
        assertFalse(bridge.addWorkoutRoutine("1", ROUTINE));
        bridge.requestWorkoutCalendarAccess();
        Phone.permit(activity, shadowOf(activity).getLastRequestedPermission(), true);
        // Granting the request makes the app tell the page through fenvotoCalendarAccess.
        assertEquals("window.fenvotoCalendarAccess()", script());
        JSONObject calendar = new JSONObject(bridge.workoutCalendarOptions()).getJSONArray("calendars").getJSONObject(0);
        assertEquals("Personal", calendar.getString("name"));
        assertTrue(bridge.addWorkoutRoutine(calendar.getString("id"), ROUTINE));
        Phone.settle();
        JSONObject receipt = result(script(), "fenvotoCalendarResult");
        JSONObject events = receipt.getJSONObject("events");
        assertEquals(2, events.length());
        long gone = events.getLong("w1/2026-12-23");
        // An event deleted outside the app shows as null on refresh, while the other keeps its
        // begin time.
        app.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, gone), null, null);
        bridge.refreshWorkoutCalendar(receipt.getString("receipt"));
        Phone.settle();
        JSONObject status = result(script(), "fenvotoCalendarReceipt").getJSONObject("events");
        assertEquals(1797836400000L, status.getJSONObject("w1/2026-12-21").getLong("begin"));
        assertTrue(status.isNull("w1/2026-12-23"));
        // A receipt the app did not issue is refused.
        assertFalse(bridge.openWorkoutOccurrence("stale", "w1/2026-12-21", 1));
        assertTrue(bridge.openWorkoutOccurrence(receipt.getString("receipt"), "w1/2026-12-21", 1797836400000L));
        Phone.settle();
        Intent view = started();
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, events.getLong("w1/2026-12-21")), view.getData());
        assertEquals(1797840000000L, view.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // An occurrence whose event is gone opens the calendar at its begin time through a time
        // URI.
        assertTrue(bridge.openWorkoutOccurrence(receipt.getString("receipt"), "w1/2026-12-23", 1798009200000L));
        Phone.settle();
        assertEquals("content://com.android.calendar/time/1798009200000", started().getData().toString());
    }

    @Test public void unlistedCalendarOrBadOccurrenceSavesNothing() throws Exception {
        bridge.startProTrial();
        shadowOf(app).grantPermissions(WorkoutCalendars.PERMISSIONS);
        // Calendar 99 is not listed, so the result is null. A non-numeric end also gives null, and
        // no event is left even though the first occurrence was valid.
        assertTrue(bridge.addWorkoutRoutine("99", ROUTINE));
        Phone.settle();
        assertNull(result(script(), "fenvotoCalendarResult"));
        assertTrue(bridge.addWorkoutRoutine("1", ROUTINE.replace("\"end\":1798012800000", "\"end\":\"later\"")));
        Phone.settle();
        assertNull(result(script(), "fenvotoCalendarResult"));
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, events.getCount());
        }
    }
}
