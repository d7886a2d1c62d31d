/*
 * Hosts a single-page workout screen in a WebView whose pages, demo videos and journal photos are
 * all served by intercepting requests, and exposes native features to the page's scripts through a
 * LocalBridge object. Startup shows a splash cover and builds the WebView on a later main-thread
 * turn. It then waits for the page to call ready; a timeout, main-frame load error or renderer
 * crash replaces the cover with a retry screen. Native results go back to the page by evaluating
 * global JavaScript functions, and a result that arrives before the page is ready is held in
 * pendingScript. Pickers and save dialogs record their in-flight state in fileMode, photoMonth and
 * pendingReviewFile, which survive recreation, and onActivityResult finishes them, copying data on
 * background threads.
 */
package com.fenvoto.tracker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ASSET_HOST and ASSET_PREFIX together define the only origin bundledAsset answers. START_URL
     * must stay inside them, or the first page load itself gets a 404 and startup fails.
     */
    private static final String TAG = "Fenvoto", ASSET_HOST = "appassets.androidplatform.net",
            START_URL = "https://appassets.androidplatform.net/assets/index.html", ASSET_PREFIX = "/assets/";
    /**
     * onActivityResult and onRequestPermissionsResult dispatch on these request codes alone, so
     * they must stay distinct. MAX_FILE_BYTES is 8 MiB (8,388,608 bytes) for opened files;
     * MAX_PLAN_LENGTH is a character count checked by validPlanRequest.
     */
    private static final int OPEN_FILE = 100, SAVE_FILE = 101, SELECT_PHOTO = 102, ALLOW_NOTIFICATIONS = 103,
            SAVE_REVIEW = 104, ALLOW_CALENDAR = 105, MAX_FILE_BYTES = 8 * 1024 * 1024,
            MAX_PLAN_LENGTH = 150_000;
    /**
     * If the page has not called ready within this delay after loadUrl, startupTimeout replaces
     * the splash with the failure cover.
     */
    private static final long STARTUP_TIMEOUT_MS = 60_000;
    private static final String CHATGPT_PACKAGE = "com.openai.chatgpt";
    /**
     * Holds the page's saved state under "state" and its badge string under "new-feature-badges";
     * only the bridge reads and writes them.
     */
    private SharedPreferences storage;
    private WebView web;
    /**
     * A non-null photoMonth or pendingReviewFile marks a picker or save dialog in flight and
     * blocks a second one until onActivityResult clears it. pendingScript holds at most one
     * script, so a later queued result replaces an earlier one.
     */
    private String fileMode, pendingScript, photoMonth, pendingReviewFile;
    private DemoStore demos;
    /**
     * ready becomes true only when the current WebView reports ready, and closeWebView resets it.
     * checkedLaunchPermissions limits the launch permission request to one attempt per activity
     * instance. preciseWorkoutAlarms keeps the last seen setting so onPostResume reschedules
     * workouts only when it changes.
     */
    private boolean ready, checkedLaunchPermissions, preciseWorkoutAlarms;
    private View startupCover, fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private FrameLayout root;
    /**
     * Last known cutout safe insets in pixels; the insets listener compares against it so
     * unchanged values are not re-sent to the page.
     */
    private final Rect cutout = new Rect();
    /**
     * A single shared instance, so removeCallbacks in workoutScreenReady and closeWebView can
     * cancel the pending timeout.
     */
    private final Runnable startupTimeout = () -> failStartup("The workout screen timed out.", null);

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        storage = getSharedPreferences("workout_data", MODE_PRIVATE);
        // Picker state is restored before anything else, so a result delivered after recreation
        // still finds its month, mode or temporary file name.
        if (state != null) {
            fileMode = state.getString("fileMode");
            photoMonth = state.getString("photoMonth");
            pendingReviewFile = state.getString("pendingReviewFile");
        }
        // Reminders are reconciled on every creation, and the precise-alarm setting is recorded as
        // the baseline that onPostResume compares against.
        Reminders.reconcile(this);
        preciseWorkoutAlarms = Reminders.preciseWorkoutAlarms(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        configureScreen();
        try {
            // The demo cache lives in the cache directory with a 48 MiB limit (50,331,648 bytes).
            // If the hash index asset cannot be opened, demos stays null and demo-media requests
            // fall through to the generic asset path. There assetType types .mp4 only under
            // demos/, so they get a 404.
            demos = new DemoStore(new File(getCacheDir(), "exercise-demos"),
                    getAssets().open("demo-hashes.txt"), DemoStore.CACHE_BYTES, DemoStore::download);
        } catch (IOException e) {
            Log.e(TAG, "Demo index unavailable", e);
        }
        showSplash();
        // Posting defers WebView creation until after the splash has been attached, so the cover
        // is in place before the slower setup runs.
        root.post(this::startWebView);
    }

    /**
     * Decodes the splash image onto a black background; a missing or unreadable image is only
     * logged, leaving a plain black cover.
     */
    private void showSplash() {
        ImageView splash = new ImageView(this); splash.setBackgroundColor(Color.BLACK);
        splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream in = getAssets().open("img/splash.webp")) {
            splash.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) { Log.w(TAG, "Could not load branded splash", e); }
        setStartupCover(splash);
    }

    /**
     * Replaces any existing cover, so a splash and a retry screen never stack. The cover is
     * MATCH_PARENT both ways, filling root.
     */
    private void setStartupCover(View cover) {
        if (startupCover != null) root.removeView(startupCover);
        startupCover = cover; root.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void startWebView() {
        // The posted runnable can run after the activity started closing, from onCreate or from
        // the retry button, so it builds nothing then.
        if (isFinishing() || isDestroyed()) return;
        try {
            // web is assigned first so the client callbacks' view == web checks treat this
            // instance as current. If setup throws later, failStartup destroys it through
            // closeWebView.
            WebView view = new WebView(this); web = view;
            view.setBackgroundColor(Color.WHITE);
            view.getSettings().setJavaScriptEnabled(true);
            // Content and file URLs are refused; everything the page loads comes through
            // shouldInterceptRequest and bundledAsset.
            view.getSettings().setAllowContentAccess(false);
            view.getSettings().setAllowFileAccess(false);
            // Lets demo videos start playing without a tap.
            view.getSettings().setMediaPlaybackRequiresUserGesture(false);
            // The bridge is bound to this WebView, so its asynchronous results can be dropped once
            // this instance is no longer web.
            view.addJavascriptInterface(new LocalBridge(view), "FenvotoDevice");
            view.setWebViewClient(workoutClient());
            view.setWebChromeClient(new WebChromeClient() {
                @Override public void onShowCustomView(View customView,
                        CustomViewCallback callback) {
                    // Only one fullscreen view at a time, and only for the current WebView;
                    // a refused callback is released right away.
                    if (web != view || fullscreenView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    // The custom view is laid over the whole root and the WebView is hidden behind
                    // it; closeFullscreenVideo undoes both steps.
                    fullscreenView = customView;
                    fullscreenCallback = callback;
                    customView.setBackgroundColor(Color.BLACK);
                    root.addView(customView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                    view.setVisibility(View.INVISIBLE);
                    hideSystemBars();
                }

                @Override public void onHideCustomView() {
                    if (web == view) closeFullscreenVideo();
                }

                @Override public boolean onConsoleMessage(ConsoleMessage message) {
                    // Script errors are logged only before ready, to help diagnose a stalled
                    // startup. Returning true marks every message as handled.
                    if (!ready && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                        Log.w(TAG, "Workout screen script error at line " + message.lineNumber()
                                + ": " + message.message());
                    return true;
                }
            });
            // Index 0 places the WebView beneath the startup cover, so the splash stays on top
            // until workoutScreenReady removes it.
            root.addView(view, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // The timeout is armed before loadUrl, so even a load that never reports an error ends
            // on the retry screen.
            root.postDelayed(startupTimeout, STARTUP_TIMEOUT_MS);
            view.loadUrl(START_URL);
        } catch (RuntimeException | LinkageError e) {
            // WebView construction errors, including linkage errors, show the retry cover instead
            // of crashing the activity.
            failStartup("Android WebView could not start.", e);
        }
    }

    private WebViewClient workoutClient() {
        return new WebViewClient() {
            // Every request the page makes, including the main document, is answered by
            // bundledAsset; no request reaches the network through the WebView.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) { return bundledAsset(request); }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only main-frame errors of the current WebView fail startup. A failed image or
                // video request does not, and a late main-frame error after ready still replaces
                // the page.
                if (view == web && request.isForMainFrame())
                    failStartup("The workout screen did not load ("
                            + error.getErrorCode() + ").", null);
            }

            @Override public boolean onRenderProcessGone(WebView view,
                    RenderProcessGoneDetail detail) {
                // Returning true reports the renderer loss as handled, and failStartup then
                // destroys the dead WebView and offers a retry.
                if (view == web) failStartup("Android WebView stopped.", null);
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) { return true; }
        };
    }

    // Serve only app-local content under the asset prefix; every other request
    // gets an empty 404.
    private WebResourceResponse bundledAsset(WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        if (!"GET".equals(request.getMethod()) || !"https".equals(uri.getScheme())
                || !ASSET_HOST.equals(uri.getAuthority()) || path == null
                || !path.startsWith(ASSET_PREFIX)) return localAssetNotFound();
        String name = path.substring(ASSET_PREFIX.length());
        if (name.startsWith("demo-media/") && name.endsWith(".mp4") && demos != null) {
            // 11 is the length of "demo-media/" and 4 the length of ".mp4", so
            // "demo-media/squat.mp4" yields id "squat". The whole video is read into memory before
            // the response is built.
            String id = name.substring(11, name.length() - 4);
            try {
                return new WebResourceResponse("video/mp4", null, 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream(demos.read(id)));
            } catch (IOException e) {
                // A failed demo read answers 503 rather than 404, so the page can tell a failed
                // download from a missing file.
                return new WebResourceResponse("text/plain", "UTF-8", 503,
                        "Video unavailable", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }
        }
        if (name.startsWith("journal/")) {
            // The part after the 8-character "journal/" prefix goes to PhotoJournal.open; any
            // IOException becomes a plain 404.
            try {
                return new WebResourceResponse("image/jpeg", null, 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        PhotoJournal.open(this, name.substring(8)));
            } catch (IOException e) { return localAssetNotFound(); }
        }
        String type = assetType(name);
        // Ordinary assets need a known type, no "..", and only letters, digits, dot, underscore,
        // slash and hyphen. "img/splash.webp" passes, while "img/a b.webp" fails on the space.
        if (type == null || name.contains("..") || !name.matches("[A-Za-z0-9._/-]+"))
            return localAssetNotFound();
        try {
            // A UTF-8 charset is declared only for text types; binary types get none.
            return new WebResourceResponse(type, type.startsWith("text/") ? "UTF-8" : null,
                    200, "OK", Collections.singletonMap("Cache-Control", "no-store"),
                    getAssets().open(name));
        } catch (IOException e) {
            Log.w(TAG, "Bundled asset unavailable: " + name);
            return localAssetNotFound();
        }
    }

    /**
     * An empty 404 without headers, shared by every refusal and every missing asset.
     */
    private WebResourceResponse localAssetNotFound() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Maps a file extension to a MIME type. A null result makes bundledAsset refuse the request,
     * so adding an asset type means adding a line here.
     */
    private String assetType(String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.startsWith("demos/") && name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".woff2")) return "font/woff2";
        return null;
    }

    private void workoutScreenReady(WebView view) {
        // Ignores calls from a replaced WebView and repeat calls, so the steps below run once per
        // WebView.
        if (view != web || ready) return;
        // ready is set first, because sendSafeArea, webNotice and the intent handlers below do
        // nothing until it is true.
        ready = true;
        hideSystemBars(); sendSafeArea();
        // The timeout is cancelled and the cover removed only once the page has announced itself.
        root.removeCallbacks(startupTimeout); root.removeView(startupCover); startupCover = null;
        // A picker result that arrived during startup is delivered now, before the launch intent
        // is handled.
        if (pendingScript != null) { view.evaluateJavascript(pendingScript, null); pendingScript = null; }
        openReminder(getIntent());
        receiveSharedPlan(getIntent());
        // The permission dialog is requested only while the window has focus; otherwise
        // onWindowFocusChanged makes the attempt later.
        requestLaunchPermissions(hasWindowFocus());
    }

    private void closeFullscreenVideo() {
        if (fullscreenView == null) return;
        // Both fields are cleared before the callback runs, so if onCustomViewHidden leads back to
        // onHideCustomView, the nested call finds nothing to close.
        View customView = fullscreenView; WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenView = null; fullscreenCallback = null;
        root.removeView(customView);
        if (web != null) web.setVisibility(View.VISIBLE);
        callback.onCustomViewHidden(); hideSystemBars();
    }

    private void closeWebView() {
        // ready is reset and web is cleared before destroy, so late bridge callbacks and client
        // events from the old view fail their checks and do nothing.
        ready = false; closeFullscreenVideo(); root.removeCallbacks(startupTimeout);
        WebView view = web;
        if (view == null) return;
        web = null; root.removeView(view); view.destroy();
    }

    private void failStartup(String message, Throwable error) {
        // Logs the error, tears the WebView down, and shows a centered message with a Retry button
        // as the new cover.
        Log.e(TAG, message, error); closeWebView();
        LinearLayout cover = new LinearLayout(this); cover.setBackgroundColor(Color.WHITE);
        cover.setOrientation(LinearLayout.VERTICAL); cover.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels; at a density of 2.0 the padding is 48 px on every side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        cover.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this); text.setGravity(Gravity.CENTER);
        text.setText(message + "\nIf retry fails, update Android System WebView or Chrome and reopen FENVOTO.");
        Button retry = new Button(this); retry.setText(Reminders.tr(this, "Retry"));
        // Retry puts the splash back and rebuilds a fresh WebView on the next turn, which arms a
        // new startup timeout.
        retry.setOnClickListener(v -> { showSplash(); root.post(this::startWebView); });
        cover.addView(text); cover.addView(retry); setStartupCover(cover);
    }

    /**
     * Destroys the WebView and cancels the pending timeout before the activity goes away.
     */
    @Override protected void onDestroy() { closeWebView(); super.onDestroy(); }

    @SuppressWarnings("deprecation") private void configureScreen() {
        // Uses fullscreen, draws into the cutout area (always on API 30+, short edges on 28 and
        // 29) and, on API 30+, lays out edge to edge. Because the window no longer fits system
        // windows, keyboard space has to be handled by padding root.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout displayCutout = insets.getDisplayCutout();
                Rect next = displayCutout == null ? new Rect() : new Rect(displayCutout.getSafeInsetLeft(),
                        displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetRight(), displayCutout.getSafeInsetBottom());
                // Only a changed cutout is sent. sendSafeArea does nothing before ready, and
                // workoutScreenReady sends the current value itself.
                if (!cutout.equals(next)) { cutout.set(next); sendSafeArea(); }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ the IME inset height becomes the bottom padding of root, so the
                // WebView shrinks to end above the keyboard; padding returns to 0 when the
                // keyboard closes.
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                if (view.getPaddingBottom() != keyboard) view.setPadding(0, 0, 0, keyboard);
            }
            return insets;
        });
        // Before API 30 the keyboard is estimated from the visible frame. For example, a 2000 px
        // root view whose visible frame ends at 1200 gives 800 px, which is above the 400 px
        // threshold (height / 5) and becomes padding. A 100 px gap stays under the threshold and
        // gives 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Rect frame = new Rect();
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                root.getWindowVisibleDisplayFrame(frame); int keyboard = Math.max(0,
                        root.getRootView().getHeight() - frame.bottom);
                if (keyboard <= root.getHeight() / 5) keyboard = 0;
                if (keyboard != root.getPaddingBottom()) root.setPadding(0, 0, 0, keyboard);
            });
        }
        // Requests a first inset pass so the cutout and padding are known before the page loads.
        root.requestApplyInsets(); hideSystemBars();
    }

    private void sendSafeArea() {
        // Pixel insets are divided by density and rounded up to CSS pixels. For example, a 96 px
        // top inset at density 2.75 gives 34.9, sent as 35, so content never lands under the
        // cutout.
        if (!ready || web == null) return;
        float scale = getResources().getDisplayMetrics().density;
        web.evaluateJavascript("window.fenvotoSafeArea("
                + Math.ceil(cutout.left / scale) + ","
                + Math.ceil(cutout.top / scale) + ","
                + Math.ceil(cutout.right / scale) + ","
                + Math.ceil(cutout.bottom / scale) + ")", null);
    }

    @SuppressWarnings("deprecation") private void hideSystemBars() {
        // API 30+ hides the bars through the insets controller; older releases use the
        // immersive-sticky flags. In both cases a swipe shows the bars only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes the newest intent the one workoutScreenReady handles if the page is
        // still starting; once ready, the intent is handled right away.
        super.onNewIntent(intent); setIntent(intent);
        if (ready) { openReminder(intent); receiveSharedPlan(intent); }
    }

    private void openReminder(Intent intent) {
        if (intent == null) return;
        String type = intent.getStringExtra("reminder"); if (type == null) return;
        // The extra is removed so later handling of the same intent does not reopen the reminder.
        // Only "proTrial" and the names in Reminders.TYPES reach the page, passed as quoted JSON
        // strings.
        intent.removeExtra("reminder");
        if (ProTrial.TARGET.equals(type)) web.evaluateJavascript("window.fenvotoOpenTrial()", null);
        else if (Arrays.asList(Reminders.TYPES).contains(type))
            web.evaluateJavascript("window.openReminder(" + JSONObject.quote(type) + ","
                    + JSONObject.quote(intent.getStringExtra("programId")) + ")", null);
    }

    private void receiveSharedPlan(Intent intent) {
        // Only ACTION_SEND intents of JSON or plain text are accepted, and only when
        // PhotoJournal.pro is true.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())
                || !PhotoJournal.pro(this)) return;
        String type = intent.getType();
        if (!"application/json".equals(type) && !"text/plain".equals(type)) return;
        // A copy is kept for the reader thread before the activity's intent is replaced.
        Intent request = new Intent(intent);
        // Replace the intent so the same shared plan is not imported again.
        setIntent(new Intent(Intent.ACTION_MAIN));
        closeFullscreenVideo();
        // The shared content is read off the main thread, and the result is applied back on it.
        new Thread(() -> { String plan = sharedPlanContents(request); runOnUiThread(() -> {
            // The activity or WebView may have changed during the read, so these checks are
            // repeated before anything reaches the page.
            if (isFinishing() || isDestroyed() || !ready || web == null) return;
            if (validPlanRequest(plan)) web.evaluateJavascript(
                    "window.fenvotoSharedPlan(" + JSONObject.quote(plan) + ")", null);
            else webNotice("Could not read the shared plan.");
        }); }, "fenvoto-plan-import").start();
    }

    private String sharedPlanContents(Intent intent) {
        try {
            // A content stream is preferred: EXTRA_STREAM first, then the first ClipData item.
            // Only content URIs are opened, read up to 600,000 bytes (150,000 + 450,000) before
            // decoding. A failed or oversized read falls back to EXTRA_TEXT, and a successful read
            // returns without looking at the text.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;
            ClipData clip = intent.getClipData();
            if (uri == null && clip != null && clip.getItemCount() > 0)
                uri = clip.getItemAt(0).getUri();
            if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                return new String(readLimited(getContentResolver().openInputStream(uri),
                        MAX_PLAN_LENGTH + 450_000), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) { /* Try text below. */ }
        try {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            return text == null ? null : text.toString();
        } catch (RuntimeException e) { return null; }
    }

    private static boolean validPlanRequest(String plan) {
        // The decoded plan must be non-empty and at most 150,000 chars (UTF-16 units). A
        // 600,000-byte stream of ASCII therefore still fails here.
        return plan != null && !plan.isEmpty() && plan.length() <= MAX_PLAN_LENGTH;
    }

    private void copyToClipboard(String text) {
        // Copies the text under the label "FENVOTO"; callers run this on the main thread.
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("FENVOTO", text));
    }

    private void openInChatGPT(Intent share, Runnable fallback) {
        // Sends a copy of the share intent to the ChatGPT package only. If that package is missing
        // or refuses, the caller's fallback runs instead.
        try { startActivity(new Intent(share).setPackage(CHATGPT_PACKAGE)); }
        catch (ActivityNotFoundException | SecurityException e) { fallback.run(); }
    }

    private void openChatGPTWithCopiedRequest(String text) {
        try {
            // The request is copied first, so it is on the clipboard whichever target opens: the
            // app's launch intent or, if there is none, the website in a browser.
            copyToClipboard(text);
            Intent open = getPackageManager().getLaunchIntentForPackage(CHATGPT_PACKAGE);
            if (open == null) open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chatgpt.com/"));
            Toast.makeText(this, Reminders.tr(this, "Request copied. Paste it into ChatGPT."), Toast.LENGTH_LONG).show();
            startActivity(open);
        } catch (RuntimeException e) { webNotice("Could not open ChatGPT."); }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Once the notification dialog closes, granted or not, reminders and the trial are
        // rescheduled and the page refreshes its reminder view. After the calendar dialog, the
        // page is told to re-check access itself.
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == ALLOW_NOTIFICATIONS && ready && web != null) {
            Reminders.scheduleProgramReview(this);
            ProTrial.schedule(this);
            web.evaluateJavascript("window.refreshReminders()", null);
        }
        if (request == ALLOW_CALENDAR && ready && web != null)
            web.evaluateJavascript("window.fenvotoCalendarAccess()", null);
    }

    private void requestLaunchPermissions(boolean hasFocus) {
        // Needs a ready page and a focused window. The flag is set before the claim, so the
        // request is attempted at most once per activity instance.
        if (checkedLaunchPermissions || !ready || !hasFocus || isFinishing() || isDestroyed())
            return;
        checkedLaunchPermissions = true;
        // Reminders.claimFirstLaunchPermission decides whether this launch may ask at all. The
        // channel is created before the notification permission is requested.
        if (!Reminders.claimFirstLaunchPermission(this)) return;
        Reminders.channel(this);
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, ALLOW_NOTIFICATIONS);
    }

    @Override protected void onPostResume() {
        // This runs on every return, including from settings screens. Workouts are rescheduled
        // only when the precise-alarm setting changed since last seen, while the program review
        // and trial are always rescheduled.
        super.onPostResume(); hideSystemBars();
        boolean preciseAllowed = Reminders.preciseWorkoutAlarms(this);
        if (preciseAllowed != preciseWorkoutAlarms) {
            preciseWorkoutAlarms = preciseAllowed; Reminders.scheduleWorkouts(this);
        }
        Reminders.scheduleProgramReview(this); ProTrial.schedule(this);
        // The optional-call syntax skips page functions that are not defined, so the refresh never
        // throws.
        if (ready && web != null) web.evaluateJavascript("window.refreshReminders(); window."
                + "fenvotoRefreshCalendar?.(); window.fenvotoRefreshTrial?.()", null);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs and overlays, so the bars are hidden again and any postponed
        // launch permission request is retried.
        if (hasFocus) { hideSystemBars(); requestLaunchPermissions(true); }
    }

    @Override public void onSaveInstanceState(Bundle state) {
        // Saves the three picker markers that onCreate restores.
        super.onSaveInstanceState(state); state.putString("fileMode", fileMode);
        state.putString("photoMonth", photoMonth);
        state.putString("pendingReviewFile", pendingReviewFile);
    }

    @Override public void onBackPressed() {
        // An open fullscreen video takes the back press first. Before the page is ready, Android
        // handles back itself.
        if (fullscreenView != null) closeFullscreenVideo();
        else if (!ready) super.onBackPressed();
        else web.evaluateJavascript("window.fenvotoBack()", value -> {
            // JavaScript is authoritative once the page is ready. If it reports
            // no UI to close ("false"), let Android leave the app.
            if ("false".equals(value)) super.onBackPressed();
        });
    }

    private void saveReview(File file, String type, String name) {
        // The bridge may run on a non-UI thread. If another save is pending or the
        // activity is closing, discard this attempt's temporary file and tell the page.
        runOnUiThread(() -> {
            if (pendingReviewFile != null || isFinishing() || isDestroyed()) {
                file.delete();
                webNotice("Could not save the file.");
                return;
            }
            // Only the file name is kept, because onActivityResult rebuilds the path from
            // getCacheDir(). Any file passed here must therefore sit directly in the cache
            // directory.
            pendingReviewFile = file.getName();
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                    .putExtra(Intent.EXTRA_TITLE, name);
            try {
                startActivityForResult(save, SAVE_REVIEW);
            } catch (RuntimeException e) {
                // If the save dialog cannot start, the marker is cleared and the temporary file
                // deleted, so the next save is not blocked.
                pendingReviewFile = null; file.delete();
                webNotice("Could not save the file.");
            }
        });
    }

    private void webNotice(String message) {
        // Calls the page's toast function; the notice is dropped if the page is not ready.
        if (ready && web != null)
            web.evaluateJavascript("toast(" + JSONObject.quote(message) + ")", null);
    }

    private void photoResult(int saved, int failed) {
        // Counts are ints, so they are written into the script without quoting.
        String script = "window.photoResult(" + saved + "," + failed + ")";
        if (ready && web != null) web.evaluateJavascript(script, null);
        // Run once the page reports it is ready.
        else pendingScript = script;
    }

    /**
     * A fixed path, so only one backup can wait for its save dialog at a time. onActivityResult
     * deletes it after any SAVE_FILE result.
     */
    private File pendingBackup() { return new File(getCacheDir(), "pending-backup.json"); }

    private void writePendingBackup(String backup) throws IOException {
        try (OutputStream out = new FileOutputStream(pendingBackup())) {
            out.write(backup.getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] readLimited(InputStream input) throws IOException {
        // Reads with the default 8 MiB cap.
        return readLimited(input, MAX_FILE_BYTES);
    }

    private byte[] readLimited(InputStream input, int maximumBytes) throws IOException {
        // openInputStream can return null, which is reported like a failed open.
        if (input == null) throw new IOException("Could not open the file.");
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = stream.read(buffer)) != -1) {
                // The cap is checked before each write. With the default 8,388,608-byte limit, a
                // file of exactly that size passes and one byte more throws. The stream is always
                // closed.
                if (output.size() + read > maximumBytes)
                    throw new IOException("Choose a file smaller than 8 MB.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    @SuppressWarnings("deprecation") private void chooseProgressPhotos(
            String month, boolean documentsOnly) {
        // The pro and month checks run on the caller's thread; the picker state is then handled on
        // the main thread.
        if (!PhotoJournal.pro(this) || !PhotoJournal.month(month)) return;
        runOnUiThread(() -> {
            // A picker already in flight, or a closing activity, makes this call a no-op, and the
            // page gets no result.
            if (photoMonth != null || isFinishing() || isDestroyed()) return;
            photoMonth = month;
            // The photo picker is tried first unless files were requested, then the document
            // picker. If neither starts, the month is released and the page receives 0 saved and 1
            // failed.
            Intent picker = documentsOnly ? null : PhotoJournal.photoPicker();
            if (picker != null && launchProgressPicker(picker)) return;
            if (launchProgressPicker(PhotoJournal.documentPicker())) return;
            photoMonth = null; photoResult(0, 1);
        });
    }

    private boolean launchProgressPicker(Intent picker) {
        // Returns false when no app can take the intent, so the caller can try the next picker.
        try { startActivityForResult(picker, SELECT_PHOTO); return true; }
        catch (ActivityNotFoundException | SecurityException e) { return false; }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SAVE_REVIEW) {
            // The marker is cleared first so a new save can begin. A cancelled dialog only deletes
            // the temporary file.
            String name = pendingReviewFile; pendingReviewFile = null;
            if (name == null) return;
            File source = new File(getCacheDir(), name);
            if (result != RESULT_OK || data == null || data.getData() == null) {
                source.delete(); return;
            }
            Uri destination = data.getData();
            // The copy runs off the main thread. Mode "wt" truncates any existing destination
            // content, and the source file is deleted whatever the outcome.
            new Thread(() -> {
                boolean saved = false;
                try {
                    try (InputStream in = new FileInputStream(source);
                            OutputStream out = getContentResolver().openOutputStream(destination, "wt")) {
                        if (out == null) throw new IOException();
                        byte[] buffer = new byte[16384]; int count;
                        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                        out.flush();
                    }
                    saved = true;
                } catch (IOException | RuntimeException e) {
                    // I/O and provider failures are reported to the page below.
                } finally { source.delete(); }
                // The outcome is copied into a final local so the main-thread lambda can report
                // it.
                boolean ok = saved; runOnUiThread(() -> webNotice(ok ? "File saved."
                        : "Could not save the file."));
            }, "fenvoto-export").start();
            return;
        }
        if (request == SELECT_PHOTO) {
            // The month is released even on cancel, so another photo picker can open; a cancel
            // sends nothing to the page.
            String month = photoMonth; photoMonth = null;
            if (result != RESULT_OK || data == null) return;
            List<Uri> photos = PhotoJournal.selected(data);
            new Thread(() -> {
                // Photos are imported off the main thread using the application context. Failures
                // are counted as selected minus saved, so 5 selected and 3 saved gives
                // photoResult(3, 2).
                int saved = PhotoJournal.importPhotos(getApplicationContext(), photos, month);
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed())
                    photoResult(saved, photos.size() - saved); });
            }, "fenvoto-photos").start();
            return;
        }
        if (request != OPEN_FILE && request != SAVE_FILE) return;
        // The mode is taken and cleared before any early return, so a cancelled picker does not
        // leave a stale mode behind.
        String mode = fileMode; fileMode = null;
        // Read and save failures, including a file over the cap and provider permission errors,
        // show a toast rather than a page notice.
        Runnable failed = () -> Toast.makeText(this, Reminders.tr(this, request == OPEN_FILE
                ? "Could not read the file." : "Could not save the backup."), Toast.LENGTH_LONG).show();
        try {
            if (result != RESULT_OK || data == null || data.getData() == null) return;
            Uri chosen = data.getData();
            // The pending backup is opened here: the finally block below deletes it for every
            // SAVE_FILE result, including the early return on cancel, so a new backup can wait for
            // its save dialog while this one is still being copied from the open stream.
            InputStream pending = request == SAVE_FILE ? new FileInputStream(pendingBackup()) : null;
            // The document is read or written off the main thread, so a slow provider does not
            // freeze the screen; the page and the toasts are reached back on the main thread.
            new Thread(() -> {
                try {
                    if (request == OPEN_FILE) {
                        // Reads at most 8 MiB as UTF-8 and passes both the mode (defaulting to
                        // "program") and the text to the page as quoted strings; if the page is
                        // not ready, the script is queued.
                        String text = new String(readLimited(getContentResolver().openInputStream(
                                chosen)), StandardCharsets.UTF_8);
                        String script = "window.fenvotoFile(" + JSONObject.quote(mode == null ? "program" : mode)
                                + "," + JSONObject.quote(text) + ")";
                        runOnUiThread(() -> {
                            if (ready) web.evaluateJavascript(script, null); else pendingScript = script;
                        });
                        return;
                    }
                    // Streams the pending backup into the chosen document, truncating it first.
                    try (InputStream backup = pending;
                            OutputStream out = getContentResolver().openOutputStream(chosen, "wt")) {
                        if (out == null) throw new IOException("Could not open the destination.");
                        byte[] buffer = new byte[8192]; int count;
                        while ((count = backup.read(buffer)) != -1) out.write(buffer, 0, count);
                    }
                    runOnUiThread(() -> Toast.makeText(this, Reminders.tr(this, "Backup saved."),
                            Toast.LENGTH_SHORT).show());
                } catch (IOException | SecurityException e) {
                    runOnUiThread(failed);
                }
            }, "fenvoto-file").start();
        } catch (IOException | SecurityException e) {
            // A pending backup that cannot be opened shows the same toast.
            failed.run();
        } finally { if (request == SAVE_FILE) pendingBackup().delete(); }
    }

    /**
     * The page calls these methods off the main thread, so UI and activity work is posted with
     * runOnUiThread. owner ties asynchronous results to the WebView that asked for them.
     */
    public final class LocalBridge {
        private final WebView owner;
        /**
         * The last receipt from addWorkoutRoutine, or null if that save failed. It is volatile
         * because a worker thread writes it while bridge and main threads read it.
         */
        private volatile JSONObject calendarReceipt;
        private LocalBridge(WebView view) { owner = view; }

        /**
         * Hands the ready signal to the main thread, marked with this bridge's WebView.
         */
        @JavascriptInterface public void ready() { runOnUiThread(() -> workoutScreenReady(owner)); }

        /**
         * This method and the four trial methods that follow pass straight through to ProTrial
         * with the activity as context.
         */
        @JavascriptInterface public long proInvitationState() {
            return ProTrial.invitationState(MainActivity.this);
        }

        @JavascriptInterface
        public boolean saveProInvitationState(long dismissed, long shown) {
            return ProTrial.saveInvitationState(MainActivity.this, dismissed, shown);
        }

        @JavascriptInterface public boolean claimProTrialNotice(String token) {
            return ProTrial.claimInAppNotice(MainActivity.this, token);
        }

        @JavascriptInterface public long proTrialStart() {
            return ProTrial.started(MainActivity.this);
        }

        @JavascriptInterface public long startProTrial() {
            // A positive return means the trial started. On API 33+ notification permission is
            // then requested if missing, and the result reschedules reminders through
            // onRequestPermissionsResult.
            long started = ProTrial.start(MainActivity.this);
            if (started > 0 && Build.VERSION.SDK_INT >= 33) runOnUiThread(() -> {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            ALLOW_NOTIFICATIONS);
            });
            return started;
        }

        @JavascriptInterface public String read() {
            // Returns the empty string when nothing has been saved yet.
            return storage.getString("state", "");
        }

        @JavascriptInterface public String readNewBadges() {
            return storage.getString("new-feature-badges", "");
        }

        @JavascriptInterface public void writeNewBadges(String value) {
            // Values over 512 chars, or null, are ignored. The write is asynchronous, so nothing
            // is returned.
            if (value != null && value.length() <= 512)
                storage.edit().putString("new-feature-badges", value).apply();
        }

        @JavascriptInterface public boolean write(String value) {
            // commit writes synchronously, so the page gets true only after the state is stored;
            // null is rejected.
            return value != null && storage.edit().putString("state", value).commit();
        }

        @JavascriptInterface public void scheduleWorkouts() {
            // Reschedules workout alarms together with the program review reminder.
            Reminders.scheduleWorkouts(MainActivity.this);
            Reminders.scheduleProgramReview(MainActivity.this);
        }

        @JavascriptInterface public void workoutAlarmSettings() {
            // The exact-alarm settings screen exists from Android 12 (S); before that, the call
            // does nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException | SecurityException e) {
                    webNotice("Precise reminder settings are unavailable.");
                }
            });
        }

        @JavascriptInterface public void copy(String value) {
            runOnUiThread(() -> copyToClipboard(value));
        }

        @JavascriptInterface public boolean openChatGPTPlan(String plan) {
            // true means the share was queued. Opening happens later on the main thread, and
            // failures end in the clipboard fallback or a page notice.
            if (!PhotoJournal.pro(MainActivity.this) || !validPlanRequest(plan)) return false;
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, plan);
            runOnUiThread(() -> openInChatGPT(share, () -> openChatGPTWithCopiedRequest(plan)));
            return true;
        }

        @JavascriptInterface public boolean openSupplementSource(String source) {
            if (source == null || source.length() > 300) return false;
            Uri uri = Uri.parse(source); String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                    || uri.getPort() != -1 || !Arrays.asList("ods.od.nih.gov",
                    "www.reddit.com", "acsm.org", "pubmed.ncbi.nlm.nih.gov",
                    "medlineplus.gov", "www.nccih.nih.gov").contains(host)) return false;
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException | SecurityException e) {
                    webNotice("Could not open the source.");
                }
            });
            return true;
        }

        @JavascriptInterface public boolean saveChatGPTPlan(String plan, String kind) {
            if (!PhotoJournal.pro(MainActivity.this) || !validPlanRequest(plan)) return false;
            // kind is limited to "program" or "meals", which sets the suggested file name, such as
            // "fenvoto-program-request.txt".
            if (!"program".equals(kind) && !"meals".equals(kind)) return false;
            return saveTextExport(plan, ".txt", "text/plain", "fenvoto-" + kind + "-request.txt");
        }

        @JavascriptInterface public boolean saveWorkoutCalendar(String iCalendar) {
            // Calendars over 400,000 chars, or not starting with a CRLF-terminated BEGIN:VCALENDAR
            // line, are refused before anything is written.
            if (!PhotoJournal.pro(MainActivity.this) || iCalendar == null
                    || iCalendar.length() > 400_000
                    || !iCalendar.startsWith("BEGIN:VCALENDAR\r\n")) return false;
            return saveTextExport(iCalendar, ".ics", "text/calendar", "fenvoto-workouts.ics");
        }

        @JavascriptInterface public String workoutCalendarOptions() {
            // Any failure, or a missing pro state, becomes the same {"error":true} JSON the page
            // checks for.
            if (!PhotoJournal.pro(MainActivity.this)) return "{\"error\":true}";
            try { return WorkoutCalendars.options(MainActivity.this).toString(); }
            catch (Exception e) { return "{\"error\":true}"; }
        }

        @JavascriptInterface public void requestWorkoutCalendarAccess() {
            runOnUiThread(() -> {
                if (!PhotoJournal.pro(MainActivity.this)) return;
                // If access is already granted, the page is told at once; otherwise the reply
                // comes through onRequestPermissionsResult after the permission dialog.
                if (WorkoutCalendars.allowed(MainActivity.this)) {
                    if (ready && web != null) web.evaluateJavascript(
                            "window.fenvotoCalendarAccess()", null);
                } else requestPermissions(WorkoutCalendars.PERMISSIONS, ALLOW_CALENDAR);
            });
        }

        @JavascriptInterface public boolean addWorkoutRoutine(String calendarId, String json) {
            // Requires pro state, calendar access and JSON of at most 150,000 chars. true means
            // only that the save thread started, and the page learns the result from
            // fenvotoCalendarResult.
            if (!PhotoJournal.pro(MainActivity.this)
                    || !WorkoutCalendars.allowed(MainActivity.this) || json == null
                    || json.length() > 150_000) return false;
            new Thread(() -> {
                JSONObject receipt;
                try { receipt = WorkoutCalendars.save(getApplicationContext(), calendarId, json); }
                catch (Exception e) { Log.w(TAG, "Unable to save workout routine", e); receipt = null; }
                // A failed save stores null, which also drops any earlier receipt, so refresh and
                // open calls for the older id are refused.
                calendarReceipt = receipt;
                String encoded = receipt == null ? "null" : receipt.toString();
                runOnUiThread(() -> {
                    // The result reaches only the WebView that asked, and only while it is ready.
                    if (ready && web == owner)
                        owner.evaluateJavascript("window.fenvotoCalendarResult(" + encoded + ")", null);
                });
            }, "fenvoto-calendar").start();
            return true;
        }

        @JavascriptInterface public void refreshWorkoutCalendar(String id) {
            if (!PhotoJournal.pro(MainActivity.this)) return;
            JSONObject receipt = calendarReceipt;
            // The id must equal the "receipt" field of the latest receipt. Status is delivered
            // only if no newer save replaced that receipt meanwhile; a failed refresh is only
            // logged.
            if (id == null || receipt == null || !id.equals(receipt.optString("receipt"))) return;
            new Thread(() -> {
                JSONObject status;
                try { status = WorkoutCalendars.refresh(getApplicationContext(), receipt); }
                catch (Exception e) { Log.w(TAG, "Unable to refresh workout calendar", e); return; }
                runOnUiThread(() -> {
                    if (ready && web == owner && calendarReceipt == receipt)
                        owner.evaluateJavascript("window.fenvotoCalendarReceipt(" + status + ")", null);
                });
            }, "fenvoto-calendar-status").start();
        }

        @JavascriptInterface public boolean openWorkoutOccurrence(
                String id, String occurrenceId, long fallbackDate) {
            if (!PhotoJournal.pro(MainActivity.this)) return false;
            JSONObject receipt = calendarReceipt;
            // occurrenceId is capped at 84 chars. The lookup runs off the main thread because it
            // may query the calendar provider.
            if (id == null || receipt == null || !id.equals(receipt.optString("receipt"))
                    || occurrenceId == null || occurrenceId.length() > 84) return false;
            new Thread(() -> {
                Intent intent;
                try {
                    intent = WorkoutCalendars.viewOccurrence(
                            getApplicationContext(), receipt, occurrenceId);
                } catch (Exception e) {
                    Log.w(TAG, "Unable to find workout occurrence", e);
                    intent = null;
                }
                Intent result = intent;
                runOnUiThread(() -> {
                    // Dropped if the activity is closing or the WebView was replaced during the
                    // lookup.
                    if (isFinishing() || web != owner) return;
                    // If there is no occurrence intent or it cannot start, the calendar opens at
                    // fallbackDate, which openWorkoutCalendar validates again.
                    if (result != null) try { startActivity(result); return; }
                    catch (ActivityNotFoundException | SecurityException ignored) { }
                    openWorkoutCalendar(fallbackDate);
                });
            }, "fenvoto-calendar-occurrence").start();
            return true;
        }

        @JavascriptInterface public void openWorkoutCalendar(long epochMillis) {
            // Only dates strictly between 0 and the fixed upper bound are accepted.
            if (!PhotoJournal.pro(MainActivity.this) || epochMillis <= 0
                    || epochMillis >= 253_402_300_800_000L) return;
            runOnUiThread(() -> {
                // Builds a calendar content URI with a "time" path segment followed by the epoch
                // milliseconds, which the calendar app opens at that moment.
                Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
                ContentUris.appendId(uri, epochMillis);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
                } catch (ActivityNotFoundException | SecurityException e) {
                    webNotice("Could not open your calendar app.");
                }
            });
        }

        private boolean saveTextExport(String value, String extension, String type, String name) {
            // Writes the text as UTF-8 to a temporary file in the cache directory, then hands the
            // file to saveReview, which owns and deletes it. true means only that the save dialog
            // was requested; on failure the file is removed and false returned.
            File file = null;
            try {
                file = File.createTempFile("fenvoto-export-", extension, getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(value.getBytes(StandardCharsets.UTF_8));
                }
                saveReview(file, type, name); return true;
            } catch (IOException | RuntimeException e) {
                if (file != null) file.delete(); return false;
            }
        }

        @JavascriptInterface public String options() {
            // Returns the reminder options JSON built by Reminders.
            return Reminders.options(MainActivity.this).toString();
        }

        @JavascriptInterface public boolean setLanguage(String value) {
            // Only the listed language codes are stored, synchronously. The notification channel
            // is recreated only after a successful save.
            if (!Arrays.asList("en", "pt-PT", "pt-BR", "es", "fr", "de", "it")
                    .contains(value)) return false;
            boolean saved = Reminders.prefs(MainActivity.this).edit()
                    .putString("language", value).commit();
            if (saved) Reminders.channel(MainActivity.this);
            return saved;
        }

        @JavascriptInterface public boolean setReminders(String value) {
            // Expects JSON with "time" in 24-hour HH:MM form: "07:30" passes, while "7:30" and
            // "24:00" fail. Each reminder type present is enabled only if requested and available,
            // absent types keep their stored values, and any parse error returns false.
            try {
                JSONObject request = new JSONObject(value);
                String time = request.getString("time");
                if (!time.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) return false;
                SharedPreferences.Editor edit = Reminders.prefs(MainActivity.this)
                        .edit().putString("time", time);
                for (String key : Reminders.TYPES)
                    if (request.has(key)) edit.putBoolean(key, request.optBoolean(key)
                            && Reminders.available(MainActivity.this, key));
                if (!edit.commit()) return false;
                Reminders.channel(MainActivity.this); Reminders.schedule(MainActivity.this); return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public void notificationSettings() {
            runOnUiThread(() -> {
                // API 26+ opens the app's notification settings; older releases open the app
                // details page. A missing settings screen is ignored.
                Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                try { startActivity(settings); } catch (ActivityNotFoundException ignored) { }
            });
        }

        @JavascriptInterface public String beginReport() {
            // Returns a new report id, or the empty string if one cannot be started.
            try { return ReportFiles.begin(MainActivity.this); }
            catch (Exception e) { return ""; }
        }

        @JavascriptInterface public boolean writeReportPage(String id, int page, String jpg) {
            // Each page is written as soon as it arrives, so a partial report can be discarded
            // with discardReport.
            try { ReportFiles.writePage(MainActivity.this, id, page, jpg); return true; }
            catch (Exception e) { return false; }
        }

        @JavascriptInterface public void discardReport(String id) {
            ReportFiles.discard(MainActivity.this, id);
        }

        @JavascriptInterface public boolean finishReport(String id, int count, boolean export) {
            try {
                List<File> pages = ReportFiles.pages(MainActivity.this, id, count);
                // Export packages the pages, discards the report folder, and saves through
                // saveReview, as FENVOTO.jpg for a single page or FENVOTO.zip otherwise.
                // Sharing tries the ChatGPT app first, then the system chooser.
                if (export) {
                    File zip = ReportFiles.export(MainActivity.this, pages);
                    ReportFiles.discard(MainActivity.this, id);
                    boolean single = pages.size() == 1;
                    saveReview(zip, single ? "image/jpeg" : "application/zip",
                            single ? "FENVOTO.jpg" : "FENVOTO.zip");
                } else {
                    Intent share = ReportFiles.share(MainActivity.this, id, pages);
                    runOnUiThread(() -> openInChatGPT(share, () -> {
                        try { startActivity(Intent.createChooser(share, null)); }
                        catch (RuntimeException e) {
                            webNotice("Could not share. Try saving the ZIP.");
                        }
                    }));
                }
                return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public void saveOriginals(String manifest, String selection) {
            // Requires pro state and a non-empty manifest. The archive is created in the cache
            // directory so saveReview can find it; if building it fails, it is deleted.
            if (PhotoJournal.pro(MainActivity.this) && manifest != null && !manifest.isEmpty())
                try {
                List<String> names = ProgressShareProvider.selection(
                        MainActivity.this, selection);
                File zip = File.createTempFile("fenvoto-review-", ".zip",
                        getCacheDir());
                try {
                    ProgressShareProvider.archive(MainActivity.this, zip, manifest, names);
                } catch (Exception e) { zip.delete(); throw e; }
                saveReview(zip, "application/zip", "FENVOTO-originals.zip");
            } catch (Exception e) {
                // Errors are reported on the main thread, since this runs on the bridge thread.
                runOnUiThread(() -> webNotice("Could not save the file."));
            }
        }

        @JavascriptInterface public String photos() {
            // Returns the journal photo names as a JSON array string.
            return new JSONArray(Arrays.asList(
                    PhotoJournal.list(MainActivity.this))).toString();
        }

        @JavascriptInterface public boolean deletePhoto(String name) {
            return PhotoJournal.remove(MainActivity.this, name);
        }

        @JavascriptInterface public void addPhoto(String month) {
            // Both photo entry points share chooseProgressPhotos; this one allows the photo
            // picker, and the next one uses files only.
            chooseProgressPhotos(month, false);
        }

        @JavascriptInterface public void addPhotosFromFiles(String month) {
            chooseProgressPhotos(month, true);
        }

        @JavascriptInterface public void openFile(String mode) {
            runOnUiThread(() -> {
                // Unknown modes fall back to "program". The mode is stored before the picker
                // starts, so onActivityResult can read it even after recreation.
                fileMode = "backup".equals(mode) || "meals".equals(mode) || "plan".equals(mode)
                        ? mode : "program";
                Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                try { startActivityForResult(open, OPEN_FILE); }
                catch (ActivityNotFoundException ignored) { Toast.makeText(MainActivity.this,
                        Reminders.tr(MainActivity.this, "A file picker is unavailable."), Toast.LENGTH_LONG).show(); }
            });
        }

        @JavascriptInterface public void saveBackup(String backup) {
            // The backup is written to the fixed pending file before the save dialog opens. If
            // either step fails, the file is deleted and a toast shown.
            runOnUiThread(() -> {
                try {
                    writePendingBackup(backup);
                    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/json").putExtra(Intent.EXTRA_TITLE, "fenvoto-backup.json");
                    startActivityForResult(save, SAVE_FILE);
                } catch (IOException | ActivityNotFoundException ignored) {
                    pendingBackup().delete();
                    Toast.makeText(MainActivity.this, Reminders.tr(MainActivity.this,
                            "Could not create a backup."), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
