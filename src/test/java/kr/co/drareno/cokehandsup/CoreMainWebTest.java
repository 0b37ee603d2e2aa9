/*
 * Robolectric tests of MainActivity's WebView. They check which URLs it loads at start, after the
 * login page and on a new intent; how it shows and hides the offline image as connectivity
 * changes; and what the pco_android JavaScript bridge answers. Bridge methods are invoked by name
 * through CoreSubWebTest.call. Settings are written before each activity is built, so setup reads
 * them. setOnline swaps the shadowed active network, broadcasts the change and idles the main
 * looper before returning.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: the main web screen and the settings and info calls of its pco_android bridge. */
@RunWith(RobolectricTestRunner.class)
public class CoreMainWebTest {
    /**
     * The Robolectric application that every helper and every settings write in a test shares.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Forwards to CoreSubWebTest.call, so both test classes invoke bridge methods the same way.
     */
    public static Object call(Object bridge, String name, Object... args) throws Exception {
        return CoreSubWebTest.call(bridge, name, args);
    }

    public static WebView web(MainActivity main) {
        return main.findViewById(R.id.wv_main);
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Offline here means no active network at all (null), not a network in a disconnected
        // state.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the queued broadcast delivery, so anything registered for it has run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainLoadsTheMembersPageThenThePendingPageAndShowsTheOfflineScreen() throws Exception {
        // Stored before the build so that setup sees member 42.
        Settings.putString(app, "mem_seq", "42");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("cokehandsup.extra.url", Constants.HTTP_DOMAIN + "/event/e1")).setup();
        MainActivity main = controller.get();
        // The extra's URL is not loaded first; setup loads the routing API for the stored member
        // instead.
        assertEquals(Constants.HTTP_DOMAIN + "/api/checkWhereToPage?member_sq=42", shadowOf(web(main)).getLastLoadedUrl());

        // the login page loads the page the app was opened for
        shadowOf(web(main)).getWebViewClient().onPageFinished(web(main), Constants.HTTP_DOMAIN + "/login/goLoginPage");
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called directly
        // to move the screen on.
        assertEquals(Constants.HTTP_DOMAIN + "/event/e1", shadowOf(web(main)).getLastLoadedUrl());

        // once the policy is agreed, a page handed to the screen loads at once
        call(shadowOf(web(main)).getJavascriptInterface("pco_android"), "setAgree", "Y");
        // newIntent delivers the second URL to the running activity rather than to a new instance.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("cokehandsup.extra.url", Constants.HTTP_DOMAIN + "/event/e2"));
        assertEquals(Constants.HTTP_DOMAIN + "/event/e2", shadowOf(web(main)).getLastLoadedUrl());

        setOnline(false);
        // Going offline is expected to show img_disconnect, and the next step, coming back online,
        // to hide it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_disconnect).getVisibility());
        setOnline(true);
        assertEquals(View.GONE, main.findViewById(R.id.img_disconnect).getVisibility());

