package kr.co.drareno.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 22: the library web screen, through a short example subclass. */
@RunWith(RobolectricTestRunner.class)
public class AbWebViewActivityTest {

    /** The plainest use of the library screen: set the web view up and open a page. */
    public static class ExampleWebViewActivity extends AbWebViewActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initWebviewSetting(mWvMain, "Example");
            setWebViewClient(mWvMain, new AbWebViewClient());
            setWebChromeClient(mWvMain, new AbWebChromeClient());
            mWvMain.loadUrl("http://127.0.0.1/index.html");
        }
    }

    @Test
    public void pageOpensBehindTheIntroWhichGoesWhenItHasLoaded() {
        ExampleWebViewActivity activity = Robolectric.buildActivity(ExampleWebViewActivity.class).setup().get();
        WebView webView = activity.mWvMain;
        assertEquals("http://127.0.0.1/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.intro.getVisibility());
        assertEquals(true, webView.getSettings().getUserAgentString().contains("Example Android"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/index.html");
        assertEquals(View.GONE, activity.intro.getVisibility());
        assertEquals(View.GONE, activity.introGif.getVisibility());
        assertFalse(activity.introGif.isPlaying());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        ExampleWebViewActivity activity = Robolectric.buildActivity(ExampleWebViewActivity.class).setup().get();
        WebView webView = activity.mWvMain;
        final Uri[][] received = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/internal/images/media/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received[0]);
    }

    @Test
    public void marketLinksLeaveTheWebView() {
        ExampleWebViewActivity activity = Robolectric.buildActivity(ExampleWebViewActivity.class).setup().get();
        WebView webView = activity.mWvMain;
        assertEquals(true, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=kr.co.example"));
        assertEquals(Uri.parse("market://details?id=kr.co.example"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
