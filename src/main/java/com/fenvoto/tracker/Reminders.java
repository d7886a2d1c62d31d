/*
 * Schedules and posts local training reminders through three one-shot alarms: a daily general
 * alarm that checks the weigh-in, photo and benchmark reminders, a workout alarm set for the next
 * planned session, and an end-of-program review alarm. Settings come from the
 * "notification_options" preferences, and training data is one JSON string in the "workout_data"
 * preferences. Every broadcast that onReceive handles ends by rescheduling all alarms, so each
 * alarm sets up the next one. Delivery records kept in preferences stop the same reminder from
 * being posted twice, and posting checks that notifications are allowed before it builds anything.
 */
package com.fenvoto.tracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local, optional training reminders. */
public final class Reminders extends BroadcastReceiver {
    /**
     * Every reminder uses this channel except trial reminders, which post to
     * "pro_trial_reminders".
     */
    static final String CHANNEL = "training_reminders";
    /**
     * These actions, together with request codes 401, 402 and 404, keep the three alarm
     * PendingIntents apart so that setting or cancelling one never touches the others.
     */
    static final String TICK = "com.fenvoto.reminder.TICK";
    static final String PROGRAM_REVIEW_TICK = "com.fenvoto.reminder.PROGRAM_REVIEW";
    private static final String WORKOUT_TICK = "com.fenvoto.reminder.WORKOUT";
    private static final String FIRST_PERMISSION_CHECK = "initial-notification-permission-checked";
    private static final int LEGACY_TEST_NOTIFICATION_ID = 614;
    /**
     * The order matters: index i pairs with TITLES[i], BODIES[i] and notification id 610 + i.
     * "programReview" at index 4 has no title entry, and onReceive skips it before it indexes the
     * arrays.
     */
    static final String[] TYPES = {"weigh", "workout", "photo", "benchmark", "programReview"};
    private static final String[] TITLES = {"Weekly weigh-in", "Scheduled workout", "Monthly progress photo", "Performance tests"};
    private static final String[] BODIES = {
            "Log your weight to follow your progress.",
            "Your workout is scheduled soon.",
            "Add a photo to your monthly journal.",
            "It’s time to repeat one or more performance tests."};
    /**
     * Loaded on first use and shared by all calls; tr reads and writes it only under the class
     * lock.
     */
    private static JSONObject messages;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notification_options", Context.MODE_PRIVATE);
    }

    /**
     * Weigh-in and workout reminders are always available. Photo, benchmark and program review
     * reminders also require PhotoJournal.pro to return true.
     */
    static boolean available(Context context, String type) {
        return (!"photo".equals(type) && !"benchmark".equals(type) && !"programReview".equals(type))
                || PhotoJournal.pro(context);
    }

    /**
     * When the preference was never set, only programReview counts as on, even though every type
     * must also be available.
     */
    static boolean enabled(Context context, String type) { return available(context, type) && prefs(context).getBoolean(type, "programReview".equals(type)); }

    static boolean hasEnabledReminders(Context context) {
        for (String type : TYPES) if (enabled(context, type)) return true;
        return false;
    }

    /**
     * An explicit "language" preference wins over the first system locale. For example, "pt-BR"
     * gives "pt-BR", "pt-AO" gives "pt-PT", "de-AT" gives "de" and "ja-JP" falls back to "en".
     */
    static String locale(Context context) {
        String tag = prefs(context).getString("language", "");
        if (tag.isEmpty()) tag = context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        if (tag.startsWith("pt")) return tag.equalsIgnoreCase("pt-BR") ? "pt-BR" : "pt-PT";
        String base = tag.split("-")[0];
        return Arrays.asList("en", "es", "fr", "de", "it").contains(base) ? base : "en";
    }

    /**
     * Looks the key up in the section for the current locale. If the asset can't be read, the
     * section is missing or the key is absent, it returns the key itself, so the English source
     * text also serves as the fallback.
     */
    static String tr(Context context, String key) {
        try {
            synchronized (Reminders.class) {
                if (messages == null) {
                    try (InputStream input = context.getAssets().open("native-messages.json");
                         Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
                        messages = new JSONObject(scanner.next());
                    }
                }
            }
            return messages.getJSONObject(locale(context)).optString(key, key);
        } catch (Exception ignored) { return key; }
    }

    static boolean allowed(Context context) {
        return allowed(context, CHANNEL);
    }

    /**
     * Three gates must all pass: notifications enabled for the app, the channel not set to
     * IMPORTANCE_NONE on API 26+, and POST_NOTIFICATIONS granted on API 33+. A channel that hasn't
     * been created yet (null) does not block.
     */
    static boolean allowed(Context context, String channelId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Claims the one-time notification permission prompt on a fresh install that lacks the permission. */
    static synchronized boolean claimFirstLaunchPermission(Context context) {
        // Below API 33 there is no runtime notification permission to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        SharedPreferences preferences = prefs(context);
        if (preferences.getBoolean(FIRST_PERMISSION_CHECK, false)) return false;
        try {
            PackageInfo information = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // A fresh install is recognised by firstInstallTime equal to lastUpdateTime. Any
            // install that has been updated never claims the prompt.
            if (information.firstInstallTime <= 0 || information.firstInstallTime != information.lastUpdateTime) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException ignored) { return false; }
        // The flag is committed before the permission is checked, so the claim is used up once
        // even when the permission is already granted. It returns true only when the commit
        // succeeded and the permission is still missing. The synchronized modifier keeps two
        // callers from both claiming it.
        return preferences.edit().putBoolean(FIRST_PERMISSION_CHECK, true).commit()
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gives a JSON snapshot of the settings: each type's enabled flag, the raw stored "time" (not
     * validated here), the resolved language, whether posting is allowed and whether exact workout
     * alarms are possible.
     */
    static JSONObject options(Context context) {
        JSONObject result = new JSONObject();
        try {
            for (String type : TYPES) result.put(type, enabled(context, type));
            result.put("time", prefs(context).getString("time", "09:00")).put("language", locale(context))
                    .put("allowed", allowed(context)).put("precise", preciseWorkoutAlarms(context));
        } catch (JSONException ignored) {}
        return result;
    }

    static void channel(Context context) {
        // Called again before each post; creating a channel with an existing id updates its name,
        // so the translated title follows the current language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(
                        CHANNEL, tr(context, "Training reminders"), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Restore the general alarm when it is missing or stale, then reschedule the others. */
    static void reconcile(Context context) {
        // The stored trigger time of the general alarm, or 0 when none was recorded. A value of 0
        // always counts as stale below.
        long nextAlarm = prefs(context).getLong("nextAlarm", 0);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so null means no
        // general alarm is currently registered.
        boolean generalMissing = PendingIntent.getBroadcast(context, 401,
                new Intent(context, Reminders.class).setAction(TICK),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null;
        // The alarm is rebuilt only if it is missing or more than three hours overdue. Otherwise
        // it is left alone, so a healthy alarm keeps its trigger time.
        if (generalMissing || nextAlarm <= System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_HOUR) {
            scheduleGeneral(context);
        }
        scheduleWorkouts(context);
        scheduleProgramReview(context);
        ProTrial.schedule(context);
    }

    /**
     * Reschedules everything unconditionally under the class lock. scheduleWorkouts and
     * scheduleProgramReview are synchronized on the same lock and simply re-enter it.
     */
    static void schedule(Context context) {
        synchronized (Reminders.class) {
            scheduleGeneral(context);
            scheduleWorkouts(context);
            scheduleProgramReview(context);
        }
        ProTrial.schedule(context);
    }

    /**
     * Copies the date from base and replaces the time with a validated "HH:mm": characters 0–1 are
     * the hour and 3 onward the minute. For example, "07:30" gives 07:30:00.000 on the same day.
     */
    private static Calendar atTime(Calendar base, String value) {
        Calendar result = (Calendar) base.clone();
        result.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
        result.set(Calendar.MINUTE, Integer.parseInt(value.substring(3)));
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * Accepts 00:00 through 23:59, with exactly two digits on each side.
     */
    private static boolean validTime(String value) { return value.matches("([01][0-9]|2[0-3]):[0-5][0-9]"); }

    /**
     * A malformed stored time becomes 09:00, so atTime never receives text it can't parse.
     */
    private static String reminderTime(Context context) {
        String value = prefs(context).getString("time", "09:00");
        return validTime(value) ? value : "09:00";
    }

    /**
     * One daily alarm at the reminder time serves weigh-in, photo and benchmark together.
     * onReceive decides which of them to post.
     */
    private static void scheduleGeneral(Context context) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, 401,
                new Intent(context, Reminders.class).setAction(TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean any = enabled(context, "weigh") || enabled(context, "photo")
                || enabled(context, "benchmark");
        // With nothing enabled, the alarm and its PendingIntent are cancelled and nextAlarm is
        // removed.
        if (!any) {
            manager.cancel(operation);
            operation.cancel();
            prefs(context).edit().remove("nextAlarm").apply();
            return;
        }
        Calendar now = Calendar.getInstance();
        Calendar next = atTime(now, reminderTime(context));
        // With a reminder time of 09:00: at 10:15 the alarm goes to 09:00 tomorrow, at 08:00 to
        // 09:00 today, and at exactly 09:00:00.000 to tomorrow, because the time must be strictly
        // later than now.
        if (!next.after(now)) next.add(Calendar.DATE, 1);
        prefs(context).edit().putLong("nextAlarm", next.getTimeInMillis()).apply();
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), operation);
    }

    /**
     * Below API 31, exact alarms need no special permission.
     */
    static boolean preciseWorkoutAlarms(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Returns the program whose id matches activeProgram, as long as it isn't archived. It returns
     * null when there is no active id, no program list or no matching program.
     */
    private static JSONObject activePlan(JSONObject state) {
        JSONArray programs = state.optJSONArray("programs");
        String id = state.optString("activeProgram");
        for (int i = 0; !id.isEmpty() && programs != null && i < programs.length(); i++) {
            JSONObject program = programs.optJSONObject(i);
            if (program != null && id.equals(program.optString("id")) && !program.optBoolean("archived")) return program;
        }
        return null;
    }

    /**
     * Walks eight calendar days (offsets 0 to 7), starting today or at the plan's startDate if
     * that is later, and stops after endDate. Each workout that lists the day's weekday yields one
     * alert. Alerts whose notify time is before now are dropped, so the list holds only alerts
     * still to come.
     */
    static List<WorkoutAlert> workoutAlerts(JSONObject state, Calendar now, String fallbackTime) {
        List<WorkoutAlert> alerts = new ArrayList<>();
        JSONObject plan = activePlan(state);
        if (plan == null) return alerts;
        String planId = plan.optString("id");
        JSONArray workouts = plan.optJSONArray("workouts");
        if (workouts == null) return alerts;
        Calendar day = (Calendar) now.clone();
        String start = plan.optString("startDate"), end = plan.optString("endDate");
        // Dates compare as yyyy-MM-dd strings, which sort in chronological order. The noon hour
        // set here doesn't matter, because atTime replaces the time later.
        if (start.compareTo(day(day)) > 0 && start.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            day.set(Integer.parseInt(start.substring(0, 4)), Integer.parseInt(start.substring(5, 7)) - 1,
                    Integer.parseInt(start.substring(8)), 12, 0, 0);
        for (int offset = 0; offset <= 7; offset++, day.add(Calendar.DATE, 1)) {
            String date = day(day);
            if (!end.isEmpty() && date.compareTo(end) > 0) break;
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 and taking the result mod
            // 7 maps Monday (2) to 0 and Sunday (1) to 6, which matches the plan's weekday
            // indexes.
            int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (int w = 0; w < workouts.length(); w++) {
                JSONObject workout = workouts.optJSONObject(w);
                JSONArray days = workout == null ? null : workout.optJSONArray("weekdays");
                if (days == null) continue;
                for (int i = 0; i < days.length(); i++) {
                    if (days.optInt(i, -1) != weekday) continue;
                    JSONObject times = workout.optJSONObject("weekdayTimes");
                    // weekdayTimes is keyed by the weekday index as a string, so Monday's time is
                    // under "0".
                    String timeValue = times == null ? "" : times.optString(String.valueOf(weekday));
                    boolean hasExactTime = validTime(timeValue);
                    if (!hasExactTime) timeValue = fallbackTime;
                    Calendar when = atTime(day, timeValue);
                    Calendar notifyAt = (Calendar) when.clone();
                    // With an exact time, the reminder goes out 30 minutes before the session and
                    // expires when the session starts. Without one, it goes out at the fallback
                    // time and expires at the next midnight (23:59 plus 60 seconds).
                    if (hasExactTime) notifyAt.add(Calendar.MINUTE, -30);
                    long expires = hasExactTime ? when.getTimeInMillis() : atTime(day, "23:59").getTimeInMillis() + 60_000L;
                    if (notifyAt.getTimeInMillis() >= now.getTimeInMillis()) {
                        alerts.add(new WorkoutAlert(planId, workout, when, notifyAt, expires));
                    }
                    // Stops after the first matching entry, so a weekday listed twice still yields
                    // only one alert.
                    break;
                }
            }
        }
        return alerts;
    }

    /**
     * Sets one alarm for the earliest notify time among the upcoming alerts. The time travels in
     * the "when" extra so the receiver can tell which alerts are due.
     */
    static synchronized void scheduleWorkouts(Context context) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, Reminders.class).setAction(WORKOUT_TICK);
        long next = Long.MAX_VALUE;
        try {
            if (enabled(context, "workout")) {
                Calendar now = Calendar.getInstance();
                // Adding one millisecond keeps an alert whose notify time equals the current
                // instant, such as the one just delivered, from being picked again.
                now.add(Calendar.MILLISECOND, 1);
                for (WorkoutAlert alert : workoutAlerts(readState(context), now, reminderTime(context))) {
                    next = Math.min(next, alert.when);
                }
            }
        } catch (JSONException ignored) {}
        // The alarm is cancelled if the reminder is off, no alerts remain or the state can't be
        // parsed.
        if (next == Long.MAX_VALUE) {
            PendingIntent operation = PendingIntent.getBroadcast(context, 402, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (operation != null) {
                manager.cancel(operation);
                operation.cancel();
            }
            return;
        }
        // Extras don't take part in PendingIntent matching, so FLAG_UPDATE_CURRENT replaces the
        // "when" value on the existing request-402 intent.
        PendingIntent operation = PendingIntent.getBroadcast(context, 402, intent.putExtra("when", next),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Uses an exact alarm when that is permitted. If the permission was revoked, the
            // SecurityException falls through to an inexact alarm.
            if (preciseWorkoutAlarms(context)) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, operation);
                return;
            }
        } catch (SecurityException ignored) {}
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, operation);
    }

    /**
     * The review falls due at 20:00 on the plan's endDate and lasts until 20:00 the next day. It
     * returns null for a malformed date, an expired review or a review whose key is already in the
     * delivery set.
     */
    private static ProgramReview pendingProgramReview(Context context, Calendar now) throws JSONException {
        JSONObject plan = activePlan(readState(context));
        if (plan == null) return null;
        String end = plan.optString("endDate");
        if (!end.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
        Calendar scheduled = (Calendar) now.clone();
        // Clearing the calendar and turning off leniency make an impossible date such as
        // 2023-02-30 throw IllegalArgumentException when the constructor reads the time. That
        // exception is caught below.
        scheduled.clear();
        scheduled.setLenient(false);
        scheduled.set(Integer.parseInt(end.substring(0, 4)), Integer.parseInt(end.substring(5, 7)) - 1,
                Integer.parseInt(end.substring(8)), 20, 0);
        try {
            ProgramReview review = new ProgramReview(plan, scheduled, end);
            if (now.getTimeInMillis() < review.expires
                    && !prefs(context).getStringSet("program-review-deliveries", Collections.emptySet()).contains(review.key)) {
                return review;
            }
        } catch (IllegalArgumentException ignored) {}
        return null;
    }

    static synchronized void scheduleProgramReview(Context context) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, Reminders.class).setAction(PROGRAM_REVIEW_TICK);
        ProgramReview review = null;
        Calendar now = Calendar.getInstance();
        // Nothing is scheduled while notifications are blocked; a later schedule or reconcile call
        // checks again.
        if (enabled(context, "programReview") && allowed(context)) {
            try {
                review = pendingProgramReview(context, now);
            } catch (JSONException ignored) {}
        }
        if (review == null) {
            PendingIntent operation = PendingIntent.getBroadcast(context, 404, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (operation != null) {
                manager.cancel(operation);
                operation.cancel();
            }
            return;
        }
        PendingIntent operation = PendingIntent.getBroadcast(context, 404, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Never schedules sooner than one second from now. A review whose 20:00 has passed but
        // which hasn't expired therefore fires almost at once instead of at a time already gone.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Math.max(review.when, now.getTimeInMillis() + 1_000), operation);
    }

    private static synchronized void notifyProgramReview(Context context) throws JSONException {
        Calendar now = Calendar.getInstance();
        ProgramReview review = pendingProgramReview(context, now);
        // Does nothing if the alarm fired before the review's time or the review is no longer
        // pending.
        if (review == null || now.getTimeInMillis() < review.when) return;
        // The id comes from the type and the key, so each review gets a stable id and posting it
        // again replaces the same notification.
        if (post(context, Objects.hash("programReview", review.key), "programReview",
                "Time to review your program",
                "Review your program, exercise variations and progress with ChatGPT.",
                review.name, review.id)) {
            SharedPreferences preferences = prefs(context);
            Set<String> deliveries = new HashSet<>(preferences.getStringSet(
                    "program-review-deliveries", Collections.emptySet()));
            // Drops delivery keys dated more than two days back. Keys start with yyyy-MM-dd, so
            // "2024-05-01/x" sorts before the cutoff "2024-05-03" and is removed, while
            // "2024-05-03/x" sorts after it and is kept.
            now.add(Calendar.DAY_OF_MONTH, -2);
            String oldest = day(now);
            deliveries.removeIf(value -> value.compareTo(oldest) < 0);
            deliveries.add(review.key);
            preferences.edit().putStringSet("program-review-deliveries", deliveries).apply();
        }
    }

    /**
     * A missing state becomes an empty object; malformed JSON throws JSONException to the caller.
     */
    private static JSONObject readState(Context context) throws JSONException {
        return new JSONObject(context.getSharedPreferences("workout_data", Context.MODE_PRIVATE)
                .getString("state", "{}"));
    }

    /**
     * Returns true when the history has an entry for the same program and workout whose finishedAt
     * falls on the alert's training day, judged in the calendar's time zone.
     */
    private static boolean completed(JSONObject state, WorkoutAlert alert, Calendar now) {
        JSONArray history = state.optJSONArray("history");
        Calendar completed = (Calendar) now.clone();
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject value = history.optJSONObject(i);
            if (value != null && alert.planId.equals(value.optString("programId"))
                    && alert.workoutId.equals(value.optString("workoutId"))) {
                completed.setTimeInMillis(value.optLong("finishedAt"));
                if (alert.trainingDay.equals(day(completed))) return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the alerts from the fire time, so the alerts due exactly then pass the
     * not-in-the-past filter. It then posts only those whose notify time equals due, that haven't
     * expired and that aren't completed.
     */
    private static void notifyWorkouts(Context context, JSONObject state, Calendar now, long due) {
        Calendar fireTime = (Calendar) now.clone();
        fireTime.setTimeInMillis(due);
        SharedPreferences preferences = prefs(context);
        JSONObject sent;
        try { sent = new JSONObject(preferences.getString("workout-deliveries", "{}")); }
        catch (JSONException ignored) { sent = new JSONObject(); }
        // The delivery record holds one day only and is reset when the date changes, which keeps
        // it from growing.
        if (!day(now).equals(sent.optString("date"))) sent = new JSONObject();
        for (WorkoutAlert alert : workoutAlerts(state, fireTime, reminderTime(context))) {
            if (alert.when != due || now.getTimeInMillis() >= alert.expires
                    || completed(state, alert, now)) continue;
            String key = alert.planId + "/" + alert.workoutId + "/" + alert.trainingDay;
            // The id is hashed from the program, workout and day key, so two sessions due at the
            // same time post separate notifications.
            if (!sent.optBoolean(key) && post(context, Objects.hash("workout", key), "workout", TITLES[1], BODIES[1], alert.name)) {
                try { sent.put("date", day(now)).put(key, true); } catch (JSONException ignored) {}
            }
        }
        // Written even when nothing was posted, so a reset record is saved too.
        preferences.edit().putString("workout-deliveries", sent.toString()).apply();
    }

    /**
     * Zero-padded, with Locale.ROOT for ASCII digits, so the strings compare chronologically
     * throughout this class.
     */
    static String day(Calendar calendar) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Decides whether a general-alarm type should be posted today. The "last-" date blocks a
     * second post on the same day.
     */
    static boolean due(Context context, String type, JSONObject state, Calendar now) {
        String today = day(now), last = prefs(context).getString("last-" + type, "");
        if (today.equals(last)) return false;
        // A photo reminder goes out at most once a month. It is skipped if any journal file name
        // starts with the current "yyyy-MM_".
        if ("photo".equals(type)) {
            String month = today.substring(0, 7);
            if (last.startsWith(month)) return false;
            for (String file : PhotoJournal.list(context)) if (file.startsWith(month + "_")) return false;
            return true;
        }
        // A weigh-in reminder goes out at most weekly. If today is 2024-05-10, the cutoff is
        // 2024-05-03: a reminder last sent on 05-04 blocks it, and a weight logged on 05-03 or
        // earlier makes it due. Only the first bodyweight entry is checked.
        if ("weigh".equals(type)) {
            Calendar week = (Calendar) now.clone();
            week.add(Calendar.DATE, -7);
            if (last.compareTo(day(week)) > 0) return false;
            JSONArray weights = state.optJSONArray("bodyweights");
            if (weights == null || weights.optJSONObject(0) == null) return true;
            Calendar weight = (Calendar) now.clone();
            weight.setTimeInMillis(weights.optJSONObject(0).optLong("at"));
            return day(weight).compareTo(day(week)) <= 0;
        }
        if ("workout".equals(type)) {
            // Starting from midnight with a 09:00 fallback includes today's sessions that haven't
            // begun. The result is true if any of them isn't completed yet.
            for (WorkoutAlert alert : workoutAlerts(state, atTime(now, "00:00"), "09:00")) {
                if (today.equals(alert.trainingDay) && !completed(state, alert, now)) return true;
            }
            return false;
        }
        return false;
    }

    /** Exercise ids mapped to the benchmark time that was last notified. */
    private static JSONObject benchmarkAlerts(Context context) {
        try { return new JSONObject(prefs(context).getString("benchmark-alerts", "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }

    /**
     * The interval is in days, from 1 to 84, with 28 as the default. One notification goes out
     * when some exercise's latest test is at least that old and that exact test time hasn't
     * already triggered a notification.
     */
    private static void notifyBenchmarks(Context context, JSONObject state, Calendar now, int id) {
        int interval = state.optInt("benchmarkInterval", 28);
        if (interval < 1 || interval > 84) return;
        JSONArray benchmarks = state.optJSONArray("benchmarks");
        if (benchmarks == null || benchmarks.length() == 0) return;
        Map<String, Long> latest = new HashMap<>();
        for (int i = 0; i < benchmarks.length(); i++) {
            JSONObject value = benchmarks.optJSONObject(i);
            if (value == null) continue;
            String exerciseId = value.optString("exerciseId", "");
            long time = value.optLong("at");
            // Skips entries with no exercise or with a time that is missing or in the future.
            if (exerciseId.isEmpty() || time < 1 || time > now.getTimeInMillis()) continue;
            Long previous = latest.get(exerciseId);
            if (previous == null || previous < time) latest.put(exerciseId, time);
        }
        // With the default 28 days, due is now minus 2,419,200,000 ms, so a test taken 30 days ago
        // falls on or before it.
        long due = now.getTimeInMillis() - interval * AlarmManager.INTERVAL_DAY;
        JSONObject delivered = benchmarkAlerts(context);
        Map<String, Long> updated = new HashMap<>();
        boolean any = false;
        for (Map.Entry<String, Long> item : latest.entrySet()) {
            long time = item.getValue();
            boolean sent = delivered.optLong(item.getKey()) == time;
            // Only exercises that were already notified or are now due are kept. An exercise
            // retested since then has a new time, doesn't match, and can trigger a notification
            // again later.
            if (sent || time <= due) updated.put(item.getKey(), item.getValue());
            if (!sent && time <= due) any = true;
        }
        // The record is saved only after a successful post, so a failed post is retried on the
        // next daily tick.
        if (any && post(context, id, "benchmark", TITLES[3], BODIES[3])) {
            prefs(context).edit().putString("benchmark-alerts", new JSONObject(updated).toString()).apply();
        }
    }

    private static boolean post(Context context, int id, String type, String title, String body) {
        return post(context, id, type, title, body, "");
    }

    private static boolean post(Context context, int id, String type, String title, String body, String prefix) {
        return post(context, id, type, title, body, prefix, "");
    }

    /**
     * Trial reminders go to their own channel. Tapping a notification opens MainActivity with the
     * reminder type and program id, and the SINGLE_TOP and CLEAR_TOP flags reuse an existing
     * instance. The request code equals the notification id, so each notification has its own
     * content intent. It returns false when posting is blocked or throws, and callers record a
     * delivery only on true.
     */
    private static boolean post(
            Context context, int id, String type, String title, String body, String prefix, String programId) {
        String channelId = ProTrial.TARGET.equals(type) ? ProTrial.CHANNEL : CHANNEL;
        if (!allowed(context, channelId)) return false;
        PendingIntent open = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class).putExtra("reminder", type)
                        .putExtra("programId", programId)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        String text = tr(context, body);
        // The prefix, such as a workout or program name, isn't translated and goes before the body
        // with a middle dot.
        if (!prefix.isEmpty()) text = prefix + " · " + text;
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(tr(context, title)).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true);
        try {
            context.getSystemService(NotificationManager.class).notify(id, builder.build());
            return true;
        } catch (SecurityException ignored) { return false; }
    }

    /**
     * The trial channel must exist before posting, because post checks that channel's importance.
     */
    static boolean postTrial(Context context, int id, String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(ProTrial.CHANNEL, tr(context, "Pro trial reminders"),
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
        return post(context, id, ProTrial.TARGET, title, body);
    }

    /**
     * Dispatches on the intent action. Whatever path is taken, even an early return, an unknown
     * action or a JSONException, the finally block reschedules every alarm, which keeps the
     * one-shot chain going.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // On a package replacement, removes any notification posted under
            // LEGACY_TEST_NOTIFICATION_ID.
            context.getSystemService(NotificationManager.class).cancel(LEGACY_TEST_NOTIFICATION_ID);
        }
        try {
            if (ProTrial.TICK.equals(intent.getAction())) {
                ProTrial.fire(context, intent.getIntExtra("trialAlarm", 0));
                return;
            }
            if (WORKOUT_TICK.equals(intent.getAction())) {
                if (allowed(context) && enabled(context, "workout")) {
                    channel(context);
                    long due = intent.getLongExtra("when", 0);
                    // A missing "when" extra reads as 0 and skips the workout check.
                    if (due > 0) notifyWorkouts(context, readState(context), Calendar.getInstance(), due);
                }
                return;
            }
            if (PROGRAM_REVIEW_TICK.equals(intent.getAction())) {
                if (allowed(context) && enabled(context, "programReview")) {
                    channel(context);
                    notifyProgramReview(context);
                }
                return;
            }
            if (!TICK.equals(intent.getAction()) || !allowed(context)) return;
            channel(context);
            JSONObject state = readState(context);
            Calendar now = Calendar.getInstance();
            // The index supplies both the notification id (610 + i) and the title and body.
            // Workout and program review have their own alarms and are skipped here.
            for (int i = 0; i < TYPES.length; i++) {
                String type = TYPES[i];
                if ("workout".equals(type) || "programReview".equals(type)) continue;
                if (!enabled(context, type)) continue;
                if ("benchmark".equals(type)) {
                    notifyBenchmarks(context, state, now, 610 + i);
                    continue;
                }
                // The date is stored only after a successful post, so a blocked reminder is tried
                // again on the next tick.
                if (due(context, type, state, now) && post(context, 610 + i, type, TITLES[i], BODIES[i])) {
                    prefs(context).edit().putString("last-" + type, day(now)).apply();
                }
            }
        } catch (JSONException ignored) {
        } finally {
            schedule(context);
        }
    }

    /**
     * Holds one workout alert. when is the notify time, which is 30 minutes early for exact times,
     * not the session time; trainingDay is the session's date.
     */
    static final class WorkoutAlert {
        final String planId, workoutId, name, trainingDay;
        final long when, expires;

        WorkoutAlert(String planId, JSONObject workout, Calendar target, Calendar when, long expires) {
            this.planId = planId;
            workoutId = workout.optString("id");
            name = workout.optString("name");
            trainingDay = day(target);
            this.when = when.getTimeInMillis();
            this.expires = expires;
        }
    }

    /**
     * Holds one program review. key is "endDate/id", the value recorded in the delivery set.
     * expires is exactly one day after when.
     */
    private static final class ProgramReview {
        final String id, name, key;
        final long when, expires;

        ProgramReview(JSONObject plan, Calendar scheduled, String end) {
            id = plan.optString("id");
            name = plan.optString("name");
            key = end + "/" + id;
            when = scheduled.getTimeInMillis();
            // This changes the caller's calendar. The getTimeInMillis call just above is where a
            // non-lenient calendar with an impossible date throws.
            scheduled.add(Calendar.DATE, 1);
            expires = scheduled.getTimeInMillis();
        }
    }
}
