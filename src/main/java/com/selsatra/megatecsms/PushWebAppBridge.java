/*
 * Registers and unregisters this device's Firebase Cloud Messaging token with the web app shown in
 * a WebView, and reports each step back to the page. Page scripts call the annotated methods, and
 * native code calls the public navigation and auto-sync hooks. Both lead to startSync or
 * deactivateCurrentDeviceToken, whose jobs run on a single background thread. Each job gets a
 * token from preferences or Firebase, then runs a fetch script inside the WebView so the page's
 * cookies go with a CSRF request and a POST. The script's result returns through
 * onJavascriptResult, which releases the latch in evaluateJavascriptSync. Preferences hold the
 * enabled flag, the last token and the last sync time, and outcomes reach the page as
 * CustomEvents.
 */
package com.selsatra.megatecsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PushWebAppBridge {

    private static final String TAG = "MegatecPush";
    public static final String PREFS_NAME = "megatec_push_bridge";
    public static final String PREF_LAST_TOKEN = "last_registered_token";
    private static final String PREF_LAST_SYNC_AT = "last_sync_at";
    private static final String PREF_PUSH_ENABLED = "push_enabled";
    /**
     * Prefix that isAppHostUrl matches with startsWith, so any URL that begins with it counts as
     * the app host.
     */
    private static final String APP_WEB_URL = "https://portal.example";
    private static final String CSRF_ENDPOINT = "/api/csrf-token";
    private static final String PUSH_TOKENS_ENDPOINT = "/api/push-tokens";
    private static final String PUSH_TOKENS_DEACTIVATE_ENDPOINT = "/api/push-tokens/deactivate";
    private static final String EVENT_NAME = "megatec-native-push";
    /**
     * Applies only to non-forced syncs, against the wall-clock time stored under
     * PREF_LAST_SYNC_AT. Example: stored 10_000 and now 13_000 gives 3_000 < 5_000, so the auto
     * sync is skipped.
     */
    private static final long AUTO_SYNC_COOLDOWN_MS = 5_000L;
    private static final long TOGGLE_ON_RETRY_DELAY_MS = 1_000L;

    private final MainActivity activity;
    private final WebView webView;
    /**
     * One thread, so sync, deactivation and diagnostics jobs run one at a time in submission
     * order. A job blocked in evaluateJavascriptSync for up to 15 s delays every job queued behind
     * it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SharedPreferences preferences;
    /**
     * True from the moment startSync claims it until the finally block of that sync's job.
     * Deactivation jobs neither check nor set it.
     */
    private final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    /**
     * Holds at most one forced sync that arrived while another was running. A newer request
     * overwrites an older one, so only the latest reason and URL survive.
     */
    private final AtomicReference<PendingSyncRequest> pendingSyncRequest = new AtomicReference<>(null);
    /**
     * Single callback slot that onJavascriptResult consumes once. Every evaluateJavascriptSync
     * call runs on the executor thread, so only one waiting call fills it at a time.
     */
    private final AtomicReference<ValueCallback<String>> pendingJavascriptResult = new AtomicReference<>(null);

    public PushWebAppBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * flowStartedAt is taken before the UI-thread URL lookup, so the logged timings include that
     * wait. The sync is forced, which skips the cooldown and queues it if another sync is running.
     */
    @JavascriptInterface
    public void syncPushToken() {
        long flowStartedAt = SystemClock.elapsedRealtime();
        String currentUrl = getCurrentUrl();
        if (!isAppHostUrl(currentUrl)) {
            return;
        }
        startSync("js-bridge", true, currentUrl, flowStartedAt);
    }

    /**
     * Forced with the URL the caller passes, so startSync checks neither the host nor the cooldown
     * on this path.
     */
    public void syncPushTokenForNavigation(String currentUrl) {
        long flowStartedAt = SystemClock.elapsedRealtime();
        startSync("page-finished", true, currentUrl, flowStartedAt);
    }

    @JavascriptInterface
    public void deactivatePushToken() {
        long flowStartedAt = SystemClock.elapsedRealtime();
        if (!isAppHostUrl(getCurrentUrl())) {
            return;
        }
        deactivateCurrentDeviceToken("js-bridge-deactivate", flowStartedAt);
    }

    /**
     * rawValue is expected to be JSON such as {"enabled":true}, and anything else is read as a
     * request to disable. The page first gets a pending event. Then the flag is persisted before
     * any work starts, so the jobs below and any sync started meanwhile see the new value.
     */
    @JavascriptInterface
    public void togglePushNotifications(String rawValue) {
        long toggleStartedAt = SystemClock.elapsedRealtime();
        String currentUrl = getCurrentUrl();
        if (!isAppHostUrl(currentUrl)) {
            return;
        }
        boolean enabled = parseEnabledFlag(rawValue);
        activity.appendDebugLine("Push toggle click enabled=" + enabled + " t=0ms");
        dispatchEvent("toggle-pending", enabled ? "enabling" : "disabling", buildTogglePayload(enabled, true));

        if (enabled) {
            setPushEnabled(true);
            // Clearing the timestamp makes now - 0 far exceed the cooldown, so the next auto sync
            // is not held back by an earlier run.
            preferences.edit().putLong(PREF_LAST_SYNC_AT, 0L).apply();
            broadcastPushToggleState("toggle-on");
            startSync("toggle-on", true, currentUrl, toggleStartedAt);
            // Runs a second forced sync about a second later. If the first one is still running,
            // startSync queues this one instead.
            scheduleToggleOnFollowUp();
        } else {
            setPushEnabled(false);
            preferences.edit().putLong(PREF_LAST_SYNC_AT, 0L).apply();
            broadcastPushToggleState("toggle-off");
            // The deactivation job reads the flag again when it finishes, so a re-enable that
            // lands during it triggers a new sync.
            deactivateCurrentDeviceToken("toggle-off", toggleStartedAt);
        }
    }

    @JavascriptInterface
    public String getPushNotificationState() {
        // Built by concatenation, which is valid JSON because the only inserted value is a
        // boolean.
        return "{\"enabled\":" + isPushEnabled() + "}";
    }

    /**
     * Runs on the bridge thread, not the executor, and may block there on Firebase when no token
     * is cached. It returns the registration fields with ok and enabled added, so the page can
     * send them itself. Any failure, including a call from outside the host, becomes
     * {"ok":false,"error":...}.
     */
    @JavascriptInterface
    public String getPushRegistrationData() {
        try {
            if (!isAppHostUrl(getCurrentUrl())) {
                throw new IllegalStateException("Bridge call outside the app host.");
            }
            long startedAt = SystemClock.elapsedRealtime();
            String token = getCachedOrFetchToken(startedAt);
            JSONObject result = buildRegistrationPayload(token);
            result.put("ok", true);
            result.put("enabled", isPushEnabled());
            activity.appendDebugLine("Bridge payload ready +" + elapsedMs(startedAt) + "ms");
            return result.toString();
        } catch (Exception exception) {
            Log.e(TAG, "Failed to build push registration payload.", exception);
            activity.appendDebugLine("Bridge payload error: " + truncate(exception.getMessage()));
            JSONObject errorResult = new JSONObject();
            // JSONObject.put with a null value removes the key, so an exception without a message
            // yields only {"ok":false}.
            try {
                errorResult.put("ok", false);
                errorResult.put("error", exception.getMessage());
            } catch (Exception ignored) {
            }
            return errorResult.toString();
        }
    }

    @JavascriptInterface
    public String getPushDeactivationData() {
        try {
            if (!isAppHostUrl(getCurrentUrl())) {
                throw new IllegalStateException("Bridge call outside the app host.");
            }
            long startedAt = SystemClock.elapsedRealtime();
            String token = getCachedOrFetchToken(startedAt);
            JSONObject result = buildDeactivationPayload(token);
            result.put("ok", true);
            result.put("enabled", isPushEnabled());
            activity.appendDebugLine("Bridge deactivate payload ready +" + elapsedMs(startedAt) + "ms");
            return result.toString();
        } catch (Exception exception) {
            Log.e(TAG, "Failed to build push deactivation payload.", exception);
            activity.appendDebugLine("Bridge deactivate payload error: " + truncate(exception.getMessage()));
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("ok", false);
                errorResult.put("error", exception.getMessage());
            } catch (Exception ignored) {
            }
            return errorResult.toString();
        }
    }

    /**
     * The flag is read on the calling thread, so the script carries the value at call time, even
     * if it changes before the UI thread runs it.
     */
    public void broadcastPushToggleState(String reason) {
        boolean enabled = isPushEnabled();
        activity.appendDebugLine("Push state sync [" + reason + "] enabled=" + enabled);
        activity.runOnUiThread(() -> {
            try {
                String script =
                        "window.__megatecPushEnabled=" + enabled + ";" +
                                "window.dispatchEvent(new CustomEvent('megatec:push-state', { detail: { enabled: " + enabled + " } }));";
                // Sets a page global that later scripts can read, and fires megatec:push-state for
                // listeners that are already attached. Script errors are ignored.
                webView.evaluateJavascript(script, null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * There are three outcomes: no token, server success and failure. For a toggle-off, each one
     * checks whether push was re-enabled meanwhile, and then either starts a new sync or reports
     * toggle-applied. Every path ends with a deactivated or deactivate-error event.
     */
    private void deactivateCurrentDeviceToken(String reason, long flowStartedAt) {
        executor.execute(() -> {
            try {
                activity.appendDebugLine("Deactivate start: " + reason + " +" + elapsedMs(flowStartedAt) + "ms");
                String token = getCachedOrFetchToken(flowStartedAt);
                // Tasks.await can return a null or empty token when nothing is cached, and then
                // there is nothing to deactivate on the server.
                if (token == null || token.isEmpty()) {
                    Log.d(TAG, "Skipping deactivate because no device token exists.");
                    activity.appendDebugLine("Deactivate skip: no device token +" + elapsedMs(flowStartedAt) + "ms");
                    if ("toggle-off".equals(reason)) {
                        if (isPushEnabled()) {
                            activity.appendDebugLine("Deactivate skipped but push was re-enabled; syncing again.");
                            startSync("toggle-on-after-off", true, getCurrentUrl(), SystemClock.elapsedRealtime());
                        } else {
                            dispatchEvent("toggle-applied", "disabled", buildTogglePayload(false, false));
                        }
                    }
                    dispatchEvent("deactivated", null, null);
                    return;
                }

                JSONObject payload = buildDeactivationPayload(token);
                JSONObject postResult = executePostViaWebView(PUSH_TOKENS_DEACTIVATE_ENDPOINT, payload, flowStartedAt);
                // A non-2xx status counts as failure. A CSRF failure other than 302 also reaches
                // here with the CSRF status, so a 403 from the CSRF call throws as "deactivation
                // failed with HTTP 403".
                int status = postResult.getInt("status");
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(
                            "Push token deactivation failed with HTTP " + status + ", body=" + truncate(postResult.optString("body"))
                    );
                }

                Log.i(TAG, "Push token deactivated successfully.");
                // PREF_LAST_TOKEN is left in place, so a later re-enable registers the same token
                // without calling Firebase.
                activity.appendDebugLine("Push deactivated (token cache kept) +" + elapsedMs(flowStartedAt) + "ms");
                if ("toggle-off".equals(reason)) {
                    if (isPushEnabled()) {
                        activity.appendDebugLine("Deactivate finished after re-enable; syncing again.");
                        startSync("toggle-on-after-off", true, getCurrentUrl(), SystemClock.elapsedRealtime());
                    } else {
                        dispatchEvent("toggle-applied", "disabled", buildTogglePayload(false, false));
                    }
                }
                dispatchEvent("deactivated", null, payload);
            } catch (Exception exception) {
                Log.e(TAG, "Push token deactivation failed. reason=" + reason, exception);
                activity.appendDebugLine("Deactivate error +" + elapsedMs(flowStartedAt) + "ms: " + truncate(exception.getMessage()));
                if ("toggle-off".equals(reason)) {
                    if (isPushEnabled()) {
                        activity.appendDebugLine("Deactivate error but push is enabled; retrying register.");
                        startSync("toggle-on-after-off-error", true, getCurrentUrl(), SystemClock.elapsedRealtime());
                    } else {
                        dispatchEvent("toggle-applied", "disable-error", buildTogglePayload(false, false));
                    }
                }
                dispatchEvent("deactivate-error", exception.getMessage(), null);
            }
        });
    }

    @JavascriptInterface
    public String getBridgeInfo() {
        return "{\"platform\":\"android\",\"provider\":\"fcm\"}";
    }

    /**
     * Not forced, so the host check and cooldown apply, and a call made while a sync is running is
     * dropped rather than queued.
     */
    public void maybeAutoSync(String reason, String currentUrl) {
        long flowStartedAt = SystemClock.elapsedRealtime();
        startSync(reason, false, currentUrl, flowStartedAt);
    }

    /**
     * Called by the script appended in evaluateJavascriptSync with the JSON text the async
     * function returned. getAndSet hands each result to at most one waiting call, and a result
     * with no waiting call is dropped.
     */
    @JavascriptInterface
    public void onJavascriptResult(String result) {
        if (!isAppHostUrl(getCurrentUrl())) {
            return;
        }
        ValueCallback<String> callback = pendingJavascriptResult.getAndSet(null);
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }

    public void runSessionDiagnostics(String reason) {
        // Queued on the same executor, so the diagnostics run only after any sync or deactivation
        // already submitted.
        executor.execute(() -> {
            try {
                JSONObject diagnostics = executeSessionDiagnostics();
                activity.appendDebugLine("Session diag [" + reason + "] location=" + diagnostics.optString("pageLocation"));
                activity.appendDebugLine("Session diag cookie len=" + diagnostics.optInt("cookieLength")
                        + " preview=" + truncate(diagnostics.optString("cookiePreview")));
                activity.appendDebugLine("Session diag csrf status=" + diagnostics.optInt("status"));
                if (!TextUtils.isEmpty(diagnostics.optString("body"))) {
                    activity.appendDebugLine("Session diag body=" + truncate(diagnostics.optString("body")));
                }
            } catch (Exception exception) {
                activity.appendDebugLine("Session diag error=" + truncate(exception.getMessage()));
            }
        });
    }

    /**
     * Checks run in this order: the enabled flag, then the host and the cooldown for non-forced
     * calls only, then the in-progress claim. Only after all of them is the job submitted.
     */
    private void startSync(String reason, boolean forceSync, String currentUrl, long flowStartedAt) {
        // The toggle-on exemption lets that reason pass the flag check. Derived reasons such as
        // toggle-on-retry still need the flag to be set.
        if (!isPushEnabled() && !"toggle-on".equals(reason)) {
            Log.d(TAG, "Skipping sync because push is disabled. reason=" + reason);
            activity.appendDebugLine("Push skip: disabled +" + elapsedMs(flowStartedAt) + "ms");
            dispatchEvent("state", "push-disabled", buildStatePayload());
            return;
        }

        if (!forceSync) {
            if (!isAppHostUrl(currentUrl)) {
                Log.d(TAG, "Skipping auto sync because current URL is outside app host. url=" + currentUrl);
                activity.appendDebugLine("Push skip: outside host +" + elapsedMs(flowStartedAt) + "ms");
                return;
            }

            long lastSyncedAt = preferences.getLong(PREF_LAST_SYNC_AT, 0L);
            long now = System.currentTimeMillis();
            if ((now - lastSyncedAt) < AUTO_SYNC_COOLDOWN_MS) {
                Log.d(TAG, "Skipping auto sync because cooldown is active. reason=" + reason);
                activity.appendDebugLine("Push skip: cooldown +" + elapsedMs(flowStartedAt) + "ms");
                return;
            }
        }

        // compareAndSet lets exactly one caller start a sync. A forced loser is parked in
        // pendingSyncRequest, and a non-forced loser is simply dropped.
        if (!syncInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "Skipping sync because another sync is already in progress. reason=" + reason);
            activity.appendDebugLine("Push skip: in progress +" + elapsedMs(flowStartedAt) + "ms");
            if (forceSync) {
                // The queued request gets a fresh start time, so the retry's logged timings count
                // from when it was queued.
                pendingSyncRequest.set(new PendingSyncRequest(reason, currentUrl, SystemClock.elapsedRealtime()));
                activity.appendDebugLine("Push queued after in-progress +" + elapsedMs(flowStartedAt) + "ms");
            }
            return;
        }

        // Stored when the sync starts, not when it ends, and for forced syncs too. An auto sync
        // within five seconds of any sync start is therefore skipped.
        preferences.edit().putLong(PREF_LAST_SYNC_AT, System.currentTimeMillis()).apply();

        executor.execute(() -> {
            try {
                Log.i(TAG, "Starting push token sync. reason=" + reason + ", url=" + currentUrl);
                activity.appendDebugLine("Push start: " + reason + " +" + elapsedMs(flowStartedAt) + "ms");
                String token = getCachedOrFetchToken(flowStartedAt);

                if (token == null || token.isEmpty()) {
                    throw new IllegalStateException("FCM token was empty.");
                }

                String maskedToken = redactToken(token);
                Log.i(TAG, "FCM token acquired. tokenPrefix=" + maskedToken);
                activity.appendDebugLine("FCM ok: " + maskedToken + " +" + elapsedMs(flowStartedAt) + "ms");

                JSONObject payload = buildRegistrationPayload(token);
                JSONObject postResult = executePostViaWebView(PUSH_TOKENS_ENDPOINT, payload, flowStartedAt);
                if (postResult.optBoolean("csrfOk", false)) {
                    Log.i(TAG, "CSRF token acquired successfully.");
                    activity.appendDebugLine("CSRF ok +" + elapsedMs(flowStartedAt) + "ms");
                }
                int status = postResult.getInt("status");
                Log.i(TAG, "Push token registration response received. status=" + status);
                activity.appendDebugLine("POST status=" + status + " +" + elapsedMs(flowStartedAt) + "ms");

                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(
                            "Push token registration failed with HTTP " + status + ", body=" + truncate(postResult.optString("body"))
                    );
                }

                // The token is cached only after a 2xx registration, and later flows reuse it
                // instead of asking Firebase.
                preferences.edit().putString(PREF_LAST_TOKEN, token).apply();
                activity.appendDebugLine("Push register success +" + elapsedMs(flowStartedAt) + "ms");
                // Only these two reasons answer a pending toggle. For example, toggle-on-follow-up
                // succeeds without sending toggle-applied.
                if ("toggle-on".equals(reason) || "toggle-on-retry".equals(reason)) {
                    dispatchEvent("toggle-applied", "enabled", buildTogglePayload(true, false));
                }
                dispatchEvent("registered", null, payload);
            } catch (Exception exception) {
                Log.e(TAG, "Push token sync failed. reason=" + reason, exception);
                activity.appendDebugLine("Push error +" + elapsedMs(flowStartedAt) + "ms: " + truncate(exception.getMessage()));
                if ("toggle-on".equals(reason) || "toggle-on-retry".equals(reason)) {
                    dispatchEvent("toggle-applied", "enable-error", buildTogglePayload(true, false));
                }
                dispatchEvent("register-error", exception.getMessage(), null);
            } finally {
                // The flag is cleared before the flush, so the startSync that
                // flushPendingSyncRequest calls can claim it.
                syncInProgress.set(false);
                flushPendingSyncRequest();
            }
        });
    }

    /**
     * Called from the finished job's finally block. The retry reason gets a -retry suffix, so a
     * queued toggle-on runs as toggle-on-retry and still reports toggle-applied. A retry that is
     * queued again becomes toggle-on-retry-retry, which does not report it.
     */
    private void flushPendingSyncRequest() {
        PendingSyncRequest request = pendingSyncRequest.getAndSet(null);
        if (request == null) {
            return;
        }

        activity.appendDebugLine("Push retry queued reason=" + request.reason);
        startSync(request.reason + "-retry", true, request.currentUrl, request.flowStartedAt);
    }

    private void scheduleToggleOnFollowUp() {
        // postDelayed is reached through the UI thread, so the delayed check runs there. That is
        // why webView.getUrl is called directly here instead of through getCurrentUrl.
        activity.runOnUiThread(() -> webView.postDelayed(() -> {
            if (!isPushEnabled()) {
                return;
            }

            activity.appendDebugLine("Push follow-up retry after toggle-on");
            startSync("toggle-on-follow-up", true, webView.getUrl(), SystemClock.elapsedRealtime());
        }, TOGGLE_ON_RETRY_DELAY_MS));
    }

    /**
     * Reading the version name can throw if the package lookup fails, which fails the whole sync.
     */
    private JSONObject buildRegistrationPayload(String token) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("provider", "fcm");
        payload.put("platform", "android");
        payload.put("deviceToken", token);
        // deviceUuid is the ANDROID_ID secure setting, which Settings.Secure.getString reads
        // through the activity's content resolver.
        payload.put(
                "deviceUuid",
                Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
        );
        payload.put("appPackage", activity.getPackageName());
        payload.put("deviceName", Build.MODEL);
        payload.put("appVersion", getAppVersion());
        return payload;
    }

    /**
     * A subset of the registration payload without app and model details, used both for the server
     * call and for getPushDeactivationData.
     */
    private JSONObject buildDeactivationPayload(String token) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("provider", "fcm");
        payload.put("platform", "android");
        payload.put("deviceToken", token);
        payload.put(
                "deviceUuid",
                Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
        );
        return payload;
    }

    private String getAppVersion() throws Exception {
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return packageInfo.versionName;
    }

    /**
     * Runs a fetch script inside the page, so the request carries the WebView's cookies and
     * origin. It returns the script's JSON, with status, body, stage, csrfOk and cookie details.
     * It throws only for a CSRF 302 or a script exception, and leaves other status checks to the
     * caller.
     */
    private JSONObject executePostViaWebView(String endpointPath, JSONObject payload, long flowStartedAt) throws Exception {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. For example, a'b becomes a\'b inside the single-quoted JS literal.
        String escapedPayload = payload.toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'");

        activity.appendDebugLine("CSRF start +" + elapsedMs(flowStartedAt) + "ms");
        activity.appendDebugLine("POST start " + endpointPath + " +" + elapsedMs(flowStartedAt) + "ms");
        // The script first GETs the CSRF endpoint. If that response is not ok, it returns with
        // stage csrf and that status. Otherwise it reads csrfToken from the JSON body and sends it
        // as X-CSRF-Token on the POST. Any thrown error becomes status 0 with stage exception.
        String javascript =
                "(async function() {" +
                        "try {" +
                        "const csrfResponse = await fetch('" + CSRF_ENDPOINT + "', {" +
                        "method:'GET'," +
                        "credentials:'include'," +
                        "redirect:'manual'," +
                        "headers:{'Accept':'application/json','X-Requested-With':'XMLHttpRequest'}" +
                        "});" +
                        "const csrfBody = await csrfResponse.text();" +
                        "const cookieValue = (() => { try { return document.cookie || ''; } catch (error) { return 'COOKIE_ACCESS_ERROR:' + String(error); } })();" +
                        "const currentLocation = (() => { try { return window.location.href || ''; } catch (error) { return 'LOCATION_ACCESS_ERROR:' + String(error); } })();" +
                        "if (!csrfResponse.ok) {" +
                        "return JSON.stringify({" +
                        "status: csrfResponse.status," +
                        "body: csrfBody," +
                        "location: csrfResponse.redirected ? csrfResponse.url : null," +
                        "pageLocation: currentLocation," +
                        "cookieReadable: cookieValue !== null," +
                        "cookieLength: cookieValue.length," +
                        "cookiePreview: cookieValue.slice(0, 120)," +
                        "csrfOk: false," +
                        "stage: 'csrf'" +
                        "});" +
                        "}" +
                        "const csrfJson = JSON.parse(csrfBody);" +
                        "const postResponse = await fetch('" + endpointPath + "', {" +
                        "method:'POST'," +
                        "credentials:'include'," +
                        "redirect:'manual'," +
                        "headers:{" +
                        "'Accept':'application/json'," +
                        "'Content-Type':'application/json; charset=UTF-8'," +
                        "'X-Requested-With':'XMLHttpRequest'," +
                        "'X-CSRF-Token': csrfJson.csrfToken" +
                        "}," +
                        "body: '" + escapedPayload + "'" +
                        "});" +
                        "const postBody = await postResponse.text();" +
                        "return JSON.stringify({" +
                        "status: postResponse.status," +
                        "body: postBody," +
                        "pageLocation: currentLocation," +
                        "cookieReadable: cookieValue !== null," +
                        "cookieLength: cookieValue.length," +
                        "cookiePreview: cookieValue.slice(0, 120)," +
                        "csrfOk: true," +
                        "stage: 'post'" +
                        "});" +
                        "} catch (error) {" +
                        "return JSON.stringify({status: 0,body: String(error),csrfOk: false,stage: 'exception'});" +
                        "}" +
                        "})()";

        String rawResult = evaluateJavascriptSync(javascript);
        // nextValue accepts either JSON object text or a quoted string holding it. Its toString
        // gives the object text in both cases, ready for new JSONObject.
        Object parsed = new JSONTokener(rawResult).nextValue();
        String jsonText = parsed == null ? "{}" : parsed.toString();
        JSONObject result = new JSONObject(jsonText);
        activity.appendDebugLine("Web location=" + result.optString("pageLocation"));
        activity.appendDebugLine("document.cookie len=" + result.optInt("cookieLength")
                + " preview=" + truncate(result.optString("cookiePreview")));

        // Only a 302 at the CSRF stage fails here. Other CSRF statuses return with that status,
        // and the caller's 2xx check rejects them.
        if ("csrf".equals(result.optString("stage")) && result.optInt("status") == 302) {
            throw new IllegalStateException(
                    "Failed to fetch CSRF token with HTTP 302, location=" + result.optString("location")
                            + ", body=" + truncate(result.optString("body"))
            );
        }
        if ("exception".equals(result.optString("stage"))) {
            throw new IllegalStateException("WebView fetch failed: " + result.optString("body"));
        }
        return result;
    }

    /**
     * Tasks.await blocks the calling thread and throws on the main thread. Both callers are off
     * it: the executor jobs and the bridge methods called from page scripts.
     */
    private String getCachedOrFetchToken(long flowStartedAt) throws Exception {
        String cachedToken = preferences.getString(PREF_LAST_TOKEN, null);
        if (!TextUtils.isEmpty(cachedToken)) {
            activity.appendDebugLine("FCM cache hit +" + elapsedMs(flowStartedAt) + "ms");
            return cachedToken;
        }

        activity.appendDebugLine("FCM fetch start +" + elapsedMs(flowStartedAt) + "ms");
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
        activity.appendDebugLine("FCM fetch end +" + elapsedMs(flowStartedAt) + "ms");
        return token;
    }

    /**
     * Reads the cookie and location before the CSRF fetch, so they are reported even when the
     * fetch fails. The catch branch returns zeroed fields so the caller's optString and optInt
     * calls still find every key.
     */
    private JSONObject executeSessionDiagnostics() throws Exception {
        String javascript =
                "(async function() {" +
                        "try {" +
                        "const cookieValue = (() => { try { return document.cookie || ''; } catch (error) { return 'COOKIE_ACCESS_ERROR:' + String(error); } })();" +
                        "const currentLocation = (() => { try { return window.location.href || ''; } catch (error) { return 'LOCATION_ACCESS_ERROR:' + String(error); } })();" +
                        "const csrfResponse = await fetch('" + CSRF_ENDPOINT + "', {" +
                        "method:'GET'," +
                        "credentials:'include'," +
                        "redirect:'manual'," +
                        "headers:{'Accept':'application/json','X-Requested-With':'XMLHttpRequest'}" +
                        "});" +
                        "const csrfBody = await csrfResponse.text();" +
                        "return JSON.stringify({" +
                        "status: csrfResponse.status," +
                        "body: csrfBody," +
                        "pageLocation: currentLocation," +
                        "cookieLength: cookieValue.length," +
                        "cookiePreview: cookieValue.slice(0, 120)" +
                        "});" +
                        "} catch (error) {" +
                        "return JSON.stringify({status: 0,body: String(error),pageLocation: '',cookieLength: 0,cookiePreview: ''});" +
                        "}" +
                        "})()";

        String rawResult = evaluateJavascriptSync(javascript);
        Object parsed = new JSONTokener(rawResult).nextValue();
        String jsonText = parsed == null ? "{}" : parsed.toString();
        return new JSONObject(jsonText);
    }

    /**
     * Blocks the calling thread for up to 15 s. It returns the text onJavascriptResult received,
     * or the initial "null" text if the latch was released by an error path. An exception thrown
     * while starting the script on the UI thread is rethrown here.
     */
    private String evaluateJavascriptSync(String javascript) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> resultRef = new AtomicReference<>("null");
        AtomicReference<Exception> errorRef = new AtomicReference<>(null);
        // evaluateJavascript hands back the async function's Promise, not its result, so the
        // script hands the result to onJavascriptResult once it resolves.
        pendingJavascriptResult.set(result -> {
            resultRef.set(result);
            latch.countDown();
        });

        activity.runOnUiThread(() -> {
            try {
                webView.evaluateJavascript(
                        javascript + ".then(function(result) { MegatecNativePush.onJavascriptResult(result); })",
                        null
                );
            } catch (Exception exception) {
                errorRef.set(exception);
                latch.countDown();
            }
        });

        // After a timeout the callback stays in pendingJavascriptResult until the next call
        // replaces it, so a late result only releases this abandoned latch.
        if (!latch.await(15, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Timed out waiting for WebView javascript result.");
        }

        if (errorRef.get() != null) {
            throw errorRef.get();
        }

        return resultRef.get();
    }

    // The WebView may only be called on the UI thread, and page scripts call the bridge on another.
    private String getCurrentUrl() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> urlRef = new AtomicReference<>(null);
        activity.runOnUiThread(() -> {
            urlRef.set(webView.getUrl());
            latch.countDown();
        });
        try {
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        return urlRef.get();
    }

    private boolean isAppHostUrl(String currentUrl) {
        // A plain prefix match, and a null URL is outside the host.
        return currentUrl != null && currentUrl.startsWith(APP_WEB_URL);
    }

    private boolean isPushEnabled() {
        // Defaults to true, so push counts as enabled until the page turns it off.
        return preferences.getBoolean(PREF_PUSH_ENABLED, true);
    }

    private void setPushEnabled(boolean enabled) {
        preferences.edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }

    /**
     * Only a JSON object with "enabled": true enables push. For example, the bare text true makes
     * new JSONObject throw, which returns false, and so does an empty or missing value.
     */
    private boolean parseEnabledFlag(String rawValue) {
        try {
            if (TextUtils.isEmpty(rawValue)) {
                return false;
            }

            JSONObject payload = new JSONObject(rawValue);
            return payload.optBoolean("enabled", false);
        } catch (Exception exception) {
            Log.w(TAG, "Failed to parse toggle payload. payload=" + rawValue, exception);
            return false;
        }
    }

    private JSONObject buildStatePayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("enabled", isPushEnabled());
        } catch (Exception ignored) {
        }
        return payload;
    }

    private JSONObject buildTogglePayload(boolean enabled, boolean pending) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("enabled", enabled);
            payload.put("pending", pending);
        } catch (Exception ignored) {
        }
        return payload;
    }

    private long elapsedMs(long startedAt) {
        // Clamped at zero, so a start time later than now never yields a negative duration.
        return Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
    }

    private String redactToken(String token) {
        // Keeps at most the first 12 characters. A 5-character token "abcde" logs as "abcde...".
        return token.substring(0, Math.min(12, token.length())) + "...";
    }

    /**
     * Null becomes an empty string, and text over 240 characters is cut. For example, a
     * 300-character body logs as its first 240 characters plus "...".
     */
    private String truncate(String value) {
        if (value == null) {
            return "";
        }

        if (value.length() <= 240) {
            return value;
        }

        return value.substring(0, 240) + "...";
    }

    /**
     * The detail object is inserted as JSON text, which is also a valid JS object literal. Null
     * message or payload values become JSON null, so the type, message and payload keys are always
     * present. The script is posted to the UI thread, and failures are ignored.
     */
    private void dispatchEvent(String type, String message, JSONObject payload) {
        activity.runOnUiThread(() -> {
            try {
                JSONObject eventDetail = new JSONObject();
                eventDetail.put("type", type);
                eventDetail.put("message", message == null ? JSONObject.NULL : message);
                eventDetail.put("payload", payload == null ? JSONObject.NULL : payload);

                String script =
                        "window.dispatchEvent(new CustomEvent('" + EVENT_NAME + "', { detail: " + eventDetail.toString() + " }));";
                webView.evaluateJavascript(script, null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Immutable record of one forced sync that arrived while another was running, replayed by
     * flushPendingSyncRequest.
     */
    private static final class PendingSyncRequest {
        private final String reason;
        private final String currentUrl;
        private final long flowStartedAt;

        private PendingSyncRequest(String reason, String currentUrl, long flowStartedAt) {
            this.reason = reason;
            this.currentUrl = currentUrl;
            this.flowStartedAt = flowStartedAt;
        }
    }
}
