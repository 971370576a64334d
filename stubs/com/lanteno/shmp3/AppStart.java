/*
 * The start command: starts MainActivity in its host (Robolectric stands in for Android) and
 * prints what the page is handed. Run it with
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Its name keeps the plain test command from running it.
 */
package com.lanteno.shmp3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = a.findViewById(R.id.webview);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("shmp3");
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("state: " + bridge.state());
    }
}
