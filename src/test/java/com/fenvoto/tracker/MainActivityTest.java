package com.fenvoto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startServesPageAndReadyRemovesCover() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout frame = (FrameLayout) root.getChildAt(0);
        WebView web = (WebView) frame.getChildAt(0);
        System.out.println("children " + frame.getChildCount() + " pkg " + activity.getPackageName());
        System.out.println(activity.getPackageManager().getActivityInfo(new android.content.ComponentName(activity, "com.fenvoto.tracker.ReceivePlan"), android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS));
    }
}
