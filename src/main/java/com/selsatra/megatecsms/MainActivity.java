/*
 * Runs the web app inside the Capacitor bridge's WebView and keeps its login session and last page
 * across restarts. onCreate sets up the WebView and copies the saved cookie string back into
 * CookieManager. It exposes one JavaScript bridge object under two names and loads the fixed start
 * URL behind a full-screen loading overlay. Each finished page is added to an in-memory URL
 * history, saves cookies and the current URL to SharedPreferences, hides the overlay on app-host
 * pages and schedules a delayed push-token sync; the lifecycle callbacks save the same state
 * again. Back presses use that history first, then a path-to-tab fallback, then the WebView's own
 * history.
 */
package com.selsatra.megatecsms;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MegatecApp";
    private static final String COOKIE_PREFS_NAME = "megatec_webview_cookies";
    private static final String COOKIE_PREF_KEY = "app_host_cookies";
    private static final String LAST_URL_PREF_KEY = "last_remote_url";
    private static final String APP_WEB_URL = "https://portal.example";
    /**
     * Delay between a page finishing and its push-token sync; a newer page that finishes inside
     * this window replaces the pending sync.
     */
    private static final long PAGE_SYNC_DELAY_MS = 1200L;
    private static final long AUTO_SYNC_INITIAL_DELAY_MS = 1500L;
    /**
     * Period of cookieSnapshotRunnable while the activity is resumed.
     */
    private static final long COOKIE_SNAPSHOT_INTERVAL_MS = 3000L;
    /**
     * Minimum time the overlay stays up. If hide is requested 100 ms after show,
     * hideLoadingOverlay waits the remaining 250 ms before fading out.
     */
    private static final long LOADING_OVERLAY_MIN_VISIBLE_MS = 350L;
    /**
     * Cap on navigationHistory; trimNavigationHistory drops the oldest entries first.
     */
    private static final int MAX_URL_HISTORY_SIZE = 50;
    private static final int POST_NOTIFICATIONS_REQUEST_CODE = 1001;

    private PushWebAppBridge pushWebAppBridge;
    private WebView appWebView;
    private View loadingOverlay;
    private View loadingOverlayPanel;
    /**
     * Main-looper handler for the snapshot loop, the resume auto-sync and the page sync; onPause
     * clears everything on it at once.
     */
    private final Handler autoSyncHandler = new Handler(Looper.getMainLooper());
    /**
     * Normalized app-host URLs, oldest first. recordNavigationHistory never adds an entry equal to
     * the current last one, and the list is trimmed to MAX_URL_HISTORY_SIZE.
     */
    private final List<String> navigationHistory = new ArrayList<>();
    /**
     * The single page sync waiting to run, kept so cancelPendingPageSync can remove it.
     */
    private Runnable pendingPageSyncRunnable;
    private OnBackPressedCallback backPressedCallback;
    /**
     * elapsedRealtime of the most recent showLoadingOverlay call, read by hideLoadingOverlay to
     * enforce the minimum visible time.
     */
    private long loadingOverlayShownAt = 0L;

    /**
     * Saves cookies and the current URL, then reposts itself every 3000 ms, so it runs until a
     * removeCallbacks call stops it.
     */
    private final Runnable cookieSnapshotRunnable = new Runnable() {
        @Override
        public void run() {
            persistCookies();
            persistCurrentRemoteUrl();
            autoSyncHandler.postDelayed(this, COOKIE_SNAPSHOT_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // Installed before the bridge check so back handling exists even when no WebView is
        // available.
        installBackNavigationHandler();

        // Without a bridge there is no WebView, so setup stops here. appWebView then stays null,
        // and the methods that need it return early.
        if (bridge == null) {
            return;
        }

        WebView webView = bridge.getWebView();
        appWebView = webView;
        WebSettings settings = webView.getSettings();

        MegatecFirebaseMessagingService.ensureNotificationChannel(this);
        // The overlay goes up before any load starts; loadStartupRemoteUrl shows it again, which
        // resets the minimum-visible timer.
        showLoadingOverlay();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.parseColor("#F5F1E8"));
        webView.setFitsSystemWindows(true);
        // Order inside onPageFinished: history is recorded first, then cookies and URL are saved.
        // The overlay is hidden only for app-host URLs, so a page from another host leaves it up.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                appendDebugLine("Page finished=" + url);
                recordNavigationHistory(url);
                persistCookies();
                persistCurrentRemoteUrl();
                if (isAppHostUrl(url)) {
                    hideLoadingOverlay();
                }
                if (pushWebAppBridge != null) {
                    pushWebAppBridge.broadcastPushToggleState("page-finished");
                }
                schedulePageSync(url);
            }
        });
        // Turns system bar and display cutout insets into margins on the WebView. This works only
        // when its layout params support margins, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            Insets safeInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.topMargin = safeInsets.top;
                marginParams.bottomMargin = safeInsets.bottom;
                marginParams.leftMargin = safeInsets.left;
                marginParams.rightMargin = safeInsets.right;
                webView.setLayoutParams(marginParams);
            }

            // Padding stays 0 on all four sides because the margins above already cover the insets.
            webView.setPadding(0, 0, 0, 0);
            webView.setClipToPadding(true);

            Log.d(TAG, "Applied insets top=" + safeInsets.top + " bottom=" + safeInsets.bottom);
            appendDebugLine("Insets top=" + safeInsets.top + " bottom=" + safeInsets.bottom + " left=" + safeInsets.left + " right=" + safeInsets.right);
            return insets;
        });
        // Asks for an insets pass now so the margins apply before the first content is drawn.
        ViewCompat.requestApplyInsets(webView);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Cookies are restored before the bridge is attached and before the first load, so the
        // start request already carries the saved session.
        boolean restoredCookies = restoreCookies(cookieManager);
        // flush writes the restored cookies to the WebView's persistent store.
        cookieManager.flush();

        pushWebAppBridge = new PushWebAppBridge(this, webView);
        // The same bridge instance is registered under two JavaScript names, so page scripts can
        // reach it through either window property.
        webView.addJavascriptInterface(pushWebAppBridge, "MegatecNativePush");
        webView.addJavascriptInterface(pushWebAppBridge, "MegatecApp");
        appendDebugLine("Startup URL=" + webView.getUrl());
        appendDebugLine("Cookie restored=" + restoredCookies);
        loadStartupRemoteUrl();

        // setSafeBrowsingEnabled exists only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        requestNotificationPermissionIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when onCreate obtained a WebView.
        if (pushWebAppBridge != null && appWebView != null) {
            appendDebugLine("onResume url=" + appWebView.getUrl());
            // The snapshot loop is removed before being posted so that two resumes without a pause
            // do not start two loops.
            autoSyncHandler.removeCallbacks(cookieSnapshotRunnable);
            autoSyncHandler.post(cookieSnapshotRunnable);
            // One auto-sync runs 1500 ms after resume. The fields are checked again inside the
            // delayed task because they may have changed by then.
            autoSyncHandler.postDelayed(() -> {
                if (pushWebAppBridge != null && appWebView != null) {
                    pushWebAppBridge.maybeAutoSync("app-resume", appWebView.getUrl());
                }
            }, AUTO_SYNC_INITIAL_DELAY_MS);
        }
    }

    @Override
    public void onPause() {
        // This clears every callback on autoSyncHandler: the cookie snapshot loop, the delayed
        // resume auto-sync and any pending page sync. onResume restarts only the snapshot loop and
        // the auto-sync. A pending overlay hide is posted on another handler and still runs.
        autoSyncHandler.removeCallbacksAndMessages(null);
        // autoSyncHandler was already cleared above, so this mainly resets pendingPageSyncRunnable
        // to null.
        cancelPendingPageSync();
        // State is saved before super.onPause so a process kill after pausing still finds current
        // cookies and URL.
        persistCookies();
        persistCurrentRemoteUrl();
        super.onPause();
    }

    @Override
    public void onStop() {
        // The same save runs again here and in onDestroy; each one overwrites the same two
        // preference keys.
        persistCookies();
        persistCurrentRemoteUrl();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        cancelPendingPageSync();
        persistCookies();
        persistCurrentRemoteUrl();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Uses the same decision as the dispatcher callback and finishes by default only when it
        // returns false.
        if (handleAppBackPressed()) {
            return;
        }
        appendDebugLine("Back press: default finish");
        super.onBackPressed();
    }

    private void installBackNavigationHandler() {
        // Keeps the callback from being registered twice.
        if (backPressedCallback != null) {
            return;
        }
        // Enabled from the start. It is added with this activity as lifecycle owner, so the
        // dispatcher drops it when the activity is destroyed.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (handleAppBackPressed()) {
                    return;
                }
                appendDebugLine("Dispatcher back: default finish");
                // Temporarily disable this callback so the dispatcher falls through to the default behavior.
                setEnabled(false);
                try {
                    getOnBackPressedDispatcher().onBackPressed();
                } finally {
                    // The finally block re-enables the callback even if the default dispatch
                    // throws, so the next press is still intercepted.
                    setEnabled(true);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    /**
     * Returns true only when it started a load or goBack. For app-host pages the order is saved
     * history, then the tab fallback; for other pages it is the WebView's own back stack.
     */
    private boolean handleAppBackPressed() {
        // Prefers the bridge's current WebView and falls back to the one stored in onCreate.
        WebView webView = bridge != null ? bridge.getWebView() : appWebView;
        if (webView == null) {
            appendDebugLine("Back press not handled: no webView");
            return false;
        }

        String currentUrl = webView.getUrl();
        if (isAppHostUrl(currentUrl)) {
            // With history [A, B, C] and current C, this returns B and leaves [A, B]. When B
            // finishes loading it matches the last entry, so it is not pushed again, and a second
            // back returns A.
            String previousUrl = popPreviousHistoryUrl(currentUrl);
            if (!TextUtils.isEmpty(previousUrl)) {
                appendDebugLine("Back press history current=" + currentUrl + " -> " + previousUrl);
                webView.loadUrl(previousUrl);
                return true;
            }
            // Used when the history has nothing before the current page, for example on the first
            // page after a cold start with no seeded URL.
            String parentUrl = getBackFallbackUrl(currentUrl);
            if (!TextUtils.isEmpty(parentUrl)) {
                appendDebugLine("Back press fallback current=" + currentUrl + " -> " + parentUrl);
                webView.loadUrl(parentUrl);
                return true;
            }
            appendDebugLine("Back press not handled current=" + currentUrl);
            return false;
        }

        if (webView.canGoBack()) {
            appendDebugLine("Back press: webView.goBack()");
            webView.goBack();
            return true;
        }

        appendDebugLine("Back press not handled current=" + currentUrl);
        return false;
    }

    // Maps a sub-page of the app to the home tab it belongs to, or null when already at the root.
    private String getBackFallbackUrl(String currentUrl) {
        if (TextUtils.isEmpty(currentUrl) || !currentUrl.startsWith(APP_WEB_URL)) {
            return null;
        }
        Uri uri = Uri.parse(currentUrl);
        String path = uri.getPath();
        String tab = uri.getQueryParameter("tab");
        // The bare host or "/" is treated as the root, so the default finish applies.
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            return null;
        }
        // For example, /home?tab=account goes to /home?tab=home, while /home or /home?tab=home
        // returns null.
        if ("/home".equals(path)) {
            if (TextUtils.isEmpty(tab) || "home".equals(tab)) {
                return null;
            }
            return APP_WEB_URL + "/home?tab=home";
        }
        // The edit pattern matches only a numeric id, so /device-credentials/12/edit maps to the
        // account tab but /device-credentials/ab/edit falls through to the home tab.
        if ("/device-credentials/new".equals(path) || path.matches("^/device-credentials/\\d+/edit$")) {
            return APP_WEB_URL + "/home?tab=account";
        }
        if ("/ip-rules".equals(path)) {
            return APP_WEB_URL + "/home?tab=account";
        }
        if ("/admin/users".equals(path) || "/admin/newps-screening".equals(path) || "/admin/notice-holds".equals(path) || "/terms".equals(path) || "/privacy".equals(path) || "/manual".equals(path)) {
            return APP_WEB_URL + "/home?tab=settings";
        }
        // Any other path under the app host, such as /reports, goes back to the home tab.
        return APP_WEB_URL + "/home?tab=home";
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.POST_NOTIFICATIONS},
            POST_NOTIFICATIONS_REQUEST_CODE
        );
    }

    /**
     * CookieManager.getCookie returns only "name=value; name2=value2" pairs, and that string is
     * stored unchanged. When it is empty, as after a logout, the stored snapshot is cleared.
     */
    private void persistCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        String currentCookies = cookieManager.getCookie(APP_WEB_URL);
        if (TextUtils.isEmpty(currentCookies)) {
            Log.d(TAG, "No host cookies available to persist.");
            appendDebugLine("Persist cookies: none");
            // The key is removed rather than set to an empty value, so restoreCookies finds
            // nothing and reports false on the next start.
            getCookiePreferences().edit().remove(COOKIE_PREF_KEY).apply();
            return;
        }

        getCookiePreferences()
            .edit()
            .putString(COOKIE_PREF_KEY, currentCookies)
            .apply();
        // Flushing also writes the WebView's own cookie store, so both stores match the snapshot.
        cookieManager.flush();
        Log.d(TAG, "Persisted host cookies for app web URL.");
        appendDebugLine("Persist cookies: yes len=" + currentCookies.length());
    }

    private void persistCurrentRemoteUrl() {
        if (appWebView == null) {
            return;
        }
        String currentUrl = appWebView.getUrl();
        // Only app-host URLs are saved, so a page on another host never becomes the seed URL for
        // the next start.
        if (TextUtils.isEmpty(currentUrl) || !currentUrl.startsWith(APP_WEB_URL)) {
            return;
        }
        getCookiePreferences()
            .edit()
            .putString(LAST_URL_PREF_KEY, currentUrl)
            .apply();
        appendDebugLine("Persist URL=" + currentUrl);
    }

    /**
     * Returns true when at least one non-empty pair was set.
     */
    private boolean restoreCookies(CookieManager cookieManager) {
        String persistedCookies = getCookiePreferences().getString(COOKIE_PREF_KEY, null);
        if (TextUtils.isEmpty(persistedCookies)) {
            Log.d(TAG, "No persisted cookies found for app web URL.");
            appendDebugLine("Restore cookies: none");
            return false;
        }

        // For "a=1; b=2" the split gives "a=1" and " b=2". After trimming, two setCookie calls are
        // made for the app URL, with no path, domain or expiry attributes. Empty pieces, as in
        // "a=1;;", are skipped.
        String[] cookieEntries = persistedCookies.split(";");
        boolean restoredAny = false;
        for (String cookieEntry : cookieEntries) {
            String normalized = cookieEntry.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            cookieManager.setCookie(APP_WEB_URL, normalized);
            restoredAny = true;
        }
        Log.d(TAG, "Restored persisted cookies for app web URL: " + restoredAny);
        appendDebugLine("Restore cookies: " + restoredAny + " len=" + persistedCookies.length());
        return restoredAny;
    }

    /**
     * One private preferences file holds both the cookie snapshot and the last URL.
     */
    private SharedPreferences getCookiePreferences() {
        return getSharedPreferences(COOKIE_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns null for empty or non-app-host URLs. Otherwise the fragment is removed but the query
     * is kept, so /home#top equals /home while /home?tab=home and /home?tab=account stay distinct.
     */
    private String normalizeHistoryUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith(APP_WEB_URL)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.buildUpon().fragment(null).build().toString();
    }

    private void trimNavigationHistory() {
        while (navigationHistory.size() > MAX_URL_HISTORY_SIZE) {
            // Removing from index 0 drops the oldest entry.
            navigationHistory.remove(0);
        }
    }

    private void recordNavigationHistory(String url) {
        String normalizedUrl = normalizeHistoryUrl(url);
        if (TextUtils.isEmpty(normalizedUrl)) {
            return;
        }
        // A reload, or the load started by a back press, matches the last entry and adds nothing.
        if (!navigationHistory.isEmpty() && normalizedUrl.equals(navigationHistory.get(navigationHistory.size() - 1))) {
            return;
        }
        navigationHistory.add(normalizedUrl);
        trimNavigationHistory();
        appendDebugLine("History push size=" + navigationHistory.size() + " url=" + normalizedUrl);
    }

    // Drops entries up to and including the current URL and returns the entry before it.
    private String popPreviousHistoryUrl(String currentUrl) {
        String normalizedCurrentUrl = normalizeHistoryUrl(currentUrl);
        if (navigationHistory.isEmpty()) {
            return null;
        }
        // When the current URL is missing from the list, this loop empties it and the method
        // returns null, which sends the caller to the tab fallback. With [A, B, C] and current B,
        // C and B are removed and A is returned. When the current URL does not normalize, the list
        // is left untouched and its last entry is returned.
        if (!TextUtils.isEmpty(normalizedCurrentUrl)) {
            while (
                !navigationHistory.isEmpty()
                    && !normalizedCurrentUrl.equals(navigationHistory.get(navigationHistory.size() - 1))
            ) {
                navigationHistory.remove(navigationHistory.size() - 1);
            }
            if (
                !navigationHistory.isEmpty()
                    && normalizedCurrentUrl.equals(navigationHistory.get(navigationHistory.size() - 1))
            ) {
                navigationHistory.remove(navigationHistory.size() - 1);
            }
        }
        if (navigationHistory.isEmpty()) {
            return null;
        }
        return navigationHistory.get(navigationHistory.size() - 1);
    }

    private void loadStartupRemoteUrl() {
        if (appWebView == null) {
            return;
        }
        // History is cleared and then seeded with the last saved URL, unless that URL is the start
        // URL. A seed X followed by the start page S gives [X, S], so the first back from S loads
        // X.
        navigationHistory.clear();
        seedNavigationHistoryFromLastRemoteUrl(APP_WEB_URL);
        appendDebugLine("Load remote URL=" + APP_WEB_URL);
        showLoadingOverlay();
        // The load is posted to the WebView's queue and skipped if the WebView is already on
        // exactly the start URL.
        appWebView.post(() -> {
            if (appWebView != null && !APP_WEB_URL.equals(appWebView.getUrl())) {
                appWebView.loadUrl(APP_WEB_URL);
            }
        });
    }

    private void seedNavigationHistoryFromLastRemoteUrl(String currentRemoteUrl) {
        String lastRemoteUrl = normalizeHistoryUrl(
            getCookiePreferences().getString(LAST_URL_PREF_KEY, null)
        );
        String normalizedCurrentUrl = normalizeHistoryUrl(currentRemoteUrl);
        if (TextUtils.isEmpty(lastRemoteUrl)) {
            return;
        }
        if (lastRemoteUrl.equals(normalizedCurrentUrl)) {
            return;
        }
        navigationHistory.add(lastRemoteUrl);
        trimNavigationHistory();
        appendDebugLine("History seed url=" + lastRemoteUrl);
    }

    private boolean isAppHostUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith(APP_WEB_URL);
    }

    private void showLoadingOverlay() {
        // The overlay is created once and reused for later shows.
        if (loadingOverlay == null) {
            loadingOverlay = createLoadingOverlay();
        }
        loadingOverlayShownAt = SystemClock.elapsedRealtime();
        // It is attached to the content view only when it has no parent; if the content view is
        // not found, it stays detached.
        if (loadingOverlay.getParent() == null) {
            ViewGroup parent = findViewById(android.R.id.content);
            if (parent != null) {
                parent.addView(loadingOverlay);
            }
        }
        // On every show the panel fades and scales back in over 220 ms.
        if (loadingOverlayPanel != null) {
            loadingOverlayPanel.setAlpha(0f);
            loadingOverlayPanel.setScaleX(0.96f);
            loadingOverlayPanel.setScaleY(0.96f);
            loadingOverlayPanel.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(220L)
                .start();
        }
        // Full alpha is restored here because the hide animation leaves the overlay at alpha 0.
        loadingOverlay.setAlpha(1f);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideLoadingOverlay() {
        // Returns at once when the overlay was never created or is already hidden.
        if (loadingOverlay == null || loadingOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - loadingOverlayShownAt;
        long remainingVisibleTime = Math.max(0L, LOADING_OVERLAY_MIN_VISIBLE_MS - elapsed);
        // A separate handler is used, not autoSyncHandler, so onPause does not cancel a pending
        // hide.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Visibility is checked again because the overlay may have been hidden during the
            // delay.
            if (loadingOverlay == null || loadingOverlay.getVisibility() != View.VISIBLE) {
                return;
            }
            if (loadingOverlayPanel != null) {
                loadingOverlayPanel.animate()
                    .alpha(0f)
                    .scaleX(0.985f)
                    .scaleY(0.985f)
                    .setDuration(160L)
                    .start();
            }
            // The end action sets the overlay to GONE after the 180 ms fade, which also stops its
            // full-screen touch blocking.
            loadingOverlay.animate()
                .alpha(0f)
                .setDuration(180L)
                .withEndAction(() -> {
                    if (loadingOverlay != null) {
                        loadingOverlay.setVisibility(View.GONE);
                    }
                })
                .start();
        }, remainingVisibleTime);
    }

    private View createLoadingOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        // Clickable and focusable, so touches on the overlay do not reach the WebView underneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        GradientDrawable overlayBackground = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{
                Color.parseColor("#F6F0E5"),
                Color.parseColor("#EFE7D7")
            }
        );
        overlay.setBackground(overlayBackground);
        overlay.setAlpha(1f);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dpToPx(28), dpToPx(28), dpToPx(28), dpToPx(26));

        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(Color.parseColor("#F7FFFDF8"));
        panelBackground.setCornerRadius(dpToPx(28));
        panelBackground.setStroke(dpToPx(1), Color.parseColor("#1F5F5344"));
        panel.setBackground(panelBackground);
        panel.setElevation(dpToPx(8));

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        );
        panelParams.leftMargin = dpToPx(32);
        panelParams.rightMargin = dpToPx(32);
        panel.setLayoutParams(panelParams);
        // Kept so showLoadingOverlay and hideLoadingOverlay can animate the panel on its own.
        loadingOverlayPanel = panel;

        // An 88 dp circle with the launcher foreground icon centered at 52 dp. Below it the panel
        // stacks a small label, the title, two static text lines and an indeterminate progress
        // bar.
        FrameLayout iconContainer = new FrameLayout(this);
        LinearLayout.LayoutParams iconContainerParams = new LinearLayout.LayoutParams(
            dpToPx(88),
            dpToPx(88)
        );
        iconContainer.setLayoutParams(iconContainerParams);

        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setColor(Color.parseColor("#E7DFCF"));
        iconContainer.setBackground(iconBackground);

        ImageView iconView = new ImageView(this);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
            dpToPx(52),
            dpToPx(52),
            android.view.Gravity.CENTER
        );
        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(R.mipmap.ic_launcher_foreground);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconContainer.addView(iconView);
        panel.addView(iconContainer);

        TextView eyebrowView = new TextView(this);
        LinearLayout.LayoutParams eyebrowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        eyebrowParams.topMargin = dpToPx(16);
        eyebrowView.setLayoutParams(eyebrowParams);
        eyebrowView.setText("SECURE CONNECT");
        eyebrowView.setTextColor(Color.parseColor("#8C7458"));
        eyebrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        eyebrowView.setLetterSpacing(0.18f);
        eyebrowView.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(eyebrowView);

        TextView titleView = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dpToPx(12);
        titleView.setLayoutParams(titleParams);
        titleView.setText("Megatec SMS");
        titleView.setTextColor(Color.parseColor("#2E2A23"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(titleView);

        TextView descriptionView = new TextView(this);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descriptionParams.topMargin = dpToPx(10);
        descriptionView.setLayoutParams(descriptionParams);
        descriptionView.setGravity(android.view.Gravity.CENTER);
        descriptionView.setText("안전하게 연결한 뒤\n페이지를 준비하고 있습니다");
        descriptionView.setTextColor(Color.parseColor("#6C6255"));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descriptionView.setLineSpacing(dpToPx(4), 1f);
        panel.addView(descriptionView);

        ProgressBar progressBar = new ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        );
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            dpToPx(180),
            dpToPx(6)
        );
        progressParams.topMargin = dpToPx(22);
        progressBar.setLayoutParams(progressParams);
        progressBar.setIndeterminate(true);
        progressBar.setMinimumHeight(dpToPx(6));
        progressBar.setScaleY(0.9f);
        // The tint is applied only when the style provides an indeterminate drawable.
        if (progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setTint(Color.parseColor("#9E7B52"));
        }
        panel.addView(progressBar);

        TextView statusView = new TextView(this);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        statusParams.topMargin = dpToPx(16);
        statusView.setLayoutParams(statusParams);
        statusView.setText("네트워크 상태에 따라 몇 초 정도 걸릴 수 있습니다");
        statusView.setTextColor(Color.parseColor("#8B806E"));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        panel.addView(statusView);

        overlay.addView(panel);
        return overlay;
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; at density 2.75, 28 dp gives 77 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void schedulePageSync(String url) {
        // Only app-host pages are synced, and only once the bridge exists.
        if (pushWebAppBridge == null || TextUtils.isEmpty(url) || !url.startsWith(APP_WEB_URL)) {
            return;
        }
        // If pages finish at 0 ms and 800 ms, the first sync is removed here and a single sync for
        // the second URL runs at 2000 ms.
        cancelPendingPageSync();
        // The lambda captures the URL of the page that finished, not whatever the WebView shows
        // when it runs.
        pendingPageSyncRunnable = () -> {
            if (pushWebAppBridge != null && appWebView != null) {
                pushWebAppBridge.syncPushTokenForNavigation(url);
            }
        };
        autoSyncHandler.postDelayed(pendingPageSyncRunnable, PAGE_SYNC_DELAY_MS);
    }

    private void cancelPendingPageSync() {
        // Safe to call repeatedly: it does nothing when no sync is pending.
        if (pendingPageSyncRunnable != null) {
            autoSyncHandler.removeCallbacks(pendingPageSyncRunnable);
            pendingPageSyncRunnable = null;
        }
    }

    /**
     * Only writes a debug-level Logcat line under TAG.
     */
    public void appendDebugLine(String text) {
        Log.d(TAG, text);
    }
}
