/*
 * Hosts a main WebView and a child-window container, and connects WebView callbacks to state held
 * by the activity. The chrome client sends file-chooser requests to imageChooser. The picked
 * result comes back in onActivityResult under request code 2000 and goes to whichever
 * ValueCallback is waiting. The chrome client also opens popups into mRlBrowser/mRlWindow, shows
 * fullscreen video over the decor view, and holds geolocation callbacks until
 * onRequestPermissionsResult answers them. The view client hands intent:, market:, mailto:,
 * bandapp: and tel: links to other apps, and hides the intro images once a page finishes.
 * Subclasses must install the helpers through setWebViewClient, setWebChromeClient and
 * setDownloadListener, so that each helper's activity field is set before any callback uses it.
 */
package kr.co.drareno.lib;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.drareno.lib.gif.GifView;

/**
 * The view fields are null until onCreate binds them from the layout. The chrome and view clients
 * reach mWvMain, mRlBrowser, mRlWindow, intro and introGif directly.
 */
public class AbWebViewActivity extends AbActivity {

    protected RelativeLayout mRlBrowser;
    protected RelativeLayout mRlWindow;
    protected WebView mWvMain;
    protected WebView mWvWindow;
    protected ImageView intro;
    protected GifView introGif;
    /**
     * A value of -1 means no animation. Any other value is an anim resource: the show animation
     * plays on mRlWindow when a child window opens, and the hide animation plays when closeWindow
     * runs.
     */
    public int showChildAnimatorResourceId = -1;
    public int hideChildAnimatorResourceId = -1;

