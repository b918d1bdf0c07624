/*
 * Exercises PushWebAppBridge the way a page would, through MainActivity's WebView under
 * Robolectric. A bridge call sends a fetch script to the page, AppHost.answer plays the page's
 * JSON reply back through onJavascriptResult, and the test then waits for the
 * 'megatec-native-push' event script the bridge dispatches. The tests cover registration and
 * deactivation, resume and page-finish syncs with their cooldown, host check and debounce, queuing
 * of overlapping syncs, the enable toggle and its stored state, and the JSON query methods. The
 * bridge's scripts arrive asynchronously, so the tests poll the main looper instead of asserting
 * right after a call.
 */
package com.selsatra.megatecsms;

import static com.selsatra.megatecsms.AppHost.DEACTIVATE_FETCH;
import static com.selsatra.megatecsms.AppHost.PORTAL;
import static com.selsatra.megatecsms.AppHost.REGISTER_FETCH;
import static com.selsatra.megatecsms.AppHost.advance;
import static com.selsatra.megatecsms.AppHost.answer;
import static com.selsatra.megatecsms.AppHost.awaitEvent;
import static com.selsatra.megatecsms.AppHost.awaitLog;
import static com.selsatra.megatecsms.AppHost.awaitScript;
import static com.selsatra.megatecsms.AppHost.bridge;
import static com.selsatra.megatecsms.AppHost.finishPage;
import static com.selsatra.megatecsms.AppHost.logged;
import static com.selsatra.megatecsms.AppHost.postResult;
import static com.selsatra.megatecsms.AppHost.scripts;
import static com.selsatra.megatecsms.AppHost.start;
import static com.selsatra.megatecsms.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ScriptRecorder.class)
public class PushWebAppBridgeTest {