        main.onBackPressed();
        // A first back press is expected to show the back_exit toast.
        assertEquals(app.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startedOfflineTheRetryButtonLoadsThePage() {
        // Offline before the build, so setup finds no network.
        setOnline(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_disconnect).getVisibility());
        // Nothing is loaded while the screen starts offline.
        assertEquals(null, shadowOf(web(main)).getLastLoadedUrl());

        // The network comes back without a broadcast, so only the retry click can be what triggers
        // the load.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.img_disconnect).getVisibility());
        // No member was stored in this test, so member_sq is empty.
        assertEquals(Constants.HTTP_DOMAIN + "/api/checkWhereToPage?member_sq=", shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersThePageSettingsAndInfo() throws Exception {
        // Stored before the build so the member and login answers below can be compared with these
        // values.
        Settings.putString(app, "push_token", "token-42");
        Settings.putInt(app, "login_type", 2);
        Settings.putString(app, "login_id", "kakao-42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object bridge = shadowOf(web(main)).getJavascriptInterface("pco_android");

        // Bridge answers come back as JSON strings and are parsed before checking.
        assertEquals("1.0.0", new JSONObject((String) call(bridge, "getAppVer")).getString("app_ver"));
        // Sound starts as Y. setSound with lower-case n reads back as upper-case N.
        assertEquals("Y", new JSONObject((String) call(bridge, "getSound")).getString("sound_yn"));
        call(bridge, "setSound", "n");
        assertEquals("N", new JSONObject((String) call(bridge, "getSound")).getString("sound_yn"));

        // getMemberInfo is expected to combine the stored member number with the stored push token
        // and the app version.
        call(bridge, "setMemberInfo", "42");
        JSONObject member = new JSONObject((String) call(bridge, "getMemberInfo"));
        assertEquals("42", member.getString("member_sq"));
        assertEquals("token-42", member.getString("push_key"));
        assertEquals("1.0.0", member.getString("complete_update_app_ver"));
        // join_gb must equal the stored login_type and cid the stored login_id.
        JSONObject sns = new JSONObject((String) call(bridge, "getSnsInfo"));
        assertEquals(2, sns.getInt("join_gb"));
        assertEquals("kakao-42", sns.getString("cid"));

        // The expected ID is the advertising client's own ID in upper case.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId().toUpperCase();
        // The check goes to TestBackend.await. Any exception from the bridge call becomes an
        // AssertionError, because the lambda cannot throw a checked exception.
        TestBackend.await(() -> { try { return adId.equals(call(bridge, "getAdID")); } catch (Exception e) { throw new AssertionError(e); } });

        call(bridge, "setJoin", 0, "kakao-42");
        call(bridge, "setAnalytics", "page_open", 2);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // setJoin with 0 must record secede_completed just before the page_open event from
        // setAnalytics, so the last two recorded events are checked in order.
        assertEquals("secede_completed", analytics.events.get(analytics.events.size() - 2));
        assertEquals("page_open", analytics.events.get(analytics.events.size() - 1));

        // With app 2 not installed, the bridge answers N and starts a market details page for that
        // package.
        assertEquals("N", call(bridge, "getCheckAppInstalled", 2));
        assertEquals("market://details?id=com.kakao.talk", shadowOf(main).getNextStartedActivity().getDataString());

        // Storage permission starts ungranted, so N.
        assertEquals("N", call(bridge, "getWriteExternalState"));
        // The two arguments are the scripts the page wants run on agreement and on refusal.
        call(bridge, "confirmWriteExternalState", "agreed()", "refused()");
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Answering request code 102 with a denial is expected to make the screen evaluate the
        // refusal script.
        main.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("refused()", shadowOf(web(main)).getLastEvaluatedJavascript());
        // Granting through the shadow changes getWriteExternalState to Y without any request round
        // trip.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Y", call(bridge, "getWriteExternalState"));

        call(bridge, "getCameraPermit");
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pageKeepsInsecureScriptsAndOutsideCamerasOutAndSurvivesAMissingApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Never allowing mixed content means a secure page cannot load insecure resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(main).getSettings().getMixedContentMode());

        List<String> answers = new ArrayList<>();
        // One video-capture request comes from the app's own domain and one from an outside
        // origin; only the first may be granted.
        for (String origin : new String[]{Constants.HTTP_DOMAIN + "/", "http://outside.example/"})
            shadowOf(web(main)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant"); }
                public void deny() { answers.add("deny"); }
            });
        // The answers are in loop order, so the own domain was granted and the outside origin
        // denied.
        assertEquals(Arrays.asList("grant", "deny"), answers);

        // a location prompt the user refuses is answered with a no
        Boolean[] allowed = new Boolean[1];
        shadowOf(web(main)).getWebChromeClient().onGeolocationPermissionsShowPrompt(Constants.HTTP_DOMAIN, (origin, allow, retain) -> allowed[0] = allow);
        // Empty arrays are how Android reports an interrupted permission request, which must count
        // as a refusal.
        main.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals(false, allowed[0]);

        // With activity checking on, starting an intent that no installed activity handles throws.
        // This passes only if the client keeps that from escaping and reports the intent URL as
        // handled.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main),
                "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"));
    }
}
