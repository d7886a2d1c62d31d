/*
 * Exercises the reminder receiver and its helpers under Robolectric. Tests turn reminders on
 * through the bridge and deliver broadcasts straight to a new Reminders instance. They then read
 * the posted notifications and scheduled alarms through Robolectric shadows. The due checks get
 * fixed instants built by at(). Tests that post from a broadcast run on the current clock, so
 * their data is placed relative to now. Calls to disarm() or cancelAll() between broadcasts leave
 * only what the next broadcast did for the following assertion.
 */
package com.fenvoto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class RemindersTest extends Launched {
    /**
     * Milliseconds in a day, used to date a benchmark 30 days back.
     */
    static final long DAY = 86_400_000L;
    NotificationManager notifications;

    /**
     * Grants the runtime notification permission before each test and keeps the manager that
     * title() and the assertions read.
     */
    @Before public void allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Calls onReceive directly, so the receiver runs synchronously on the test thread. The TICK
     * tests pass 0 as the "when" extra, and the workout test passes the alert's scheduled time.
     */
    void receive(String action, long when) {
        new Reminders().onReceive(app, new Intent(app, Reminders.class).setAction(action).putExtra("when", when));
    }

    /**
     * Gives null when nothing is active under that id, so a test can assert that a reminder was
     * not posted.
     */
    String title(int id) {
        Notification posted = shadowOf(notifications).getNotification(id);
        return posted == null ? null : posted.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Reads each alarm's action from the intent saved in its PendingIntent; duplicates are kept.
     */
    List<String> alarms() {
        List<String> actions = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        return actions;
    }

    void disarm() {
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        // Cancelling every alarm first means a later alarms() check shows only what the next
        // broadcast armed.
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) manager.cancel(alarm.operation);
        assertTrue(alarms().isEmpty());
    }

    /**
     * clear() zeroes the seconds and milliseconds, so results compare exactly by getTimeInMillis.
     * The month is parsed 1-based and stored 0-based: "2026-05-10" gives Calendar month 4, day 10.
     */
    static Calendar at(String date, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8)), hour, minute);
        return day;
    }

    /**
     * Callers give their program the id "p", so it is the active one.
     */
    static JSONObject plan(String program) throws Exception {
        return new JSONObject("{\"activeProgram\":\"p\",\"programs\":[" + program + "]}");
    }

    @Test public void dailyTickPostsDueRemindersOnceAndEveryBroadcastRearms() {
        assertTrue(bridge.setReminders("{\"time\":\"09:00\",\"weigh\":true}"));
        receive(Reminders.TICK, 0);
        assertEquals("Weekly weigh-in", title(610));
        notifications.cancelAll();
        // Alarms are cleared here so the next check proves that the second TICK armed one itself.
        disarm();
        receive(Reminders.TICK, 0);
        assertNull("once a week", title(610));
        assertTrue(alarms().contains(Reminders.TICK));
        disarm();
        receive(Intent.ACTION_MY_PACKAGE_REPLACED, 0);
        assertTrue(alarms().contains(Reminders.TICK));
    }

    @Test public void weighInDueAWeekAfterTheLastWeightOrReminder() throws Exception {
        Calendar now = at("2026-05-10", 9, 0);
        JSONObject state = new JSONObject().put("bodyweights", new org.json.JSONArray()
                .put(new JSONObject().put("at", at("2026-05-04", 8, 0).getTimeInMillis())));
        // The last weight is May 4 08:00 and now is May 10 09:00, six days later, so it is not
        // due. Moved to May 3 it is seven days and an hour old, and it becomes due.
        assertFalse(Reminders.due(app, "weigh", state, now));
        state.getJSONArray("bodyweights").getJSONObject(0).put("at", at("2026-05-03", 8, 0).getTimeInMillis());
        assertTrue(Reminders.due(app, "weigh", state, now));
        // A "last-weigh" date counts like a weight: with the weight still on May 3, a May 4 date
        // blocks the reminder and a May 3 date does not.
        Reminders.prefs(app).edit().putString("last-weigh", "2026-05-04").commit();
        assertFalse(Reminders.due(app, "weigh", state, now));
        Reminders.prefs(app).edit().putString("last-weigh", "2026-05-03").commit();
        assertTrue(Reminders.due(app, "weigh", state, now));
    }

    @Test public void photoDueOnceAMonthUntilTheMonthHasAPhoto() throws Exception {
        bridge.startProTrial();
        Calendar now = at("2026-05-10", 9, 0);
        // With no last-photo date and no photo, the reminder is due.
        assertTrue(Reminders.due(app, "photo", new JSONObject(), now));
        // May 1 lies in the current month, so it is not due. April 30 does not, but then a file
        // whose name starts with "2026-05" in progress-photos marks May as done.
        Reminders.prefs(app).edit().putString("last-photo", "2026-05-01").commit();
        assertFalse(Reminders.due(app, "photo", new JSONObject(), now));
        Reminders.prefs(app).edit().putString("last-photo", "2026-04-30").commit();
        File folder = new File(app.getFilesDir(), "progress-photos");
        folder.mkdirs();
        new File(folder, "2026-05_0123abcd-0123-4567-89ab-0123456789ab.jpg").createNewFile();
        assertFalse(Reminders.due(app, "photo", new JSONObject(), now));
    }

    @Test public void workoutAlertsTimedWithinTheProgramDates() throws Exception {
        // 2026-05-11 is a Monday (weekday 0).
        JSONObject state = plan("{\"id\":\"p\",\"startDate\":\"2026-05-12\",\"endDate\":\"2026-05-14\",\"workouts\":["
                + "{\"id\":\"w\",\"name\":\"Legs\",\"weekdays\":[0,1,2,3,3],\"weekdayTimes\":{\"1\":\"07:30\"}}]}");
        // Monday is weekday 0, so the program's dates Tue May 12 to Thu May 14 match weekdays 1, 2
        // and 3. Monday's 0 falls before the start date, and the repeated 3 yields one alert,
        // giving three in all. Tuesday's 07:30 session alerts at 07:00 and expires at 07:30.
        // Wednesday has no time, so it alerts at the default 18:00 and expires at the next
        // midnight.
        List<Reminders.WorkoutAlert> alerts = Reminders.workoutAlerts(state, at("2026-05-11", 10, 0), "18:00");
        assertEquals(3, alerts.size());
        assertEquals("2026-05-12", alerts.get(0).trainingDay);
        assertEquals(at("2026-05-12", 7, 0).getTimeInMillis(), alerts.get(0).when);
        assertEquals(at("2026-05-12", 7, 30).getTimeInMillis(), alerts.get(0).expires);
        assertEquals(at("2026-05-13", 18, 0).getTimeInMillis(), alerts.get(1).when);
        assertEquals(at("2026-05-14", 0, 0).getTimeInMillis(), alerts.get(1).expires);
        assertEquals("2026-05-14", alerts.get(2).trainingDay);
        // At 07:01 Tuesday's alert, due at 07:00, is no longer listed, though its 07:30 expiry has
        // not come.
        assertEquals(2, Reminders.workoutAlerts(state, at("2026-05-12", 7, 1), "18:00").size());
        // An archived program yields no alerts.
        state.getJSONArray("programs").getJSONObject(0).put("archived", true);
        assertTrue(Reminders.workoutAlerts(state, at("2026-05-11", 10, 0), "18:00").isEmpty());
    }

    @Test public void workoutReminderPostedOnceAtItsTime() throws Exception {
        assertTrue(bridge.setReminders("{\"time\":\"09:00\",\"workout\":true}"));
        Calendar session = Calendar.getInstance();
        session.add(Calendar.MINUTE, 10);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and (d+5)%7 maps Monday (2) to 0 and
        // Sunday (1) to 6, matching the plan's weekday numbers.
        int weekday = (session.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        String time = String.format("%02d:%02d", session.get(Calendar.HOUR_OF_DAY), session.get(Calendar.MINUTE));
        bridge.write(plan("{\"id\":\"p\",\"workouts\":[{\"id\":\"w\",\"name\":\"Legs\",\"weekdays\":[" + weekday
                + "],\"weekdayTimes\":{\"" + weekday + "\":\"" + time + "\"}}]}").toString());
        // Alerts are computed from the start of the session's day, and the first alert's time
        // becomes the broadcast's "when" extra.
        long due = Reminders.workoutAlerts(new JSONObject(bridge.read()), at(Reminders.day(session), 0, 0), "09:00").get(0).when;
        receive("com.fenvoto.reminder.WORKOUT", due);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("Legs · Your workout is scheduled soon.",
                notifications.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
        notifications.cancelAll();
        // The same alert delivered again posts nothing.
        receive("com.fenvoto.reminder.WORKOUT", due);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test public void programReviewPostedOnceWithinItsDay() throws Exception {
        bridge.startProTrial();
        Calendar now = Calendar.getInstance();
        // Before 20:00 the program ends yesterday, from 20:00 on it ends today; either way the
        // tick below is expected to fall within the review's day.
        if (now.get(Calendar.HOUR_OF_DAY) < 20) now.add(Calendar.DATE, -1);
        bridge.write(plan("{\"id\":\"p\",\"name\":\"Strength\",\"endDate\":\"" + Reminders.day(now) + "\"}").toString());
        Reminders.scheduleProgramReview(app);
        assertTrue(alarms().contains(Reminders.PROGRAM_REVIEW_TICK));
        receive(Reminders.PROGRAM_REVIEW_TICK, 0);
        assertEquals(1, notifications.getActiveNotifications().length);
        // The tap target carries the program's id.
        Intent open = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals("p", open.getStringExtra("programId"));
        notifications.cancelAll();
        receive(Reminders.PROGRAM_REVIEW_TICK, 0);
        assertEquals(0, notifications.getActiveNotifications().length);
        // A program that ended one day earlier gets no review.
        now.add(Calendar.DATE, -1);
        bridge.write(plan("{\"id\":\"p\",\"endDate\":\"" + Reminders.day(now) + "\"}").toString());
        receive(Reminders.PROGRAM_REVIEW_TICK, 0);
        assertEquals("expired", 0, notifications.getActiveNotifications().length);
    }

    @Test public void benchmarkReminderOncePerTestOlderThanTheInterval() throws Exception {
        bridge.startProTrial();
        assertTrue(bridge.setReminders("{\"time\":\"09:00\",\"benchmark\":true}"));
        long tested = System.currentTimeMillis() - 30 * DAY;
        // A 30-day-old test with a 31-day interval is not due. Without benchmarkInterval the same
        // test is due, so the default interval is at most 30 days.
        bridge.write("{\"benchmarkInterval\":31,\"benchmarks\":[{\"exerciseId\":\"squat\",\"at\":" + tested + "}]}");
        receive(Reminders.TICK, 0);
        assertNull(title(613));
        bridge.write("{\"benchmarks\":[{\"exerciseId\":\"squat\",\"at\":" + tested + "}]}");
        receive(Reminders.TICK, 0);
        assertEquals("Performance tests", title(613));
        notifications.cancelAll();
        receive(Reminders.TICK, 0);
        assertNull("that test was already reminded", title(613));
    }

    @Test public void chosenLanguageTranslatesNotificationsAndRetry() throws Exception {
        assertTrue(bridge.setLanguage("de"));
        assertTrue(bridge.setReminders("{\"time\":\"09:00\",\"weigh\":true}"));
        receive(Reminders.TICK, 0);
        assertEquals("Wöchentliches Wiegen", title(610));
        // After 61 seconds of main-looper time, the fresh activity's first root child is the retry
        // cover, whose second child is its button.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ViewGroup cover = (ViewGroup) com.fenvoto.phone.Phone.root(fresh).getChildAt(0);
        assertEquals("Wiederholen", ((Button) cover.getChildAt(1)).getText().toString());
    }
}
