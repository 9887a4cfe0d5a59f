/*
 * Checks both ways WebViewActivity takes its URL, by building the activity and reading, through
 * Robolectric's WebView shadow, the last URL it was asked to load.
 */
package com.valdafen.android.runtheworld;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The web page screen loads the URL its intent gives, as the "url" extra or as the data. */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobTest {

    private static String loadedUrl(Intent intent) {
        // Each call builds a fresh activity, so the two checks never share a WebView.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void theWebPageLoadsTheUrlOfItsIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        // Copies of the base intent keep the cases apart: the first has only the url extra, the
        // second only the data.
        assertEquals("https://example.com/terms", loadedUrl(new Intent(intent).putExtra("url", "https://example.com/terms")));
        assertEquals("https://example.com/help", loadedUrl(new Intent(intent).setData(Uri.parse("https://example.com/help"))));
    }
}
