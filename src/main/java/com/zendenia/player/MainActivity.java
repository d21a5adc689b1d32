/*
 * Plays one video in a WebView by wrapping its embed URL in a full-screen iframe page, with a
 * moving text watermark and two overlay views kept above the player. The URL comes from the video
 * query parameter of a zendenia: link in the launch or a later intent, or else from a fixed embed
 * URL. formatVideoUrl normalises the URL and loadVideo escapes it into the page. The same link's
 * name and phone parameters set the watermark text, and a main-thread Handler moves the watermark
 * every few seconds until onDestroy. Fullscreen video swaps the WebView for the chrome client's
 * custom view, and each layout change raises the overlays again.
 */
package com.zendenia.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    private static final String DEFAULT_VIDEO_URL = "https://www.youtube.com/embed/FZKSR4kICeg?autoplay=1&rel=0&modestbranding=1&playsinline=1";

    private WebView webView;
    private FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private TextView tvWatermark;
    private View badgeYoutubeMask;
    private View shieldPinMask;
    private Handler watermarkHandler;
    private Runnable watermarkRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The secure flag is set before super.onCreate and setContentView so the window blocks
        // screenshots and screen recording from its first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        customViewContainer = findViewById(R.id.custom_view_container);
        tvWatermark = findViewById(R.id.tv_watermark);
        badgeYoutubeMask = findViewById(R.id.badge_youtube_mask);
        shieldPinMask = findViewById(R.id.shield_pin_mask);

        setupWebView();
        setupWatermarkAnimation();

        String videoUrl = parseIntentVideoUrl(getIntent());
        // A missing or empty video parameter falls back to the default URL, so the first launch
        // always loads something.
        if (videoUrl == null || videoUrl.isEmpty()) {
            videoUrl = DEFAULT_VIDEO_URL;
        }
        updateWatermarkFromIntent(getIntent());
        loadVideo(videoUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        String videoUrl = parseIntentVideoUrl(intent);
        // Unlike onCreate, an intent without a video keeps the current video and watermark
        // untouched.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            updateWatermarkFromIntent(intent);
            loadVideo(videoUrl);
        }
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Turning off the user-gesture rule lets the autoplay flag in the embed URL start playback
        // at once.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String targetUrl = request.getUrl().toString();
                // Returning false lets the WebView load embed pages and the page's own base
                // origin; any other navigation is cancelled by returning true.
                if (targetUrl.startsWith("https://www.youtube.com/embed/") || targetUrl.startsWith("https://player-home.example")) {
                    return false;
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second show request while a custom view is already shown hides the current one
                // instead of stacking views.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                customViewContainer.addView(customView);
                customViewContainer.setVisibility(View.VISIBLE);
                // The WebView is hidden while the fullscreen view is shown and made visible again
                // on hide.
                webView.setVisibility(View.GONE);
                bringOverlaysToFront();
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) return;
                customViewContainer.removeView(customView);
                customViewContainer.setVisibility(View.GONE);
                customView = null;
                webView.setVisibility(View.VISIBLE);
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                bringOverlaysToFront();
            }
        });
    }

    /**
     * Each null check lets the overlays be absent from the layout; raising them after each layout
     * change keeps them drawn above the player.
     */
    private void bringOverlaysToFront() {
        if (tvWatermark != null) tvWatermark.bringToFront();
        if (badgeYoutubeMask != null) badgeYoutubeMask.bringToFront();
        if (shieldPinMask != null) shieldPinMask.bringToFront();
    }

    private String formatVideoUrl(String rawUrl) {
        if (rawUrl == null) return DEFAULT_VIDEO_URL;
        String s = rawUrl.trim();
        Pattern pattern = Pattern.compile("(?:youtu\\.be/|youtube\\.com/(?:embed/|v/|watch\\?v=|watch\\?.+&v=))([\\w-]{11})");
        Matcher matcher = pattern.matcher(s);
        if (matcher.find()) {
            String videoId = matcher.group(1);
            return "https://www.youtube.com/embed/" + videoId + "?autoplay=1&rel=0&modestbranding=1&playsinline=1";
        }
        // A URL that is not a recognised video link is kept only when its scheme is http or https;
        // anything else, such as a javascript: or file: URI, falls back to the default.
        String scheme = Uri.parse(s).getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return DEFAULT_VIDEO_URL;
        }
        return s;
    }

    // Escapes a value so it cannot break out of a quoted HTML attribute
    private static String escapeHtmlAttribute(String value) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    private void loadVideo(String url) {
        String formattedUrl = escapeHtmlAttribute(formatVideoUrl(url));

        String html = "<!DOCTYPE html><html dir='rtl'><head>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>"
                + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
                + "<style>* { box-sizing: border-box; margin: 0; padding: 0; user-select: none; }"
                + "html, body { width: 100%; height: 100%; margin: 0; padding: 0; background: #000; overflow: hidden; }"
                + "iframe { width: 100%; height: 100%; border: none; display: block; }</style>"
                + "</head><body><iframe src='" + formattedUrl + "' referrerpolicy='strict-origin-when-cross-origin' allow='autoplay; encrypted-media; gyroscope' allowfullscreen></iframe></body></html>";

        // The base URL gives the page an https origin for the referrer policy and matches the
        // prefix that shouldOverrideUrlLoading lets through.
        webView.loadDataWithBaseURL("https://player-home.example", html, "text/html", "UTF-8", null);
        bringOverlaysToFront();
    }

    private void updateWatermarkFromIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        if ("zendenia".equals(uri.getScheme())) {
            String name = uri.getQueryParameter("name");
            String phone = uri.getQueryParameter("phone");
            // The text changes only when at least one parameter is present; a missing phone leaves
            // the part after the separator empty, and a missing name uses a fixed fallback.
            if (name != null || phone != null) {
                String text = "طالب: " + (name != null ? name : "أحمد محمد") + " | " + (phone != null ? phone : "");
                tvWatermark.setText(text);
            }
        }
    }

    private void setupWatermarkAnimation() {
        watermarkHandler = new Handler(Looper.getMainLooper());
        watermarkRunnable = new Runnable() {
            @Override
            public void run() {
                moveWatermarkRandomly();
                // The runnable reposts itself, so it repeats every 3500 ms after a first delay of
                // 1000 ms until onDestroy removes it.
                watermarkHandler.postDelayed(this, 3500);
            }
        };
        watermarkHandler.postDelayed(watermarkRunnable, 1000);
    }

    private void moveWatermarkRandomly() {
        int parentWidth = ((ViewGroup) tvWatermark.getParent()).getWidth();
        int parentHeight = ((ViewGroup) tvWatermark.getParent()).getHeight();
        int wmWidth = tvWatermark.getWidth();
        int wmHeight = tvWatermark.getHeight();
        // Before the first layout the parent size is zero, so the move is skipped and tried again
        // on the next tick.
        if (parentWidth <= 0 || parentHeight <= 0) return;

        // The floor of 20 and 40 keeps nextInt's bound positive; with a 1080 by 1920 parent and a
        // 300 by 60 watermark, maxX is 740 and maxY is 1780, so x falls in 20 to 759 and y in 40
        // to 1819.
        int maxX = Math.max(parentWidth - wmWidth - 40, 20);
        int maxY = Math.max(parentHeight - wmHeight - 80, 40);

        Random random = new Random();
        float newX = random.nextInt(maxX) + 20f;
        float newY = random.nextInt(maxY) + 40f;

        // The 1200 ms animation ends well before the next 3500 ms tick.
        tvWatermark.animate().x(newX).y(newY).setDuration(1200).start();
        bringOverlaysToFront();
    }

    private String parseIntentVideoUrl(Intent intent) {
        if (intent == null || intent.getData() == null) return null;
        Uri uri = intent.getData();
        if ("zendenia".equals(uri.getScheme())) {
            return uri.getQueryParameter("video");
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then steps back in the WebView history, and only then
        // leaves the activity.
        if (customView != null) {
            onHideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void onHideCustomView() {
        if (webView.getWebChromeClient() != null && customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable before destroying the WebView stops the watermark from
        // being moved after teardown.
        if (watermarkHandler != null && watermarkRunnable != null) {
            watermarkHandler.removeCallbacks(watermarkRunnable);
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
