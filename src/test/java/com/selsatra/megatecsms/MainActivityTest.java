/*
 * Drives MainActivity under Robolectric through AppHost, with ScriptRecorder shadowing the
 * WebView. It checks the WebView settings and bridge registration at start, the loading overlay,
 * cookie persistence across restarts, the app's own back history with its tab fallback, and how
 * system-bar insets are applied. Page loads are simulated by finishPage, which calls
 * onPageFinished directly, and timed behaviour is stepped with advance on the main looper.
 */
package com.selsatra.megatecsms;

import static com.selsatra.megatecsms.AppHost.PORTAL;
import static com.selsatra.megatecsms.AppHost.advance;
import static com.selsatra.megatecsms.AppHost.finishPage;
import static com.selsatra.megatecsms.AppHost.lastLoadedUrl;
import static com.selsatra.megatecsms.AppHost.start;
import static com.selsatra.megatecsms.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ScriptRecorder.class)
public class MainActivityTest {

    /**
     * Reads the preference file MainActivity uses for saved cookies and the last remote URL; the
     * file and key names here must match the ones the activity writes.
     */
    private static SharedPreferences sessionPreferences() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("megatec_webview_cookies", Context.MODE_PRIVATE);
    }

    private static View overlay(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the content frame's last child as the loading overlay, which assumes the overlay
        // is added on top of the WebView.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsThePortal() {
        MainActivity activity = start().get();
        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();

        assertEquals(PORTAL, lastLoadedUrl(activity));
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(Color.parseColor("#F5F1E8"), shadowOf(webView).getBackgroundColor());
        Object bridge = shadowOf(webView).getJavascriptInterface("MegatecNativePush");
        assertTrue(bridge instanceof PushWebAppBridge);
        // The same object is registered under both JavaScript names, so a page using either name
        // reaches one bridge.
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("MegatecApp"));
        assertNotNull(activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(MegatecFirebaseMessagingService.CHANNEL_ID));
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        // Only the first entry of the last permission request is checked, so the notification
        // permission must come first in that request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void loadingOverlayFadesOutOnceAnAppHostPageFinished() {
        // The activity is only created, not started, so the page finish below follows the
        // overlay's appearance at once.
        MainActivity activity = AppHost.create().get();
        View overlay = overlay(activity);
        // Walks overlay, LinearLayout, FrameLayout and ImageView through child index 0 each time;
        // any change to the overlay's view tree breaks this chain of casts.
        ImageView icon = (ImageView) ((FrameLayout) ((LinearLayout) ((ViewGroup) overlay).getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(R.mipmap.ic_launcher_foreground, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The page finishes as soon as the overlay shows: it stays up for 350 ms, then fades.
        finishPage(activity, PORTAL + "/home");
        // At 340 ms the 350 ms hold has not ended. The next 400 ms brings the total to 740 ms,
        // which covers the rest of the hold and the fade, after which the overlay is GONE.
        advance(340L);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        advance(400L);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void loadingOverlayStaysForAPageOfAnotherHost() {
        MainActivity activity = start().get();

        // A page finishing on another host never starts the fade, even after a full second.
        finishPage(activity, "https://login.other.example/");
        advance(1000L);

        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
    }

    @Test
    public void sessionIsSavedAndRestoredOnTheNextStart() {
        CookieManager cookies = CookieManager.getInstance();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        // Finishing an app-host page saves both the cookie string and the full URL including its
        // query.
        cookies.setCookie(PORTAL, "sid=first");
        finishPage(activity, PORTAL + "/home?tab=sms");
        assertEquals("sid=first", sessionPreferences().getString("app_host_cookies", null));
        assertEquals(PORTAL + "/home?tab=sms", sessionPreferences().getString("last_remote_url", null));

        cookies.setCookie(PORTAL, "sid=second");
        // No page finishes here, yet the new cookie is saved within 3 seconds, so saving also
        // happens without a page event.
        advance(3000L);
        assertEquals("sid=second", sessionPreferences().getString("app_host_cookies", null));

        cookies.setCookie(PORTAL, "sid=third");
        // Destroying saves once more and picks up the cookie set after the last save.
        controller.pause().stop().destroy();
        assertEquals("sid=third", sessionPreferences().getString("app_host_cookies", null));

        // Emptying the live cookie store means the cookie seen after the next start can only have
        // come from the saved preferences.
        cookies.removeAllCookies(null);
        start();
        assertEquals("sid=third", cookies.getCookie(PORTAL));
    }

    @Test
    public void cookiesClearedByALogoutAreNotRestoredOnTheNextStart() {
        // commit writes synchronously, so the old cookie is stored before the activity starts.
        sessionPreferences().edit().putString("app_host_cookies", "sid=old").commit();
        ActivityController<MainActivity> controller = start();

        // A logout is played as an emptied cookie store followed by an app-host page finishing;
        // that finish saves the empty state over sid=old.
        CookieManager.getInstance().removeAllCookies(null);
        finishPage(controller.get(), PORTAL + "/login");
        controller.pause().stop().destroy();
        start();

        assertNull(CookieManager.getInstance().getCookie(PORTAL));
    }

    @Test
    public void backGoesThroughHistoryThenWebViewThenFinishes() {
        MainActivity activity = start().get();
        finishPage(activity, PORTAL);
        finishPage(activity, PORTAL + "/ip-rules");

        // The app's own history is used first: back from /ip-rules loads the previous app-host
        // page instead of calling goBack.
        activity.onBackPressed();
        assertEquals(PORTAL, lastLoadedUrl(activity));

        // Back on another host uses the WebView's history while canGoBack is true, and finishes
        // the activity once it is false.
        finishPage(activity, "https://pay.other.example/checkout");
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFallbackMapsEachPageToItsTab() {
        MainActivity activity = start().get();
        // Each pair is a page and the tab URL that back should load; null means there is no
        // fallback and back finishes the activity. A credential edit page maps to the account tab
        // only with a numeric id, so /device-credentials/abc/edit falls to the home tab like any
        // unknown page.
        String[][] cases = {
            {"/home?tab=sms", "/home?tab=home"},
            {"/home", null},
            {"/device-credentials/new", "/home?tab=account"},
            {"/device-credentials/12/edit", "/home?tab=account"},
            {"/device-credentials/abc/edit", "/home?tab=home"},
            {"/ip-rules", "/home?tab=account"},
            {"/privacy", "/home?tab=settings"},
            {"/reports/monthly", "/home?tab=home"},
        };
        for (String[] fallback : cases) {
            // Loaded without finishing, so the app's history stays empty.
            webView(activity).loadUrl(PORTAL + fallback[0]);
            activity.onBackPressed();
            // With no fallback nothing new is loaded, so the last URL is still the page itself.
            String expected = fallback[1] == null ? PORTAL + fallback[0] : PORTAL + fallback[1];
            assertEquals(fallback[0], expected, lastLoadedUrl(activity));
            assertEquals(fallback[0], fallback[1] == null, activity.isFinishing());
            if (activity.isFinishing()) {
                // A finishing activity is replaced so the remaining cases run on a live one.
                activity = start().get();
            }
        }
    }

    @Test
    public void historyDropsFragmentsAndRepeatsAndKeepsFifty() {
        MainActivity activity = start().get();
        finishPage(activity, PORTAL);
        // The #top fragment is stripped and the next identical URL is not added again, so these
        // four finishes leave three entries.
        finishPage(activity, PORTAL + "/home?tab=sms#top");
        finishPage(activity, PORTAL + "/home?tab=sms");
        finishPage(activity, PORTAL + "/ip-rules");

        activity.onBackPressed();
        assertEquals(PORTAL + "/home?tab=sms", lastLoadedUrl(activity));
        activity.onBackPressed();
        assertEquals(PORTAL, lastLoadedUrl(activity));

        // The earlier backs leave PORTAL as the only entry; 55 more pages make 56, and the cap of
        // 50 keeps only notes/5 through notes/54.
        for (int page = 0; page < 55; page++) {
            finishPage(activity, PORTAL + "/notes/" + page);
        }
        // Each back from notes/54 loads the previous page, down to notes/5, the oldest entry kept.
        for (int page = 53; page >= 5; page--) {
            activity.onBackPressed();
            assertEquals(PORTAL + "/notes/" + page, lastLoadedUrl(activity));
        }
        // The oldest entries were dropped: the tab fallback takes over.
        activity.onBackPressed();
        assertEquals(PORTAL + "/home?tab=home", lastLoadedUrl(activity));
    }

    @Test
    public void historyIsSeededFromTheLastSavedUrl() {
        // The saved URL seeds the history with its fragment dropped, so back loads /ip-rules
        // without #rules.
        sessionPreferences().edit().putString("last_remote_url", PORTAL + "/ip-rules#rules").commit();
        MainActivity activity = start().get();
        finishPage(activity, PORTAL);

        activity.onBackPressed();

        assertEquals(PORTAL + "/ip-rules", lastLoadedUrl(activity));
    }

    @Test
    public void insetsBecomeMarginsWithoutPadding() {
        MainActivity activity = start().get();
        WebView webView = webView(activity);
        // A distinct value on each side (left 12, top 40, right 16, bottom 60) makes any swapped
        // side fail an assertion.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(12, 40, 16, 60))
            .build();

        ViewCompat.dispatchApplyWindowInsets(webView, insets);

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(40, margins.topMargin);
        assertEquals(60, margins.bottomMargin);
        assertEquals(12, margins.leftMargin);
        assertEquals(16, margins.rightMargin);
        // Zero padding on every side shows that the insets are applied only as margins.
        assertEquals(0, webView.getPaddingLeft());
        assertEquals(0, webView.getPaddingTop());
        assertEquals(0, webView.getPaddingRight());
        assertEquals(0, webView.getPaddingBottom());
    }
}
