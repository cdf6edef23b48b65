/*
 * Tests the asset handling, toast and preference helpers of WLibActivity inside a hangguo activity
 * that Robolectric starts before each test. The WebView client answers asset URLs, and
 * `getInstance()` is reached statically after that start. The tests check the MIME type lookup,
 * toast placement and config lookup with a fallback.
 */
package com.alnoro.WLibApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alnoro.hangguo.hangguo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WLibActivityTest {
    private WebView view;

    @Before
    public void startApp() {
        // The activity's WebView is found by the fixed id 100, so every test here depends on
        // hangguo giving its WebView that id.
        view = Robolectric.buildActivity(hangguo.class, new Intent()).setup().get().findViewById(100);
    }

    private static String read(InputStream in) throws IOException {
        // Try-with-resources on the existing stream closes it after it is read, even when the read
        // throws.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void assetUrlsAreAnsweredFromAssetsWithTheirMimeType() throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Both URL forms must give the same asset page, identified by the `notificationCallback`
        // function it defines.
        for (String url : new String[] {"res://index.html", "app://www/index.html"}) {
            WebResourceResponse response = client.shouldInterceptRequest(view, url);
            assertEquals("text/html", response.getMimeType());
            assertTrue(read(response.getData()).contains("function notificationCallback(json)"));
        }
        assertNull(client.shouldInterceptRequest(view, "app://www/missing.js"));
        assertNull(client.shouldInterceptRequest(view, "file:///android_asset/www/index.html"));

        WLibActivity lib = WLibActivity.getInstance();
        // The type comes from the text after the last dot. Upper-case `JS` still maps, the dot in
        // the directory `a.b` is ignored, and a bare `png` with no dot is read as the extension
        // itself.
        assertEquals("text/javascript", lib.getMimeType("www/js/app.JS"));
        assertEquals("audio/3gpp", lib.getMimeType("www/a.b/voice.3ga"));
        assertEquals("image/png", lib.getMimeType("png"));
    }

    @Test
    public void showToastShowsShortToastAtTheBottom() {
        WLibActivity.getInstance().showToast(view, "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void getPreferencesGivesConfigValueElseDefault() {
        // `loglevel` is expected in the app's configuration with the value DEBUG, while an unknown
        // key returns the given default.
        assertEquals("DEBUG", WLibActivity.getInstance().getPreferences("loglevel", "none"));
        assertEquals("none", WLibActivity.getInstance().getPreferences("nosuchpreference", "none"));
    }
}
