/*
 * Shows one web page, taken from the launching intent, in a configured WebView and connects that
 * page to native features. The page calls the AndroidBridge object registered as "pco_android" to
 * read stored login values, set the result code for the caller, close the screen and share to
 * social apps. SubWebChromeClient handles dialogs, permission prompts, popup windows and file
 * choosing, and SubWebViewClient sends pages on other hosts to an outside viewer. A file upload
 * starts in launchImageChooser, which leaves the pending callback in uploadCallback or
 * filePathCallback; onActivityResult then answers it through getResultUri, using cameraPhotoPath
 * for camera shots. webView and shareManager are only assigned in onCreate, so the other callbacks
 * rely on it having found a URL.
 */
package kr.co.drareno.cokehandsup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.RealPathUtil;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.SnsShareManager;
import kr.co.drareno.cokehandsup.common.SoftKeyboardHandledLayout;
import kr.co.drareno.cokehandsup.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubWebActivity extends BaseActivity implements DownloadListener {

    /**
     * Page address from the intent extra. setSacredTorch also reads it to pick which analytics
     * event to send.
     */
    String url;
    private WebView webView;

    private ProgressBar pageProgressBar;
    private ProgressBar windowProgressBar;
    /**
     * The WebView made by the most recent onCreateWindow call. It stays null until the page opens
     * a window, and closeWindow loads into it when its slide-out animation ends.
     */
    private WebView popupWebView;

    private RelativeLayout browserLayout;
    private RelativeLayout windowLayout;

    /**
     * Makes onPageFinished call getCookieMap only for the first finished page of this activity.
     */
    private boolean cookiesLoaded;

    private ValueCallback<Uri> uploadCallback; // File Upload Callback.
    private ValueCallback<Uri[]> filePathCallback; // File Upload Callback.
    /**
     * Holds "file:" plus the path of the temp file made for the camera. It is kept after use and
     * is replaced when launchImageChooser creates the next file.
     */
    private String cameraPhotoPath; // File Upload Path.

    //shareManager 객체 선언.
    SnsShareManager shareManager;

    //intent를 이용하여 file upload
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The share manager gets the first look at every result. When it consumes one, nothing
        // below runs, including super.
        if (shareManager.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        // 2003 is the request code used by both chooser launches. Only a successful result with
        // that code is turned into a URI; every other case falls to the cancel branch.
        if (requestCode == 2003 && resultCode == RESULT_OK) {
            // API 21 and later gets its callback from onShowFileChooser, which expects a Uri
            // array. Older versions use the single-Uri callback stored by openFileChooser.
            if (Build.VERSION.SDK_INT >= 21) {
                if (filePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                // The array always has exactly one element, and that element is null when
                // getResultUri finds neither data nor a camera path.
                Uri[] results = new Uri[]{getResultUri(intent)};
                filePathCallback.onReceiveValue(results);
                // Cleared because each callback can answer only one chooser request.
                // onShowFileChooser also answers any callback left over with null.
                filePathCallback = null;

            } else {
                if (uploadCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                Uri result = getResultUri(intent);
                Utils.Log("openFileChooser : " + result);
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }

        } else {
            // Both callbacks are answered with null, even for unrelated request codes, so the
            // page's file input is released and can open a chooser again.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            if (uploadCallback != null) uploadCallback.onReceiveValue(null);
            filePathCallback = null;
            uploadCallback = null;
        }

        // Reached by every path that did not return early, so super sees each result once.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //fileupload의 uri 추출 처리
    Uri getResultUri(Intent intent) { // Intent에서 RealPath 추출
        Uri result = null;
        String realPath;
        // No data string means the result came from the camera, which wrote to the EXTRA_OUTPUT
        // file. The saved camera path is used instead, or null if there is none.
        if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
            result = cameraPhotoPath != null ? (Uri.parse(cameraPhotoPath)) : null;
        } else {
            realPath = (Build.VERSION.SDK_INT >= 21) ? (intent.getDataString()) : ("file:" + (RealPathUtil.getRealPath(this, intent.getData())));
            result = (Uri.parse(realPath));
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra("cokehandsup.extra.url");
        // A missing or empty extra ends the activity at once, without inflating the layout or
        // creating the WebView.
        if ((url != null) && (!url.isEmpty())) {
            setContentView(R.layout.activity_main);
            ((SoftKeyboardHandledLayout)findViewById(R.id.fl_main)).setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLayout.SoftKeyboardVisibilityChangeListener() {
                @Override
                public void onSoftKeyboardShow() {
                    Utils.Log("SubWebActivity, onShow");
                }

                @Override
                public void onSoftKeyboardHide() {
                    // When the soft keyboard hides, the page's showBtn() function is called. API
                    // 19 and later uses evaluateJavascript; older versions load a javascript: URL
                    // into the same view.
                    if (Build.VERSION.SDK_INT >= 19) {
                        webView.evaluateJavascript("showBtn();", null);
                    } else {
                        webView.loadUrl("javascript:showBtn();");
                    }
                }
            });
            webView = findViewById(R.id.wv_main);
            pageProgressBar = findViewById(R.id.pb_bar_main);
            windowProgressBar = findViewById(R.id.pb_bar_window);

            browserLayout = findViewById(R.id.rl_browser);
            windowLayout = findViewById(R.id.rl_window);

            // Reset for each create, so the first finished page of this instance reads the cookies
            // again.
            cookiesLoaded = false;

            // Before API 21, CookieSyncManager must exist before onResume and onPause call
            // getInstance on it.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(mContext);
            }

            //shareManager 객체 생성
            shareManager = new SnsShareManager(this);

            // setupWebView must run before loadUrl so the bridge, clients and user agent are
            // already in place for the first page.
            setupWebView();
            webView.loadUrl(url);
        } else {
            Utils.Log("SubWebActivity, onCreate no url");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().startSync();
        }
        try {
            // Calls WebView.onResume through reflection. Any exception, such as one from a null
            // webView, is only printed and never stops the activity from resuming.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().stopSync();
        }
        try {
            // Mirrors onResume: WebView.onPause is called through reflection, and any failure is
            // printed and ignored.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key works in order: an open popup is closed first, then the main page's history
        // is walked back, and only then does the activity finish.
        if (isWindowVisible()) {
            closeWindow();
        } else if (webView.canGoBack()) {
            Utils.Log("onBackPressed() => mWebView.getUrl() : " + webView.getUrl());
            webView.goBack();
        } else {
            finish();
        }
    }

    // JavaScript Handler let Android Native Method and JavaScript communicate together.
    private class AndroidBridge {

        @JavascriptInterface
        public String getAutoLogin() {
            // Returns a JSON string such as {"mem_seq":"123","push_key":"abc"}, built from stored
            // settings. With org.json, putting a null value leaves that key out of the object.
            Utils.Log("AndroidBridge, getAutoLogin");
            String memberSeq = Settings.getString(SubWebActivity.this, "mem_seq");
            String pushToken = Settings.getString(SubWebActivity.this, "push_token");

            JSONObject data = new JSONObject();
            try {
                data.put("mem_seq", memberSeq);
                data.put("push_key", pushToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data.toString();
        }

        @JavascriptInterface
        public void setSacredTorch(String data) {
            Utils.Log("AndroidBridge, setSacredTorch:" + data);
            // Only "y", in any letter case, sets result 1 for the caller and sends an analytics
            // event. Any other value does nothing.
            if (data.toLowerCase().equals("y")) {
                SubWebActivity.this.setResult(1);

                String action = "activity_volunteer";
                String paramName = "volunteer";
                // Pages under /event/event_app.jsp send the tour event with item_name "EventCode".
                // All other pages send the volunteer event with item_name "volunteer".
                if (SubWebActivity.this.url.contains("/event/event_app.jsp")) {
                    action = "activity_volunteer_tour";
                    paramName = "EventCode";
                }
                Bundle param = new Bundle();
                param.putString("item_name", paramName);

                // analytics: 봉사활동 인증 완료, 투어 인증 완료
                Utils.setAnalyticsEvent(SubWebActivity.this, action, param);
            }
        }

        @JavascriptInterface
        public void close() {
            // Finishes with whatever result code is already set, for example 1 from
            // setSacredTorch, or the default if none was set.
            Utils.Log("AndroidBridge, close");
            SubWebActivity.this.finish();
        }

        @JavascriptInterface
        public void closeTree() {
            Utils.Log("AndroidBridge, closeTree");
            // The caller receives result code 100 from this path, which is how it can tell this
            // close apart from close().
            SubWebActivity.this.setResult(100);  //임의의 처리용 resultCode
            SubWebActivity.this.finish();
        }

        @JavascriptInterface
        public void shareSnsKakao(String data) {
            Utils.Log("AndroidBridge, shareSnsKakao, data:" + data);
            // Passes the page's raw JSON string to SnsShareManager without checking it here.
            shareManager.shareKakaoWithJson(data);
        }

        @JavascriptInterface
        public void shareSnsFB(String data) {
            Utils.Log("AndroidBridge, shareSnsFB, data:" + data);
            shareManager.shareFacebookWithJson(data);

            // analytics: 페이스북 공유
            SubWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.setAnalyticsEvent(SubWebActivity.this, "share_fb", null);
                }
            });
        }

        @JavascriptInterface
        public void shareSnsTwitter(String data) throws JSONException {
            Utils.Log("AndroidBridge, shareSnsTwitter, data:" + data);
            JSONObject json = new JSONObject(data);
            String base64Image = json.getString("img_url");

            String saveImgUrl = "";

            String fileName = "";
            String filePath = "";
            String providerAuthority = "";

            Bundle param = new Bundle();
            param.putString("item_name", "ShareTwitter");

            Utils.setAnalyticsEvent(SubWebActivity.this, "share_twitter", param);
            try {
                TweetComposer.Builder builder = new TweetComposer
                        .Builder(getApplicationContext());

                StringBuilder shareText = new StringBuilder();
                try {
                    // There are three outcomes. If filter_idx is present and not -1, the img_url
                    // data URI is saved as a PNG and attached. If filter_idx is -1, img_url is
                    // added to the text instead. If filter_idx is absent, there is neither an
                    // image nor a URL.
                    if( json.has("filter_idx") ) {
                        if( json.getInt("filter_idx") != -1 ) {
                            //Save Image File
                            //Encoded Data to Image
                            String imageUrl = "";
                            // The name is "insta_" followed by a 14-digit timestamp and ".png", so
                            // two shares within the same second write to the same file.
                            fileName = "insta_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png";
                            // Removes the data URI prefix so that only the base64 payload is
                            // decoded.
                            imageUrl = base64Image.replaceAll("data:image/png;base64,", "");

                            //Save path
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CokePlay/";
                            File file = new File(filePath);

                            // mkdir creates only the last folder and its result is not checked. If
                            // the folder is missing, the write below throws an IOException, which
                            // is handled by clearing filePath.
                            if (!file.isDirectory()) {
                                file.mkdir();
                            }
                            byte[] imageByteArray = Base64.decode(imageUrl, Base64.DEFAULT);
                            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath + fileName))) {
                                out.write(imageByteArray);
                                out.flush();
                            }
                        }else if( json.has("img_url") ){
                            saveImgUrl = json.getString("img_url");
                            if( !saveImgUrl.isEmpty() ) shareText.append(" " + saveImgUrl);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // With filePath empty, the attach step below is skipped and the tweet is sent
                    // as text only.
                    filePath = "";
                }

                // Tweet text
                if( json.has("msg") ) {
                    shareText.append(" " + json.getString("msg"));
                }
                // The text is hash_tag followed by the collected pieces. For example, hash_tag
                // "#a", img_url "u" with filter_idx -1, and msg "hi" give "#a u hi". A missing
                // hash_tag throws a JSONException, which is caught, and no composer is shown.
                builder.text(json.getString("hash_tag") + shareText);

                if (filePath != null && !filePath.isEmpty()) {
                    // Above API 23 the file is shared through a FileProvider URI with authority
                    // package name plus ".provider". Older versions pass a plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        providerAuthority = getApplicationContext().getPackageName() + ".provider";
                        builder.image(FileProvider.getUriForFile(getApplicationContext(),
                                providerAuthority,
                                new File(filePath + fileName)));
                    } else builder.image(Uri.fromFile(new File(filePath + fileName)));
                }

                builder.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void shareSnsInsta(String data) {
            Utils.Log("AndroidBridge, shareSnsInsta, data:" + data);

            String filePath = "";
            String providerAuthority = "";
            String fileName = "";
            String imageUrl = "";

            //Save Image File
            //Encoded Data to Image
            try {
                fileName = "insta_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png";
                imageUrl = data.replaceAll("data:image/png;base64,", "");

                //Save path
                filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CokePlay/";
                File file = new File(filePath);

                if(!file.isDirectory()) {
                    file.mkdir();
                }

                byte[] imageByteArray = Base64.decode(imageUrl, Base64.DEFAULT);
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath + fileName))) {
                    out.write(imageByteArray);
                    out.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // If writing fails, the method stops here, so neither a share intent nor an
                // analytics event is sent.
                return;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            try{
                // Below API 24 a plain file URI is passed. Newer versions use a FileProvider URI
                // built with the fixed authority string.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ){
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath, fileName)));

                }else{
                    providerAuthority = "kr.co.drareno.cokehandsup.provider";
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), providerAuthority, new File(filePath, fileName)));

                }

                // Restricting the intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is missing, which is reported with a
                // Korean toast.
                share.setPackage("com.instagram.android");
                startActivity(share);
            } catch( ActivityNotFoundException e ){
                Toast.makeText(getApplicationContext(), "인스타그램이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
            }

            // Runs after the try/catch, so the analytics event is sent even when the Instagram app
            // is not installed.
            SubWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.setAnalyticsEvent(SubWebActivity.this, "share_instagram", null);
                }
            });

        }

    }

    @SuppressLint("SetJavaScriptEnable")
    private void setupWebView() {
        // Each screen starts with empty history and cache, and LOAD_NO_CACHE below keeps pages
        // from being served from cache later.
        webView.clearHistory();
        webView.clearCache(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Scale 1 is the smallest initial zoom. Combined with setUseWideViewPort, the page opens
        // zoomed out to its full layout width.
        webView.setInitialScale(1);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setDownloadListener(this);

        WebSettings settings = webView.getSettings();
        settings.setNeedInitialFocus(true);
        settings.setJavaScriptEnabled(true);
        // File URL access and access from file pages are both turned off, so only network content
        // is loaded.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        // Together with setSupportMultipleWindows, these make window.open reach
        // SubWebChromeClient.onCreateWindow rather than loading in the same view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setGeolocationEnabled(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, an HTTPS page may not load HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        // Applies to API 17 and later, where this setting exists, and lets media play without a
        // tap.
        if (Build.VERSION.SDK_INT > 16) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        //WebView내의 User-agent 변경
        String userAgent = settings.getUserAgentString();
        // Inserts a token before every "Android" in the default user agent. For example, "(Linux;
        // Android 9; X)" becomes "(Linux; PCO2018 Android 9; X)", which lets the server recognise
        // this app.
        String newUA = userAgent.replace("Android", "PCO2018 Android");
        settings.setUserAgentString(newUA);

        // The bridge is visible to page scripts as window.pco_android.
        webView.addJavascriptInterface(new AndroidBridge(), "pco_android");

        webView.setWebChromeClient(new SubWebChromeClient());

        webView.setWebViewClient(new SubWebViewClient());
    }

    private boolean isWindowVisible() {
        // A popup counts as open exactly while windowLayout is visible. onBackPressed and
        // onProgressChanged rely on this.
        return windowLayout.getVisibility() == View.VISIBLE;
    }

    public boolean closeWindow() {
        // Returns false when there is no popup, so callers know nothing was closed.
        if (!isWindowVisible()) return false;

        Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
        windowLayout.startAnimation(ani);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                windowLayout.setVisibility(View.GONE);
                // Calling window.close() inside the popup makes its WebView call onCloseWindow on
                // the shared chrome client, which removes the popup view.
                popupWebView.loadUrl("javascript:window.close()");
            }
        });
        return true;
    }

    private void setPageProgress(int progress) {
        // Below 100 the bar is updated, and at 100 it is hidden. The page bar is not made visible
        // again anywhere here.
        if (progress < 100) {
            pageProgressBar.setProgress(progress);
        } else {
            pageProgressBar.setVisibility(View.GONE);
        }
    }

    private void setWindowProgress(int progress) {
        if (progress < 100) {
            windowProgressBar.setProgress(progress);
        } else {
            windowProgressBar.setVisibility(View.GONE);
        }
    }

    private HashMap<String, String> getCookieMap() {
        HashMap<String, String> cookieMap = new HashMap<>();
        String cookies = "";
        try {
            // getCookie gives null when the domain has no cookies, and the trim then throws. The
            // exception is caught, so an empty map is returned.
            cookies = CookieManager.getInstance().getCookie(Constants.HTTP_DOMAIN).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            return cookieMap;
        }

        for (String cookie : cookies.split(";")) {
            // The cookie "a=1; b=x=y; c" gives a=1 and b=x. Pieces without "=" are skipped, and
            // only the text between the first and second "=" is kept as the value.
            String[] keyValue = cookie.split("=");
            if (keyValue.length != 1) {
                cookieMap.put(keyValue[0].trim(), keyValue[1].trim());

                if (keyValue[0].trim().equalsIgnoreCase("access_cookie")) {
                } else if (keyValue[0].trim().equalsIgnoreCase("PHPSESSID")) {
                }
                // Only cookie names are logged, never their values.
                Utils.Log("getCookie : " + keyValue[0].trim());
            }
        }

        return cookieMap;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }

    ////////////////////////// Web Client Classes //////////////////////////

    private class SubWebChromeClient extends WebChromeClient {
        /**
         * request permissions
         * grants the requested resources when the user allows it
         */
        @Override
        public void onPermissionRequest( final PermissionRequest request ){
            // Below API 21 nothing happens. Otherwise, OK grants every requested resource, and
            // Cancel denies them all.
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ){
                new AlertDialog.Builder(SubWebActivity.this)
                        .setTitle("")
                        .setMessage(request.getOrigin() + " 에서 권한을 요청합니다.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                request.deny();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Utils.Log("onShowCustomView() : ");

            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            Utils.Log("onHideCustomView() : ");

            super.onHideCustomView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress goes to the popup bar while a popup is open and to the page bar otherwise.
            if (isWindowVisible()) setWindowProgress(newProgress);
            else setPageProgress(newProgress);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Returning true tells WebView this dialog answers the prompt. The dialog cannot be
            // cancelled, so confirm or cancel is always called and the page script does not hang.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert has a single OK button and cannot be cancelled, so confirm() is always
            // what releases the blocked page script.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(SubWebActivity.this)
                    .setTitle("")
                    .setMessage(origin + " 에서 위치 정보 권한을 요청합니다.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The third argument, false, means the answer is not remembered, so
                            // the origin is asked again on its next request.
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Utils.Log("onCreateWindow() : ");
            // Only one popup exists at a time. Any earlier popup view is removed before the new
            // WebView is added to browserLayout.
            browserLayout.removeAllViews();
            windowLayout.setVisibility(View.VISIBLE);
            windowProgressBar.setVisibility(View.VISIBLE);
            WebView windowWebView = new WebView(mContext);
            popupWebView = windowWebView;
            // The popup gets only these settings. Zoom, DOM storage and the cache mode set in
            // setupWebView do not apply to it.
            WebSettings windowWebSettings = windowWebView.getSettings();
            windowWebSettings.setJavaScriptEnabled(true);
            windowWebSettings.setAllowFileAccessFromFileURLs(false);
            windowWebSettings.setAllowUniversalAccessFromFileURLs(false);
            windowWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            windowWebSettings.setSupportMultipleWindows(true);
            windowWebSettings.setUseWideViewPort(true);

            windowWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    Utils.Log("onCreateWindow() : onPageFinished() => " + url);

                    if (url.contains("/api/checkWhereToPage")) {
                        // When the popup reaches a URL containing /api/checkWhereToPage, the main
                        // view's history is cleared, so back no longer returns to earlier pages.
                        webView.clearHistory();
                    }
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

            // Shares this chrome client, so the popup's progress, dialogs, nested windows and
            // window.close all come back to this instance.
            windowWebView.setWebChromeClient(this);

            //WebView내의 User-agent 변경
            String userAgent = windowWebSettings.getUserAgentString();
            String newUA = userAgent.replace("Android", "PCO2018 Android");
            windowWebSettings.setUserAgentString(newUA);

            webView.addJavascriptInterface(new AndroidBridge(), "pco_android");

            windowWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            browserLayout.addView(windowWebView);

            // The transport from WebView carries the new view. sendToTarget completes the window
            // creation, and the popup then loads the requested URL.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(windowWebView);
            resultMsg.sendToTarget();
            Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
            windowLayout.startAnimation(ani);
            // Returning true tells WebView that a new window was provided through the transport.
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            // Removes the closed popup view, then hides its layout and progress bar, so
            // isWindowVisible becomes false.
            browserLayout.removeView(window);
            windowLayout.setVisibility(View.GONE);
            windowProgressBar.setVisibility(View.GONE);
        }

        //이미지
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            // These three openFileChooser methods do not override the public API. Older WebViews
            // call them by matching their signatures. This one opens a plain image picker, while
            // the two others go through launchImageChooser.
            Utils.Log("WebViewActivity OS Version : " + Build.VERSION.SDK_INT + "\t openFC(VCU), n=1");
            uploadCallback = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(i, 2003);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            Utils.Log("WebViewActivity 3<A<4.1, OS Version : " + Build.VERSION.SDK_INT + "\t openFC(VCU,aT), n=2");
            // The two-argument form passes an empty capture value to the three-argument form.
            openFileChooser(valueCallback, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            Utils.Log("openFileChooser : " + acceptType + "/" + capture);
            uploadCallback = valueCallback;
            launchImageChooser();
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");
            // Any callback still pending is first answered with null, because WebView does not
            // open a new chooser until the old request is answered.
            if (SubWebActivity.this.filePathCallback != null) {
                SubWebActivity.this.filePathCallback.onReceiveValue(null);
            }
            SubWebActivity.this.filePathCallback = filePathCallback;
            launchImageChooser();
            // Returning true promises that filePathCallback will be answered later, which happens
            // in onActivityResult.
            return true;
        }

        private void launchImageChooser() {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only when some app handles image capture and the temp
            // file could be created. Otherwise cameraIntent is set to null and only the gallery is
            // shown.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    cameraIntent.putExtra("PhotoPath", cameraPhotoPath);
                } catch (IOException ex) {
                    Utils.Log("Unable to create Image File" + ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    // EXTRA_OUTPUT makes the camera write into the temp file, so its result
                    // carries no data and getResultUri falls back to cameraPhotoPath.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    cameraIntent = null;
                }
            }

            // The gallery pick is the chooser's main intent, and the camera intent is added as an
            // extra entry. Both report under request code 2003.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (cameraIntent != null) {
                intentArray = new Intent[]{cameraIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, 2003);
        }

        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }

    }

    private class SubWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Utils.Log("shouldOverrideUrlLoading() : " + url);
            // an outside site opens in the browser, away from pco_android
            if (url.startsWith("http") && !Uri.parse(Constants.HTTP_DOMAIN).getHost().equals(Uri.parse(url).getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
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

            // Runs once per activity, after the first page finishes, so the cookies from that load
            // are present.
            if (!cookiesLoaded) {
                getCookieMap();
                cookiesLoaded = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Utils.Log("onReceivedError() : ");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Keeps the default handling, under which WebView cancels a load that hits an SSL
            // error.
            super.onReceivedSslError(view, handler, error);
        }
    }

}
