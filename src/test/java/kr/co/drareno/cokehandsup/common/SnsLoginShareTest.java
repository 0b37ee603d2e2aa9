package kr.co.drareno.cokehandsup.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.kakao.auth.Session;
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
    public void kakaoLoginStripsEmojiReopensFromTheKeptAccountAndReportsALeftLogin() {
        host.loginManager.login(2);
        shadow.receiveResult(next(Session.ACTION_LOGIN), Activity.RESULT_OK,
                new Intent().putExtra(Session.EXTRA_ACCOUNT, new MeV2Response(1234L, "코크\uD83D\uDE00", "http://img/p.png")));
        assertEquals("코크", host.loginManager.userName);
        assertEquals("http://img/p.png", host.loginManager.profileImagePath);

        host.loginManager.login(2);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(Arrays.asList("2,1234,0", "2,1234,0"), host.logins);

        Session.getCurrentSession().close();
        host.loginManager.login(2);
        shadow.receiveResult(next(Session.ACTION_LOGIN), Activity.RESULT_CANCELED, null);
        assertEquals("2,,-2", host.logins.get(2));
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
    }

    @Test
    public void onlyTheFacebookScreensResultsAreTaken() {
        host.shareManager.shareFacebookWithJson("{\"link_url\":\"http://web/e\"}");
        shadow.receiveResult(next(ShareDialog.ACTION_SHARE), Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));
        host.onActivityResult(77, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(77), host.unclaimedResults);
    }

    @Test
    public void kakaoShareWithoutKakaoTalkToastsAndSendsNothing() {
        host.shareManager.shareKakaoWithJson("{\"title\":\"Coke\"}");
        assertEquals("KakaoTalk is not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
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