    /**
     * The bridge's own preference file, where the last registered token is cached.
     */
    private static SharedPreferences pushPreferences(MainActivity activity) {
        return activity.getSharedPreferences(PushWebAppBridge.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String firebaseToken() {
        // The token the bridge is expected to send; getResult does not wait, so the token task
        // must already be complete here.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    private static long count(MainActivity activity, String marker) {
        // scripts() idles the main looper first, so every script posted by then is counted.
        return scripts(activity).stream().filter(script -> script.contains(marker)).count();
    }

    /** Page scripts call the bridge on the WebView's own thread, while the main looper runs. */
    private static String offMainThread(Callable<String> call) throws Exception {
        // The main looper keeps idling while the other thread runs, so any work the bridge posts
        // to the main thread can go ahead before the call returns.
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            AppHost.idle();
            Thread.sleep(5L);
        }
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void syncPushTokenRegistersTheFirebaseTokenAndCachesIt() throws Exception {
        MainActivity activity = start().get();
        String token = firebaseToken();

        // Called off the main thread, as a page script would call it; ScriptRecorder's getUrl
        // throws there, so touching the WebView directly from this thread would fail.
        offMainThread(() -> {
            bridge(activity).syncPushToken();
            return null;
        });
        // A 201 reply to the script that carried the registration fetch completes the sync.
        String script = answer(activity, REGISTER_FETCH, postResult(201));

        // The registration script fetches a CSRF token before posting the device token as JSON.
        assertTrue(script.contains("fetch('/api/csrf-token'"));
        assertTrue(script.contains("\"deviceToken\":\"" + token + "\""));
        assertTrue(awaitEvent(activity, "registered").contains(token));
        // The token is cached only after the registration succeeds.
        assertEquals(token, pushPreferences(activity).getString(PushWebAppBridge.PREF_LAST_TOKEN, null));
    }

    @Test
    public void resumeAutoSyncRegistersOnTheAppHostOutsideTheCooldown() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        // start() resumes the activity, and the sync that resume triggers has its fetch script out
        // within 1500 ms.
        advance(1500L);
        answer(activity, REGISTER_FETCH, postResult(201));
        awaitEvent(activity, "registered");

        // A second resume right after a registration falls inside the cooldown and is skipped with
        // a log line.
        controller.pause().resume();
        advance(1500L);
        assertTrue(logged("Push skip: cooldown"));

        controller.pause();
        // loadUrl without a finish still changes the WebView's URL, so the next resume sees a page
        // outside the app host and skips too; only the first fetch was ever sent.
        webView(activity).loadUrl("https://login.other.example/");
        controller.resume();
        advance(1500L);
        assertTrue(logged("Push skip: outside host"));
        assertEquals(1, count(activity, REGISTER_FETCH));
    }

    @Test
    public void pageFinishSyncIsDebouncedToTheLastAppHostPage() throws Exception {
        MainActivity activity = start().get();

        // Three finishes in a row, the first on another host, yield one sync for the last app-host
        // page: nothing at 1199 ms, and the fetch at 1200 ms after the last finish.
        finishPage(activity, "https://login.other.example/");
        finishPage(activity, PORTAL + "/home");
        finishPage(activity, PORTAL + "/ip-rules");
        advance(1199L);
        assertEquals(0, count(activity, REGISTER_FETCH));
        advance(1L);
        answer(activity, REGISTER_FETCH, postResult(201));
        awaitEvent(activity, "registered");

        assertTrue(ShadowLog.getLogsForTag("MegatecPush").stream()
            .anyMatch(log -> log.msg.endsWith("reason=page-finished, url=" + PORTAL + "/ip-rules")));
        // The earlier finishes were replaced rather than queued behind a running sync.
        assertFalse(logged("Push queued after in-progress"));
    }

    @Test
    public void syncWhileOneRunsIsQueuedAndRetried() throws Exception {
        MainActivity activity = start().get();
        PushWebAppBridge bridge = bridge(activity);

        // The second call arrives while the first sync waits for its answer, so it is queued and
        // runs once the first is answered, which gives two registration fetches.
        bridge.syncPushToken();
        bridge.syncPushToken();
        answer(activity, REGISTER_FETCH, postResult(201));
        awaitEvent(activity, "registered");
        answer(activity, REGISTER_FETCH, postResult(201));
        awaitEvent(activity, "registered");

        assertTrue(logged("Push retry queued reason=js-bridge"));
    }

    @Test
    public void failedRequestsDispatchErrorEvents() throws Exception {
        MainActivity activity = start().get();
        PushWebAppBridge bridge = bridge(activity);
        // Each reply fails at a different stage: the POST returns 500, the CSRF request is
        // redirected to login with a 302, and the fetch itself throws. Each must surface as a
        // register-error naming that failure.
        String[][] failures = {
            {postResult(500), "registration failed with HTTP 500"},
            {"{\"status\":302,\"body\":\"\",\"stage\":\"csrf\",\"location\":\"" + PORTAL + "/login\"}",
                "CSRF token with HTTP 302"},
            {"{\"status\":0,\"body\":\"TypeError: Failed to fetch\",\"stage\":\"exception\"}",
                "WebView fetch failed: TypeError: Failed to fetch"},
        };
        for (String[] failure : failures) {
            bridge.syncPushToken();
            answer(activity, REGISTER_FETCH, failure[0]);
            String event = awaitEvent(activity, "register-error");
            assertTrue(event, event.contains(failure[1]));
        }
        // None of the failed registrations caches a token.
        assertNull(pushPreferences(activity).getString(PushWebAppBridge.PREF_LAST_TOKEN, null));

        // A deactivation failure has its own event type, deactivate-error.
        bridge.deactivatePushToken();
        answer(activity, DEACTIVATE_FETCH, postResult(500));
        assertTrue(awaitEvent(activity, "deactivate-error").contains("deactivation failed with HTTP 500"));
    }

    @Test
    public void deactivatePushTokenPostsTheCachedToken() throws Exception {
        MainActivity activity = start().get();
        // With a token already cached, deactivation posts that cached token.
        pushPreferences(activity).edit().putString(PushWebAppBridge.PREF_LAST_TOKEN, "cached-token").commit();

        bridge(activity).deactivatePushToken();
        String script = answer(activity, DEACTIVATE_FETCH, postResult(200));

        assertTrue(script.contains("\"deviceToken\":\"cached-token\""));
        assertTrue(awaitEvent(activity, "deactivated").contains("cached-token"));
    }

    @Test
    public void toggleSwitchesPushOffAndBackOn() throws Exception {
        MainActivity activity = start().get();
        PushWebAppBridge bridge = bridge(activity);

        offMainThread(() -> {
            bridge.togglePushNotifications("{\"enabled\":false}");
            return null;
        });
        // The state is already off before the deactivation fetch is answered.
        assertEquals("{\"enabled\":false}", bridge.getPushNotificationState());
        assertTrue(awaitEvent(activity, "toggle-pending").contains("\"message\":\"disabling\""));
        // Order on the way off: toggle-pending, then the window flag and a megatec:push-state
        // event, then the deactivation fetch, then toggle-applied and deactivated.
        awaitScript(activity, "window.__megatecPushEnabled=false;window.dispatchEvent(new CustomEvent('megatec:push-state'");
        answer(activity, DEACTIVATE_FETCH, postResult(200));
        assertTrue(awaitEvent(activity, "toggle-applied").contains("\"message\":\"disabled\""));
        awaitEvent(activity, "deactivated");

        // Turning push on follows the same order, with a registration fetch in place of the
        // deactivation.
        bridge.togglePushNotifications("{\"enabled\":true}");
        assertEquals("{\"enabled\":true}", bridge.getPushNotificationState());
        assertTrue(awaitEvent(activity, "toggle-pending").contains("\"message\":\"enabling\""));
        awaitScript(activity, "window.__megatecPushEnabled=true;");
        answer(activity, REGISTER_FETCH, postResult(201));
        assertTrue(awaitEvent(activity, "toggle-applied").contains("\"message\":\"enabled\""));
        awaitEvent(activity, "registered");

        // The follow-up sync one second after enabling.
        advance(1000L);
        // advance(1000) runs the extra sync scheduled one second after enabling, so a second
        // registration fetch follows.
        answer(activity, REGISTER_FETCH, postResult(201));
        awaitEvent(activity, "registered");
    }

    @Test
    public void emptyOrBadTogglePayloadMeansOffAndOffSkipsSyncs() throws Exception {
        MainActivity activity = start().get();
        PushWebAppBridge bridge = bridge(activity);

        // An empty string and truncated JSON both count as off, and each still sends a
        // deactivation.
        for (String payload : new String[]{"", "{\"enabled\":true"}) {
            bridge.togglePushNotifications(payload);
            assertEquals(payload, "{\"enabled\":false}", bridge.getPushNotificationState());
            answer(activity, DEACTIVATE_FETCH, postResult(200));
            awaitEvent(activity, "deactivated");
        }

        // With push off, a sync sends no fetch and reports a state event carrying push-disabled.
        bridge.syncPushToken();
        assertTrue(awaitEvent(activity, "state").contains("\"message\":\"push-disabled\""));
        assertEquals(0, count(activity, REGISTER_FETCH));
    }

    @Test
    public void bridgeQueriesAnswerJson() throws Exception {
        MainActivity activity = start().get();
        PushWebAppBridge bridge = bridge(activity);
        String token = firebaseToken();

        // Push is on when nothing has been stored.
        assertEquals("{\"enabled\":true}", bridge.getPushNotificationState());
        assertEquals("{\"platform\":\"android\",\"provider\":\"fcm\"}", bridge.getBridgeInfo());
        // Called off the main thread, where waiting for the token is allowed; the answer carries
        // the token, the package name and the version name.
        JSONObject registration = new JSONObject(offMainThread(bridge::getPushRegistrationData));
        assertTrue(registration.getBoolean("ok"));
        assertEquals(token, registration.getString("deviceToken"));
        assertEquals("com.selsatra.megatecsms", registration.getString("appPackage"));
        assertEquals("1.0", registration.getString("appVersion"));
        JSONObject deactivation = new JSONObject(offMainThread(bridge::getPushDeactivationData));
        assertTrue(deactivation.getBoolean("ok"));
        assertEquals(token, deactivation.getString("deviceToken"));
        // Deactivation data holds the token but no app version.
        assertFalse(deactivation.has("appVersion"));

        // Tasks.await refuses to block the main thread: the error answer comes back.
        JSONObject error = new JSONObject(bridge.getPushRegistrationData());
        assertFalse(error.getBoolean("ok"));
        assertTrue(error.has("error"));
    }

    @Test
    public void bridgeRefusesPagesOfAnotherHost() throws Exception {
        MainActivity activity = start().get();
        PushWebAppBridge bridge = bridge(activity);
        // Once a page on another host has finished, every bridge call is refused: no fetch is
        // sent, the toggle leaves the state on, and both data queries answer ok=false.
        finishPage(activity, "https://news.other.example/");

        bridge.syncPushToken();
        bridge.deactivatePushToken();
        bridge.togglePushNotifications("{\"enabled\":false}");

        assertEquals("{\"enabled\":true}", bridge.getPushNotificationState());
        assertFalse(new JSONObject(offMainThread(bridge::getPushRegistrationData)).getBoolean("ok"));
        assertFalse(new JSONObject(offMainThread(bridge::getPushDeactivationData)).getBoolean("ok"));
        assertEquals(0, count(activity, "fetch("));
    }

    @Test
    public void sessionDiagnosticsLogsLocationCookieLengthAndCsrfStatus() throws Exception {
        MainActivity activity = start().get();

        bridge(activity).runSessionDiagnostics("manual");
        // The marker is text from the diagnostics script, whose result starts with an empty
        // location and a zero cookie length; the reply supplies a 419 CSRF status, a location and
        // a cookie length of 24.
        answer(activity, "pageLocation: '',cookieLength: 0",
            "{\"status\":419,\"body\":\"\",\"pageLocation\":\"" + PORTAL + "/home\",\"cookieLength\":24}");

        // The test waits for the csrf line, then checks the other two lines at once, so those must
        // be logged no later than it.
        awaitLog("Session diag csrf status=419");
        assertTrue(logged("Session diag [manual] location=" + PORTAL + "/home"));
        assertTrue(logged("Session diag cookie len=24"));
    }
}
