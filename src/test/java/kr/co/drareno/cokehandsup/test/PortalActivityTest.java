/*
 * Checks PortalActivity's buttons under Robolectric. The Kakao and Facebook logins are answered
 * through the shadow's activity results, and the tests then check the shares those logins unlock.
 * They also cover the launches of the torch run and the bubble game, the tweet composer, and a
 * push sent through TestBackend. setUp closes the current Kakao session before building the
 * portal, so each test starts logged out.
 */
package kr.co.drareno.cokehandsup.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.game.BubbleGameActivity;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoPlayback;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {

    private PortalActivity portal;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        Session.getCurrentSession().close();
        portal = Robolectric.setupActivity(PortalActivity.class);
        shadow = shadowOf(portal);
    }

    private void click(int id) {
        portal.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return portal.findViewById(id).getVisibility();
    }

    @Test
    public void kakaoLoginShowsTheAccountThenTheShareSendsTheFeed() throws Exception {
        click(R.id.btn_kakao);
        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Session.ACTION_LOGIN, login.getAction());
        // An OK result carrying the account logs in, and the dialog then shows the nickname
        // followed by the id in parentheses.
        shadow.receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(Session.EXTRA_ACCOUNT, new MeV2Response(99L, "Tester", "http://img/p.png")));

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Tester(99)", message.getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.iv_profile));
        assertEquals(View.GONE, visibility(R.id.btn_kakao));

        // The Kakao share needs the KakaoTalk package installed, so it is registered with the
        // package manager before the click.
        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = KakaoLinkService.KAKAO_TALK_PACKAGE;
        shadowOf(portal.getPackageManager()).installPackage(kakaoTalk);
        click(R.id.btn_kakao_share);
        Intent sent = shadow.getNextStartedActivity();
        JSONObject feed = new JSONObject(sent.getStringExtra(KakaoLinkService.EXTRA_TEMPLATE));
        assertEquals(2, feed.getJSONArray("buttons").length());
        assertEquals("Successfully sent KakaoLink v2 message.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kakaoLoginLeftShowsTheKakaoLoginPrompt() {
        click(R.id.btn_kakao);
        // A cancelled login with no data brings up the Kakao login prompt instead.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, portal.findViewById(R.id.com_kakao_login).getVisibility());
    }

    @Test
    public void facebookLoginSwapsInTheShareWhoseResultIsTaken() {
        click(R.id.btn_facebook);
        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        // The result carries only the user id, and a successful login hides the login button.
        shadow.receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-1"));
        assertEquals(View.GONE, visibility(R.id.btn_facebook));

        click(R.id.btn_facebook_share);
        // The Facebook share is started for a result, so it is read from the for-result queue.
        Intent share = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertEquals("test share", share.getStringExtra(ShareLinkContent.TITLE));
    }

    @Test
    public void launchButtonsStartTheTorchRunAndTheBubbleGameWithItsMessage() {
        click(R.id.btn_apply_torch_bearer);
        assertEquals(VideoPlayback.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(R.id.btn_bubble);
        Intent game = shadow.getNextStartedActivity();
        assertEquals(BubbleGameActivity.class.getName(), game.getComponent().getClassName());
        // The bubble game receives an empty JSON object as its message.
        assertEquals("{}", game.getStringExtra("cokehandsup.extra.message"));
    }

    @Test
    public void tweetButtonOpensTheComposerAndTestPushReachesTheStoredToken() {
        click(R.id.btn_twitter_share);
        Intent tweet = shadow.getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("#FizzPlay just setting up my Fabric.", tweet.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btn_push);
        // With no push token stored yet, the push button shows a dialog instead of sending.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nothing Push Token", message.getText().toString());

        String member = TestBackend.addMember("portal-push", 0);
        // A token is registered for a new member through startSubmit and awaited on the backend
        // before the portal's settings are pointed at that member.
        Client.ReqRegPush regPush = new Client.ReqRegPush();
        regPush.memSeq = member;
        regPush.pushToken = "token-" + member;
        portal.startSubmit(regPush);
        TestBackend.await(() -> TestBackend.pushKeys().containsKey("token-" + member));
        Settings.putString(portal, "mem_seq", member);
        Settings.putString(portal, "push_token", "token-" + member);
        click(R.id.btn_push);
        // The push must reach the stored token with a message that names the member.
        TestBackend.await(() -> TestBackend.pushes().stream().anyMatch(
                push -> ("mem_seq:" + member).equals(push.get("msg")) && ("token-" + member).equals(push.get("to"))));
    }
}
