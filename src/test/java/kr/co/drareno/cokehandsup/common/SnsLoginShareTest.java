package kr.co.drareno.cokehandsup.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.auth.Session;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.usermgmt.response.MeV2Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginShareTest {

    /** Holds the managers the way MainActivity does: results go to the login, then the share manager. */
    public static class Host extends Activity implements SnsLoginManager.LoginCompletionListener {
        SnsLoginManager loginManager;
        SnsShareManager shareManager;
        final List<String> logins = new ArrayList<>();
        final List<Integer> unclaimedResults = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loginManager = new SnsLoginManager(this);
            loginManager.setLoginCompletionListener(this);
            shareManager = new SnsShareManager(this);
        }

        @Override
        public void onLoginCompletion(int loginType, String loginId, int loginError) {
            logins.add(loginType + "," + loginId + "," + loginError);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (loginManager.onActivityResult(requestCode, resultCode, data)
                    || shareManager.onActivityResult(requestCode, resultCode, data))
                return;
            unclaimedResults.add(requestCode);
        }
    }

    private Host host;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        Session.getCurrentSession().close();
        host = Robolectric.setupActivity(Host.class);
        shadow = shadowOf(host);
    }

    private Intent next(String action) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void kakaoLoginReportsTheAccountThatLoggedInAndReopensFromIt() {
        host.loginManager.login(2);
        Intent login = next(Session.ACTION_LOGIN);
        shadow.receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(Session.EXTRA_ACCOUNT, new MeV2Response(1234L, "코크\uD83D\uDE00", "http://img/p.png")));
        assertEquals(Arrays.asList("2,1234,0"), host.logins);
        assertEquals("코크", host.loginManager.userName);
        assertEquals("http://img/p.png", host.loginManager.profileImagePath);

        host.loginManager.login(2);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(Arrays.asList("2,1234,0", "2,1234,0"), host.logins);
    }

    @Test
    public void kakaoLoginLeftWithoutAccountReportsFailure() {
        host.loginManager.login(2);
        shadow.receiveResult(next(Session.ACTION_LOGIN), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("2,,-2"), host.logins);
    }

    @Test
    public void facebookLoginReportsTheUserIdOrTheCancel() {
        host.loginManager.login(1);
        Intent login = next(LoginManager.ACTION_LOGIN);
        assertEquals(Arrays.asList("email", "public_profile"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        shadow.receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-77"));

        host.loginManager.login(1);
        shadow.receiveResult(next(LoginManager.ACTION_LOGIN), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("1,fb-77,0", "1,,-1"), host.logins);
        assertEquals(0, host.unclaimedResults.size());
    }

    @Test
    public void kakaoShareSendsTheFeedToKakaoTalkOrToastsWhenItIsMissing() throws Exception {
        String page = "{\"title\":\"Coke\",\"msg\":\"#coke #play\",\"img_url\":\"http://img/s.jpg\",\"link_url\":\"http://web/e\"}";
        host.shareManager.shareKakaoWithJson(page);
        assertEquals("KakaoTalk is not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = KakaoLinkService.KAKAO_TALK_PACKAGE;
        shadowOf(host.getPackageManager()).installPackage(kakaoTalk);
        host.shareManager.shareKakaoWithJson(page);
        Intent sent = shadow.getNextStartedActivity();
        assertEquals("com.kakao.talk", sent.getPackage());
        JSONObject content = new JSONObject(sent.getStringExtra(KakaoLinkService.EXTRA_TEMPLATE)).getJSONObject("content");
        assertEquals("Coke", content.getString("title"));
        assertEquals("http://img/s.jpg", content.getString("image_url"));
        assertEquals("#coke #play", content.getString("description"));
        assertEquals("http://web/e", content.getJSONObject("link").getString("web_url"));
    }

    @Test
    public void facebookShareShowsTheLinkAndTakesItsResult() {
        host.shareManager.shareFacebookWithJson("{\"title\":\"Coke\",\"msg\":\"d\",\"img_url\":\"http://img/s.jpg\",\"link_url\":\"http://web/e\"}");
        Intent share = next(ShareDialog.ACTION_SHARE);
        assertEquals("http://web/e", share.getStringExtra(ShareLinkContent.CONTENT_URL));
        assertEquals("Coke", share.getStringExtra(ShareLinkContent.TITLE));
        assertEquals("d", share.getStringExtra(ShareLinkContent.DESCRIPTION));
        assertEquals("http://img/s.jpg", share.getStringExtra(ShareLinkContent.IMAGE_URL));

        shadow.receiveResult(share, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));
        host.onActivityResult(77, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(77), host.unclaimedResults);
    }

    @Test
    public void twitterShareTweetsTheTextWithTheSavedImageThroughTheFileProvider() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/CokePLAY");
        dir.mkdirs();
        File image = new File(dir, "1.jpg");
        image.createNewFile();
        SnsShareManager.ShareUrlInfo info = new SnsShareManager.ShareUrlInfo();
        info.path = image.getAbsolutePath();
        // FileProvider keeps the roots it read first, and every test has its own external storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();

        host.shareManager.shareTwitterWithJson(new JSONObject("{\"hash_tag\":\"#FizzPlay\",\"msg\":\"hi\"}"), info);
        Intent tweet = shadow.getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("#FizzPlay hi", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://kr.co.drareno.cokehandsup.provider/pictures/CokePLAY/1.jpg"),
                tweet.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
