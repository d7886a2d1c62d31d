/*
 * The start program: stands in for the phone and for the page's script around the app. It starts
 * itself again under libfaketime, whose offset file is the phone's clock, and runs Session under
 * Robolectric, which installs the stand-ins (files, calendar provider, release host) and the
 * phone's own apps, launches MainActivity, loads the page through the app's own WebViewClient and
 * calls ready() as the page's script does (unless started with "stall"). Then it reads one command
 * a line from standard input and prints what the app did after each, the content that an app it
 * hands URIs to reads and the clipboard among it; README lists the commands.
 */
package com.fenvoto.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.tracker.MainActivity;
import com.fenvoto.tracker.Reminders;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public final class Phone {
    public static final String ASSETS = "https://appassets.androidplatform.net/assets/", START_URL = ASSETS + "index.html";

    public static void main(String[] args) throws Exception {
        // The phone's clock is this JVM's wall clock, which libfaketime moves: without it, this
        // program starts itself again under it, and waits for that run.
        boolean faked = System.getenv("FAKETIME_TIMESTAMP_FILE") != null;
        File[] faketime = faked ? null
                : new File("/usr/lib").listFiles(dir -> new File(dir, "faketime/libfaketime.so.1").isFile());
        if (faketime != null && faketime.length > 0)
            System.exit(underFakeTime(new File(faketime[0], "faketime/libfaketime.so.1"), args));
        if (!faked) System.out.println("faketime is not installed: wait and fire leave the app's clock where it is");
        // A property, as Session runs in Robolectric's own class loader.
        System.setProperty("phone.stall", String.valueOf(args.length > 0 && "stall".equals(args[0])));
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric's worker threads never end, and exec:java would wait for them.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs this program in a new JVM whose wall clock reads the offset in a file; returns its exit code. */
    private static int underFakeTime(File library, String[] args) throws Exception {
        File clock = File.createTempFile("phone-clock-", ".txt");
        clock.deleteOnExit();
        Files.write(clock.toPath(), "+0\n".getBytes(StandardCharsets.US_ASCII));
        List<String> classPath = new ArrayList<>();
        for (URL url : ((URLClassLoader) Phone.class.getClassLoader()).getURLs())
            classPath.add(Paths.get(url.toURI()).toString());
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), Phone.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder phone = new ProcessBuilder(command).inheritIO();
        phone.environment().put("LD_PRELOAD", library.getPath());
        phone.environment().put("FAKETIME_TIMESTAMP_FILE", clock.getPath());
        phone.environment().put("FAKETIME_DONT_FAKE_MONOTONIC", "1");
        phone.environment().put("FAKETIME_CACHE_DURATION", "1");
        return phone.start().waitFor();
    }

    /**
     * Registers the stand-ins in stubs/ and the phone's own apps, so that an intent no app takes
     * fails as on a phone (ActivityNotFoundException).
     */
    public static void install(Application app) {
        ReleaseHost.install();
        Robolectric.setupContentProvider(PhoneFiles.class, PhoneFiles.AUTHORITY);
        CalendarStandIn.register();
        shadowOf(app).checkActivities(true);
        // A phone's decoder finds no picture in data that is not an image.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        app(packages, "com.android.documentsui", Intent.ACTION_OPEN_DOCUMENT, null, "*/*");
        app(packages, "com.android.documentsui", Intent.ACTION_CREATE_DOCUMENT, null, "*/*");
        app(packages, "com.android.providers.media", MediaStore.ACTION_PICK_IMAGES, null, "image/*");
        app(packages, "com.android.browser", Intent.ACTION_VIEW, "https", null);
        app(packages, "com.android.calendar", Intent.ACTION_VIEW, "content", null);
        app(packages, "com.android.settings", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null, null);
        app(packages, "com.android.settings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package", null);
        app(packages, "android", Intent.ACTION_CHOOSER, null, null);
        app(packages, "org.robolectric.permissioncontroller", PackageManager.ACTION_REQUEST_PERMISSIONS, null, null);
        // A fresh install, which may ask for the notification permission once.
        android.content.pm.PackageInfo info = packages.getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
    }

    private static void app(ShadowPackageManager packages, String name, String action, String scheme,
            String type) {
        ComponentName component = new ComponentName(name, name + "." + action.substring(action.lastIndexOf('.') + 1));
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            try { filter.addDataType(type); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
        }
        if (scheme != null) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** The app's own root view, holding the WebView and the cover over it. */
    public static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The activity's WebView, or null while the retry cover stands in its place. */
    public static WebView web(Activity activity) {
        ViewGroup root = root(activity);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        return null;
    }

    public static MainActivity.LocalBridge bridge(Activity activity) {
        return (MainActivity.LocalBridge) shadowOf(web(activity)).getJavascriptInterface("FenvotoDevice");
    }

    /** A GET of that URL as the WebView makes it; only the start page is the main frame. */
    public static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return START_URL.equals(url); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Asks the activity's own WebViewClient for a URL, as the WebView does for each request. */
    public static WebResourceResponse request(Activity activity, String url) {
        WebView web = web(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url));
    }

    /** Answers a picker or save dialog with these files' content URIs; none cancels it. */
    public static void answer(Activity activity, Intent request, File... files) {
        shadowOf(activity).receiveResult(request, files.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                result(files));
    }

    /** What a picker or save dialog hands back: the chosen files' content URIs, or null for none. */
    static Intent result(File... files) {
        if (files.length == 0) return null;
        Intent data = new Intent().setData(PhoneFiles.uri(files[0]));
        if (files.length > 1) {
            ClipData clip = ClipData.newRawUri("files", PhoneFiles.uri(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(PhoneFiles.uri(files[i])));
            data.setClipData(clip);
        }
        return data;
    }

    /** Answers a permission dialog as the system does: records the choice, then reports it. */
    public static void permit(Activity activity, ShadowActivity.PermissionsRequest request, boolean granted) {
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        if (granted) shadowOf(activity.getApplication()).grantPermissions(names);
        else shadowOf(activity.getApplication()).denyPermissions(names);
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, names, results);
    }

    /** Lets the app's worker threads finish and runs what they posted to the main thread. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("fenvoto-")) thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SHA-256 of some bytes in lowercase hex, as the demo catalog lists it. */
    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private Application app;
        private ActivityController<MainActivity> controller;
        private MainActivity activity;
        private WebView page;
        private String script, clipboard;
        private int toasts;
        /** Seconds that the phone's clock is ahead of this machine's. */
        private long ahead;
        private ShadowActivity.IntentForResult pending;
        private ShadowActivity.PermissionsRequest permission, seen;
        private Activity closed;
        private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());

        @Test public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            install(app);
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null;) {
                if (line.trim().isEmpty()) continue;
                System.out.println("> " + line.trim());
                try { command(line.trim()); }
                catch (java.lang.reflect.InvocationTargetException e) { System.out.println("error: " + e.getCause()); }
                catch (Exception e) { System.out.println("error: " + e); }
                report();
            }
        }

        /** A new MainActivity, as the launcher, the share sheet or a notification starts one. */
        private void launch(Intent intent) throws Exception {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            shown();
        }

        /** The activity comes up: its page loads and calls ready(), then its window gets focus. */
        private void shown() throws Exception {
            activity = controller.get();
            page = null;
            settle();
            report();
            controller.windowFocusChanged(true);
            settle();
            report();
            screen();
        }

        private void command(String line) throws Exception {
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            if ((words[0].equals("call") || words[0].equals("get") || words[0].equals("fullscreen"))
                    && web(activity) == null) {
                System.out.println("no page: the retry cover is shown");
                return;
            }
            switch (words[0]) {
                case "call": call(rest); break;
                case "get": print(request(activity, ASSETS + rest)); break;
                case "answer": answer(rest); break;
                case "permit": permit("yes".equals(rest)); break;
                case "share": share(rest); break;
                case "notifications": notifications(false); break;
                case "tap": tap(Integer.parseInt(rest)); break;
                case "alarms": alarms(); break;
                case "fire": fire(); break;
                case "back": back(rest.isEmpty() ? "true" : rest); break;
                case "fullscreen": fullscreen(); break;
                case "rotate": controller.recreate(); shown(); break;
                case "wait": advance(Long.parseLong(rest) * 1000); break;
                case "screen": screen(); break;
                case "click": click(rest); break;
                default: System.out.println("unknown command: " + words[0]);
            }
            settle();
        }

        private void call(String line) throws Exception {
            String[] words = line.split(" ", 2);
            List<Object> values = new ArrayList<>();
            JSONTokener tokens = new JSONTokener(words.length > 1 ? words[1].trim() : "");
            while (tokens.more()) values.add(tokens.nextValue());
            MainActivity.LocalBridge bridge = bridge(activity);
            for (Method method : bridge.getClass().getMethods()) {
                if (!method.getName().equals(words[0]) || method.getParameterCount() != values.size()
                        || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
                Object[] arguments = new Object[values.size()];
                for (int i = 0; i < arguments.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    Object value = values.get(i);
                    arguments[i] = type == long.class ? ((Number) value).longValue()
                            : type == int.class ? ((Number) value).intValue()
                            : type == boolean.class ? value
                            : value == org.json.JSONObject.NULL ? null : value.toString();
                }
                Object result = method.invoke(bridge, arguments);
                if (method.getReturnType() != void.class) System.out.println("returned: " + result);
                return;
            }
            System.out.println("no bridge method " + words[0] + " with " + values.size() + " arguments");
        }

        private void answer(String files) throws Exception {
            if (pending == null) { System.out.println("nothing asks for a file"); return; }
            ShadowActivity.IntentForResult asked = pending;
            pending = null;
            File[] chosen = files.isEmpty() ? new File[0]
                    : java.util.Arrays.stream(files.split(" +")).map(File::new).toArray(File[]::new);
            // By request code, as the system delivers it, also to an activity recreated meanwhile.
            shadowOf(activity).callOnActivityResult(asked.requestCode,
                    chosen.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result(chosen));
            settle();
            if (chosen.length > 0 && Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction()))
                System.out.println("file " + chosen[0] + ": " + chosen[0].length() + " bytes");
        }

        private void permit(boolean granted) {
            if (permission == null) { System.out.println("no permission request"); return; }
            ShadowActivity.PermissionsRequest answered = permission;
            permission = null;
            Phone.permit(activity, answered, granted);
        }

        /** The share sheet offers the app only where the package manager resolves it. */
        private void share(String line) throws Exception {
            String[] words = line.split(" ", 2);
            Intent send = new Intent(Intent.ACTION_SEND).setType(words[0]).setPackage(app.getPackageName());
            List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
            if (targets.isEmpty()) { System.out.println("FENVOTO is not offered for " + words[0]); return; }
            send.setClassName(app.getPackageName(), targets.get(0).activityInfo.name);
            String value = words.length > 1 ? words[1] : "";
            if (new File(value).isFile()) send.putExtra(Intent.EXTRA_STREAM, PhoneFiles.uri(new File(value)));
            else send.putExtra(Intent.EXTRA_TEXT, value);
            launch(send);
        }

        /** Lists the posted notifications, or only those not listed yet. */
        private void notifications(boolean onlyNew) {
            for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification notification = posted.getNotification();
                if (shown.add(notification) || !onlyNew)
                    System.out.println("notification " + posted.getId() + " [" + notification.getChannelId() + "] "
                            + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        /** The shade sends the content intent; SINGLE_TOP reaches the running activity. */
        private void tap(int id) {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                if (posted.getId() != id) continue;
                Intent intent = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
                manager.cancel(id);
                controller.newIntent(intent);
                return;
            }
            System.out.println("no notification " + id);
        }

        private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
            List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(
                    shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
            alarms.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
            return alarms;
        }

        private void alarms() {
            for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled())
                System.out.println("alarm " + new java.util.Date(alarm.getTriggerAtMs()) + " "
                        + shadowOf(alarm.operation).getSavedIntent().getAction());
        }

        /**
         * Moves the phone's clock that the app reads, and the main looper's, ahead by that much; the
         * app sees the new time once libfaketime has read the offset file again.
         */
        private void advance(long millis) throws Exception {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            String clock = System.getenv("FAKETIME_TIMESTAMP_FILE");
            if (clock == null) return;
            long target = System.currentTimeMillis() + millis;
            ahead += (millis + 999) / 1000;
            Files.write(Paths.get(clock), ("+" + ahead + "\n").getBytes(StandardCharsets.US_ASCII));
            while (System.currentTimeMillis() < target) Thread.sleep(20);
        }

        /**
         * Delivers the earliest alarm's broadcast to the receiver that the manifest declares, at its
         * time: the clock moves to it first when it is later than now.
         */
        private void fire() throws Exception {
            List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled();
            if (alarms.isEmpty()) { System.out.println("no alarm"); return; }
            long early = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
            if (early > 0) advance(early);
            PendingIntent operation = alarms.get(0).operation;
            app.getSystemService(AlarmManager.class).cancel(operation);
            new Reminders().onReceive(app, shadowOf(operation).getSavedIntent());
        }

        /** The page's video enters full screen: the WebView hands the activity a view over the page. */
        private void fullscreen() {
            shadowOf(web(activity)).getWebChromeClient().onShowCustomView(new View(activity), () -> {
                System.out.println("the video left full screen");
                screen();
            });
            screen();
        }

        /** The back key; a question that it puts to the page gets the page's answer. */
        private void back(String answer) {
            WebView web = web(activity);
            ValueCallback<String> before = web == null ? null : shadowOf(web).getLastEvaluatedJavascriptCallback();
            activity.onBackPressed();
            ValueCallback<String> asked = web == null ? null : shadowOf(web).getLastEvaluatedJavascriptCallback();
            if (asked != null && asked != before) asked.onReceiveValue(answer);
        }

        private void screen() {
            ViewGroup root = root(activity);
            for (int i = 0; i < root.getChildCount(); i++) {
                View view = root.getChildAt(i);
                if (view instanceof WebView)
                    System.out.println("screen: web view " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
                else if (view instanceof ImageView) System.out.println("screen: splash cover");
                else if (view instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                    View part = ((ViewGroup) view).getChildAt(j);
                    if (part instanceof Button) System.out.println("screen: [" + ((Button) part).getText() + "]");
                    else if (part instanceof TextView) System.out.println("screen: " + ((TextView) part).getText());
                }
                else System.out.println("screen: full-screen view");
            }
        }

        private void click(String text) {
            ViewGroup root = root(activity);
            for (int i = 0; i < root.getChildCount(); i++) {
                if (!(root.getChildAt(i) instanceof ViewGroup) || root.getChildAt(i) instanceof WebView) continue;
                ViewGroup cover = (ViewGroup) root.getChildAt(i);
                for (int j = 0; j < cover.getChildCount(); j++)
                    if (cover.getChildAt(j) instanceof Button && text.contentEquals(((Button) cover.getChildAt(j)).getText())) {
                        cover.getChildAt(j).performClick();
                        return;
                    }
            }
            System.out.println("no button " + text);
        }

        /** What the app did: a new page (which loads and calls ready), scripts, toasts, starts, asks. */
        private void report() throws Exception {
            WebView web = web(activity);
            if (web != null && web != page) {
                page = web;
                script = null;
                System.out.print("page: GET index.html ");
                print(request(activity, START_URL));
                if (!Boolean.getBoolean("phone.stall")) { bridge(activity).ready(); settle(); }
            }
            String last = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
            if (last != null && !last.equals(script))
                System.out.println("page runs: " + (last.length() > 400 ? last.substring(0, 400) + "…" : last));
            script = last;
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
                Intent intent = started.intent;
                String action = intent.getAction();
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) continue;
                boolean picker = Intent.ACTION_OPEN_DOCUMENT.equals(action) || MediaStore.ACTION_PICK_IMAGES.equals(action);
                boolean save = Intent.ACTION_CREATE_DOCUMENT.equals(action);
                if (picker || save) pending = started;
                System.out.println((picker ? "picker: " : save ? "save dialog: " : "started: ") + action
                        + " data=" + intent.getData() + " package=" + intent.getPackage() + " type=" + intent.getType()
                        + " extras=" + (intent.getExtras() == null ? "[]" : new java.util.TreeSet<>(intent.getExtras().keySet())));
                Set<Uri> handed = new LinkedHashSet<>();
                handed(intent, handed);
                for (Uri uri : handed) receive(uri);
            }
            ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
            String copied = clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).getText());
            if (copied != null && !copied.equals(clipboard)) System.out.println("clipboard: " + copied);
            clipboard = copied;
            notifications(true);
            if (activity.isFinishing() && closed != activity) {
                closed = activity;
                System.out.println("the app closed");
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != seen) {
                seen = permission = asked;
                System.out.println("permission asked: " + String.join(", ", asked.requestedPermissions));
            }
        }

        /** The content URIs that an intent hands over: its stream, its clip and a chooser's target's. */
        @SuppressWarnings("deprecation")
        private static void handed(Intent intent, Set<Uri> uris) {
            Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) uris.add((Uri) stream);
            if (stream instanceof List) for (Object uri : (List<?>) stream) uris.add((Uri) uri);
            ClipData clip = intent.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++)
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (target != null) handed(target, uris);
        }

        /** The receiving app reads a URI through the content resolver: name and size, type, bytes. */
        private void receive(Uri uri) {
            ContentResolver resolver = app.getContentResolver();
            String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            try (Cursor row = resolver.query(uri, columns, null, null, null)) {
                boolean found = row != null && row.moveToFirst();
                System.out.println("received " + uri + ": name " + (found ? row.getString(0) : null)
                        + ", size " + (found ? row.getString(1) : null) + ", type " + resolver.getType(uri)
                        + ", read " + digest(resolver.openInputStream(uri)));
            } catch (Exception e) {
                System.out.println("received " + uri + ": " + e);
            }
        }

        private static void print(WebResourceResponse response) throws Exception {
            System.out.println(response.getStatusCode() + " " + response.getMimeType() + " " + digest(response.getData()));
        }

        /** Reads a stream to its end: its size and SHA-256. */
        private static String digest(InputStream stream) throws Exception {
            try (InputStream body = stream) {
                byte[] data = body.readAllBytes();
                return data.length + " bytes sha256 " + sha256(data);
            }
        }
    }
}
