/*
 * Hosts the app's web front end in a WebView and links its pages to native features: SNS login and
 * sharing, scanners, a game, file and camera upload, downloads, geolocation and runtime
 * permissions. onCreate configures the main WebView and starts loading a server-chosen start page
 * or a pending deep-link URL. Later it shows pages opened by script in a second popup WebView that
 * slides over the main one. Page JavaScript calls into AndroidBridge, which starts child
 * activities, permission requests or server submits. Their results return through
 * onActivityResult, onRequestPermissionsResult and onSubmit, often as a script evaluated back in
 * the page. Several fields carry state from one callback to the next (pendingUrl, the upload
 * callbacks, the geolocation callback, the storage scripts, the QR values), so each is set in one
 * callback and consumed or cleared in another.
 */
package kr.co.drareno.cokehandsup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.igaworks.IgawCommon;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.RealPathUtil;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.SnsLoginManager;
import kr.co.drareno.cokehandsup.common.SnsShareManager;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.game.BubbleGameActivity;
import kr.co.drareno.cokehandsup.recognition.LogoScanActivity;
import kr.co.drareno.cokehandsup.recognition.QRScannerActivity;
import kr.co.drareno.cokehandsup.recognition.TheTansanActivity;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoFilterActivity;
import kr.co.drareno.lib.AbActivity;
import kr.co.drareno.lib.AbClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity is its own click listener only for the retry button on the offline overlay. Server
 * responses for requests started with startSubmit come back through the onSubmit override.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Implements the press-back-twice-to-exit rule used once the main WebView has no history left.
     */
    BackPressCloseHandler backPressHandler;

    /**
     * The main WebView is created from the layout; every bridge result, permission script and
     * reload targets it.
     */
    private WebView webView;
    /**
     * Null until the first script-opened window; replaced by each new popup, so lifecycle code
     * checks it for null before use.
     */
    private WebView popupWebView;
    private ProgressBar progressBar;
    private ProgressBar windowProgressBar;
    private RelativeLayout windowLayout;
    private RelativeLayout browserLayout;
    /**
     * Makes readCookies run only on the first onPageFinished of the main WebView.
     */
    private boolean initialPageLoaded;
    /**
     * Pending file-chooser answer for the older openFileChooser path. At most one is held, and
     * onActivityResult always clears it after delivering a Uri or null.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Pending file-chooser answer for onShowFileChooser. WebView opens no new chooser until the
     * previous callback gets a value, so every path must end in onReceiveValue, even with null.
     */
    private ValueCallback<Uri[]> uploadCallbackLollipop;
    /**
     * "file:" URI of the temp photo prepared by showImageChooser; parseResultUri uses it when the
     * chooser result carries no data, as happens after a camera capture.
     */
    private String cameraImageUri;
    /**
     * Held between onShowCustomView and onHideCustomView; it must be told when the fullscreen view
     * goes away.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null exactly while a fullscreen custom view is attached, so a second show request is
     * refused.
     */
    private View customView;

    /**
     * While this native player is visible, its position is saved in onPause and restored in
     * onResume; while it is playing, touches on the WebView are swallowed.
     */
    VideoView videoView;

    SnsShareManager shareManager;
    SnsLoginManager loginManager;
    MyWebChromeClient webChromeClient;

    /**
     * Last known connectivity, so networkReceiver reacts only to real changes and not to every
     * broadcast.
     */
    boolean internetConnected;
    /**
     * Written on a worker thread in onCreate and read by the bridge; null until that lookup
     * finishes, or if it fails.
     */
    String adId;

    /**
     * Origin saved together with geoCallback while the location permission dialog is up.
     */
    String geoOrigin;
    /**
     * Page script names supplied by confirmWriteExternalState. One of them is evaluated after the
     * storage permission result.
     */
    String storageAgreeScript;
    String storageRefuseScript;

    /**
     * Request codes for child activities, matched in onActivityResult. theTansanRequestCode has no
     * branch of its own there, so its result reaches the tail that cancels pending file-chooser
     * callbacks.
     */
    final int defaultRequestCode = 2000;
    final int reloadRequestCode = 2001;
    final int logoScanRequestCode = 2002;
    final int fileChooserRequestCode = 2003;
    final int videoFilterRequestCode = 2004;
    final int enterRequestCode = 2005;
    final int bubbleGameRequestCode = 2006;
    final int qrScanRequestCode = 2007;
    final int theTansanRequestCode = 2008;

    /**
     * Deep-link URL waiting to be shown; empty means none. It is consumed (loaded and cleared) by
     * startLoading or onNewIntent once policy_agree is 1, or by onPageFinished when the login page
     * finishes.
     */
    String pendingUrl = "";

    /**
     * Playback position saved in onPause; -1 until the first pause with the video visible.
     */
    int videoPosition = -1;
    GeolocationPermissions.Callback geoCallback = null;

    /**
     * Runtime permission request codes, kept apart from the activity request codes above so
     * onRequestPermissionsResult can switch on them.
     */
    final int locationRequestCode = 101;
    final int writeExternalRequestCode = 102;

    /**
     * Callers pass strings starting with "javascript:". loadUrl needs that scheme on API below 19.
     * On 19 and above, evaluateJavascript runs the same text, because the prefix parses as a
     * JavaScript statement label.
     */
    void evaluateScript(WebView wv, String script) {
        if (Build.VERSION.SDK_INT >= 19) {
            wv.evaluateJavascript(script, null);
        } else {
            wv.loadUrl(script);
        }
    }

    /**
     * Picks the first URL for the main WebView. A pending deep link wins only when the user has
     * agreed to the policy, and it is cleared once used. Otherwise the server's routing endpoint
     * gets the stored member sequence. Example: pendingUrl empty and mem_seq "15" loads
     * HTTP_DOMAIN + "/api/checkWhereToPage?member_sq=15".
     */
    void startLoading() {
        Utils.Log("MainActivity, startLoading");
        String memSeq = Settings.getString(this, "mem_seq");
        String baseUrl = Constants.HTTP_DOMAIN;

        String url = null;

        if (!pendingUrl.isEmpty() && Settings.getInt(this, "policy_agree") == 1) {
            url = pendingUrl;
            pendingUrl = "";
        } else {
            url = baseUrl + "/api/checkWhereToPage";
            url += "?member_sq=" + Settings.getString(this, "mem_seq");
        }

        // 개발 모드시 인텐트로 직접 url 텍스트 전달 받음 (build flavor "prod")
        if ("prod".equals("aws_dev")) {
            if (this.getIntent() != null) {
                if (this.getIntent().getStringExtra("url") != null) {
                    webView.loadUrl(this.getIntent().getStringExtra("url"));
                    return ;
                }
            }
        }
        webView.loadUrl(url);
    }

	/**
	 * Expected QR values set by execQRScanner. A scan counts only when its text equals qrReserve
	 * exactly, and then both values go into the point request.
	 */
	String qrPointCode = "";
	String qrReserve = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below.
        setContentView(R.layout.activity_main);

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main");
        Utils.setFirebaseAnalyticsEvent(this, "activity_main", analyticsBundle);

        AbActivity.WorkerTask.execute(new Runnable() {
            @Override
            public void run() {
                // 백그라운드에서 호출되야 함
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    adId = null;
                    if (info != null) {
                        // The ID is upper-cased before the bridge hands it to pages; any of the
                        // caught failures leaves adId null.
                        adId = info.getId().toUpperCase();
                    }
                    Utils.Log("MainActivity, adid:" + adId);
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });

        webView = (WebView) findViewById(R.id.wv_main);

        progressBar = (ProgressBar) findViewById(R.id.pb_bar_main);
        windowProgressBar = (ProgressBar) findViewById(R.id.pb_bar_window);
        windowLayout = (RelativeLayout) findViewById(R.id.rl_window);
        browserLayout = (RelativeLayout) findViewById(R.id.rl_browser);

        // Reset here so the first finished page of this instance reads cookies.
        initialPageLoaded = false;

        videoView = (VideoView) findViewById(R.id.vv_movie);

        findViewById(R.id.btn_retry).setOnClickListener(this);

        backPressHandler = new BackPressCloseHandler(this);

        // Older platforms need the sync manager created before onResume and onPause call
        // getInstance under the same version check.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(mContext);
        }

        loginManager = new SnsLoginManager(this);
        // On a successful SNS login it stores the login type and id. It then calls the page
        // function named by loginSns with (id, type) and clears that name, so each page request is
        // answered at most once. A non-zero loginError returns early, so the page callback is not
        // called.
        loginManager.setLoginCompletionListener(new SnsLoginManager.LoginCompletionListener() {
            @Override
            public void onLoginCompletion(int loginType, String loginId, int loginError) {
                if (loginError != 0) {
                    Utils.Log("onLoginCompletion, no success, type:" + loginType + ", error:" + loginError);
                    return;
                }

                Bundle loginBudle = new Bundle();
                loginBudle.putString(FirebaseAnalytics.Param.ITEM_NAME, "login");
                String loginEvent = "wrongLogin";
                // Types 1 and 2 get their own analytics event names; any other successful type is
                // logged as "wrongLogin".
                if (loginType == 1)
                    loginEvent = "activity_fbLogin";
                else if (loginType == 2)
                    loginEvent = "activity_kakaoLogin";
                Utils.setAnalyticsEvent(MainActivity.this, loginEvent, loginBudle);

                Settings.putInt(MainActivity.this, "login_type", loginType);
                Settings.putString(MainActivity.this, "login_id", loginId);
                if (!loginManager.loginCompleteScript.isEmpty()) {
                    evaluateScript(webView, "javascript:" + loginManager.loginCompleteScript + "('" + loginId + "', '" + loginType + "')");
                    loginManager.loginCompleteScript = "";
                }
            }
        });
        shareManager = new SnsShareManager(this);
        // Runs after both managers exist, because the bridge installed here calls into them as
        // soon as a page loads.
        setupWebView(webView);

        // Taken before registering the receiver. The connectivity broadcast is sticky and arrives
        // on registration, but with an unchanged state it is ignored.
        internetConnected = Utils.isInternetConnected(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        // Offline at launch: only the overlay is shown and nothing loads. The launch intent's URL
        // extra is read only in the online branch. The retry button or networkReceiver later calls
        // startLoading.
        if (!Utils.isInternetConnected(this)) {
            findViewById(R.id.img_disconnect).setVisibility(View.VISIBLE);
        } else {
            String url = getIntent().getStringExtra("cokehandsup.extra.url");
            if (url != null && !url.isEmpty()) {
                pendingUrl = url;
            }
            startLoading();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Utils.Log("MainActivity, onConfigureationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.Log("MainActivity, onNewIntent, url:" + intent.getStringExtra("cokehandsup.extra.url"));
        String url = intent.getStringExtra("cokehandsup.extra.url");
        // A new deep link replaces any earlier one still waiting.
        if (url != null && !url.isEmpty()) {
            pendingUrl = url;
        }
        // Loaded at once only after policy agreement. Otherwise it stays pending until
        // startLoading or the login page's onPageFinished picks it up.
        if (!pendingUrl.isEmpty() && Settings.getInt(this, "policy_agree") == 1) {
            webView.loadUrl(pendingUrl);
            pendingUrl = "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().startSync();
        }

        try {
            // Resumes the WebViews through reflection, so any failure is only printed and never
            // stops onResume.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
            if (popupWebView != null) {
                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(popupWebView, (Object[]) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restarts the native video at the position saved by onPause.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.seekTo(videoPosition);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().stopSync();
        }
        try {
            // Mirrors onResume: pauses both WebViews through reflection and ignores failures.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            if (popupWebView != null) {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(popupWebView, (Object[]) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoView.getVisibility() == View.VISIBLE) {
            // Saved for onResume, which seeks back to it.
            videoPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // login manager
        if (loginManager.onActivityResult(requestCode, resultCode, intent)) {
            return ;
        }

        // share manager
        if (shareManager.onActivityResult(requestCode, resultCode, intent)) {
            return ;
        }

        super.onActivityResult(requestCode, resultCode, intent);
        Utils.Log("MaincActivity, onActivityResult, requestCode:" + requestCode + ", rresultCode:" + resultCode);

        // The logo-scan branch calls the page's selectMemberPoint with the stored member sequence
        // whatever the result code, so the page can refresh its points.
        if (requestCode == defaultRequestCode || requestCode == logoScanRequestCode) {
            if (requestCode == logoScanRequestCode) {
                evaluateScript(webView, "javascript:selectMemberPoint('" + Settings.getString(this, "mem_seq") + "')");
            }
            return ;
        }

        if (requestCode == enterRequestCode) {
            // Results below RESULT_FIRST_USER, such as OK and CANCELED, are ignored.
            if (resultCode < Activity.RESULT_FIRST_USER) {
                return ;
            }
            String enterSeq = intent.getStringExtra("cokehandsup.extra.enter_seq");
            String histSeq = intent.getStringExtra("cokehandsup.extra.hist_seq");
            return ;
        }

        if (requestCode == reloadRequestCode) {
            webView.reload();
            return ;
        }

        // Only a successful pick is delivered here. A cancelled chooser matches no branch and
        // reaches the tail below, which answers the pending callback with null.
        if (requestCode == fileChooserRequestCode && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (uploadCallbackLollipop == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                // Always a one-element array. If parseResultUri finds neither data nor a camera
                // file, that element is null.
                Uri[] results = new Uri[]{parseResultUri(intent)};
                uploadCallbackLollipop.onReceiveValue(results);
                uploadCallbackLollipop = null;
            } else {
                if (uploadCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return ;
                }
                Uri result = parseResultUri(intent);
                Utils.Log("openFileChooser : " + result);
                uploadCallback.onReceiveValue(result);
				uploadCallback = null;
			}
            return;
        }

        if (requestCode == videoFilterRequestCode) {
            return;
        }

        // The game returns a relative path that is appended to the domain. Example: an extra of
        // "/a" loads HTTP_DOMAIN + "/a". A missing intent or extra loads nothing.
        if (requestCode == bubbleGameRequestCode) {
            if (intent == null) {
                return ;
            }

            String enterHref = intent.getStringExtra("cokehandsup.extra.url");
            if (enterHref == null) {
                return ;
            }
            webView.loadUrl(Constants.HTTP_DOMAIN + enterHref);
            return ;
        }

		if (requestCode == qrScanRequestCode) {
			Utils.Log("onActivityResult REQ_QRSCAN");
			IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);

			// Contents are null when the scan is cancelled. A match submits the point request, and
			// onSubmit shows the server's reserve1 text on success.
			if (result.getContents() != null) {
				if (result.getContents().equals(qrReserve)) {
					
					Client.ReqRegPoint req = new Client.ReqRegPoint();
					req.reserve = qrReserve;
					req.pointCd = qrPointCode;
					MainActivity.this.startSubmit(req);
					
				} else {
					Toast.makeText(this, "이벤트 QRCODE가 아닙니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// release any pending file chooser callbacks
		if (uploadCallbackLollipop != null) {
			uploadCallbackLollipop.onReceiveValue(null);
		}
		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(null);
		}

		uploadCallbackLollipop = null;
		uploadCallback = null;
	}

	/**
	 * Builds the Uri of the picked or captured file. With no data string it falls back to the
	 * camera temp file, and it returns null if there is none. On API 21 and above the returned
	 * data URI is used as is. Older versions convert it to a "file:" path through RealPathUtil.
	 */
	Uri parseResultUri(Intent intent) {
        Uri data = null;
		if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
			// If there is not data, then we may have taken a photo
            if (cameraImageUri != null) {
				data = Uri.parse(cameraImageUri);
			}
		} else {
            if (Build.VERSION.SDK_INT >= 21) {
                data = Uri.parse(intent.getDataString());
            } else {
                data = Uri.parse("file:" + RealPathUtil.getRealPath(this, intent.getData()));
            }
		}
        return data;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			// Acts only when connectivity is back; otherwise the overlay stays.
			if (Utils.isInternetConnected(this)) {
				findViewById(R.id.img_disconnect).setVisibility(View.GONE);

                // Nothing ever loaded (offline launch), so the start page is chosen anew instead
                // of reloading.
                if (webView.getUrl() == null || webView.getUrl().isEmpty()) {
                    Utils.Log("MainActivity, onClick, retry");
                    startLoading();
                    return ;
                }

                webView.reload();
            }
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the popup panel, then walks the main WebView history, and only then
		// counts toward exit.
		if (isWindowVisible()) {
			closeWindow();
			return;
		}

		if (webView.canGoBack()) {
            Utils.Log("onBackPressed() => mWebView.getUrl() : " + webView.getUrl());
            webView.goBack();
        } else {
			backPressHandler.onBackPressed();
		}
	}

    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res) {
        super.onSubmit(req, res);

        // 1: success
        if (res.err == 1) {
            if (req instanceof Client.ReqGetGameInfo) {
                Intent intent = new Intent(this, BubbleGameActivity.class);
                intent.putExtra("cokehandsup.extra.message", res.errMsg);
                startActivityForResult(intent, bubbleGameRequestCode);
            } else if (req instanceof Client.ReqRegPoint) {
                String reserve1 = ((Client.ResRegPoint)res).reserve1;
                Toast.makeText(this, reserve1, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // 0: error with a server message
        if (res.err == 0) {
            // A code-0 failure with an empty message is silent.
            if (res.errMsg.isEmpty() == false) {
                Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            return;
        }

        // A game-info request that failed with a code other than 0 or 1 always gets its own alert,
        // even if the code is 200.
        if (req instanceof Client.ReqGetGameInfo) {
            Utils.Alert(this, getString(R.string.game_info_request_fail), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;
        }

        // Other requests show the generic server error for every code except 200.
        if (res.err != 200) {
            int responseCode = res.err;
            Utils.Alert(this, getString(R.string.server_error), (DialogInterface.OnClickListener) null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case locationRequestCode : {
                // An empty grantResults, from an interrupted request, counts as denial. The
                // geolocation answer is passed with retain=false, so the WebView asks again on the
                // next prompt.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (geoCallback != null) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                } else {
                    if (geoCallback != null) {
                        geoCallback.invoke(geoOrigin, true, false);
                    }
                }
                break ;
            }
            case writeExternalRequestCode : {
                // Runs one of the two page scripts stored by confirmWriteExternalState. The camera
                // request code 1004 used by the bridge is not listed and goes to the default case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    evaluateScript(webView, storageAgreeScript);
                } else {
                    evaluateScript(webView, storageRefuseScript);
                }
                break ;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break ;
            }
        }
    }

	@SuppressLint("SetJavaScriptEnable")
    private void setupWebView(WebView view) {
        view.clearCache(true);
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setSupportZoom(true);

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT > 16) {
			// This setting exists only from API 17, hence the version guard; it lets page media
			// start without a tap.
			view.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        String userAgent = settings.getUserAgentString();
        // Inserts a fixed token before every "Android" in the default user agent, so the server
        // can tell requests from this app apart from plain browsers.
        settings.setUserAgentString(userAgent.replace("Android", "PCO2018 Android"));

        view.setVerticalScrollBarEnabled(true);

        view.dispatchWindowVisibilityChanged(View.GONE);

        // Script-opened windows are required for onCreateWindow to be called at all.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Setup hardware acceleration
        if (Build.VERSION.SDK_INT >= 11) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            view.getSettings().setDisplayZoomControls(false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

		// Enable the JavaScript injection
        view.addJavascriptInterface(new AndroidBridge(), "pco_android");

		MyWebChromeClient client = new MyWebChromeClient();
		view.setWebChromeClient(client);
		view.setWebViewClient(new MainWebViewClient());

		// Keeps a handle only for the main view's chrome client.
		if (view == webView) {
			webChromeClient = client;
		}

		view.setDownloadListener(new MyDownloadListener());
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the page cannot be scrolled or tapped
                // while the native video plays.
                if (videoView.isPlaying()) {
                    return true;
                }
                return false;
            }
        });
    }

	private boolean isWindowVisible() {
		// The popup panel counts as open whenever its layout is visible, whatever its animation
		// state.
		return (windowLayout.getVisibility() == View.VISIBLE) ? true : false;
	}

	/**
	 * Returns false when there is nothing to close. Otherwise it starts the slide-out and returns
	 * at once. Hiding the panel and closing the popup page happen only when the animation ends.
	 */
	public boolean closeWindow() {
		if (isWindowVisible() == false) {
			return false;
		}

		Animation animOut;
		animOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
		windowLayout.startAnimation(animOut);

		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				windowLayout.setVisibility(View.GONE);
				popupWebView.stopLoading();
				// Stops the current load, then runs the page's window.close() so the popup goes
				// through the normal script close path.
				popupWebView.loadUrl("javascript:window.close()");
			}
		});
		return true;
	}

	/**
	 * The main bar has only two states: shown below 100 and hidden at 100.
	 */
	private void updateMainProgress(int newProgress) {
		if (newProgress < 100) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/**
	 * Unlike the main bar, the popup bar shows the actual percentage and is hidden, not reset, at
	 * 100.
	 */
	private void updateWindowProgress(int newProgress) {
		if (newProgress < 100) {
			windowProgressBar.setProgress(newProgress);
		} else {
			windowProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Splits the cookie string stored for the domain into a name-to-value map. Example: "a=1; b=2"
	 * gives {a=1, b=2}. Entries without "=" are skipped. Only the text between the first and
	 * second "=" is kept, so "t=x=y" stores x. A repeated name keeps the last value.
	 */
	private HashMap<String, String> readCookies() {
		HashMap<String, String> cookies = new HashMap<String, String>();

		String cookieValue = CookieManager.getInstance().getCookie(Constants.HTTP_DOMAIN);
		if (cookieValue == null || cookieValue.isEmpty()) {
			return cookies;
		}

		String[] tempValues = cookieValue.trim().split(";");
		for (String cValue : tempValues) {
			String[] tempKeyAndValue = cValue.split("=");
			if (tempKeyAndValue.length == 1) {
				continue;
			}

			cookies.put(tempKeyAndValue[0].trim(), tempKeyAndValue[1].trim());

			if (tempKeyAndValue[0].trim().equalsIgnoreCase("access_cookie")) {
			} else if (tempKeyAndValue[0].trim().equalsIgnoreCase("PHPSESSID")) {
			}

			Utils.Log("getCookie : " + tempKeyAndValue[0].trim() + " = " + tempKeyAndValue[1].trim());
		}

		return cookies;
	}

	/**
	 * A single client class serves the main WebView, popups and detached windows, so its callbacks
	 * touch the main view and the popup through the activity's fields, not through the WebView
	 * passed in.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		private CustomViewContainer customViewContainer;

		/**
		 * Black fullscreen holder for custom video views. It consumes every touch so nothing
		 * reaches the hidden WebViews beneath.
		 */
		private class CustomViewContainer extends FrameLayout {
			public CustomViewContainer(Context context) {
				super(context);
				this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true;
			}
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			Utils.Log("onShowCustomView() : ");

			// Only one fullscreen view at a time; a second request is dismissed at once through
			// its own callback.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}

			customView = view;

			webView.setVisibility(View.GONE);

			if (popupWebView != null) {
				popupWebView.setVisibility(View.GONE);
			}

			// The container goes on the window's decor view so it covers the whole screen.
			// Landscape is forced while it is shown.
			FrameLayout decor = (FrameLayout) (getWindow().getDecorView());
			customViewContainer = new CustomViewContainer(MainActivity.this);
			customViewContainer.addView(view, layoutParams);
			decor.addView(customViewContainer, layoutParams);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			decor.setVisibility(View.VISIBLE);

			customViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			Utils.Log("onHideCustomView() : ");

			// Ignored when nothing is shown, because customViewCallback would be null.
			if (customView == null) {
				return;
			}

			FrameLayout decor = (FrameLayout) (getWindow().getDecorView());
			decor.removeView(customViewContainer);

			webView.setVisibility(View.VISIBLE);

			if (popupWebView != null) {
				popupWebView.setVisibility(View.VISIBLE);
			}

			customViewContainer = null;
			customView = null;

			// The WebView is told after the views are restored; orientation returns to portrait
			// last.
			customViewCallback.onCustomViewHidden();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			if (Build.VERSION.SDK_INT >= 21) {
				// only the app's own pages get the camera or microphone
				if (Uri.parse(Constants.HTTP_DOMAIN).getHost().equals(request.getOrigin().getHost())) {
					request.grant(request.getResources());
				} else {
					request.deny();
				}
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Both WebViews report progress here, but the open panel decides which bar gets it.
			// While the popup is visible, main-view progress also moves the popup bar.
			if (isWindowVisible() == true) {
				updateWindowProgress(newProgress);
			} else {
				updateMainProgress(newProgress);
			}
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(MainActivity.this).setTitle("").setMessage(message)
			        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        result.confirm();
				        }
			        }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        result.cancel();
				        }
			        }).setCancelable(false).create().show();
			return true;
		};

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(MainActivity.this).setTitle("").setMessage(message)
			        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        result.confirm();
				        }
			        }).setCancelable(false).create().show();

			return true;
		};

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Already granted: answer at once. Otherwise the origin and callback are kept for
            // onRequestPermissionsResult; a second prompt before then replaces the first.
            if (Utils.checkLocationPermission(MainActivity.this)) {
                callback.invoke(origin, true, false);
                return ;
            }
            Utils.requestLocationPermission(MainActivity.this, locationRequestCode);
            geoOrigin = origin;
            geoCallback = callback;
        }

        @Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			Utils.Log("onCreateWindow() : " + view.getUrl());

			WebView newWebView = new WebView(MainActivity.this);
			WebSettings settings = newWebView.getSettings();

			int hitType = view.getHitTestResult().getType();

			if (hitType != WebView.HitTestResult.UNKNOWN_TYPE) {
				newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                newWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                newWebView.setWebChromeClient(this);
				newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

				// The transport must be given the new WebView and the message sent before
				// returning true; otherwise the opener's window.open gets no window.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

			} else {
				// 팝업 윈도우
				browserLayout.removeAllViews();

				windowLayout.setVisibility(View.VISIBLE);
				windowProgressBar.setVisibility(View.VISIBLE);

				popupWebView = newWebView;

                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setAllowFileAccessFromFileURLs(false);
				settings.setAllowUniversalAccessFromFileURLs(false);
				settings.setSupportMultipleWindows(true);
				settings.setUseWideViewPort(true);

				popupWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						Utils.Log("onCreateWindow() : onPageFinished() => " + url);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Utils.Log("onCreateWindow() : shouldOverrideUrlLoading() => " + url);

						return super.shouldOverrideUrlLoading(view, url);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						Utils.Log("onCreateWindow() : onPageStarted() => " + url);
						super.onPageStarted(view, url, favicon);
					}
				});

				popupWebView.setWebChromeClient(this);

				// Adds the app version to the popup's user agent. Example: versionName "1.2"
				// inserts the token followed by " vn:1.2" before "Android". On lookup failure only
				// the token is inserted.
				String appVer = "";
				try {
					PackageInfo info = MainActivity.this.getPackageManager().getPackageInfo(
					        MainActivity.this.getPackageName(), 0);
					appVer = " vn:" + info.versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}

                String userAgent = settings.getUserAgentString();
                settings.setUserAgentString(userAgent.replace("Android", "PCO2018" + appVer + " Android"));

				// The popup gets its own bridge instance, so pages in it reach the same native
				// methods as the main page.
				popupWebView.addJavascriptInterface(new AndroidBridge(), "pco_android");

				popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				browserLayout.addView(popupWebView);

				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(popupWebView);
				resultMsg.sendToTarget();

				Animation animIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
				windowLayout.startAnimation(animIn);
			}

			return true;
		};

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);

			browserLayout.removeView(window);

			windowLayout.setVisibility(View.GONE);
			windowProgressBar.setVisibility(View.GONE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			Utils.Log("WebViewActivity OS Version : " + Build.VERSION.SDK_INT + "\t openFC(VCU), n=1");
			uploadCallback = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			MainActivity.this.startActivityForResult(i, fileChooserRequestCode);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			Utils.Log("WebViewActivity 3<A<4.1, OS Version : " + Build.VERSION.SDK_INT
			        + "\t openFC(VCU,aT), n=2");
			openFileChooser(uploadMsg, acceptType, "");
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			Utils.Log("openFileChooser : " + acceptType + "/" + capture);
			uploadCallback = valueCallback;
			showImageChooser();
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
		        FileChooserParams fileChooserParams) {
			System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT
			        + "\t onSFC(WV,VCUB,FCP), n=3");

			// Any earlier callback still pending is answered with null first, so the WebView is
			// not left waiting on it.
			if (uploadCallbackLollipop != null) {
				uploadCallbackLollipop.onReceiveValue(null);
			}
			uploadCallbackLollipop = filePathCallback;
			showImageChooser();
			return true;
		}

		/**
		 * Builds a chooser for picking an image from media with an extra camera option. The camera
		 * option is offered only when a camera app resolves and the temp file could be created.
		 * Its path is recorded in cameraImageUri for parseResultUri. Both routes return under
		 * fileChooserRequestCode.
		 */
		private void showImageChooser() {
			// 카메라 인텐트
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 카메라 인텐트 확인
			if (takePictureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
				File photoFile = null;
				try {
					photoFile = createImageFile();
					takePictureIntent.putExtra("PhotoPath", cameraImageUri);
				} catch (IOException ex) {
					Utils.Log("Unable to create Image File" + ex);
				}
				if (photoFile != null) {
					cameraImageUri = "file:" + photoFile.getAbsolutePath();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				} else {
					takePictureIntent = null;
				}
			}
			Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			contentSelectionIntent.setType("image/*");
			Intent intentArray[] = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[]{};
			// 앨범에서 이미지 선택하는 인텐트 + 카메라 인텐트
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

			MainActivity.this.startActivityForResult(chooserIntent, fileChooserRequestCode);
		}

		/**
		 * File names start with "JPEG_", then a timestamp to the second and "_"; createTempFile
		 * adds a unique part and ".jpg". Files go in the shared Pictures directory.
		 */
		private File createImageFile() throws IOException {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			return File.createTempFile(imageFileName, ".jpg", storageDir);
		}
	}

    /**
     * Handles messages whose what is 1000; arg1 is the today count and arg2 the filter index
     * passed to VideoFilterActivity. Until this activity is the last entry in activities, it
     * reposts a copy every 100 ms. A copy is needed because the looper recycles the original after
     * handleMessage returns.
     */
    Handler videoFilterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                // wait until this activity is on top again
                if (activities.get(activities.size() - 1).getClass().getSimpleName().equals(MainActivity.this.getClass().getSimpleName()) == false) {
                    Message tempMsg = new Message();
                    tempMsg.copyFrom(msg);

                    videoFilterHandler.sendMessageDelayed(tempMsg, 100);
                    return ;
                }

                hideProgress();

                Intent videoIntent = new Intent(MainActivity.this, VideoFilterActivity.class);
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                videoIntent.putExtra("cokehandsup.extra.today_cnt", msg.arg1);
                videoIntent.putExtra("cokehandsup.extra.filter_idx", msg.arg2);

                startActivityForResult(videoIntent, videoFilterRequestCode);
            }
        }
    };

	/**
	 * Exit needs two back presses within 2000 ms. Example: a press at t=10000 shows the toast, a
	 * press at 11500 exits, and a press at 12500 would show the toast again and restart the
	 * window.
	 */
	public class BackPressCloseHandler {
		private long lastBackPressTime = 0;
		private Toast exitToast;
		private Activity activity;

		public BackPressCloseHandler(Activity activity) {
			this.activity = activity;
		}

		public void onBackPressed() {
			if (System.currentTimeMillis() > lastBackPressTime + 2000) {
				lastBackPressTime = System.currentTimeMillis();
				showExitToast();
				return;
			}

			if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
                // The app-off request is sent only when both a push token and a member sequence
                // are stored.
                String fcmToken = Settings.getString(MainActivity.this, "push_token");
                String memSeq = Settings.getString(MainActivity.this, "mem_seq");

                if (!fcmToken.isEmpty() && !memSeq.isEmpty()) {
                    Client.ReqAppOff req = new Client.ReqAppOff();
                    MainActivity.this.startSubmit(req);
                }

                IgawCommon.protectSessionTracking(MainActivity.this);

				// The toast is cancelled so it does not linger after the activity finishes;
				// System.exit then ends the process.
				activity.finish();
				exitToast.cancel();

				System.exit(0);
			}
		}

		private void showExitToast() {
			exitToast = Toast.makeText(activity, R.string.back_exit, Toast.LENGTH_SHORT);
			exitToast.show();
		}
	}

	/**
	 * Installed on the main WebView only; popups use their own logging client.
	 */
	private class MainWebViewClient extends WebViewClient {
        /**
         * Catches "intent:" URLs and starts them as activities. The BROWSABLE category is added
         * and the component and selector cleared, so the system resolves the intent only from its
         * action and data. Parse and no-handler errors are printed, but the URL is still reported
         * as handled, so the WebView never tries to load it.
         */
        boolean shouldHandleIntentUrl(WebView view, Uri url) {
            if (url.getScheme().equals("intent")) {
                try {
                    Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= 15) {
                        intent.setSelector(null);
                    }
                    startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            return false;
        }

		/**
		 * Overload used by older WebViews; the WebResourceRequest version below is used on newer
		 * ones. Both share the intent handling.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Utils.Log("shouldOverrideUrlLoading() : " + url);

			Uri uri = Uri.parse(url);
            if (shouldHandleIntentUrl(view, uri)) {
                return true;
            }

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Utils.Log("shouldOverrideUrlLoading(), request url : " + request.getUrl());

			if (shouldHandleIntentUrl(view, request.getUrl())) {
				return true;
			}

			return super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Utils.Log("onPageStarted() : " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Utils.Log("onPageFinished() : " + url);

			super.onPageFinished(view, url);

			// The routing and login pages drop history, so back cannot return past them.
			if (url.contains("/api/checkWhereToPage") || url.contains("/login/goLoginPage")) {
                webView.clearHistory();
            }
            // A deep link waiting behind login is loaded once the login page finishes; unlike
            // startLoading, this path does not check policy_agree.
            if (url.contains("/login/goLoginPage") && pendingUrl.isEmpty() == false) {
				webView.loadUrl(pendingUrl);
				pendingUrl = "";
            }

            if (!initialPageLoaded) {
                readCookies();
                initialPageLoaded = true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Utils.Log("onReceivedError() : ");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// build flavor "prod"
			if ("prod".equals("aws_dev") || "prod".equals("aws_test")) {
                handler.proceed() ;
			} else {
				super.onReceivedSslError(view, handler, error);
			}
        }

    }

	/**
	 * Downloads files requested by pages through the system DownloadManager into the public
	 * Downloads directory. Without storage permission it only starts the permission request and
	 * returns, so nothing is queued.
	 */
	private class MyDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
		        final String mimetype, final long contentLength) {
            if (Utils.checkWriteExternalStorage(MainActivity.this) == false) {
                Utils.requestWriteExternalStorage(MainActivity.this, writeExternalRequestCode);
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

			request.setMimeType(mimetype);

			request.addRequestHeader("User-Agent", userAgent);
			request.setDescription("Downloading file");
			// Derives the saved name. Example: 'inline; filename="a.png"' loses the prefix and
			// then the quotes, giving a.png. A null or empty header falls back to the URL's last
			// path segment.
			String fileName = contentDisposition == null ? "" : contentDisposition.replace("inline; filename=", "");

            if (contentDisposition == null || contentDisposition.isEmpty()) {
                fileName = Uri.parse(url).getLastPathSegment();
            } else {
                fileName = fileName.replaceAll("\"", "");
            }

			request.setTitle(fileName);
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // One-shot receiver that logs an analytics event on the first download-complete
            // broadcast, whichever download it is for, and then unregisters itself.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle itemBundle = new Bundle();
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "image_save");
                    Utils.setAnalyticsEvent(MainActivity.this, "image_save_comple", itemBundle);

                    unregisterReceiver(this);
                }
            };
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy. Going offline shows the overlay and stops
     * any load in progress. Coming back hides it, then reloads the current page or, if none ever
     * loaded, runs startLoading.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.Log("MainActivity, networkReceiver");

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean currentInternetConnected = Utils.isInternetConnected(MainActivity.this);
                if (internetConnected == currentInternetConnected) {
                    return;
                }
                internetConnected = currentInternetConnected;

                if (currentInternetConnected == false) {
                    findViewById(R.id.img_disconnect).setVisibility(View.VISIBLE);

                    // 최초 접속 시도 중 disconnect 되는 경우 stop loading
                    webView.stopLoading();
                } else {
                    findViewById(R.id.img_disconnect).setVisibility(View.GONE);

                    String currentUrl = webView.getUrl();
                    if (currentUrl != null && currentUrl.isEmpty() == false) {
                        webView.reload();
                    } else {
                        startLoading();
                    }
                }
            }
        }
    };

    /**
     * Methods exposed to page JavaScript. The WebView calls them on its own background thread, not
     * the UI thread, which is why the analytics calls that need the UI thread are posted with
     * runOnUiThread.
     */
    private class AndroidBridge {
        @JavascriptInterface
        public void getCameraPermit() {
            if (Utils.checkCameraPermission(MainActivity.this) == false) {
                Utils.requestCameraPermission(MainActivity.this, 1004);
            }
        }

        @JavascriptInterface
        public String getAppVer() {
            Utils.Log("AndroidBridge, getAppVer");

            JSONObject obj = new JSONObject();

            PackageInfo info = null;
            PackageManager pm = getPackageManager();

            try {
                info = pm.getPackageInfo(getPackageName(), 0);
                obj.put("app_ver", info.versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj.toString();
        }

        @JavascriptInterface
        public String getSound() {
            Utils.Log("AndroidBridge, getSound");

            JSONObject obj = new JSONObject();
            try {
                // Defaults to "Y" when nothing is stored; a stored "y" is returned as
                // {"sound_yn":"Y"}.
                obj.put("sound_yn", Settings.getString(MainActivity.this, "sound_on", "Y").toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj.toString();
        }

        @JavascriptInterface
        public void setSound(String soundYn) {
            Utils.Log("AndroidBridge, setSound, soundYn:" + soundYn);
            // Stored upper-cased, so getSound returns "Y"/"N" whatever case the page used.
            Settings.putString(MainActivity.this, "sound_on", soundYn.toUpperCase());
        }

        @JavascriptInterface
        public void setAgree(String policyAgree) {
            Utils.Log("AndroidBridge, setAgree:" + policyAgree);
            // Only "y" in any case sets agreement to 1; any other value leaves the stored value
            // unchanged, so agreement is never reset here.
            if (policyAgree.toLowerCase().equals("y")) {
                Settings.putInt(MainActivity.this, "policy_agree", 1);
            }
        }

        @JavascriptInterface
        public void loginSns(String joinType, String functionName) {
            Utils.Log("AndroidBridge, loginSns, joinGb:" + joinType + ", functionNm:" + functionName);

            // The function name is kept for the login completion listener in onCreate, which calls
            // it with (id, type). joinType must be an integer string; anything else throws
            // NumberFormatException.
            loginManager.loginCompleteScript = functionName;
            loginManager.login(Integer.parseInt(joinType));
        }

        @JavascriptInterface
        public String getSnsInfo() {
            Utils.Log("AndroidBridge, getSnsInfo");

            // Returns the stored login type, login id and push token as join_gb, cid and push_key.
            int loginType = Settings.getInt(MainActivity.this, "login_type");
            String loginId = Settings.getString(MainActivity.this, "login_id");
            String fcmToken = Settings.getString(MainActivity.this, "push_token");

            JSONObject obj = new JSONObject();
            try {
                obj.put("join_gb", loginType);
                obj.put("cid", loginId);
                obj.put("push_key", fcmToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj.toString();
        }

        @JavascriptInterface
        public String getAdID() {
            Utils.Log("AndroidBridge, getAdID");

            // May be null while the background lookup is still running or after it failed.
            return adId;
        }

        @JavascriptInterface
        public void setJoin(int isJoin, String snsId) {
            Utils.Log("AndroidBridge, setJoin, isJoin:" + isJoin + ", datakey:" + snsId);

            String itemName = "join_completed";
            // 0 logs a withdrawal event and any other value logs a join; snsId only goes to the
            // log.
            if (isJoin == 0) {
                itemName = "secede_completed";
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            Utils.setAnalyticsEvent(MainActivity.this, itemName, bundle);
        }

        @JavascriptInterface
        public void setMemberInfo(String memberSeq) {
            Utils.Log("AndroidBridge, setMemberInfo, memSeq:" + memberSeq);

            // This member sequence feeds the start URL query, the selectMemberPoint call after
            // logo scans, and the app-off check on exit.
            Settings.putString(MainActivity.this, "mem_seq", memberSeq);
        }

        @JavascriptInterface
        public String getMemberInfo() {
            Utils.Log("AndroidBridge, getMemberInfo");

            String memberSeq = Settings.getString(MainActivity.this, "mem_seq");
            String fcmToken = Settings.getString(MainActivity.this, "push_token");

            JSONObject obj = new JSONObject();
            try {
                // If the version lookup throws, the fields already added are still returned.
                int wasUpdateInt = Settings.getInt(MainActivity.this, "was_update");

                obj.put("member_sq", memberSeq);
                obj.put("push_key", fcmToken);
                obj.put("complete_update_app_yn", wasUpdateInt);
                obj.put("complete_update_app_ver", MainActivity.this.getPackageManager()
                        .getPackageInfo(MainActivity.this.getPackageName(), 0).versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return obj.toString();
        }

        @JavascriptInterface
        public String getCheckAppInstalled(int snsType) { // 1:facebook, 2:kakaotalk, else:twitter
            Utils.Log("AndroidBridge, getCheckAppInstalled, type:" + snsType);

            String packageName;

            if (snsType == 1) {
                packageName = "com.facebook.katana";
            } else if (snsType == 2) {
                packageName = "com.kakao.talk";
            } else {
                packageName = "com.twitter.android";
            }

            // When the app is missing, the store page for it is opened before "N" is returned.
            boolean installed = Utils.isInstalledAppByPkgname(MainActivity.this, packageName);
            if (installed == false) {
                Utils.showMarket(MainActivity.this, packageName);
            }

            Utils.Log("AndroidBridge, getCheckAppInstalled, installed:" + installed);
            return installed ? "Y" : "N";
        }

        @JavascriptInterface
        public void shareSnsKakao(String content) {
			Utils.Log("AndroidBridge, shareSnsKakao, data:" + content);

            // The page's JSON is passed through unchanged; the share manager parses it.
            shareManager.shareKakaoWithJson(content);
        }

        @JavascriptInterface
        public void shareSnsFB(String content) {
            Utils.Log("AndroidBridge, shareSnsFB, data:" + content);

            shareManager.shareFacebookWithJson(content);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.setAnalyticsEvent(MainActivity.this, "share_fb", null);
                }
            });
        }

        @JavascriptInterface
        public void shareSnsTwitter(final String content) throws JSONException {
            Utils.Log("AndroidBridge, shareSnsTwitter, data:" + content);

            final JSONObject obj = new JSONObject(content);
            String base64String = obj.getString("img_url");

            String filePath = "";
            String fileName = "";

            Bundle shareBundle = new Bundle();
            shareBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ShareTwitter");
            Utils.setAnalyticsEvent(MainActivity.this, "share_twitter", shareBundle);

            try {
                TweetComposer.Builder builder = new TweetComposer.Builder(MainActivity.this.getApplicationContext());

                StringBuilder tweetContent = new StringBuilder();

				try {
					// 비디오 필터 처리
					if (obj.has("filter_idx")) {
						if (obj.getInt("filter_idx") != -1) {
							String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
							// The name is timestamped to the second, so two shares in the same
							// second write the same file.
							fileName = "insta_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png";
							filePath = sdcardPath + "/CokePlay/";

							File storageDir = new File(filePath);
							if (!storageDir.isDirectory()) {
								storageDir.mkdir();
							}

							// Only the PNG data-URL prefix is stripped before decoding.
							byte[] decodedString = Base64.decode(base64String.replaceAll("data:image/png;base64,", ""), Base64.DEFAULT);
							try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath + fileName))) {
								bos.write(decodedString);
								bos.flush();
							}
						} else {
							if (obj.has("img_url")) {
								String imageUrl = obj.getString("img_url");
								if (!imageUrl.isEmpty())
									tweetContent.append(" " + imageUrl);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A write failure clears the path, so the tweet is still shown, without an
					// image.
					filePath = "";
				}

				if (obj.has("msg"))
					tweetContent.append(" " + obj.getString("msg"));
                builder.text(obj.getString("hash_tag") +  tweetContent);

                // 비디오 필터 처리
                if (filePath != null && !filePath.isEmpty()) {
					// Above API 23 the file is shared through the FileProvider named after the
					// package. Older versions pass a plain file Uri.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
						builder.image(FileProvider.getUriForFile(getApplicationContext(),
						        getApplicationContext().getPackageName() + ".provider", new File(filePath + fileName)));
					} else {
						builder.image(Uri.fromFile(new File(filePath + fileName)));
					}

				}

                builder.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void shareSnsInsta(String base64String) {
            Utils.Log("AndroidBridge, shareSnsInsta, data:" + base64String);

            String filePath = "";
            String fileName = "";

            try {
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                fileName = "insta_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png";
                filePath = sdcardPath + "/CokePlay/";

                File storageDir = new File(filePath);
                if (!storageDir.isDirectory()) {
                    storageDir.mkdir();
                }

                byte[] decodedString = Base64.decode(base64String.replaceAll("data:image/png;base64,", ""), Base64.DEFAULT);
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath + fileName))) {
                    bos.write(decodedString);
                    bos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");

			Uri uri;

			// API 24 and above use a content Uri from the fixed provider authority; older versions
			// use a file Uri.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				uri = Uri.fromFile(new File(filePath, fileName));
			} else {
				uri = FileProvider.getUriForFile(MainActivity.this.getApplicationContext(),
				        "kr.co.drareno.cokehandsup.provider", new File(filePath, fileName));
			}

            try {
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setPackage("com.instagram.android");
                startActivity(share);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(),
                        "\uc778\uc2a4\ud0c0\uadf8\ub7a8\uc774 \uc124\uce58\ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.setAnalyticsEvent(MainActivity.this, "share_instagram", null);
                }
            });
        }

        @JavascriptInterface
        public void clickBtnLogoScan(String todayCnt, String point) {
            Utils.Log("AndroidBridge, clickBtnLogoScan, todayCnt:" + todayCnt + ", point:" + point);

            Intent logoScanIntent = new Intent(MainActivity.this, LogoScanActivity.class);
            logoScanIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            logoScanIntent.putExtra("cokehandsup.extra.today_cnt", Integer.parseInt(todayCnt));
            logoScanIntent.putExtra("cokehandsup.extra.point", point);

            startActivityForResult(logoScanIntent, logoScanRequestCode);
        }

        @JavascriptInterface
        public void execBubble() {
            Utils.Log("AndroidBridge, execBubble");

            Client.ReqGetGameInfo req = new Client.ReqGetGameInfo();
            req.eventId = "BUBBLE";
            MainActivity.this.startSubmit(req);
        }

		@JavascriptInterface
		public void execQRScanner(String pointCode, String reserve) {
			Utils.Log("AndroidBridge, execQRScanner, qrScanId:" + pointCode + ", qrScanData:" + reserve);
			qrPointCode = pointCode;
			qrReserve = reserve;

			IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
			integrator.setCaptureActivity(QRScannerActivity.class);
			integrator.setOrientationLocked(false);
			integrator.setBeepEnabled(false);
			integrator.setPrompt("이벤트용 QR코드를 스캔하세요.");
			integrator.setRequestCode(qrScanRequestCode).initiateScan();
		}

		@JavascriptInterface
		public void execTheTansanCamera() {
			Utils.Log("AndroidBridge, execTheTansanCamera");
			Intent intent = new Intent(MainActivity.this, TheTansanActivity.class);
			startActivityForResult(intent, theTansanRequestCode);
		}

        @JavascriptInterface
        public void setAnalytics(String eventName, int type) {
            if (type == 1) {
                Utils.setFirebaseAnalyticsEvent(MainActivity.this, eventName, null);
            } else {
                Utils.setAnalyticsEvent(MainActivity.this, eventName, null);
            }
        }

        @JavascriptInterface
        public String getWriteExternalState() {
            Utils.Log("AndroidBridge, getWriteExternalState");

            String isChecked = "N";

            if (Utils.checkWriteExternalStorage(MainActivity.this)) {
                isChecked = "Y";
            }

            return isChecked;
        }

        @JavascriptInterface
        public void confirmWriteExternalState(String yesFunc, String noFunc) {
            Utils.Log("AndroidBridge, confirmWriteExternalState, agreeScript:" + yesFunc + ", refuseScript:" + noFunc);

            storageAgreeScript = yesFunc;
            storageRefuseScript = noFunc;

            Utils.requestWriteExternalStorage(MainActivity.this, writeExternalRequestCode);
        }
	}
}
