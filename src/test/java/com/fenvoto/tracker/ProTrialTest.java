/*
 * Tests the seven-day Pro trial through the bridge, the stored start time and the alarms that
 * Reminders receives. Tests change elapsed time by backdating the "started" value in the pro_trial
 * preferences, then fire a trial alarm by its id or call ProTrial.schedule so the app acts on the
 * new time. Checks cover the Pro jobs, the ReceivePlan component, the invitation state, the two
 * notices and the in-app claims.
 */
package com.fenvoto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ProTrialTest extends Launched {
    /**
     * Backdates the start so the trial looks as if it began this long ago.
     */
    void startedAgo(long millis) {
        app.getSharedPreferences("pro_trial", 0).edit().putLong("started", System.currentTimeMillis() - millis).commit();
    }

    /**
     * Sends the trial alarm with its id, as its alarm would.
     */
    void fire(int id) {
        new Reminders().onReceive(app, new Intent(app, Reminders.class).setAction(ProTrial.TICK).putExtra("trialAlarm", id));
    }

    /**
     * ReceivePlan is enabled only while the trial runs, and refused plans depend on this state.
     */
    int receivePlan() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.fenvoto.tracker.ReceivePlan"));
    }

    /**
     * proTrialStart gives 0 until the trial starts. A second startProTrial returns 0 and keeps the
     * first start time. Start arms alarms at five days and at the full length, enables ReceivePlan
     * and asks for notifications.
     */
    @Test public void trialStartsOnceArmsItsAlarmsAndOpensProJobs() {
        assertEquals(0, bridge.proTrialStart());
        long started = bridge.startProTrial();
        assertTrue(started > 0);
        assertEquals(started, bridge.proTrialStart());
        assertEquals(0, bridge.startProTrial());
        assertTrue(PhotoJournal.pro(app));
        List<Long> triggers = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (ProTrial.TICK.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) triggers.add(alarm.getTriggerAtMs());
        assertTrue(triggers.contains(started + 5 * ProTrial.DAY));
        assertTrue(triggers.contains(started + ProTrial.LENGTH));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receivePlan());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Each job is refused before the trial. After the start is moved past the full length,
     * schedule ends Pro again: jobs are refused, ReceivePlan is disabled and the photo reminder is
     * no longer offered.
     */
    @Test public void proJobsRefusedBeforeTheTrialAndAfterItsSevenDays() {
        assertFalse(bridge.openChatGPTPlan("plan"));
        assertEquals("", bridge.beginReport());
        assertEquals("{\"error\":true}", bridge.workoutCalendarOptions());
        bridge.startProTrial();
        assertTrue(bridge.openChatGPTPlan("plan"));
        startedAgo(ProTrial.LENGTH + 1000);
        ProTrial.schedule(app);
        assertFalse(PhotoJournal.pro(app));
        assertFalse(bridge.openChatGPTPlan("plan"));
        assertEquals("", bridge.beginReport());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receivePlan());
        assertFalse(Reminders.available(app, "photo"));
    }

    /**
     * State runs from 0 (unseen) to a positive value (shown) to -1 (dismissed), and each save must
     * name the current state first. Skips, repeats, changes of the shown value and moves back are
     * refused. Once the trial runs, no change is allowed, even from a reset 0.
     */
    @Test public void invitationMovesOnlyFromUnseenToShownToDismissed() {
        assertFalse(bridge.saveProInvitationState(0, -1));
        assertFalse(bridge.saveProInvitationState(5, -1));
        assertTrue(bridge.saveProInvitationState(0, 123));
        assertFalse(bridge.saveProInvitationState(0, 456));
        assertFalse(bridge.saveProInvitationState(123, 7));
        assertTrue(bridge.saveProInvitationState(123, -1));
        assertEquals(-1, bridge.proInvitationState());
        app.getSharedPreferences("pro_trial", 0).edit().putLong("invitation-state", 0).commit();
        bridge.startProTrial();
        assertFalse("not once the trial runs", bridge.saveProInvitationState(0, 123));
    }

    /**
     * The warning fired at four days posts nothing, and at five and a half days it says two days
     * are left. After it is dismissed, firing again posts nothing. At the full length, the end
     * notice posts, and tapping it opens the trial page.
     */
    @Test public void warningAndEndPostedOnceEachAtTheirTime() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        bridge.startProTrial();
        startedAgo(4 * ProTrial.DAY);
        fire(627);
        assertEquals(0, notifications.getActiveNotifications().length);
        startedAgo(5 * ProTrial.DAY + ProTrial.DAY / 2);
        fire(628);
        fire(627);
        Notification warning = shadowOf(notifications).getNotification(627);
        assertEquals("Your Pro trial ends in 2 days", warning.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ProTrial.CHANNEL, warning.getChannelId());
        notifications.cancel(627);
        fire(627);
        assertNull("posted once", shadowOf(notifications).getNotification(627));
        startedAgo(ProTrial.LENGTH);
        fire(628);
        Notification end = shadowOf(notifications).getNotification(628);
        assertEquals("Your Pro trial has ended", end.extras.getString(Notification.EXTRA_TITLE));
        controller.newIntent(shadowOf(end.contentIntent).getSavedIntent());
        assertEquals("window.fenvotoOpenTrial()", script());
    }

    /**
     * No notice can be claimed before the start. After it, each known notice is claimed once, and
     * an unknown name is refused.
     */
    @Test public void inAppNoticesGrantedOnceEachAfterTheStart() {
        assertFalse(bridge.claimProTrialNotice("ending"));
        bridge.startProTrial();
        assertTrue(bridge.claimProTrialNotice("ending"));
        assertFalse(bridge.claimProTrialNotice("ending"));
        assertTrue(bridge.claimProTrialNotice("ended"));
        assertFalse(bridge.claimProTrialNotice("other"));
    }
}
