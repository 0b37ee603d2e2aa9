/*
 * Calls MainActivity's pco_android bridge for SNS login and sharing, then checks through
 * Robolectric shadows the intent each SDK starts and what comes back. Login results are fed back
 * with receiveResult. The account is then expected in Settings (login_type, login_id), and a
 * javascript: URL naming the page's callback is expected to be evaluated in the WebView. Shares
 * are checked by target package and extras. The Twitter and Instagram shares save the page's
 * data-URL image to a file exposed through a FileProvider, and size() reads that file back through
 * the app's ContentResolver.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.auth.Session;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.usermgmt.response.MeV2Response;

import kr.co.drareno.cokehandsup.common.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

/** SNS login and share as the web page starts them through MainActivity's pco_android (jobs 4, 5). */
@RunWith(RobolectricTestRunner.class)
public class SnsBridgeJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    WebView web;
    Object bridge;

    @Before
    public void openMain() {
        // Closes any Kakao session left open, so each test starts logged out.
        Session.getCurrentSession().close();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.wv_main);
        bridge = shadowOf(web).getJavascriptInterface("pco_android");
    }

    /**
     * Reads through the ContentResolver, so the request goes through the FileProvider. For these
     * small local files, available() is taken as the file's byte count.
     */
    int size(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.available();
        }
    }

    @Test
    public void loginSnsLogsInWithKakaoOrFacebookStoresTheAccountAndCallsThePage() throws Exception {
        // Login type "2" selects Kakao; the second argument is the name of the page function to
        // call back.
        CoreMainWebTest.call(bridge, "loginSns", "2", "onSnsLogin");
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Session.ACTION_LOGIN, login.getAction());
        shadowOf(main).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(Session.EXTRA_ACCOUNT, new MeV2Response(4242L, "Coke", null)));

        assertEquals(2, Settings.getInt(app, "login_type"));
        assertEquals("4242", Settings.getString(app, "login_id"));
        // The page is called back with the id and the login type, both quoted as strings.
        assertEquals("javascript:onSnsLogin('4242', '2')", shadowOf(web).getLastEvaluatedJavascript());

        // Facebook: a left login changes nothing, a done one stores its user id
        CoreMainWebTest.call(bridge, "loginSns", "1", "onSnsLogin");
        login = shadowOf(main).getNextStartedActivityForResult().intent;
        // Facebook login asks for exactly these two permissions, in this order.
        assertEquals(Arrays.asList("email", "public_profile"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // A cancelled result with no data leaves login_type at the Kakao value 2 stored above.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(2, Settings.getInt(app, "login_type"));
        // A new login request, because the cancelled one was already taken from the queue.
        CoreMainWebTest.call(bridge, "loginSns", "1", "onSnsLogin");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-77"));
        assertEquals("fb-77", Settings.getString(app, "login_id"));
        assertEquals("javascript:onSnsLogin('fb-77', '1')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void kakaoAndFacebookSharesSendThePagesContent() throws Exception {
        // The page's share content as JSON; both the Kakao and Facebook shares read from it.
        String page = "{\"title\":\"Coke\",\"msg\":\"#coke\",\"img_url\":\"http://img/s.jpg\",\"link_url\":\"http://web/e\"}";
        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = KakaoLinkService.KAKAO_TALK_PACKAGE;
        // KakaoTalk is registered as installed so the link service sends its intent to that
        // package.
        shadowOf(app.getPackageManager()).installPackage(kakaoTalk);
        CoreMainWebTest.call(bridge, "shareSnsKakao", page);
        Intent kakao = shadowOf(main).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        // The template is JSON in a string extra; its content object carries the page's title, and
        // its img_url as image_url.
        JSONObject content = new JSONObject(kakao.getStringExtra(KakaoLinkService.EXTRA_TEMPLATE)).getJSONObject("content");
        assertEquals("Coke", content.getString("title"));
        assertEquals("http://img/s.jpg", content.getString("image_url"));

        CoreMainWebTest.call(bridge, "shareSnsFB", page);
        // The Facebook share dialog is started for result, with ShareDialog.ACTION_SHARE as its
        // action.
        Intent facebook = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ShareDialog.ACTION_SHARE, facebook.getAction());
        // link_url becomes the content URL and msg becomes the description.
        assertEquals("http://web/e", facebook.getStringExtra(ShareLinkContent.CONTENT_URL));
        assertEquals("#coke", facebook.getStringExtra(ShareLinkContent.DESCRIPTION));
    }

    @Test
    public void twitterAndInstagramSharesSaveThePagesImageBehindTheFileProvider() throws Exception {
        // FileProvider keeps the roots it read first, and every test has its own external storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Both shares save this data-URL image, and each saved file is expected to hold 8 bytes.
        String png = "data:image/png;base64,iVBORw0KGgo=";
        CoreMainWebTest.call(bridge, "shareSnsTwitter",
                new JSONObject().put("hash_tag", "#FizzPlay").put("msg", "hi").put("filter_idx", 2).put("img_url", png).toString());
        // Recorded on the application's shadow, not MainActivity's, because the Twitter share is
        // started through the application context.
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        // The tweet text is hash_tag and msg joined by one space; filter_idx does not appear in
        // it.
        assertEquals("#FizzPlay hi", tweet.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served under the provider's authority and its cokeplay path, with an insta_
        // name prefix, even for Twitter.
        assertTrue(image.toString().startsWith("content://kr.co.drareno.cokehandsup.provider/cokeplay/insta_"));
        assertEquals(8, size(image));

        // The Instagram share takes the bare data URL rather than a JSON object.
        CoreMainWebTest.call(bridge, "shareSnsInsta", png);
        Intent insta = shadowOf(main).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        Uri saved = insta.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(8, size(saved));
    }
}
