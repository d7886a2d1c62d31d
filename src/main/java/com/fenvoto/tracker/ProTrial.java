/*
 * Tracks a seven-day Pro trial in the private "pro_trial" preferences: start time, invitation
 * state and one-shot notice and notification flags. Builds with one of three package names count
 * as bundled and skip all of it. start() records the time once and calls Reminders.schedule.
 * schedule() arms a warning alarm and an end alarm and enables a receiver only during the trial.
 * fire() runs when an alarm arrives, re-checks the timing and posts each notification at most
 * once.
 */
package com.fenvoto.tracker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

final class ProTrial {
    static final String TICK = "com.fenvoto.reminder.PRO_TRIAL";
    static final String TARGET = "proTrial";
    static final String CHANNEL = "pro_trial_reminders";
    /**
     * DAY is 86,400,000 ms; LENGTH is 604,800,000 ms.
     */
    static final long DAY = 24L * 60L * 60L * 1000L;
    static final long LENGTH = 7L * DAY;
    private static final String STARTED = "started";
    /**
     * These IDs serve as alarm request codes, as preference-flag suffixes, and with cancel() as
     * notification IDs.
     */
    private static final int WARNING_ID = 627;
    private static final int END_ID = 628;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pro_trial", Context.MODE_PRIVATE);
    }

    /**
     * Exact match on one of three package names; these builds always count as Pro.
     */
    static boolean bundled(Context context) {
        String name = context.getPackageName();
        return name.equals("com.fenvoto.tracker.beta.propreview")
                || name.equals("com.fenvoto.tracker.beta.propreview.pumpqa")
                || name.equals("com.fenvoto.tracker.bipwatchtest");
    }

    /**
     * 0 means the trial has not started.
     */
    static long started(Context context) {
        return prefs(context).getLong(STARTED, 0);
    }

    static long invitationState(Context context) {
        return prefs(context).getLong("invitation-state", 0);
    }

    // Compare-and-set of the invitation state: only moves from 0 to a positive value,
    // or from a positive value to -1, and only before the trial has started.
    static synchronized boolean saveInvitationState(Context context, long expected, long next) {
        // commit() writes synchronously, so a failed write also returns false.
        boolean valid = (expected == 0 && next > 0) || (expected > 0 && next == -1);
        return valid && !bundled(context)
                && started(context) == 0
                && invitationState(context) == expected
                && prefs(context).edit().putLong("invitation-state", next).commit();
    }

    /**
     * Grants "ending" or "ended" at most once each, and only after the trial has started; only the
     * first caller gets true.
     */
    static synchronized boolean claimInAppNotice(Context context, String notice) {
        if (bundled(context) || started(context) == 0
                || (!"ending".equals(notice) && !"ended".equals(notice))) return false;
        SharedPreferences preferences = prefs(context);
        String key = "in-app-notice-" + notice;
        return !preferences.getBoolean(key, false)
                && preferences.edit().putBoolean(key, true).commit();
    }

    /**
     * Returns the stored start time, or 0 when bundled, already started or the write failed. This
     * class never clears the start time.
     */
    static synchronized long start(Context context) {
        if (bundled(context) || started(context) != 0) return 0;
        long now = System.currentTimeMillis();
        if (!prefs(context).edit().putLong(STARTED, now).commit()) return 0;
        Reminders.schedule(context);
        return now;
    }

    static synchronized void schedule(Context context) {
        long started = started(context);
        if (bundled(context) || started <= 0) return;
        long now = System.currentTimeMillis();
        long end = started + LENGTH;
        // Started at T: warning at T + 432,000,000 ms, armed only before T + LENGTH; the end alarm
        // is always armed.
        schedule(context, WARNING_ID, started + 5L * DAY, now,
                now < end);
        schedule(context, END_ID, end, now, true);
        ComponentName receiver = new ComponentName(context, "com.fenvoto.tracker.ReceivePlan");
        PackageManager packages = context.getPackageManager();
        // The receiver is enabled only inside the active window and switched only when its state
        // differs.
        int state = active(started, now) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (packages.getComponentEnabledSetting(receiver) != state) {
            packages.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
        }
    }

    private static void schedule(Context context, int id, long trigger, long now, boolean needed) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, Reminders.class).setAction(TICK).putExtra("trialAlarm", id);
        boolean posted = prefs(context).getBoolean("posted-" + id, false);
        // An unneeded or already posted alarm is cancelled; FLAG_NO_CREATE gives null when none is
        // pending.
        if (!needed || posted) {
            PendingIntent existing = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (existing != null) {
                alarms.cancel(existing);
                existing.cancel();
            }
            return;
        }
        // A trigger already in the past is skipped when Reminders.allowed reports the channel not
        // allowed.
        if (trigger <= now && !Reminders.allowed(context, CHANNEL)) return;
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // At least one second ahead, so a past trigger fires soon after.
        long safe = Math.max(trigger, now + 1000L);
        // Exact timing when Reminders allows it; a SecurityException falls back to an inexact
        // alarm.
        if (Reminders.preciseWorkoutAlarms(context)) {
            try {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safe, pending);
                return;
            } catch (SecurityException ignored) {
            }
        }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safe, pending);
    }

    static synchronized void fire(Context context, int id) {
        long started = started(context);
        if (bundled(context) || started <= 0
                || prefs(context).getBoolean("posted-" + id, false)) return;
        // Timing is re-checked because alarms may arrive late or inexactly; the warning needs 0 <
        // remaining ≤ 2 days, the end needs remaining ≤ 0.
        long remaining = started + LENGTH - System.currentTimeMillis();
        boolean due = id == WARNING_ID
                ? remaining > 0 && remaining <= 2L * DAY
                : id == END_ID && remaining <= 0;
        if (!due) return;
        // 1.5 days remaining is over DAY, so the title says 2 days; 20 hours says 1 day.
        String title = id == WARNING_ID
                ? (remaining <= DAY ? "Your Pro trial ends in 1 day"
                : "Your Pro trial ends in 2 days")
                : "Your Pro trial has ended";
        boolean posted = Reminders.postTrial(context, id, title,
                "Keep your Pro features from €2.39/month with Yearly Pro or €69.99 for Lifetime.");
        // The flag is set only after a successful post; posting the end notice also removes the
        // warning notification.
        if (posted) {
            prefs(context).edit().putBoolean("posted-" + id, true).apply();
            if (id != WARNING_ID)
                context.getSystemService(NotificationManager.class).cancel(WARNING_ID);
        }
    }

    /**
     * Half-open window [started, started + LENGTH); a clock set before the start gives false.
     */
    static boolean active(long started, long now) {
        return started > 0 && now >= started && now - started < LENGTH;
    }
}
