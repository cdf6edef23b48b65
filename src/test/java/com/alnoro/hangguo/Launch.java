package com.alnoro.hangguo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric, the Android host here, launches hangguo, and this class plays the
 * WebView finishing the launch page. Not a test; run it as
 * mvn -q test -Dtest=Launch -DjsonObj='{"id":7}'   (the property may be left out).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), hangguo.class);
        // The property is optional; without it the intent carries no jsonObj.
        if (System.getProperty("jsonObj") != null) {
            intent.putExtra("jsonObj", System.getProperty("jsonObj"));
        }
        hangguo activity = Robolectric.buildActivity(hangguo.class, intent).setup().get();
        WebView view = activity.findViewById(100);
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        // Prints the launch URL, then the user agent.
        System.out.println(url);
        System.out.println(view.getSettings().getUserAgentString());
        // Nothing here finishes the page load, so the callback is invoked by hand with the loaded
        // URL.
        web.getWebViewClient().onPageFinished(view, url);
        // A changed last URL means a notificationCallback was sent; only then is it printed.
        if (!url.equals(web.getLastLoadedUrl())) {
            System.out.println(web.getLastLoadedUrl());
        }
    }
}
