package com.selsatra.megatecsms;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part in the tests: Robolectric starts MainActivity, and the test plays the page
 * (a navigation that finishes, the result a script hands back).
 */
final class AppHost {
    static final String PORTAL = "https://portal.example";
    static final String REGISTER_FETCH = "fetch('/api/push-tokens', {";
    static final String DEACTIVATE_FETCH = "fetch('/api/push-tokens/deactivate'";

    private AppHost() {
    }

    /** MainActivity created, as Robolectric creates it, and not yet started. */
    static ActivityController<MainActivity> create() {
        // Capacitor's Bridge reads the WebView package's version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** MainActivity set up as Robolectric's setup() does: created, started, resumed, visible. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = create().start().postCreate(null).resume().visible().topActivityResumed(true);
        idle();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static PushWebAppBridge bridge(MainActivity activity) {
        return (PushWebAppBridge) shadowOf(webView(activity)).getJavascriptInterface("MegatecNativePush");
    }

    /** The WebView navigates to url and the page finishes loading. */
    static void finishPage(MainActivity activity, String url) {
        WebView webView = webView(activity);
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    static String lastLoadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> scripts(MainActivity activity) {
        idle();
        return recorder(activity).scripts;
    }

    /**
     * Runs the main looper until the app's worker thread has handed the WebView a script
     * containing marker that no earlier call returned, and returns that script's index.
     */
    static int awaitScript(MainActivity activity, String marker) throws InterruptedException {
        ScriptRecorder recorder = recorder(activity);
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            idle();
            for (int i = 0; i < recorder.scripts.size(); i++) {
                if (!recorder.taken.contains(i) && recorder.scripts.get(i).contains(marker)) {
                    recorder.taken.add(i);
                    return i;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No script with " + marker + " in " + recorder.scripts);
            }
            Thread.sleep(5L);
        }
    }

    /**
     * The page answers the script containing marker. As a WebView does, evaluateJavascript hands
     * back the async function's Promise as "{}"; its JSON.stringify(result) reaches the app
     * through the bridge call in the script's then(). Returns the script.
     */
    static String answer(MainActivity activity, String marker, String result) throws InterruptedException {
        int index = awaitScript(activity, marker);
        ScriptRecorder recorder = recorder(activity);
        if (recorder.callbacks.get(index) != null) {
            recorder.callbacks.get(index).onReceiveValue("{}");
        }
        bridge(activity).onJavascriptResult(result);
        return recorder.scripts.get(index);
    }

    /** Waits for the 'megatec-native-push' event of the given type; returns its script. */
    static String awaitEvent(MainActivity activity, String type) throws InterruptedException {
        return recorder(activity).scripts.get(awaitScript(activity, "\"type\":\"" + type + "\""));
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("MegatecApp").stream().anyMatch(log -> log.msg.contains(text));
    }

    /** Runs the main looper until the app has logged a line containing text. */
    static void awaitLog(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!logged(text)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Not logged: " + text);
            }
            idle();
            Thread.sleep(5L);
        }
    }

    static String postResult(int status) {
        return "{\"status\":" + status + ",\"body\":\"\",\"csrfOk\":true,\"stage\":\"post\"}";
    }

    private static ScriptRecorder recorder(MainActivity activity) {
        return Shadow.extract(webView(activity));
    }

    /** Keeps every script handed to the WebView, with its callback. */
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();
        final List<Integer> taken = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }

        /** A WebView refuses calls off the main thread, as it does for apps targeting API 18+. */
        @Implementation
        @Override
        protected String getUrl() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'.");
            }
            return super.getUrl();
        }
    }
}
