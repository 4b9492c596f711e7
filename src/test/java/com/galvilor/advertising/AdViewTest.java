package com.galvilor.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.mozilla.javascript.Scriptable;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.adserver.AdServerStub;

/** The ad view: the request it sends, the ad it shows, the ad's commands and its clicks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdViewTest.RecordingWebView.class)
public class AdViewTest {
    AdServerStub server;
    Activity activity;
    FrameLayout frame;
    /**
     * Shared with each view's RecordingListener, so assertions see every event any view reported
     * in this test.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * Static because Robolectric creates the shadow itself and the shadow holds no reference to
     * the test. It is cleared in setUp and by each command.
     */
    static final List<String> loaded = new ArrayList<String>();

    /** The host's WebView, writing down every URL a WebView is told to load. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records the URL before delegating, so the shadow's own getLastLoadedUrl keeps
            // working.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** Runs as an app on a supported carrier's network, with a fresh manager. */
    static void onCarrier(String networkOperator) throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator is set before the manager is reset below.
        // noAdIsRequestedOffASupportedCarrier calls this again with another code to run under a
        // different operator.
        shadowOf(telephony).setNetworkOperator(networkOperator);
        Field instance = PsmAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the private static field through reflection so the next getInstance does not
        // return the previous manager.
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // The static list outlives each test, so it is emptied here.
        loaded.clear();
        server = AdServerStub.start();
        onCarrier("310120");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        activity.setContentView(frame);
    }

    /**
     * Each view is added to the frame at 320×50 and reports its events into the shared events
     * list.
     */
    private PsmSimpleAdView adView(String space, String... keywords) {
        PsmSimpleAdView view = new PsmSimpleAdView(activity);
        view.setAdSpaceId(space);
        view.setKeywords(keywords);
        view.setNotification(new RecordingListener(events));
        frame.addView(view, new FrameLayout.LayoutParams(320, 50));
        return view;
    }

    /** Idles the main looper until the condition holds, while the load thread runs. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, pass before giving up. The final idle runs
        // work posted after the condition became true, and the assertion fails with "timed out"
        // otherwise.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Loads an ad into the view and waits until the view shows it. */
    static String load(PsmSimpleAdView view) throws InterruptedException {
        PsmAdManager.getInstance().startLoad(view);
        waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        // Returns the HTML the view passed to loadDataWithBaseURL.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Loads an ad whose page asks for mraid.js, as an MRAID ad does, and finishes loading it. */
    private PsmSimpleAdView mraidAd(String placement) throws InterruptedException {
        PsmSimpleAdView view = adView("20001", "travel");
        // The placement is set before loading, since the load starts right after.
        view.setPlacementType(placement);
        load(view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A non-null response for mraid.js shows the view supplies that script itself.
        assertTrue(client.shouldInterceptRequest(view, "http://localhost/mraid.js") != null);
        // The page-finished callback is called directly, since the shadow WebView does not load
        // pages by itself.
        client.onPageFinished(view, "http://localhost/");
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The ad navigates to a psm:// command; tells whether the view acknowledged it. */
    private static boolean command(PsmSimpleAdView view, String url) {
        // Cleared so only this command's replies are checked.
        loaded.clear();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        shadowOf(Looper.getMainLooper()).idle();
        String name = url.substring("psm://".length()).replaceAll("\\?.*", "");
        return loaded.contains("javascript:psm_mraid_bridge.nativeCallComplete('" + name + "');");
    }

    @Test
    public void theRequestCarriesLocalOverGlobalParamsKeywordsLocationAndTheDefaultSpace() {
        PsmAdManager manager = PsmAdManager.getInstance();
        manager.getCustomParams().put("section", "global");
        manager.getCustomParams().put("lang", "en");
        Location here = new Location("network");
        here.setLatitude(39.8);
        here.setLongitude(-89.6);
        manager.setLocation(here);
        PsmSimpleAdView view = adView("", "sports", "news");
        view.addCustomParameter("section", "local");

        String url = manager.buildUrl(view);
        // An empty space id falls back to 10831, and the request goes to the stub's host and port.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/adserve?n=10831&"));
        // The view's own section=local overrides the manager's global value, which does not appear
        // at all.
        assertTrue(url, url.contains("&section=local") && !url.contains("global"));
        assertTrue(url, url.contains("&lang=en"));
        // Keywords are joined with "|", which is encoded as %7C.
        assertTrue(url, url.contains("&keywords=sports%7Cnews"));
        // The manager's location is appended as lat and long.
        assertTrue(url, url.contains("&lat=39.8&long=-89.6"));
    }

    @Test
    public void theAdReachesTheWebViewWrappedOnlyWhenItHasNoBody() throws Exception {
        String fragment = load(adView("20001", "sports"));
        // An ad fragment without a body is wrapped in a centred body element.
        assertTrue(fragment, fragment.startsWith("<body style='text-align:center; width:"));
        assertTrue(fragment, fragment.contains("Running shoes, 20% off"));

        String page = load(adView("20001", "travel"));
        // A full page is passed through unwrapped.
        assertTrue(page, page.startsWith("<html><head><script src=\"mraid.js\">"));
        // The regex pulls out the keywords parameter of the second request, which names only
        // travel.
        assertEquals("keywords=travel", server.requests.get(1).replaceAll(".*&(keywords=[^&]*).*", "$1"));
        // Accented letters and the euro sign reach the view unchanged.
        assertTrue(load(adView("20001", "news")).contains("<div>Caf\u00e9 cr\u00e8me, 2 \u20ac off</div>"));
    }

    @Test
    public void theAdsResourcesComeThroughTheProxy() throws Exception {
        PsmSimpleAdView view = adView("10831");
        load(view);
        android.webkit.WebResourceResponse image = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, "http://cdn.example/banner.png");
        assertEquals("image/png", image.getMimeType());
        // Reads the first byte of the body served through the proxy.
        assertEquals(0x89, image.getData().read());
        // A resource the server cannot supply yields null, so the WebView is left to handle it.
        assertEquals(null, shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://cdn.example/missing.png"));
    }

    @Test
    public void noAdIsRequestedOffASupportedCarrier() throws Exception {
        // A second operator code replaces the one from setUp. The view reports "muted false" and
        // no request reaches the server.
        onCarrier("310260");
        PsmSimpleAdView view = adView("20001", "sports");
        PsmAdManager.getInstance().startLoad(view);
        waitFor(() -> events.contains("muted false"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void resizeMovesTheViewIntoAnAdDialogAndCloseBringsItBack() throws Exception {
        PsmSimpleAdView view = mraidAd("inline");

        // RESIZE moves the view out of the frame into a showing AdDialog, at the requested width
        // of 300.
        assertTrue(command(view, "psm://RESIZE?width=300&height=250&offsetX=10&offsetY=20&customClosePosition=top-right"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdDialog && dialog.isShowing());
        assertNotSame(frame, view.getParent());
        assertEquals(300, view.getLayoutParams().width);

        command(view, "psm://CLOSE");
        // CLOSE puts the view back into the frame as its only child and dismisses the dialog.
        assertSame(frame, view.getParent());
        assertEquals(1, frame.getChildCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void expandShowsTheInterstitialAndTwoPartLoadsItsUrl() throws Exception {
        PsmSimpleAdView view = mraidAd("inline");

        command(view, "psm://EXPAND?useCustom=false");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PsmInterstitialAdView && dialog.isShowing());
        // After EXPAND the view's root is the interstitial's decor view, so the view itself has
        // moved into the dialog.
        assertSame(dialog.getWindow().getDecorView(), view.getRootView());
        assertTrue(PsmAdManager.getInstance().isFullscreen());
        command(view, "psm://CLOSE");
        assertSame(frame, view.getParent());
        assertFalse(dialog.isShowing());

        // EXPAND with a url opens a second view named EXPAND2PART that loads the decoded address.
        command(view, "psm://EXPAND?url=http%3A%2F%2F127.0.0.1%3A18080%2Fexpanded.html");
        Dialog twoPart = ShadowDialog.getLatestDialog();
        assertTrue(twoPart instanceof PsmInterstitialAdView && twoPart.isShowing());
        PsmSimpleAdView second = findAdView(twoPart.getWindow().getDecorView());
        assertNotSame(view, second);
        assertEquals("EXPAND2PART", second.getAdName());
        assertTrue(loaded.contains("http://127.0.0.1:18080/expanded.html"));
    }

    /**
     * Searches depth-first and returns the first PsmSimpleAdView found, or null when the tree
     * holds none.
     */
    private static PsmSimpleAdView findAdView(View root) {
        if (root instanceof PsmSimpleAdView) {
            return (PsmSimpleAdView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                PsmSimpleAdView found = findAdView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aTwoPartExpandIsClosedByItsCloseButtonAndByBack() throws Exception {
        PsmSimpleAdView view = mraidAd("inline");
        // The first pass closes the two-part ad with its Close button and the second with back.
        // Each time the original view is told setState('default').
        for (int i = 0; i < 2; i++) {
            command(view, "psm://EXPAND?url=http%3A%2F%2F127.0.0.1%3A18080%2Fexpanded.html");
            Dialog twoPart = ShadowDialog.getLatestDialog();
            if (i == 0) {
                findText(twoPart.getWindow().getDecorView(), "Close").performClick();
            } else {
                twoPart.onBackPressed();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(twoPart.isShowing());
            assertEquals("javascript:mraid.setState('default');", shadowOf(view).getLastLoadedUrl());
        }
    }

    /** Runs a script on the ad's page: the view's MRAID code in a JavaScript engine. */
    private static String run(Scriptable page, String script) {
        // Evaluates the script in the Rhino context entered by the caller and converts the result
        // to a JavaScript string. getCurrentContext needs an entered context, which the Rhino test
        // provides.
        return org.mozilla.javascript.Context.toString(
                org.mozilla.javascript.Context.getCurrentContext().evaluateString(page, script, "page", 1, null));
    }

    /** The scripts the view has run since its last command reach the page. */
    private static void tell(Scriptable page) {
        for (String url : new ArrayList<String>(loaded)) {
            // Strips the "javascript:" prefix and runs the rest of each URL the view loaded as a
            // script on the page.
            run(page, url.substring("javascript:".length()));
        }
    }

    /** The page's last call reaches the view, and the view's answer reaches the page. */
    private static void call(Scriptable page, PsmSimpleAdView view) {
        assertTrue(command(view, run(page, "window.location")));
        tell(page);
    }

    @Test
    public void mraidCloseClosesAResizedAdAndHidesItInTheDefaultState() throws Exception {
        PsmSimpleAdView view = mraidAd("inline");
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Scriptable page = js.initStandardObjects();
            // Rhino has no window object, so an empty one is declared before the view's MRAID code
            // runs.
            run(page, "var window = {};" + view.getMRAIDCode());
            tell(page);
            assertEquals("default", run(page, "mraid.getState()"));

            run(page, "mraid.setResizeProperties({width: 300, height: 250}); mraid.resize();");
            call(page, view);
            // resize() moves the page from default to resized.
            assertEquals("resized", run(page, "mraid.getState()"));
            run(page, "mraid.close();");
            // Closing from resized returns the view to the frame and the state to default.
            call(page, view);
            assertSame(frame, view.getParent());
            assertEquals("default", run(page, "mraid.getState()"));

            run(page, "mraid.close();");
            call(page, view);
            // Closing again from default hides the ad and requests a refresh; the assertion below
            // then waits for the second ad request.
            assertEquals("hidden", run(page, "mraid.getState()"));
            assertTrue(events.contains("refresh"));
            waitFor(() -> server.requests.size() == 2);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void orientationAndExpandPropertiesReachTheContainer() throws Exception {
        PsmSimpleAdView view = mraidAd("interstitial");
        // EXPAND without useCustom shows the container's Close button.
        command(view, "psm://EXPAND");
        View close = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        assertEquals(View.VISIBLE, close.getVisibility());

        command(view, "psm://ORIENTATION?allowOrientationChange=false&forceOrientation=landscape");
        // The orientation command forces landscape on the host activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        command(view, "psm://EXPAND_PROPS?useCustom=true");
        // EXPAND_PROPS with useCustom=true hides the container's Close button.
        assertEquals(View.GONE, close.getVisibility());
    }

    private static View findText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws when no view shows the text, and returns the first match otherwise.
        return found.get(0);
    }

    @Test
    public void onlyKnownCommandsAreAcknowledged() throws Exception {
        PsmSimpleAdView view = mraidAd("inline");
        // An unknown command is still consumed, since command asserts shouldOverrideUrlLoading
        // returned true, but the view loads no script at all.
        assertFalse(command(view, "psm://FLY?to=moon"));
        assertTrue(loaded.isEmpty());
        assertTrue(command(view, "psm://LOG"));
    }

    @Test
    public void aClickOpensTheClickActivityOnceInTwoSeconds() throws Exception {
        // The load is awaited first, and the view is then taken as the frame's first child.
        PsmSimpleAdView view = load(adView("20001", "sports")) == null ? null : (PsmSimpleAdView) frame.getChildAt(0);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, "http://shop.example/running");
        // The second click comes right after the first, and only one click activity is started.
        client.shouldOverrideUrlLoading(view, "http://shop.example/running");
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(PsmClickAdActivity.class.getName(), click.getComponent().getClassName());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // After two seconds of main-looper time, a click opens the click activity again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        client.shouldOverrideUrlLoading(view, "http://shop.example/running");
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);

        PsmClickAdActivity page = Robolectric.buildActivity(PsmClickAdActivity.class, click).setup().get();
        // The click activity's content holds a WebView as its first child, and that WebView loads
        // the clicked URL.
        WebView shown = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://shop.example/running", shadowOf(shown).getLastLoadedUrl());
    }

    @Test
    public void theSessionCookieIsStoredAndSentBack() throws Exception {
        PsmSimpleAdView view = adView("20001", "sports");
        load(view);
        PsmAdManager.getInstance().startLoad(view);
        // Two loads send two requests, and the stub records the cookie header of each.
        waitFor(() -> server.cookies.size() == 2);

        // The first request carries no sag-sido cookie.
        assertFalse(server.cookies.get(0).contains("sag-sido"));
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.galvilor.advertising.PsmAdManager", Context.MODE_PRIVATE).getString("Value", null);
        // The second request sends back the value stored under "Value" in the manager's
        // preferences; quotes are stripped before comparing.
        assertTrue(server.cookies.get(1), server.cookies.get(1).replace("\"", "").contains("sag-sido=" + stored));
    }

    /** Writes down the events the ad view reports. */
    static class RecordingListener implements AdEventListener {
        final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        public void onAdLoaded(AdRequest adRequest) { events.add("loaded"); }
        public void onAdPositioned(AdRequest adRequest, int left, int top, int right, int bottom, String animation) { events.add("positioned " + animation); }
        public void onAdError(AdRequest adRequest, String message) { events.add("error " + message); }
        public void onAdMuted(AdRequest adRequest, boolean mute) { events.add("muted " + mute); }
        public void onAdPaused(AdRequest adRequest) { events.add("paused"); }
        /**
         * Returns false for every URL, so the view handles URLs itself, as the click test expects.
         */
        public boolean canHandleUrl(AdRequest adRequest, String url) { return false; }
        public void onAdResumed(AdRequest adRequest) { events.add("resumed"); }
        public void onAdClicked(AdRequest adRequest, String at) { events.add("clicked " + at); }
        public void onAdClosed(AdRequest adRequest) { events.add("closed"); }
        public void onRefreshRequested(AdRequest adRequest) { events.add("refresh"); }
    }
}
