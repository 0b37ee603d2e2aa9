package kr.co.drareno.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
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
            setDownloadListener(mWvMain, new AbDownloadListener());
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
    public void marketAndPhoneLinksLeaveTheWebView() {
        ExampleWebViewActivity activity = Robolectric.buildActivity(ExampleWebViewActivity.class).setup().get();
        WebView webView = activity.mWvMain;
        assertEquals(true, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=kr.co.example"));
        assertEquals(Uri.parse("market://details?id=kr.co.example"), shadowOf(activity).getNextStartedActivity().getData());

        // a phone link only fills in the dialer: the user places the call
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(true, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0212345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0212345678"), dial.getData());
    }

    @Test
    public void anAttachmentIsSavedUnderItsOwnName() {
        ExampleWebViewActivity activity = Robolectric.buildActivity(ExampleWebViewActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.mWvMain).getDownloadListener().onDownloadStart("http://127.0.0.1/download?id=3", "Example",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertEquals("report.pdf", shadowOf(request).getDestination().getLastPathSegment());
    }

    @Test
    public void aLocationPromptTheUserRefusesOrDismissesAnswersThePage() {
        ExampleWebViewActivity activity = Robolectric.buildActivity(ExampleWebViewActivity.class).setup().get();
        WebView webView = activity.mWvMain;
        final Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;

        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertEquals(false, allowed[0]);

        allowed[0] = null;
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        activity.onRequestPermissionsResult(requestCode, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(false, allowed[0]);
        assertEquals("the page stays", 0, shadowOf(webView).getGoBackInvocations());
    }
}
