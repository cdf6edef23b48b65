/*
 * Checks how hangguo starts its Cordova WebView and hands a `jsonObj` Intent extra to the page as
 * a `notificationCallback` JavaScript call. The hand-off happens through the WebViewClient when a
 * page finishes, or on resume after a new Intent. On some pages the extra is then blanked to an
 * empty string so it is sent once. The tests follow the last URL the shadow WebView loaded to see
 * what was sent.
 */
package com.alnoro.hangguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnoro.WLibApp.WLibActivity;
import com.veldetra.cropphoto.CropPhoto;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HangguoTest {
    private static final String LAUNCH_URL = "file:///android_asset/www/index.html";

    /**
     * The payload travels as the `jsonObj` String extra, the same key hangguo reads and blanks.
     */
    private static Intent payload(String json) {
        return new Intent(RuntimeEnvironment.getApplication(), hangguo.class).putExtra("jsonObj", json);
    }

    private static CordovaWebView view(ActivityController<hangguo> controller) {
        return (CordovaWebView) controller.get().findViewById(100);
    }

    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void startLoadsLaunchPageWithWLibClientUserAgentAndPlugin() {
        CordovaWebView view = view(Robolectric.buildActivity(hangguo.class, new Intent()).setup());
        assertEquals(LAUNCH_URL, lastUrl(view));
        assertTrue(view.getSettings().getUserAgentString().startsWith("|cordova defined by examplevendor WLibApp|"));
        // The installed WebViewClient is expected to be a class nested in WLibActivity.
        assertSame(WLibActivity.class, shadowOf(view).getWebViewClient().getClass().getEnclosingClass());
        // The crop plugin must be registered under the service name `CropPhoto`.
        assertTrue(view.pluginManager.getPlugin("CropPhoto") instanceof CropPhoto);
    }

    @Test
    public void pageFinishedSendsPayloadKeepsItOnIndexAndLoginBlanksItElsewhere() {
        ActivityController<hangguo> controller = Robolectric.buildActivity(hangguo.class, payload("say \"hi\" a%20b")).setup();
        WebView view = view(controller);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Quotes are escaped with a backslash and `%` becomes `%25`. For example, `a%20b` is sent
        // as `a%2520b`, so decoding the `javascript:` URL gives back `a%20b`.
        String sent = "javascript:notificationCallback(\"say \\\"hi\\\" a%2520b\");";
        // On the launch page and on `LOGIN.htm` the payload is sent but the extra stays, so it can
        // be sent again.
        for (String url : new String[] {LAUNCH_URL, "file:///android_asset/www/LOGIN.htm"}) {
            client.onPageFinished(view, url);
            assertEquals(sent, lastUrl(view));
            assertEquals("say \"hi\" a%20b", controller.get().getIntent().getStringExtra("jsonObj"));
        }
        // Any other page sends the payload and then clears the extra to an empty string.
        client.onPageFinished(view, "file:///android_asset/www/other.html");
        assertEquals(sent, lastUrl(view));
        assertEquals("", controller.get().getIntent().getStringExtra("jsonObj"));
        // Once the extra is empty, finishing even the launch page loads nothing, so `about:blank`
        // stays the last URL.
        view.loadUrl("about:blank");
        client.onPageFinished(view, "file:///android_asset/www/index.html");
        assertEquals("about:blank", lastUrl(view));

        // With no extra at all, finishing the launch page loads nothing after it.
        WebView plain = view(Robolectric.buildActivity(hangguo.class, new Intent()).setup());
        shadowOf(plain).getWebViewClient().onPageFinished(plain, LAUNCH_URL);
        assertEquals(LAUNCH_URL, lastUrl(plain));
    }

    @Test
    public void newIntentPayloadIsHandedOverOnceOnResumeAwayFromLaunchPage() {
        ActivityController<hangguo> controller = Robolectric.buildActivity(hangguo.class, new Intent()).setup();
        WebView view = view(controller);
        // The new Intent replaces the activity's Intent, and the payload is only handled on
        // resume.
        controller.newIntent(payload("{\"id\":\"a%20b\"}"));
        controller.pause().resume();
        // While the WebView still shows the launch page, resuming sends nothing.
        assertFalse(lastUrl(view).contains("notificationCallback"));

        view.loadUrl("file:///android_asset/www/other.html");
        controller.pause().resume();
        // Away from the launch page, resume sends the escaped payload and clears the extra, so the
        // third resume below changes nothing.
        assertEquals("javascript:notificationCallback(\"{\\\"id\\\":\\\"a%2520b\\\"}\");", lastUrl(view));
        assertEquals("", controller.get().getIntent().getStringExtra("jsonObj"));
        view.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("about:blank", lastUrl(view));
    }
}
