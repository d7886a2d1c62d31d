/*
 * Base for the app's Robolectric tests. Before each test it installs the stub phone, launches
 * MainActivity through ACTION_MAIN and calls the page's ready, as a loaded page would. Helpers
 * read the last script the activity ran, take the next started activity, answer a picker with
 * files, and make temp files to read or write.
 */
package com.fenvoto.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenvoto.phone.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does, on the phone of stubs/, with the page ready. */
@RunWith(RobolectricTestRunner.class)
public abstract class Launched {
    /**
     * open replaces these four fields, so a test that reopens the app works with the new activity
     * and bridge afterwards.
     */
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.LocalBridge bridge;

    /**
     * The phone must be installed before the activity is built so that its startup sees the stubs.
     */
    @Before public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        open(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Each settle runs the queued work: the first lets the page start, the second finishes
     * whatever ready posted before a test asserts.
     */
    void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        Phone.settle();
        bridge = Phone.bridge(activity);
        bridge.ready();
        Phone.settle();
    }

    /**
     * Only the latest evaluated script is kept, so a check sees just the last call the activity
     * made.
     */
    String script() { return shadowOf(Phone.web(activity)).getLastEvaluatedJavascript(); }

    /** The next activity the app started, skipping permission dialogs. */
    Intent started() {
        // Recurses past permission requests and returns null once no started activity is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())
                ? started() : intent;
    }

    /**
     * Hands the files as the result of the next non-permission activity, then settles so the copy
     * finishes.
     */
    void answer(File... files) throws Exception {
        Phone.answer(activity, started(), files);
        Phone.settle();
    }

    File file(String text) throws Exception { return file(text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Each call makes a new temp file, which a test can also pass empty as a target for the app to
     * save into.
     */
    File file(byte[] bytes) throws Exception {
        File file = File.createTempFile("phone-", ".bin");
        Files.write(file.toPath(), bytes);
        return file;
    }

    String text(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
}
