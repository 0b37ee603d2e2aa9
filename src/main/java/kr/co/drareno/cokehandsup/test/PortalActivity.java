/*
 * A test launcher screen that gives each registered button a separate path: starting another
 * activity, opening a share flow, starting an SNS login, or sending a test push through
 * startSubmit. onCreate makes the activity the click listener of its buttons and profile image,
 * and onClick dispatches by view id. Kakao and Facebook logins both run through one
 * SnsLoginManager. Its completion listener routes by login type to a handler that, on success,
 * swaps the login button for the matching share button. onActivityResult offers results to the
 * login manager before the share callbackManager, and server replies arrive in onSubmit.
 */
package kr.co.drareno.cokehandsup.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.message.template.SocialObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kr.co.drareno.cokehandsup.MainActivity;
import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.SplashActivity;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.ble.ChoiceActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.SnsLoginManager;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.game.BubbleGameActivity;
import kr.co.drareno.cokehandsup.listener.DialogListener;
import kr.co.drareno.cokehandsup.recognition.LogoScanActivity;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoFilterActivity;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoPlayback;
import kr.co.drareno.lib.AbClient;

/**
 * Serves as its own click listener and dialog listener. Alerts raised with this activity as
 * listener end in onConfirm, which is empty here.
 */
public class PortalActivity extends BaseActivity
        implements View.OnClickListener, DialogListener {

    /**
     * Matched in onRequestPermissionsResult. Being a final field with a constant initializer makes
     * it a constant expression, which the switch needs to use it as a case label.
     */
    private final int permissionRequestCode = 1000;

    /**
     * Runs for each finished request after the base class has handled it. A response with err 0
     * shows its errMsg in an alert with no click action. Whatever err holds, a nickname lookup
     * reply then sends a point-sharing request of 1 point from the stored mem_seq to a fixed
     * member key.
     */
    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res) {
        super.onSubmit(req, res);

        if (res.err == 0) {
            Utils.Alert(this, res.errMsg, (DialogInterface.OnClickListener) null);
        }

        if (req instanceof Client.ReqFindNick) {
            Client.ReqSharePoint msg = new Client.ReqSharePoint();
            msg.senderMemSeq = Settings.getString(this, "mem_seq");
            msg.targetMemSeq = "312243ad26fa850b4740fdd5143b0ef9";
            msg.sendPoint = 1;
            startSubmit(msg);
        }
    }

    // kakao
    private String profileImagePath;
    /**
     * Copied from the login manager by onKakaoLogin after a successful Kakao login, and null until
     * then.
     */
    private String userId;
    private String userName;
    /**
     * Found in onCreate, shown by onKakaoLogin on success, and hidden again when tapped in
     * onClick.
     */
    private ImageView profileImageView;

    /** The Kakao and Facebook logins, shared with the web page's loginSns. */
    private SnsLoginManager loginManager;

    /**
     * LOGIN_FAILED is tested first, before the generic nonzero return. It replaces the whole
     * screen with the Kakao login layout, so the views found in onCreate are no longer displayed.
     * Any other nonzero error leaves the screen unchanged, and only zero continues.
     */
    private void onKakaoLogin(String loginId, int loginError) {
        if (loginError == SnsLoginManager.LOGIN_FAILED) {
            setContentView(R.layout.layout_common_kakao_login);
            return;
        }
        if (loginError != 0) {
            return;
        }
        // The manager must already hold the user data when it reports completion, since it is read
        // here rather than passed in.
        profileImagePath = loginManager.profileImagePath;
        userId = loginId;
        userName = loginManager.userName;

        profileImageView.setVisibility(View.VISIBLE);

        // The same -108 number is used by the permission failure alert.
        Utils.Alert(PortalActivity.this, getString(R.string.kakao_login), userName + "(" + userId + ")", PortalActivity.this, -108);

        findViewById(R.id.btn_kakao).setVisibility(View.GONE);
        findViewById(R.id.btn_kakao_share).setVisibility(View.VISIBLE);
    }

    /**
     * Type 2 selects Kakao. The completion listener in onCreate uses the same value to route the
     * result back to onKakaoLogin.
     */
    private void loginKakao() {
        loginManager.login(2);
    }

    /**
     * Builds a feed template from a fixed content object, fixed social counts and two buttons on
     * the same web page; only the second button adds app execution parameters. It sends the
     * template with the arguments from createLinkParams. The outcome is reported only as a toast:
     * the ErrorResult's message on failure, a fixed text on success.
     */
    void sendKakaoLink() {
        Utils.Log("PortalActivity 새로 바뀐 카카오 공유 시작!!");

        ResponseCallback callback = new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                String message = errorResult.getErrorMessage();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
                Toast.makeText(getApplicationContext(), "Successfully sent KakaoLink v2 message.", Toast.LENGTH_LONG).show();
            }
        };
        // sendDefault takes these template arguments alongside the feed template built below.
        Map<String, String> params = createLinkParams();
        FeedTemplate params2 =
                FeedTemplate
                        .newBuilder(
                                ContentObject.newBuilder(
                                        "딸기 치즈 케익",
                                        "http://mud-kage.kakao.co.kr/dn/Q2iNx/btqgeRgV54P/VLdBs9cvyn8BJXB3o7N8UK/kakaolink40_original.png",
                                        LinkObject
                                                .newBuilder()
                                                .setWebUrl("https://developers.kakao.com")
                                                .setMobileWebUrl(
                                                        "https://developers.kakao.com")
                                                .build())
                                        .setDescrption("#케익 #딸기 #삼평동 #카페 #분위기 #소개팅")
                                        .build())
                        .setSocial(
                                SocialObject.newBuilder()
                                        .setLikeCount(286)
                                        .setCommentCount(45)
                                        .setSharedCount(845)
                                        .build())
                        .addButton(
                                new ButtonObject(
                                        "웹으로 보기",
                                        LinkObject
                                                .newBuilder()
                                                .setWebUrl("https://developers.kakao.com")
                                                .setMobileWebUrl("https://developers.kakao.com")
                                                .build()))
                        .addButton(
                                new ButtonObject(
                                        "앱으로 보기",
                                        LinkObject
                                                .newBuilder()
                                                .setWebUrl("https://developers.kakao.com")
                                                .setMobileWebUrl(
                                                        "https://developers.kakao.com")
                                                .setAndroidExecutionParams("key1=value1")
                                                .setIosExecutionParams("key1=value1")
                                                .build()))
                        .build();

        KakaoLinkService.getInstance().sendDefault(this, params2, params, callback);
    }

    // template arguments for the KakaoLink message
    private Map<String, String> createLinkParams() {
        // Both values are fixed, so every message carries the same user_id and title.
        Map<String, String> parameterKeys = new HashMap<>();
        parameterKeys.put("user_id", "1234");
        parameterKeys.put("title", "프로방스 자동차 여행 !@#$%");

        return parameterKeys;
    }

    /**
     * Opens the tweet composer with the hashtag field in front of a fixed text. The image is a
     * file URI built from the external storage root, DCIM and Camera folders and a fixed file
     * name.
     */
    void shareTweet() {
        Uri f_uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + Environment.DIRECTORY_DCIM +
                File.separator + "Camera" +
                File.separator + "20160923_184535.jpg"));

        new TweetComposer.Builder(this)
                .text(hashtag + " just setting up my Fabric.")
                .image(f_uri)
                .show();
    }

    /**
     * Created in onCreate and given results in onActivityResult. shareFacebookLink registers its
     * share callback on it, so share outcomes arrive through it.
     */
    CallbackManager callbackManager;

    /**
     * Type 1 starts the Facebook login. Any type other than 2 comes back through onFacebookLogin.
     */
    void loginFacebook() {
        loginManager.login(1);
    }

    private void onFacebookLogin(String loginId, int loginError) {
        // The share buttons are swapped in only on success.
        if (loginError != 0) {
            return;
        }
        findViewById(R.id.btn_facebook).setVisibility(View.GONE);
        findViewById(R.id.btn_facebook_share).setVisibility(View.VISIBLE);
    }

    String defaultImageUrl = "http://app.example/android/img_kakao.jpg";
    /**
     * Prefixed to the tweet text, so the composer opens with "#FizzPlay just setting up my
     * Fabric."
     */
    String hashtag = "#FizzPlay";
    ShareDialog shareDialog = new ShareDialog(this);


    /**
     * Shows the share dialog for fixed link content. The callback is registered on each call
     * before show. Success and error are only logged, and cancel does nothing.
     */
    void shareFacebookLink() {
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + Environment.DIRECTORY_DCIM +
                File.separator + "Camera" +
                File.separator + "20160923_184535.jpg"));

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://www.numetriclabz.com/android-linkedin-integration-login-tutorial"))
                .setContentTitle("test share")
                .setContentDescription("test share contents")
                .setImageUrl(Uri.parse("http://app.example/android/img_fb.jpg"))
                .build();

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Utils.Log("facebook share Success\n" + result.toString());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Utils.Log("facebook share error\n" + error.toString());
            }
        });

        shareDialog.show(linkContent);
    }

    /**
     * Empty, so nothing happens here whatever number an alert passes back.
     */
    @Override
    public void onConfirm(int no) {
    }

    /**
     * Android creates the activity through this no-argument constructor, and the field
     * initializers, shareDialog among them, run as part of it.
     */
    public PortalActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal);

        Utils.getFolder(this, "Resources");

        profileImageView = (ImageView)findViewById(R.id.iv_profile);
        profileImageView.setOnClickListener(this);

        findViewById(R.id.btn_webview).setOnClickListener(this);
        findViewById(R.id.btn_webview2).setOnClickListener(this);
        findViewById(R.id.btn_bluetooth).setOnClickListener(this);
        findViewById(R.id.btn_apply_torch_bearer).setOnClickListener(this);
        findViewById(R.id.btn_video_filder).setOnClickListener(this);
        findViewById(R.id.btn_vuforia2).setOnClickListener(this);

        findViewById(R.id.btn_kakao).setOnClickListener(this);
        findViewById(R.id.btn_kakao_share).setOnClickListener(this);

        findViewById(R.id.btn_twitter).setOnClickListener(this);
        findViewById(R.id.btn_twitter_share).setOnClickListener(this);

        findViewById(R.id.btn_facebook).setOnClickListener(this);
        findViewById(R.id.btn_facebook_share).setOnClickListener(this);

        findViewById(R.id.btn_splash).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);

        findViewById(R.id.btn_bubble).setOnClickListener(this);


        // onActivityResult uses both managers, so they are created here before any result can
        // arrive.
        callbackManager = CallbackManager.Factory.create();
        loginManager = new SnsLoginManager(this);
        loginManager.setLoginCompletionListener(new SnsLoginManager.LoginCompletionListener() {
            @Override
            public void onLoginCompletion(int loginType, String loginId, int loginError) {
                // Type 2 is Kakao, as in loginKakao. Every other type, including Facebook's 1,
                // goes to onFacebookLogin.
                if (loginType == 2) {
                    onKakaoLogin(loginId, loginError);
                } else {
                    onFacebookLogin(loginId, loginError);
                }
            }
        });

        // Looks up the platform status bar height dimension by name. getIdentifier returns 0 when
        // the resource is absent, and the logged height then stays 0.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Utils.Log("DemoApp, StatusBar Height= " + result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login manager gets the result first (Kakao and Facebook logins); when it consumes it,
        // the method returns before super and the share callbackManager see it.
        if (loginManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Views with no matching case fall through the switch with no effect. The shared local intent
     * serves the cases that add extras or flags.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.iv_profile:
                profileImageView.setVisibility(View.GONE);
                break;
            case R.id.btn_bluetooth:
                startActivity(new Intent(this, ChoiceActivity.class));
                break;
            // Both webview buttons open MainActivity with the page to load in the url extra; they
            // differ only in the page.
            case R.id.btn_webview:
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("url", "http://dev.example/demo/170918/m2/main_m2.html");
                startActivity(intent);
                break;
            case R.id.btn_webview2:
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("url", "http://dev.example/demo/170918/m2/main_m2_small.html");
                startActivity(intent);
                break;
            case R.id.btn_twitter_share:
                shareTweet();
                break;
            case R.id.btn_facebook:
                loginFacebook();
                break;
            case R.id.btn_facebook_share:
                shareFacebookLink();
                break;
            case R.id.btn_kakao:
                loginKakao();
                break;
            case R.id.btn_kakao_share:
                sendKakaoLink();
                break;
            case R.id.btn_splash:
                startActivity(new Intent(this, SplashActivity.class));
                break;
            case R.id.btn_push:
                // An empty stored token stops here with an alert. Otherwise the test push goes to
                // that token with the text "mem_seq:" followed by the stored member sequence.
                String firebaseToken = Settings.getString(this, "push_token");
                if (firebaseToken.isEmpty()) {
                    Utils.Alert(this, "Nothing Push Token", (DialogInterface.OnClickListener) null);
                    return;
                }

                Client.ReqTestPush testpush = new Client.ReqTestPush();
                testpush.to = firebaseToken;
                testpush.msg = "mem_seq:" + Settings.getString(this, "mem_seq");
                startSubmit(testpush);
                break;
            case R.id.btn_vuforia2:
                startActivity(new Intent(this, LogoScanActivity.class));
                break;
            // REORDER_TO_FRONT brings an already running VideoPlayback in this task forward
            // instead of stacking a new instance.
            case R.id.btn_apply_torch_bearer:
                intent = new Intent(this, VideoPlayback.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.btn_video_filder:
                // The dialog cannot be cancelled and starts with no preselected item (-1). Picking
                // an entry dismisses it and starts VideoFilterActivity with the zero-based choice
                // as filter_idx, so the fourth entry gives 3.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("필터 번호 선택")
                        .setSingleChoiceItems(new CharSequence[]{"필터 1", "필터 2", "필터 3", "필터 4"}, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();

                                Intent intent = new Intent(PortalActivity.this, VideoFilterActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("cokehandsup.extra.filter_idx", which);

                                startActivity(intent);
                            }
                        })
                        .create()
                        .show();
                break;
            case R.id.btn_bubble:
                // The game reads its settings from the message; an empty one keeps the defaults.
                intent = new Intent(this, BubbleGameActivity.class);
                intent.putExtra("cokehandsup.extra.message", "{}");
                startActivity(intent);
                break;
        }
    }

    // facebook
    @Override
    protected void onResume() {
        // Activation and deactivation pair with resume and pause, so the app event session follows
        // the foreground state.
        super.onResume();
        AppEventsLogger.activateApp(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }


    /**
     * Handles only request code 1000 and looks only at the first grant result. A granted first
     * entry does nothing. An empty result array or a denied first entry raises an alert with this
     * activity as listener and number -108.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Utils.Alert(this, "권한획득실패", "권한이 없어서 앱 종료", this, -108);
                }
            }
        }
    }
}
