/*
 * Drives MainActivity and its LocalBridge as the page would, through the stub phone. The tests
 * cover the launch cover and the web view's error and retry path, which URLs are served, stored
 * settings and the bridge's validation, and the intents the bridge starts. They also cover pickers
 * and save dialogs answered with temp files, fullscreen video and back handling, and a picker
 * result that survives recreation. Several jobs require the Pro trial, so those tests first assert
 * a refusal, then call startProTrial.
 */
package com.fenvoto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvoto.phone.Phone;
import com.fenvoto.phone.PhoneFiles;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MainActivityTest extends Launched {

    /**
     * An activity the page never reported ready for, so its cover image is still in place.
     */
    MainActivity unready() throws Exception {
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();
        return fresh;
    }

    /**
     * Until ready, the root's second child is the cover image; afterwards only one child remains
     * and the safe-area script runs with zero insets. The manifest checks confirm the launcher
     * activity, the receiver for package replacement and the provider at the package name plus
     * ".progress".
     */
    @Test public void startServesThePageAndReadyRemovesTheCover() throws Exception {
        MainActivity fresh = unready();
        assertTrue(Phone.root(fresh).getChildAt(1) instanceof ImageView);
        assertEquals(Phone.START_URL, shadowOf(Phone.web(fresh)).getLastLoadedUrl());
        WebResourceResponse page = Phone.request(fresh, Phone.START_URL);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        Phone.bridge(fresh).ready();
        Phone.settle();
        assertEquals(1, Phone.root(fresh).getChildCount());
        assertEquals("window.fenvotoSafeArea(0.0,0.0,0.0,0.0)", shadowOf(Phone.web(fresh)).getLastEvaluatedJavascript());
        PackageManager packages = app.getPackageManager();
        assertEquals(MainActivity.class.getName(), packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        assertEquals(Reminders.class.getName(), packages.queryBroadcastReceivers(new Intent(
                Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        assertEquals(ProgressShareProvider.class.getName(),
                packages.resolveContentProvider(app.getPackageName() + ".progress", 0).name);
    }

    /**
     * The web view is still there after 59 seconds but gone after 61, so the load timeout falls
     * between them. The error layout's second child is a Retry button that builds a new web view
     * under a new cover. After that, an error for a subresource keeps the web view, and only an
     * error for the start page tears it down again.
     */
    @Test public void timeoutOrMainFrameErrorShowsRetryWhichRebuildsTheWebView() throws Exception {
        MainActivity fresh = unready();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNotNull(Phone.web(fresh));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Phone.web(fresh));
        Button retry = (Button) ((ViewGroup) Phone.root(fresh).getChildAt(0)).getChildAt(1);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        Phone.settle();
        WebView rebuilt = Phone.web(fresh);
        assertTrue(Phone.root(fresh).getChildAt(1) instanceof ImageView);
        WebResourceError offline = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        shadowOf(rebuilt).getWebViewClient().onReceivedError(rebuilt, Phone.get(Phone.ASSETS + "img/splash.webp"), offline);
        assertSame(rebuilt, Phone.web(fresh));
        shadowOf(rebuilt).getWebViewClient().onReceivedError(rebuilt, Phone.get(Phone.START_URL), offline);
        assertNull(Phone.web(fresh));
    }

    /**
     * Only bundled files under the assets prefix are served. The hash list, a path with "..", an
     * encoded space, a missing file, the journal path here, plain http and another host all get
     * 404 with an empty body, which read shows by returning -1 at once.
     */
    @Test public void bundledAssetsServedAndAnythingElseAnEmpty404() throws Exception {
        WebResourceResponse splash = Phone.request(activity, Phone.ASSETS + "img/splash.webp");
        assertEquals(200, splash.getStatusCode());
        assertEquals("image/webp", splash.getMimeType());
        for (String url : Arrays.asList(Phone.ASSETS + "demo-hashes.txt", Phone.ASSETS + "img/../index.html",
                Phone.ASSETS + "img/a%20b.webp", Phone.ASSETS + "missing.css", Phone.ASSETS + "journal/2026-12_x.jpg",
                "http://appassets.androidplatform.net/assets/index.html", "https://example.com/assets/index.html")) {
            WebResourceResponse refused = Phone.request(activity, url);
            assertEquals(url, 404, refused.getStatusCode());
            assertEquals(-1, refused.getData().read());
        }
    }

    /**
     * read gives an empty string before any write. A 513-character badge string is refused and the
     * earlier value kept.
     */
    @Test public void stateAndBadgesKeptInWorkoutData() {
        assertEquals("", bridge.read());
        assertTrue(bridge.write("{\"programs\":[]}"));
        bridge.writeNewBadges("trial,data");
        bridge.writeNewBadges(new String(new char[513]).replace('\0', 'x'));
        assertEquals("{\"programs\":[]}", app.getSharedPreferences("workout_data", 0).getString("state", null));
        assertEquals("trial,data", bridge.readNewBadges());
    }

    /**
     * The photo reminder reads back false because it needs Pro. Times must be two-digit hours from
     * 00 to 23 and minutes from 00 to 59; a refused time or language leaves the stored settings as
     * they were.
     */
    @Test public void reminderSettingsStoredAndSettingsScreensOpened() throws Exception {
        assertTrue(bridge.setReminders("{\"time\":\"07:30\",\"weigh\":true,\"photo\":true}"));
        assertTrue(bridge.setLanguage("pt-BR"));
        JSONObject options = new JSONObject(bridge.options());
        assertEquals("07:30", options.getString("time"));
        assertTrue(options.getBoolean("weigh"));
        assertFalse("photo needs Pro", options.getBoolean("photo"));
        assertEquals("pt-BR", options.getString("language"));
        for (String time : Arrays.asList("7:30", "24:00", "07:60"))
            assertFalse(time, bridge.setReminders("{\"time\":\"" + time + "\"}"));
        assertFalse(bridge.setLanguage("ja"));
        assertEquals("07:30", new JSONObject(bridge.options()).getString("time"));
        bridge.notificationSettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());
        bridge.workoutAlarmSettings();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().getAction());
    }

    /**
     * The notification permission is asked on the first window focus only. A reopened activity
     * asks nothing, so the fact that it was asked outlives the activity.
     */
    @Test public void firstLaunchAsksForNotificationsOnce() throws Exception {
        controller.windowFocusChanged(true);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        open(new Intent(Intent.ACTION_MAIN));
        controller.windowFocusChanged(true);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * A reminder tick posts notification 610. Delivering its tap intent back to the activity makes
     * the page open the weigh-in reminder.
     */
    @Test public void tappedReminderOpensItsPart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.setReminders("{\"time\":\"09:00\",\"weigh\":true}"));
        new Reminders().onReceive(app, new Intent(app, Reminders.class).setAction(Reminders.TICK));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        controller.newIntent(shadowOf(shadowOf(notifications).getNotification(610).contentIntent).getSavedIntent());
        assertEquals("window.openReminder(\"weigh\",\"\")", script());
    }

    /**
     * Returns null when no activity of this package takes ACTION_SEND for the type, otherwise an
     * explicit intent to the first one found.
     */
    Intent share(String type) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).setPackage(app.getPackageName());
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
        return targets.isEmpty() ? null : send.setClassName(app.getPackageName(), targets.get(0).activityInfo.name);
    }

    /**
     * Nothing in the app takes shared plans before the trial. During it, a shared JSON file
     * reaches the page as an escaped string, and shared text of 150,001 characters is refused with
     * a toast.
     */
    @Test public void sharedPlanReachesThePageDuringTheTrial() throws Exception {
        assertNull("not offered before the trial", share("application/json"));
        bridge.startProTrial();
        open(share("application/json").putExtra(Intent.EXTRA_STREAM, PhoneFiles.uri(file("{\"id\":\"p\"}"))));
        assertEquals("window.fenvotoSharedPlan(\"{\\\"id\\\":\\\"p\\\"}\")", script());
        open(share("text/plain").putExtra(Intent.EXTRA_TEXT, new String(new char[150_001]).replace('\0', 'x')));
        assertEquals("toast(\"Could not read the shared plan.\")", script());
    }

    /**
     * Opening a plan needs the trial and non-empty text; it copies the text to the clipboard and
     * opens the chat site. Saving accepts the meals kind and refuses an unknown one, suggests a
     * matching file name and writes the text to the file chosen in the dialog.
     */
    @Test public void chatGPTRequestCopiedOpenedAndSaved() throws Exception {
        assertFalse(bridge.openChatGPTPlan("Plan my week"));
        bridge.startProTrial();
        assertFalse(bridge.openChatGPTPlan(""));
        assertTrue(bridge.openChatGPTPlan("Plan my week"));
        assertEquals(Uri.parse("https://chatgpt.com/"), started().getData());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("Plan my week", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(bridge.saveChatGPTPlan("Plan my week", "essay"));
        assertTrue(bridge.saveChatGPTPlan("Plan my week", "meals"));
        Intent save = shadowOf(activity).peekNextStartedActivity();
        assertEquals("fenvoto-meals-request.txt", save.getStringExtra(Intent.EXTRA_TITLE));
        File saved = file("");
        answer(saved);
        assertEquals("Plan my week", text(saved));
        bridge.copy("Copied text");
        assertEquals("Copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * A source must be https on the default port, with no user info, on the exact host. A longer
     * host ending in another domain is refused, and since no refused source starts anything,
     * started returns null.
     */
    @Test public void supplementSourcesOpenOnlyTheSixHosts() {
        assertTrue(bridge.openSupplementSource("https://medlineplus.gov/vitamind.html"));
        assertEquals("medlineplus.gov", started().getData().getHost());
        for (String source : Arrays.asList("http://medlineplus.gov/", "https://medlineplus.gov:444/",
                "https://a@medlineplus.gov/", "https://medlineplus.gov.example.com/", "https://example.com/"))
            assertFalse(source, bridge.openSupplementSource(source));
        assertNull(started());
    }

    /**
     * Saving needs the trial and a calendar with CRLF line ends; the same text with LF ends is
     * refused. The dialog asks for text/calendar, and the saved file matches the input byte for
     * byte.
     */
    @Test public void calendarFileSavedThroughTheSaveDialog() throws Exception {
        String calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n";
        assertFalse(bridge.saveWorkoutCalendar(calendar));
        bridge.startProTrial();
        assertFalse(bridge.saveWorkoutCalendar("BEGIN:VCALENDAR\nEND:VCALENDAR\n"));
        assertTrue(bridge.saveWorkoutCalendar(calendar));
        assertEquals("text/calendar", shadowOf(activity).peekNextStartedActivity().getType());
        File saved = file("");
        answer(saved);
        assertEquals(calendar, text(saved));
        assertEquals("toast(\"File saved.\")", script());
    }

    /**
     * Reading and copying run off the main thread: before settle, the last script is still the
     * earlier safe-area call and no toast is shown yet.
     */
    @Test public void openedFileGoesToThePageAndBackupIsSaved() throws Exception {
        bridge.openFile("backup");
        Phone.answer(activity, started(), file("{\"a\":1}"));
        assertEquals("window.fenvotoSafeArea(0.0,0.0,0.0,0.0)", script()); // read off the main thread
        Phone.settle();
        assertEquals("window.fenvotoFile(\"backup\",\"{\\\"a\\\":1}\")", script());
        bridge.saveBackup("{\"b\":2}");
        File saved = file("");
        Phone.answer(activity, started(), saved);
        assertNull(ShadowToast.getTextOfLatestToast()); // copied off the main thread
        Phone.settle();
        assertEquals("{\"b\":2}", text(saved));
        assertEquals("Backup saved.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A file of exactly 8 MiB reaches the page, and one byte more is refused with a toast.
     */
    @Test public void openedFileCappedAtEightMiB() throws Exception {
        byte[] limit = new byte[8 * 1024 * 1024];
        Arrays.fill(limit, (byte) 'a');
        bridge.openFile("plan");
        answer(file(limit));
        assertTrue(script().startsWith("window.fenvotoFile(\"plan\",\"aaa"));
        bridge.openFile("plan");
        answer(file(Arrays.copyOf(limit, limit.length + 1)));
        assertEquals("Could not read the file.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A custom view hides the web view. The first back closes it through the page's callback, and
     * the second goes to the page's back handler without finishing the activity.
     */
    @Test public void fullscreenVideoCoversThePageUntilBackThenBackAsksThePage() {
        WebView web = Phone.web(activity);
        boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.INVISIBLE, web.getVisibility());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.getVisibility());
        activity.onBackPressed();
        assertEquals("window.fenvotoBack()", script());
        assertFalse(activity.isFinishing());
    }

    /**
     * The open picker's kind is kept in the saved state. A result delivered to the recreated
     * activity before ready is held, and the page gets it only once ready runs.
     */
    @Test public void pickerStateSurvivesRecreationAndWaitsForThePage() throws Exception {
        bridge.openFile("meals");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        Intent result = new Intent().setData(PhoneFiles.uri(file("eggs")));
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 100),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result));
        Phone.settle();
        Phone.bridge(activity).ready();
        Phone.settle();
        assertEquals("window.fenvotoFile(\"meals\",\"eggs\")", script());
    }
}
