/*
 * Builds MainActivity under Robolectric and prints what its setup produced: the WebView's loaded
 * URL, whether the topmost content view is visible, which of two JavaScript interface names are
 * registered, and the push notification channel. It then fires the WebView client's page-finished
 * callback and prints that view's visibility again. The main looper is drained after setup and
 * advanced after the callback, so posted work has run before each report.
 */
package com.selsatra.megatecsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start example (not part of the test run): Robolectric, the host, starts MainActivity, plays
 * the page's part (the page-finished callback for the URL the WebView loaded) and prints what the
 * app did. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // The WebView package is registered before the activity is built, so it is already set
        // when MainActivity creates its WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadowWebView = shadowOf(webView);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the last child of the content frame, which is the view added last and drawn on top
        // of the others.
        View overlay = content.getChildAt(content.getChildCount() - 1);

        System.out.println("Loaded URL: " + shadowWebView.getLastLoadedUrl());
        System.out.println("Loading overlay: " + describe(overlay));
        for (String name : new String[]{"MegatecNativePush", "MegatecApp"}) {
            Object jsInterface = shadowWebView.getJavascriptInterface(name);
            System.out.println("JS interface " + name + ": " + (jsInterface == null ? "none" : jsInterface.getClass().getName()));
        }
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(MegatecFirebaseMessagingService.CHANNEL_ID);
        System.out.println("Notification channel: " + (channel == null ? "none" : channel.getId() + " (" + channel.getName() + ")"));

        // Calls onPageFinished directly because no page actually loads under Robolectric; idleFor
        // then runs main-looper work posted with up to a one-second delay before visibility is
        // read.
        shadowWebView.getWebViewClient().onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("After page finished, loading overlay: " + describe(overlay));
    }

    /**
     * Only VISIBLE reads as shown; INVISIBLE and GONE both print hidden.
     */
    private static String describe(View overlay) {
        return overlay.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