    /**
     * The activity field stays null until setWebChromeClient assigns it, and onCreateWindow and
     * both fullscreen handlers use it.
     */
    protected class AbWebChromeClient extends WebChromeClient {
        Activity activity;
        /**
         * When true, a popup replaces the content of mRlBrowser and is shown in the child
         * container. When false, the popup gets a bare WebView that is not added to any layout
         * here.
         */
        public boolean isNewWindowOnChild = false;
        View    customView;
        /**
         * customView, customViewContainer and customViewCallback are all set together in
         * onShowCustomView and cleared together in onHideCustomView.
         */
        private FullscreenContainer customViewContainer;
        CustomViewCallback customViewCallback;
        private final FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> file, FileChooserParams fileChooserParams) {

            System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");

            // Only one chooser can be pending at a time. An earlier unanswered callback is
            // completed with null first, so that page is not left waiting, and then it is
            // replaced.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = file;

            // The code 2000 must match the value onActivityResult checks. Returning true promises
            // WebView that filePathCallback will be answered later.
            imageChooser(2000);
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                      Message resultMsg) {
            AbUtils.Log("onCreateWindow() : ");

            // The view is built from the activity field, so setWebChromeClient must have been
            // called first.
            WebView newWebView = new WebView(activity);

            if(isNewWindowOnChild) {
                // Clearing mRlBrowser keeps at most one child window in the layout, and mWvWindow
                // then points to the newest one.
                mRlBrowser.removeAllViews();
                mRlWindow.setVisibility(View.VISIBLE);

                mWvWindow = newWebView;

                // The main view's full user-agent string is passed as appName, so
                // initWebviewSetting inserts it before "Android" in the new view's own user agent.
                // The child then shares this activity's view client and this chrome client.
                initWebviewSetting(newWebView, mWvMain.getSettings().getUserAgentString());
                newWebView.setWebViewClient(webViewClient);
                newWebView.setWebChromeClient(this);

                newWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mRlBrowser.addView(newWebView);

                // The transport in resultMsg is how WebView learns which view renders the popup.
                // setWebView must come before sendToTarget for the popup page to load into
                // newWebView.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                if(showChildAnimatorResourceId != -1) {
                    Animation showBrowser = AnimationUtils.loadAnimation(activity, showChildAnimatorResourceId);
                    mRlWindow.startAnimation(showBrowser);
                }
            } else{
                // This popup view gets JavaScript and this chrome client, but no WebViewClient and
                // no parent view.
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.setWebChromeClient(this);
                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
            }
            return true;
        }

        @Override
        public void onCloseWindow(WebView aWindow) {
            super.onCloseWindow(aWindow);
            // Any closing window is removed from mRlBrowser, and the child container is hidden
            // whichever window closed.
            mRlBrowser.removeView(aWindow);
            mRlWindow.setVisibility(View.GONE);
        }

        // Alert

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true means the app shows the dialog itself. The page's script waits until
            // result.confirm runs from the button.
            AbUtils.Alert(view.getContext(), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The positive button maps to confirm, so window.confirm returns true. The negative
            // button maps to cancel, so it returns false.
            AbUtils.Confirm(view.getContext(), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            AbUtils.Log("onShowCustomView() : ");
             // Only one custom view is shown at a time. A second request is refused by reporting
             // it hidden right away.
             if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            mWvMain.setVisibility(View.GONE);
            if(mWvWindow != null) mWvWindow.setVisibility(View.GONE);

            // The container goes into the window's decor view so it covers the whole window,
            // including the web views hidden just above.
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            customViewContainer = new FullscreenContainer(activity);
            customViewContainer.addView(customView, containerLayoutParams);
            decor.addView(customViewContainer, containerLayoutParams);

             // Landscape is forced while fullscreen. onHideCustomView sets portrait afterwards,
             // not whatever orientation was there before.
             activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            decor.setVisibility(View.VISIBLE);
            customViewCallback = callback;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // If permission is already held, the origin is allowed at once without retaining the
            // decision. Otherwise the permission request is raised, and origin and callback are
            // stored until onRequestPermissionsResult answers them. A second prompt overwrites the
            // stored pair.
            if(AbUtils.checkLocationPermission(AbWebViewActivity.this)) {
                callback.invoke(origin, true, false);
            } else{
                AbUtils.requestLocationPermission(AbWebViewActivity.this, locationPermissionRequestCode);
                geolocationOrigin = origin;
                geolocationCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
             AbUtils.Log("onHideCustomView() : ");
             // Nothing is shown when customView is null, so extra hide calls return here without
             // touching the views.
             if ( customView == null )
                 return;

            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(customViewContainer);
            mWvMain.setVisibility(View.VISIBLE);
            if(mWvWindow != null) mWvWindow.setVisibility(View.VISIBLE);
            customViewContainer = null;
            customView = null;
            // The callback is told about the hide only after the container is removed and the
            // fields are cleared. Until then, onShowCustomView would refuse a new view.
            customViewCallback.onCustomViewHidden();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Below all methods are for handling less than Lollipop 5.0 devices.
        public void openFileChooser( ValueCallback<Uri> uploadMsg) {
            AbUtils.Log("WebViewActivity OS Version : "+ Build.VERSION.SDK_INT +"\t openFC(VCU), n=1");
            // This one-argument variant opens a plain image picker instead of imageChooser, so no
            // camera option is offered. It still uses code 2000.
            fileUploadCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(i, 2000);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            AbUtils.Log("WebViewActivity 3<A<4.1, OS Version : "+ Build.VERSION.SDK_INT +"\t openFC(VCU,aT), n=2");
            // An empty capture value is passed on, and the three-argument variant ignores it
            // anyway.
            openFileChooser(uploadMsg, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            AbUtils.Log("openFileChooser : "+acceptType+"/"+capture);
            // acceptType and capture are only logged, so the chooser always offers images whatever
            // the page asked for.
            fileUploadCallback = uploadMsg;
            imageChooser(2000);
        }
    }

    /**
     * The activity field is set by setWebViewClient and is used for the call-permission check in
     * handleSpecialScheme.
     */
    protected class AbWebViewClient extends WebViewClient {
        Activity   activity;

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AbUtils.Log("shouldOverrideUrlLoading() : "+url);

            // Both overloads go through handleSpecialScheme. A true result stops the WebView from
            // loading the URL itself.
            if(handleSpecialScheme(url)) return true;
            return super.shouldOverrideUrlLoading(view, url);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            AbUtils.Log("shouldOverrideUrlLoading() request.url: " + request.getUrl());

            if(handleSpecialScheme(request.getUrl().toString())) return true;
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Returns true when the URL was handed to another app, held back for a permission, or
         * failed while being handed off. It returns false for other schemes such as http or https,
         * which the WebView loads normally. For example, "tel:123" without call permission only
         * raises the request. Nothing replays the URL afterwards, so the user must tap the link
         * again.
         */
        boolean handleSpecialScheme(String url){
            try {
                Intent intent;
                if (url.startsWith("intent:")) {
                    // intent

                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Adding BROWSABLE and clearing component and selector means the parsed intent
                    // can only reach activities that accept browsable launches, not a component
                    // named inside the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }

                    // If the target package has a launch intent, the parsed intent is started. If
                    // not, its store page is opened.
                    if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        // 설치
                        startActivity(intent);
                        return true;
                    } else {
                        // 마켓
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        // The store link is built from the package named in the intent URI.
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(marketIntent);
                        return true;
                    }
                } else if (url.startsWith("bandapp:") || url.startsWith("market:") || url.startsWith("mailto:")) {
                    // These schemes go unchanged to whatever app handles ACTION_VIEW for them.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    // Without the permission the link is used up without dialing.
                    // callPermissionRequestCode goes to the default branch of
                    // onRequestPermissionsResult.
                    if(!AbUtils.checkCallPermission(activity)){
                        AbUtils.requestCallPermission(activity, callPermissionRequestCode);
                        return true;
                    }
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

            }catch (Exception e){
                e.printStackTrace();
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AbUtils.Log("onPageFinished() : "+url);

            // The intro images are hidden when the first page finishes. On later pages the
            // visibility checks make this do nothing.
            if(intro.getVisibility() != View.GONE) intro.setVisibility(View.GONE);
            if(introGif.getVisibility() != View.GONE) {
                // Playback stops before the view is hidden so the GIF does not keep running.
                if(introGif.isPlaying()) introGif.stop();
                introGif.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bmp) {
            super.onPageStarted(view, url, bmp);
            AbUtils.Log("onPageStarted() : "+url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AbUtils.Log("onReceivedError() : ");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AbUtils.Log("onReceivedSslError() : ");
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * The activity field is set by setDownloadListener and is used for the storage permission
     * check.
     */
    protected class AbDownloadListener implements DownloadListener {
        Activity activity;

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Without storage permission the download is dropped. onRequestPermissionsResult does
            // not retry it, so the user must start it again.
            if(!AbUtils.checkWriteExternalStorage(activity)){
                AbUtils.requestWriteExternalStorage(activity, storagePermissionRequestCode);
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file");

            String fileName;

            // For example, `attachment; filename="a b.pdf"` becomes `"a b.pdf"` here, and removing
            // the quotes then gives `a b.pdf`. A header without that exact prefix keeps its whole
            // text, minus quotes, as the file name.
            String fileNameEx = contentDisposition == null ? "" : contentDisposition.replaceFirst("^(inline|attachment); filename=", "");
            if (contentDisposition == null || contentDisposition.isEmpty())
                 fileName = Uri.parse(url).getLastPathSegment();
             else
                 fileName = fileNameEx.replaceAll("\"", "");

                request.setTitle(fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is saved in the public Downloads directory under the derived name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dm = (DownloadManager) getSystemService(
                        Context.DOWNLOAD_SERVICE);

                // enqueue hands the request to the system DownloadManager, which fetches with the
                // page's user agent and keeps a notification visible through to completion.
                dm.enqueue(request);
            }
    }

    protected static final String TYPE_IMAGE = "image/*";

    /**
     * fileUploadCallback serves the pre-Lollipop single-Uri path and filePathCallback the array
     * path. Each is cleared once answered, so at most one of each is pending. cameraPhotoPath
     * holds the "file:"-prefixed path of the last camera target.
     */
    private ValueCallback<Uri> fileUploadCallback;
    private ValueCallback<Uri[]> filePathCallback;
     private String cameraPhotoPath;

    /**
     * These are set only by the setters below. onCreateWindow reuses webViewClient for child
     * views.
     */
    AbWebChromeClient webChromeClient;
    AbWebViewClient   webViewClient;
    AbDownloadListener downloadListener;

    /**
     * Each setter gives the helper this activity, keeps it in a field, and installs it. Call them
     * before loading a page so no callback sees a null activity.
     */
    protected void setWebViewClient(WebView webView, AbWebViewClient client){
        client.activity = this;
        webViewClient = client;
        webView.setWebViewClient(client);
    }

    protected void setWebChromeClient(WebView webView, AbWebChromeClient client){
        client.activity = this;
        webChromeClient = client;
        webView.setWebChromeClient(client);
    }

    protected void setDownloadListener(WebView webView, AbDownloadListener client){
        client.activity = this;
        downloadListener = client;
        webView.setDownloadListener(client);
    }

    /**
     * The child container's visibility is the single test for an open child window, used by
     * closeWindow and by back handling.
     */
    private boolean isChildWindowShown(){
        if(mRlWindow.getVisibility() == View.VISIBLE) {
            return  true;
        }
        return  false;
    }

    /**
     * Returns false when no child window is open. Otherwise it hides the container, either at once
     * or when the hide animation ends, and asks the child page to close itself. WebView can then
     * report onCloseWindow, which removes the view.
     */
    public boolean closeWindow(){
        if(!isChildWindowShown()) return false;

        if(hideChildAnimatorResourceId == -1){
            mRlWindow.setVisibility(View.GONE);
            mWvWindow.loadUrl("javascript:window.close()");
        }else{
            Animation hideBrowser = AnimationUtils.loadAnimation(this, hideChildAnimatorResourceId);
            mRlWindow.startAnimation(hideBrowser);
            // Visibility changes only in onAnimationEnd, so the container stays on screen while
            // the animation plays.
            hideBrowser.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRlWindow.setVisibility(View.GONE);
                    mWvWindow.loadUrl("javascript:window.close()");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        return true;
    }

    /**
     * The temp file goes in the public DCIM directory. createTempFile adds a unique part between
     * prefix and suffix, giving JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg, so two calls in the same
     * second do not collide.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String   timeStamp  = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String   imageFileName = "JPEG_" + timeStamp + "_";
        File     storageDir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File     imageFile   = File.createTempFile(imageFileName, /* prefix  */
                                                  ".jpg",  /* suffix  */
                                                  storageDir /* directory */);
        return  imageFile;
    }

    /**
     * Strips the "file:" prefix, so "file:/storage/x.jpg" becomes "/storage/x.jpg", and removes
     * the file if it exists. This runs when a gallery item was picked or the chooser was
     * cancelled, so an unused capture file is not left behind.
     */
    void deleteCameraPhoto()
    {
        if (cameraPhotoPath == null) return;
        File   file   = new File(cameraPhotoPath.substring("file:".length()));
        if (file.exists()) file.delete();
    }

    /**
     * Missing or empty data is taken to mean the camera was used, and the saved cameraPhotoPath
     * becomes the result, or null if none was set. Otherwise a picked item wins and the unused
     * camera file is deleted. Lollipop and later pass the data string as-is, while older versions
     * get a file: URI built by RealPathUtil.
     */
    protected Uri getResultUri(Intent data){
        String uriString;

        if(data == null || TextUtils.isEmpty(data.getDataString())) {
            if(cameraPhotoPath == null) return null;
            uriString = cameraPhotoPath;
        }else{
            deleteCameraPhoto();
            uriString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? data.getDataString() :  "file:"+ RealPathUtil.getRealPath(AbWebViewActivity.this, data.getData());
        }
        return Uri.parse(uriString);
    }

    /**
     * Builds a chooser whose main intent picks an image. A camera capture option is added only
     * when a camera app exists and a target file could be created. The result returns to
     * onActivityResult under requestCode.
     */
    protected void imageChooser(int requestCode)
    {
        Intent  takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File   photoFile    = null;
            try
            {
                photoFile   = createImageFile();
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
            }
            catch (IOException  ex)
            {
                // Error occurred while creating the File
                AbUtils.Log("Unable to create Image File" + ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // The "file:" prefix is what deleteCameraPhoto strips and what getResultUri
                // returns as the URI.
                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            else
            {
                // Setting this to null drops the camera option when no file could be created, so
                // the camera never writes to an unknown place.
                takePictureIntent = null;
            }
        }

        Intent  contentSelectionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        contentSelectionIntent.setType(TYPE_IMAGE);

        // The array stays empty when the camera option is unavailable, so the chooser lists only
        // the picker.
        Intent[]  intentArray = new Intent[0];
        if(takePictureIntent != null){ intentArray = new Intent[]{takePictureIntent};}

        Intent  chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, requestCode);
    }

    protected void initWebviewSetting(WebView webView, String appName){
        // Passing true clears the disk cache too, and this runs every time a view is configured,
        // including each child window.
        webView.clearCache(true);

        WebSettings set = webView.getSettings();

        set.setJavaScriptEnabled(true);
        set.setSupportZoom(true);
        set.setBuiltInZoomControls(true);
        set.setDisplayZoomControls(false);
        // Multiple-window support is what makes WebView call onCreateWindow for popups instead of
        // loading them in the same view.
        set.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= 21) {
            set.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT > 16) {
            set.setMediaPlaybackRequiresUserGesture(false);
        }
        // This lets scripts call window.open without a user gesture, which also feeds
        // onCreateWindow.
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Hardware layers are used on KitKat and later, software layers below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // For example, appName "X" turns "(Linux; Android ...)" into "(Linux; X Android ...)".
        // Every occurrence of "Android" is replaced, and a null or empty name leaves the default.
        if(appName != null && appName.isEmpty() == false){
            String ua = set.getUserAgentString().replace("Android", appName + " Android");
            set.setUserAgentString(ua);
        }

        // This debugging switch is static and applies to every WebView in the process, not only
        // this one.
        if(AbUtils.isDebug && Build.VERSION.SDK_INT >= 19){
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AbUtils.Log("MainWebActivity, onActivityResult, requestCode:" + requestCode +
                        ", resultCode:" + resultCode +
                        ", data:" + data
                );

        // 2000: request code used by the file chooser
        if (requestCode == 2000) {
            // On success the callback is chosen by API level. If the expected callback is missing,
            // super is called and the method returns early so super does not run twice.
            if(resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(filePathCallback == null) { super.onActivityResult(requestCode, resultCode, data); return; }

                    // The result is always a one-element array, and the element is null when there
                    // was no data and no camera path.
                    Uri [] results = new Uri[]{getResultUri(data)};
                    filePathCallback.onReceiveValue(results);
                    // Clearing the field means a later onShowFileChooser does not answer a
                    // callback that was already used.
                    filePathCallback = null;
                }else{
                    if(fileUploadCallback == null) { super.onActivityResult(requestCode, resultCode, data); return; }

                    Uri   uri = getResultUri(data);
                   AbUtils.Log("openFileChooser : " + uri);
                    fileUploadCallback.onReceiveValue(uri);
                    fileUploadCallback = null;
                }
            }
            else {
                // On cancel or failure both callbacks get null, which the page needs before it can
                // open a chooser again. The camera file made for this attempt is deleted.
                if(filePathCallback != null) filePathCallback.onReceiveValue(null);
                if(fileUploadCallback != null) fileUploadCallback.onReceiveValue(null);
                filePathCallback = null;
                fileUploadCallback = null;
                deleteCameraPhoto();
            }
        }

        // Every path that did not return early reaches super exactly once.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when back was used to close a child window. Subclasses can override this to
     * take back presses first.
     */
    protected boolean onBackPressedProc(){
        if(!isChildWindowShown()) return false;

        closeWindow();
        return true;
    }

    @Override
    public void onBackPressed() {
        if(onBackPressedProc()) return;

        // Back goes first to a child window, then to the main view's history, and only then to the
        // default behaviour.
        if (mWvMain.canGoBack()) {
            mWvMain.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // Geolocation Required
    String geolocationOrigin;
    /**
     * The origin and callback are stored by onGeolocationPermissionsShowPrompt while the runtime
     * permission request is pending.
     */
    GeolocationPermissions.Callback geolocationCallback = null;
    /**
     * These must be compile-time constants to serve as switch labels. Codes 102 and 103 have no
     * case of their own and fall to the default branch.
     */
    final int locationPermissionRequestCode = 101;
    final int storagePermissionRequestCode = 102;
    final int callPermissionRequestCode = 103;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case locationPermissionRequestCode:
                // An empty grantResults, which occurs when the request is interrupted, is treated
                // as a denial. In both outcomes the page's geolocation request is answered.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (geolocationCallback != null)
                        geolocationCallback.invoke(geolocationOrigin, false, false);
                    return;
                }

                if (geolocationCallback != null)
                    geolocationCallback.invoke(geolocationOrigin, true, false);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window feature must be requested before any content view is set, so it comes first,
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The layout must provide these ids with matching view types, or the casts below fail.
        setContentView(R.layout.activity_ab_web_view);

        intro = (ImageView) findViewById(R.id.intro);
        introGif = (GifView) findViewById(R.id.intro_gif);
        mWvMain = (WebView) findViewById(R.id.wv_main);
        mRlWindow = (RelativeLayout) findViewById(R.id.rl_window);
        mRlBrowser = (RelativeLayout) findViewById(R.id.rl_browser);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void onPause() {
        super.onPause();
        // Calls WebView.onPause by reflection on the main view only. Any failure is just logged
        // and the activity pauses normally.
        try {
            Class webview_class = Class.forName("android.webkit.WebView");
            Method method = webview_class.getMethod("onPause", (Class[]) null);
            method.invoke(mWvMain, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void onResume() {
        super.onResume();
        // This mirrors onPause, resuming only mWvMain.
        try {
            Class webview_class = Class.forName("android.webkit.WebView");
            Method method = webview_class.getMethod("onResume", (Class[]) null);
            method.invoke(mWvMain, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Returning true from onTouchEvent consumes every touch, so touches on the fullscreen video do
     * not reach the hidden views beneath. The colorPrimary background fills the area around the
     * video.
     */
    private class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            int bgColor = context.getResources().getColor(R.color.colorPrimary);
            setBackgroundColor(bgColor);
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
