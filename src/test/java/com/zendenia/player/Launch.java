package com.zendenia.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the launcher's part in Robolectric, the app's host here: starts MainActivity with the
 * zendenia:// link given as -Dlink=..., or as the launcher does when none is given, and prints
 * what the screen shows. Not a test; plain `mvn test` leaves it out. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        // With no -Dlink the property is empty, so the activity gets the launcher's MAIN intent
        // instead of a VIEW link.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() runs the activity through create, start and resume, so the page is already
        // loaded when it is read below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        Matcher iframe = Pattern.compile("<iframe src='([^']*)'")
                .matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        iframe.find();
        // The src attribute holds HTML-escaped text, so fromHtml turns "&amp;" back into "&" to
        // print a usable address.
        System.out.println("Video: " + Html.fromHtml(iframe.group(1), Html.FROM_HTML_MODE_LEGACY));
        System.out.println("Watermark: " + ((TextView) activity.findViewById(R.id.tv_watermark)).getText());
    }
}
