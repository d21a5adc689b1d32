package com.zendenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Part of the src attribute expected when no usable video is given; the ampersand is written
     * as &amp; because the address sits inside HTML.
     */
    private static final String DEFAULT_VIDEO = "src='https://www.youtube.com/embed/FZKSR4kICeg?autoplay=1&amp;rel=0";

    private static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so the page and watermark
     * are already in place when this returns.
     */
    private static MainActivity open(String link) {
        return Robolectric.buildActivity(MainActivity.class, link(link)).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Reads only the most recent loadDataWithBaseURL call, so a later load replaces what earlier
     * assertions saw.
     */
    private static String page(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    private static String watermark(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_watermark)).getText().toString();
    }

    @Test
    public void launcherOpensDefaultVideoWithScreenshotsBlocked() {
        // No intent is passed, so the activity starts without link data, as from the launcher, and
        // must fall back to the default video.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_SECURE is one bit among the window flags, so masking tests it whatever the other
        // bits are.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
        assertEquals("https://player-home.example", page.baseUrl);
        assertTrue(page.data.contains(DEFAULT_VIDEO));
    }

    @Test
    public void linkPlaysItsYouTubeVideoAsEmbedAndNamesTheStudent() {
        MainActivity activity = open("zendenia://play?video=https://youtu.be/abcDEF123_-&name=Sara&phone=0100");

        assertTrue(page(activity).contains("src='https://www.youtube.com/embed/abcDEF123_-?autoplay=1&amp;rel=0"));
        // The watermark reads "طالب: " followed by name, " | " and phone, taken from the link's
        // name and phone parameters.
        assertEquals("طالب: Sara | 0100", watermark(activity));
    }

    @Test
    public void everyYouTubeAddressFormBecomesItsEmbedAddress() {
        String[] forms = {"https://www.youtube.com/watch?v=abcDEF123_-", "https://youtube.com/watch?t=5&v=abcDEF123_-",
                "https://www.youtube.com/embed/abcDEF123_-", "https://www.youtube.com/v/abcDEF123_-"};
        for (String form : forms) {
            // Encoding keeps each form's own ? and & inside the video parameter; without it, the
            // second form's &v=abcDEF123_- would become a separate parameter of the zendenia link.
            MainActivity activity = open("zendenia://play?video=" + Uri.encode(form));
            assertTrue(form, page(activity).contains("src='https://www.youtube.com/embed/abcDEF123_-?autoplay=1"));
        }
    }

    @Test
    public void otherWebAddressIsLoadedAsGivenAndEscaped() {
        MainActivity activity = open("zendenia://play?video=" + Uri.encode("https://cdn.example/a.mp4?x='\"<>&y=1"));

        // Each of ' " < > & becomes its HTML entity, so the address cannot end the single-quoted
        // src attribute early.
        assertTrue(page(activity).contains("src='https://cdn.example/a.mp4?x=&#39;&quot;&lt;&gt;&amp;y=1'"));
    }

    @Test
    public void otherSchemeOrEmptyVideoFallsBackToDefault() {
        // A javascript: address and an empty video parameter both lead to the default video.
        assertTrue(page(open("zendenia://play?video=" + Uri.encode("javascript:alert(1)"))).contains(DEFAULT_VIDEO));
        assertTrue(page(open("zendenia://play?video=&name=Sara")).contains(DEFAULT_VIDEO));
    }

    @Test
    public void phoneAloneKeepsDefaultName() {
        // Only the phone is taken from the link; the name falls back to the default name.
        assertEquals("طالب: أحمد محمد | 0100", watermark(open("zendenia://play?phone=0100")));
    }

    @Test
    public void secondLinkLoadsItsVideoAndWatermarkUnlessItHasNoVideo() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        controller.newIntent(link("zendenia://play?video=https://youtu.be/abcDEF123_-&name=Omar&phone=0111"));
        assertTrue(page(activity).contains("embed/abcDEF123_-"));
        assertEquals("طالب: Omar | 0111", watermark(activity));

        // A second link with no video leaves both the page and the watermark unchanged, so its
        // name and phone are not applied either.
        controller.newIntent(link("zendenia://play?name=Mona&phone=0122"));
        assertTrue(page(activity).contains("embed/abcDEF123_-"));
        assertEquals("طالب: Omar | 0111", watermark(activity));
    }

    @Test
    public void webViewStaysOnPlayerPages() {
        WebView webView = webView(open("zendenia://play"));

        // false means the WebView loads the address itself; the embed page and the home base stay,
        // while a YouTube watch page is intercepted.
        assertFalse(opens(webView, "https://www.youtube.com/embed/abcDEF123_-"));
        assertFalse(opens(webView, "https://player-home.example/"));
        assertTrue(opens(webView, "https://www.youtube.com/watch?v=abcDEF123_-"));
    }

    /** Returns what the app's WebViewClient answers when the page tries to open url. */
    private static boolean opens(WebView webView, String url) {
        // WebResourceRequest is an interface, so a dynamic proxy stands in for it; every call on
        // the proxy returns the parsed Uri, which is the value getUrl is expected to give.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return webView.getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void fullscreenShowsVideoViewUnderOverlaysAndHidesIt() {
        MainActivity activity = open("zendenia://play");
        WebView webView = webView(activity);
        ViewGroup container = activity.findViewById(R.id.custom_view_container);
        ViewGroup main = activity.findViewById(R.id.main_container);
        View video = new View(activity);
        // A one-element array lets the callback lambda record the call, since captured locals must
        // be effectively final.
        boolean[] hidden = {false};

        webView.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // A lower child index means the container is drawn beneath the watermark, so the watermark
        // stays on top during fullscreen.
        assertTrue(main.indexOfChild(container) < main.indexOfChild(activity.findViewById(R.id.tv_watermark)));

        webView.getWebChromeClient().onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void backLeavesFullscreenThenGoesBackInPageThenFinishes() {
        MainActivity activity = open("zendenia://play");
        WebView webView = webView(activity);
        boolean[] hidden = {false};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;

        webView.getWebChromeClient().onShowCustomView(new View(activity), callback);
        // While fullscreen, back only triggers the custom view callback and leaves the activity
        // running.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());

        // The fullscreen state is ended here, so the next back press reaches the page history.
        webView.getWebChromeClient().onHideCustomView();
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // With history available, one back press calls goBack exactly once.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void watermarkMovesInsideContainerAfterOneSecondThenEvery3500Ms() {
        MainActivity activity = open("zendenia://play");
        View mark = activity.findViewById(R.id.tv_watermark);
        View main = activity.findViewById(R.id.main_container);
        float startX = mark.getX();

        // At 900 ms the first move, due at one second, has not run. idle(1400) brings the clock to
        // 2300 ms, after the first move and before the next one at 4500 ms.
        idle(900);
        assertEquals(startX, mark.getX(), 0f);
        idle(1400);
        float firstX = mark.getX();
        float firstY = mark.getY();
        assertNotEquals(startX, firstX, 0f);
        // The new position keeps at least 20 px from the left and 40 px from the top and stays
        // inside the main container.
        assertTrue(firstX >= 20 && firstX + mark.getWidth() <= main.getWidth());
        assertTrue(firstY >= 40 && firstY + mark.getHeight() <= main.getHeight());

        // The clock reaches 5800 ms, past the second move due at 4500 ms.
        idle(3500);
        assertFalse(firstX == mark.getX() && firstY == mark.getY());
    }

    @Test
    public void closeStopsWatermarkAndDestroysWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View mark = controller.get().findViewById(R.id.tv_watermark);
        WebView webView = webView(controller.get());
        float startX = mark.getX();

        // Five seconds after destroy covers both the one-second delay and a 3500 ms interval, so
        // an unchanged position shows that no move is still scheduled.
        controller.pause().stop().destroy();
        idle(5000);
        assertEquals(startX, mark.getX(), 0f);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    /**
     * idleFor advances the paused main looper's clock and runs every task that falls due within
     * that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
