/*
 * Runs app startup as a chain of asynchronous server requests whose replies all arrive in
 * onSubmit, which branches on the request's class. The order is: storage permissions, then the app
 * version check (with a bundled-asset copy on first run), then a report of local resource files,
 * then deletions and queued downloads, then hash verification, then an optional app-on request
 * that replays reserved points, and finally startMain. Downloads and point replays share
 * requestQueue and go one at a time; each reply removes the head and submits the next. While this
 * runs, an image pager advances itself every three seconds and opens MainActivity from its last
 * page only once mainReady is true. An invitation deep link, if one arrives in time, goes to
 * MainActivity as an intent extra.
 */
package kr.co.drareno.cokehandsup;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import kr.co.drareno.cokehandsup.adapter.ImagePagerAdapter;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.lib.AbClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that runs the startup chain: storage permissions, app version check, resource sync
 * and downloads, replay of reserved points, then MainActivity. Every caller of startMain checks
 * or sets mainReady first.
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set to true only right before a startMain call at the end of the server chain; the pager,
     * handler and video paths check it before leaving the splash.
     */
    boolean mainReady = false;
    ProgressBar progressBar;
    TextView progressText;

    /**
     * One indicator per pager page; selectDot relies on this array holding three views, one for
     * each of the three images.
     */
    ImageView dots[] = new ImageView[3];
    ImagePagerAdapter pagerAdapter;

    /**
     * Empty means no link, and startMain then adds no extra. The invitation callback fills it
     * asynchronously, so a link that arrives after startMain has run is not passed on.
     */
    String deepLink = "";
    /**
     * Connected in onStart and disconnected in onStop, so it is only connected while the activity
     * is visible.
     */
    GoogleApiClient apiClient;

    VideoView videoView;
    /**
     * Forced to true in onCreate, so the pager and handler checks in practice depend only on
     * mainReady.
     */
    boolean videoCompleted;
    /**
     * Playback offset in milliseconds, saved in onPause and restored in onResume while the video
     * view is visible; it starts at 0.
     */
    int videoPosition;

    /**
     * The splash closes only when the alert's button is pressed, so the message stays readable
     * until then.
     */
    void showAlertAndFinish(String msg) {
        Utils.Alert(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        // Write permission is asked first, and once it is granted the storage permission follows.
        // The update check runs only after both are granted. Denying either, or a cancelled
        // request with no results, closes the splash after the alert.
        case writeStoragePermissionRequest:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission may already be held, in which case the second request is
                // skipped.
                if(!Utils.checkStoragePermission(this)) {
                    Utils.requestStoragePermission(this, storagePermissionRequest);
                } else {
                    checkAppUpdate();
                }
            } else {
                showAlertAndFinish(getString(R.string.perm_fail_write_external));
            }
            break;
        case storagePermissionRequest:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAppUpdate();
            } else {
                showAlertAndFinish(getString(R.string.perm_fail_storage));
            }
            break;
        default:
            // Request codes that are not this activity's own go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Prepares the local folders, then copies every asset under LOGOSCAN into the work folder,
     * overwriting any file with the same name. checkAppUpdate calls it only while the first_open
     * flag is still N.
     */
    void copyResource() {
        Utils.Log("SplashActivity, copyResource");
        String workDir = Utils.getFolder(this, "LOGOSCAN");
        String resourceDir = Utils.getExternalFolder(this, "Resources");
        File nomedia = new File(resourceDir + "/.nomedia");
        if (!nomedia.exists()) {
            nomedia.mkdir();
        }
        File dir = new File(workDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(resourceDir + File.separator + "json");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(resourceDir + File.separator + "downTexture");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        AssetManager am = getResources().getAssets();
        try {
            // If listing fails, the outer catch ends the whole copy. If one file fails, the error
            // is logged and the loop goes on to the next file, so a partial copy is possible.
            String[] files = am.list("LOGOSCAN");
            for (String file : files) {
                Utils.Log("copy " + file);
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    is = am.open("LOGOSCAN" + File.separator + file);
                    os = new FileOutputStream(workDir + File.separator + file);

                    int len;
                    // The copy uses 16 KB chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] buffer = new byte[16384];
                    while ((len = is.read(buffer)) > 0) os.write(buffer, 0, len);
                } catch (Exception e) {
                    Utils.Log("SplashAct, resource copy error\n" + e);
                } finally {
                    // Each stream is closed in its own try, so a failure while closing the input
                    // still lets the output close.
                    try { if (is != null) is.close(); }catch (Exception e) {}
                    try { if (os != null) os.close(); }catch (Exception e) {}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);


        ImageView iv_logo = (ImageView) findViewById(R.id.iv_intro);
        Random randomGenerator = new Random();
        // nextInt(3) yields 0, 1 or 2, an index into the three-element array below; adding a
        // splash image means changing both.
        int nextInt = randomGenerator.nextInt(3);

        int[] assets = {R.drawable.splash01, R.drawable.splash02, R.drawable.splash03} ;

        iv_logo.setImageResource(assets[nextInt]);

        // Only the App Invite API is added. Connection failures go to onConnectionFailed, which
        // does nothing.
        apiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(AppInvite.API)
                .build();

        progressBar = (ProgressBar) findViewById(R.id.pb_download);
        progressText  = (TextView) findViewById(R.id.tv_download);

        // The false argument keeps the invitation from launching its deep link automatically; the
        // link is stored here and handed to MainActivity by startMain.
        AppInvite.AppInviteApi.getInvitation(apiClient, this, false)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    Utils.Log("getInvitation, deepLink:" + deepLink);

                                    if(deepLink != null && !deepLink.isEmpty()) {
                                        // An empty stored value means no campaign has been
                                        // recorded yet, which limits attribution to once per
                                        // install.
                                        String prevCoupon = Settings.getString(SplashActivity.this, "campaigns");
                                        // Campaign attribution runs only once per install, for the
                                        // first invite opened from the Play Store whose link, from
                                        // "utm_" on, holds at least three '&'-separated key=value
                                        // pairs in source, medium, campaign order, e.g.
                                        // "utm_source=abc&utm_medium=mail&utm_campaign=x". Other
                                        // links are kept only when this is the sole activity or
                                        // sits directly above MainActivity.
                                        if(prevCoupon.isEmpty() && AppInviteReferral.isOpenedFromPlayStore(intent)
                                                && deepLink.contains("utm_") && deepLink.substring(deepLink.indexOf("utm_")).split("&").length >= 3) {
                                            // Keeps the text from the first "utm_" on; for
                                            // "x?utm_source=abc&utm_medium=mail&utm_campaign=y"
                                            // that is
                                            // "utm_source=abc&utm_medium=mail&utm_campaign=y".
                                            String campaigns = deepLink.substring(deepLink.indexOf("utm_"));
                                            SplashActivity.this.deepLink = deepLink;
                                            Settings.putString(SplashActivity.this, "campaigns", campaigns);

                                            // Only the first three pairs are used. Each one split
                                            // on "=" gives the key at index 0 and the value at
                                            // index 1, e.g. "utm_source=abc" becomes key
                                            // utm_source, value abc.
                                            String[] cp = campaigns.split("&");
                                            String[] source = cp[0].split("=");
                                            String[] medium = cp[1].split("=");
                                            String[] campaign = cp[2].split("=");

                                            Bundle params = new Bundle();
                                            params.putString(source[0], source[1]);
                                            params.putString(medium[0], medium[1]);
                                            params.putString(campaign[0], campaign[1]);

                                            // The event is named after the source value, with
                                            // every character that is not a letter, digit or
                                            // underscore turned into "_", e.g. "abc-mail.1"
                                            // becomes "abc_mail_1".
                                            String item_name = source[1].replaceAll("[^A-Za-z0-9_]", "_");
                                            FirebaseAnalytics.getInstance(SplashActivity.this).logEvent(item_name, params);

                                            Utils.Log("getInvitation, analytics source:" + item_name + ", compaign:" + campaigns);
                                        } else if(activities.size() == 1 || (activities.size() > 1 && activities.get(activities.size() - 2).getClass().getSimpleName().equals(MainActivity.class.getSimpleName())))
                                            SplashActivity.this.deepLink = deepLink;

                                    }
                                } else {
                                    Utils.Log("getInvitation: no deep link found.");
                                }
                            }
                        });

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Splash");
        Utils.setFirebaseAnalyticsEvent(this, "activity_splash", params);

        videoView = (VideoView) findViewById(R.id.vv_movie);
        // When the video ends it restarts from the beginning until mainReady is set; after that,
        // the next completion leaves the splash.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Utils.Log("end player");
                videoCompleted = true;
                if(mainReady)
                    startMain();
                else {
                    videoView.seekTo(0);
                    videoView.start();
                }
            }
        });

        // Only the URI is set here; playback starts in onResume, and only while the view is
        // visible.
        videoView.setVideoURI(Uri.parse(
                "android.resource://" + getPackageName() + "/" + R.raw.handsup_intro));


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // do not wait for the intro video to finish
        videoCompleted = true;

        dots[0] = (ImageView) findViewById(R.id.dot_1);
        dots[1] = (ImageView) findViewById(R.id.dot_2);
        dots[2] = (ImageView) findViewById(R.id.dot_3);

        // Starts with the first indicator selected, to match pager page 0.
        selectDot(0);

        // The same three drawables used for the random splash image, in the same order as the
        // three dots.
        ArrayList<Object> resList = new ArrayList<Object>();
        resList.add(R.drawable.splash01);
        resList.add(R.drawable.splash02);
        resList.add(R.drawable.splash03);

        ViewPager pager = (ViewPager) findViewById(R.id.pager_splash);
        // A limit of 3 keeps all three pages built, so auto-scrolling never inflates a page again.
        pager.setOffscreenPageLimit(3);
        pagerAdapter = new ImagePagerAdapter(getLayoutInflater(), resList, R.layout.splash_image_pager, this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // True only while the user is dragging, so reaching the last page by auto-scroll does
            // not trigger the check below.
            boolean wasDragging;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires when a drag settles exactly on the last page, for example a swipe past its
                // end. If startup is not done, the handler runs 100 ms later and, if still not
                // ready, rewinds to page 0.
                if(position == pagerAdapter.getCount() - 1 && wasDragging && positionOffset == 0.0f) {
                    if(mainReady && videoCompleted)
                        startMain();
                    else {
                        scrollHandler.removeMessages(scrollMessage);
                        scrollHandler.sendEmptyMessageDelayed(scrollMessage, 100);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                scrollHandler.removeMessages(scrollMessage);
                // Every page change restarts the 3 second timer, so a manual swipe delays the next
                // auto-advance.
                scrollHandler.sendEmptyMessageDelayed(scrollMessage, 3000);

                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                wasDragging = (state == ViewPager.SCROLL_STATE_DRAGGING);
            }
        });

        // The same order as onRequestPermissionsResult: write permission, then storage permission,
        // then checkAppUpdate, so the update check never runs without both.
        if(!Utils.checkWriteExternalStorage(this)) {
            Utils.requestWriteExternalStorage(this, writeStoragePermissionRequest);
        } else if(!Utils.checkStoragePermission(this)) {
            Utils.requestStoragePermission(this, storagePermissionRequest);
        } else {
            checkAppUpdate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check and start run only while the view is visible. On first resume videoPosition is
        // 0, so playback starts at the beginning.
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.seekTo(videoPosition);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(videoView.getVisibility() == View.VISIBLE) {
            videoPosition = videoView.getCurrentPosition();
        }
    }

    /**
     * Several paths call this: video completion, the pager, the handler and the end of the server
     * chain. After the first call has called finish(), isFinishing() is true and any later call
     * returns early.
     */
    void startMain() {
        Utils.Log("SplashActivity, startMain");
        // Stops pending auto-scroll messages so the handler cannot fire against a closing
        // activity.
        scrollHandler.removeMessages(scrollMessage);
        if(isFinishing()) {
            Utils.Log("SplashActivity, finishing");
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity instance to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if(!deepLink.isEmpty())
            intent.putExtra("cokehandsup.extra.url", deepLink);
        startActivity(intent);
        finish();
    }

    /**
     * Selects only the dot at index; an index outside 0 to 2 leaves all three deselected.
     */
    void selectDot(int index) {
        for(int i = 0; i < dots.length; i++) {
            dots[i].setSelected((i == index));
        }
    }

    /**
     * Only the identifier of the auto-scroll message; it must stay a constant because it is used
     * as a case label.
     */
    final int scrollMessage = 2018;
    /**
     * Built with no Looper argument during field initialisation, so it is bound to the thread that
     * constructs the activity.
     */
    final Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case scrollMessage:
                ViewPager pager = (ViewPager) findViewById(R.id.pager_splash);
                int idx = pager.getCurrentItem();
                // On the last page it leaves the splash if ready, otherwise it rewinds to page 0;
                // on any other page it moves forward one, e.g. from page 1 to page 2. Each
                // setCurrentItem that changes the page fires onPageSelected, which schedules the
                // next message.
                if(idx == pagerAdapter.getCount() - 1) {
                    if(mainReady && videoCompleted)
                        startMain();
                    else {
                        pager.setCurrentItem(0, true);
                        selectDot(0);
                    }
                } else {
                    pager.setCurrentItem(++idx, true);
                    selectDot(idx);
                }
                break;
            }
        }
    };

    /**
     * Constants, so they can serve as case labels in onRequestPermissionsResult; they only need to
     * differ from each other and from other codes this activity uses.
     */
    final int writeStoragePermissionRequest = 1001;
    final int storagePermissionRequest = 1002;
    /**
     * Captured once when the activity is created, in the same yyyyMMddHHmmss form as the default
     * in getStoredResVersion. It is stored as update_res only after a fully verified resource
     * update.
     */
    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    /**
     * Maps a file name to the hash expected for its download. applyResourceList fills it, and the
     * download handler copies each entry into Settings after the file is written.
     */
    JSONObject fileHashes = new JSONObject();

    /**
     * First step of the server chain, run only once both permissions are held. The reply is
     * handled in onSubmit under ReqAppUpdate.
     */
    void checkAppUpdate() {
        if(Settings.getString(this, "first_open", "N").equals("N")) {
            copyResource();
            Settings.putString(this, "first_open", "Y");
        }

        Client.ReqAppUpdate req = new Client.ReqAppUpdate();
        String ver = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup throws, ver stays "" and the request is still sent.
            ver = packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        req.ver = ver;
        startSubmitWithoutProgress(req);
    }

    /**
     * Percentage is integer arithmetic, e.g. 3 of 8 downloads gives 3*100/8 = 37; the first logged
     * value is whole-number division and stays 0 until every download is counted.
     */
    void updateDownloadProgress() {
        Utils.Log(String.format("progressDownload: %d, %d, %d", downloadCount / downloadTotal, downloadCount, downloadTotal));
        progressBar.setProgress(downloadCount * 100 / downloadTotal);
        progressText.setText(downloadCount * 100 / downloadTotal + "%");
    }

    /**
     * Returns the stored update_res value, or a fixed default when nothing has been stored or the
     * value is empty.
     */
    String getStoredResVersion() {
        String updateRes = Settings.getString(this, "update_res");
        if(updateRes == null || updateRes.isEmpty())
            updateRes = "20170301000000";

        return updateRes;
    }

    /**
     * Reports every file now in the app's LOGOSCAN data folder and in the json and downTexture
     * folders of the external Resources folder with its stored hash, "" when none, so the server
     * can answer which files to delete and which to fetch. A missing folder contributes nothing.
     */
    void requestResourceUpdate() {
        Client.ReqUpdateResourceNew req = new Client.ReqUpdateResourceNew();
        File workDir = new File(getApplicationContext().getApplicationInfo().dataDir + File.separator + "LOGOSCAN");
        File[] workFiles = workDir.listFiles();
        File resourceDir = new File(Utils.getExternalFolder(this, "Resources"));
        ArrayList<File> resourceFiles = new ArrayList<File>();
        // Only these two subfolders are reported; other files directly under Resources are left
        // out.
        for(String sub : new String[] {"json", "downTexture"}) {
            File[] files = new File(resourceDir, sub).listFiles();
            if(files != null) Collections.addAll(resourceFiles, files);
        }

        JSONArray itemInfo = new JSONArray();
        JSONObject item = null;

        if(workFiles != null && workFiles.length > 0) {
            for(File file : workFiles) {
                item = new JSONObject();

                try {
                    // Hashes are keyed by the bare file name in Settings, so files with the same
                    // name in different folders share one stored hash.
                    item.put("file_hash", Settings.getString(this, file.getName(), ""));
                    item.put("resource_nm", file.getName());
                    item.put("resource_type", "LOGOSCAN");
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The item is added even if a put above failed, so the entry may be incomplete.
                itemInfo.put(item);
            }
        }

        if(resourceFiles.size() > 0) {
            for(File file : resourceFiles) {
                item = new JSONObject();

                try {
                    item.put("file_hash", Settings.getString(this, file.getName(), ""));
                    item.put("resource_nm", file.getName());
                    item.put("resource_type", "GAME");
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

                 itemInfo.put(item);
            }
        }

        Utils.Log("itemInfo:" + itemInfo.toString());
        req.deviceData = itemInfo;
        // The server's answer comes back in onSubmit as a ReqUpdateResourceNew reply and goes to
        // handleResourceList.
        startSubmitWithoutProgress(req);
    }

    /**
     * Without a stored push token or mem_seq there is no account to sign in, so startup ends here.
     * Otherwise ReqAppOn is sent, and its reply replays any reserved points before startMain.
     */
    void startOrLogin() {
        if(Settings.getString(this, "push_token").isEmpty() || Settings.getString(this, "mem_seq").isEmpty()) {
            mainReady = true;
            startMain();
        } else {
            startSubmitWithoutProgress(new Client.ReqAppOn());
        }
    }

    void openMarket() {
        Utils.showMarket(this, getPackageName());
    }

    /**
     * Clears was_update first. A required update offers only the market and then closes. An
     * optional update can be declined, which goes straight to startOrLogin, so the resource check
     * is skipped for this launch. Setting updating to 1 before the market opens lets the next
     * launch log the app-update event.
     */
    void showUpdateDialog(boolean required, String msg) {
        Settings.putInt(SplashActivity.this, "was_update", 0);
        if(required) {
            Utils.Alert(this, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings.putInt(SplashActivity.this, "updating", 1);
                    openMarket();
                    finish();
                }
            });
        } else {
            Utils.Confirm(this, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings.putInt(SplashActivity.this, "updating", 1);
                    openMarket();
                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings.putInt(SplashActivity.this, "updating", 0);
                    startOrLogin();
                }
            });
        }

    }

    /**
     * The request at index 0 is the one in flight; every reply handler removes it and submits the
     * new head. Downloads and point replays both use this list.
     */
    ArrayList<AbClient.Req> requestQueue;
    /**
     * Number of downloads queued by applyResourceList; it is the divisor in
     * updateDownloadProgress.
     */
    int downloadTotal;
    int downloadCount;

    /**
     * Deletes the files the server lists and queues a download for each listed file whose stored
     * hash differs. It returns the total size of the queued files. It needs requestQueue to exist,
     * and a missing deleteList or writeList throws JSONException to the caller. An empty object
     * returns 0 with nothing queued.
     */
    int applyResourceList(JSONObject list, JSONArray savedInfo) throws JSONException {
        if(list.length() == 0)
            return 0;

        int fileSize = 0;
        String url;

        Utils.Log("list.toString()" + list.toString());

        JSONArray deleteList = list.getJSONArray("deleteList");
        JSONArray writeList = list.getJSONArray("writeList");

        Utils.Log("writeList:" + writeList.toString());

        Utils.Log("--- 파일 삭제 시작 url로 삭제진행 ---");
        for(int i = 0; i < deleteList.length(); i++) {
            JSONObject filejson = deleteList.getJSONObject(i);
            String file_hash = filejson.getString("file_hash");
            String resource_type = filejson.getString("resource_type");
            url = filejson.getString("url");
            String resourceName = filejson.getString("resource_nm");
            String folder = "";

            Utils.Log("file_hash:" + file_hash);
            Utils.Log("url: " + url);
            Utils.Log("type: " + resource_type);

            // Folder rule, shared with the download handler: LOGOSCAN files go to the work folder
            // and every other type to Resources; GAME files also go to json or downTexture by
            // extension, e.g. "a.json" goes to Resources/json/a.json.
            if (resource_type.equals("LOGOSCAN")) {
                folder = Utils.getFolder(this, "LOGOSCAN");
            } else {
                folder = Utils.getExternalFolder(this, "Resources");
            }

            if(resource_type.equals("GAME")) {
                if(resourceName.endsWith(".json")) {
                    folder += File.separator + "json";
                } else {
                    folder += File.separator + "downTexture";
                }
            }

            File file = new File(folder + File.separator + resourceName);

            // A name that resolves outside the chosen folder, such as one containing "../", is not
            // deleted.
            if(file.exists() && isInsideFolder(new File(folder), file)) {
                file.delete();
                // Dropping the stored hash makes the next report list the file with an empty hash.
                Settings.removeFromKey(this, resourceName);
            }

        }
        Utils.Log("--- 파일 추가 시작 ---");

        for(int i = 0; i < writeList.length(); i++) {
            JSONObject filejson = writeList.getJSONObject(i);
            String file_hash = filejson.getString("file_hash");
            String resource_type = filejson.getString("resource_type");
            url = filejson.getString("url");
            int size = filejson.getInt("size");
            // The local name is the last URL segment, e.g. ".../tex/a.png" gives "a.png";
            // writeList entries do not use resource_nm.
            String fileName = url.substring(url.lastIndexOf("/") + 1);

            Utils.Log("stored file_hash:" + Settings.getString(this, fileName, ""));
            Utils.Log("response file_hash:" + file_hash);

            // A file whose stored hash already equals the server hash is skipped and is not
            // counted in downloadTotal or the returned size.
            if(!file_hash.equals(Settings.getString(this, fileName, ""))) {
                Utils.Log("url: " + url);
                Client.ReqDownloadFile req = new Client.ReqDownloadFile();
                req.url = url;
                req.type = resource_type;
                requestQueue.add(req);
                downloadTotal++;
                fileSize += size;
                // The expected hash is kept for the download handler, and the whole entry goes
                // into savedInfo for the check after the last download.
                fileHashes.put(fileName, file_hash);
                savedInfo.put(filejson);
            }
        }

        return fileSize;
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The added separator keeps
     * "/r/json2/x" from counting as inside "/r/json". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An empty object, or a list with nothing to download, goes straight to startOrLogin; a parse
     * error does the same. Otherwise the user confirms the download first, and declining closes
     * the splash.
     */
    void handleResourceList(String jsonData) {
        Utils.Log("jsonData:"+jsonData);

        try {
            JSONObject list = new JSONObject(jsonData);
            if(list.length() == 0)
                startOrLogin();
            else {
                downloadCount = 0;
                // A fresh queue for each list, so no request from an earlier call is carried over.
                requestQueue = new ArrayList<AbClient.Req>();

                JSONArray savedInfo  = new JSONArray();
                int fileSize = applyResourceList(list, savedInfo);
                // Saved before any download starts, because the check after the last download
                // reads this list back from Settings.
                Settings.putString(this, "update_res_list", savedInfo.toString());
                if(requestQueue.size() > 0) {
                    findViewById(R.id.rl_progress).setVisibility(View.VISIBLE);
                    Utils.setAlertMsgCenter(true);
                    // The size is shown in whole megabytes by integer division, e.g. 3,500,000
                    // bytes shows as 3 and anything under 1,048,576 bytes shows as 0.
                    Utils.Confirm(this, String.format(getString(R.string.resource_update_confirm), fileSize / (1024 * 1024)),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Only the head is submitted; onSubmit sends each following
                                    // download when the one before it finishes.
                                    startSubmitWithoutProgress(requestQueue.get(0));
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                } else {
                    startOrLogin();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            startOrLogin();
        }
    }

    @Override
    public void onSubmit(final AbClient.Req req, final AbClient.Res res) {
        super.onSubmit(req, res);

        // An err of 1 takes the normal path for each request type, 0 shows the server message, and
        // any other value takes the failure path at the bottom.
        if(res.err == 1) {
            if(req instanceof Client.ReqAppUpdate) {
                Client.ReqAppUpdate ra = (Client.ReqAppUpdate) req;
                Client.ResAppUpdate rs = (Client.ResAppUpdate) res;
                // Values 0, 1 and 2 are handled; any other value matches no case, so no further
                // request is sent.
                switch (rs.isUpdate) {
                case 0:
                    // updating stays 1 only when the previous run sent the user to the market, so
                    // the event is logged once per update.
                    if (Settings.getInt(this, "updating") == 1) {
                        Utils.setAnalyticsEvent(this, "cokeplay_app_update", null);
                    }
                    Settings.putInt(SplashActivity.this, "updating", 0);

                    // was_update is 1 when the running version differs from the stored
                    // cur_version, e.g. stored "1.2" and running "1.3", and 0 when they match.
                    Settings.putInt(SplashActivity.this, "was_update",
                            (ra.ver.compareTo(Settings.getString(this, "cur_version")) == 0) ? 0 : 1);
                    Settings.putString(SplashActivity.this, "cur_version", ra.ver);
                    requestResourceUpdate();
                    break;
                case 1:
                    showUpdateDialog(true, rs.msg);
                    break;
                case 2:
                    showUpdateDialog(false, rs.msg);
                    break;
                }
            } else if (req instanceof Client.ReqUpdateResourceNew) {
                // The resource list arrives as JSON text in errMsg.
                handleResourceList(res.errMsg);
            } else if (req instanceof Client.ReqDownloadFile) {
                Client.ReqDownloadFile rf = (Client.ReqDownloadFile) req;
                Client.ResDownloadFile wf = (Client.ResDownloadFile) res;
                // Name and folder are worked out as in applyResourceList, so the file lands where
                // a later deletion will look for it.
                String fileName = rf.url.substring(rf.url.lastIndexOf("/") + 1);
                String file = "";
                FileOutputStream os = null;
                if (rf.type.equals("LOGOSCAN")) {
                    file = Utils.getFolder(this, "LOGOSCAN");
                } else {
                    file = Utils.getExternalFolder(this, "Resources");
                }

                if(rf.type.equals("GAME")) {
                    if(fileName.endsWith(".json")) {
                        file += File.separator + "json";
                    } else {
                        file += File.separator + "downTexture";
                    }
                }

                try {
                    Utils.Log("-- 파일 " + fileName + " 저장중 --");
                    os = new FileOutputStream(file + File.separator + fileName);
                    os.write(wf.fileData);
                    // The hash is stored only after the write succeeds. If the write or the hash
                    // lookup throws, no hash is stored, and the check after the last download then
                    // fails the update.
                    Settings.putString(this, fileName, fileHashes.getString(fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) os.close();
                    } catch (Exception e) {
                    }
                }

                // The count and the progress bar move forward even when the write failed.
                downloadCount++;
                updateDownloadProgress();

                if(requestQueue.size() > 0) {
                    requestQueue.remove(0);
                }

                if(requestQueue.size() > 0) {
                    startSubmitWithoutProgress(requestQueue.get(0));
                } else {
                    boolean allUpdated = false;
                    String storedResVer = getStoredResVersion();

                    JSONObject fileItem = null;
                    String hash, url, type;
                    int fileSize;
                    String folder = "";

                    try {
                        // Reads the list saved by handleResourceList; "[]" means nothing to check,
                        // so the update passes.
                        JSONArray savedInfo = new JSONArray(Settings.getString(SplashActivity.this, "update_res_list", "[]"));
                        boolean missingFile = false;
                        // Each entry's file_hash must be stored under its file name, which the
                        // download handler does only after the write succeeded, or the whole
                        // update fails.
                        for (int i = 0; i < savedInfo.length(); i++) {
                            fileItem = savedInfo.getJSONObject(i);

                            // Entries without a hash are not checked.
                            hash = fileItem.has("file_hash") ? fileItem.getString("file_hash") : "";
                            if (!hash.equals("")) {
                                url = fileItem.getString("url");
                                fileName = url.substring(url.lastIndexOf("/") + 1);
                                if (!hash.equals(Settings.getString(SplashActivity.this, fileName, ""))) {
                                    missingFile = true;
                                    break;
                                }

                                type = fileItem.getString("resource_type");
                                folder = "";
                                fileSize = fileItem.getInt("size");
                                if (type.equals("LOGOSCAN")) {
                                    folder = Utils.getFolder(this, "LOGOSCAN");
                                } else {
                                    folder = Utils.getExternalFolder(this, "Resources");
                                }

                                if (type.equals("GAME")) {
                                    if (fileName.endsWith(".json")) {
                                        folder += File.separator + "json";
                                    } else {
                                        folder += File.separator + "downTexture";
                                    }
                                }
                            }
                        }
                        allUpdated = !missingFile;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A failed check, or an exception while checking, shows the failure alert and
                    // closes the splash.
                    if(!allUpdated) {
                        Utils.Alert(this, getString(R.string.fail_update_resource), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else {
                        // The stored resource version changes only after every queued file has
                        // been verified.
                        Settings.putString(this, "update_res", timestamp);
                        startOrLogin();
                    }
                }
            } else if (req instanceof Client.ReqAppOn) {
                // Each reserved entry is "type:date:payload" split on ':', so ps[0] is the numeric
                // type, ps[1] the date and ps[2] the payload.
                String[] saving = Utils.getReserveSavingPoint(this);

                if((saving == null) || (saving.length == 0)) {
                    Utils.Log("no Reserved saving point");
                    mainReady = true;
                    startMain();
                    return;
                }

                // The queue may never have been created on this launch when no resource download
                // took place.
                if(requestQueue == null)
                    requestQueue = new ArrayList<AbClient.Req>();

                for(int i = 0; i < saving.length; i++) {
                    String[] ps = saving[i].split(":");
                    int type = 0;
                    try {
                        // A non-numeric type stops the loop, so later entries are not queued;
                        // entries already queued are still sent.
                        type = Integer.parseInt(ps[0]);
                    }catch (NumberFormatException ex) {
                        Utils.Log("type is not number format.");
                        break;
                    }

                    String points[];

                    // Types other than 2, 3, 9, 7 and 10007 are skipped.
                    switch (type) {
                    case 2:
                        Client.ReqRegPoint reg = new Client.ReqRegPoint();
                        // For example "2:d:A1" becomes pointCd "2-A1" with date "d".
                        reg.pointCd = String.format("%d-%s", type, ps[2]);
                        reg.date = ps[1];
                        requestQueue.add(reg);
                        break;
                    case 3:
                    case 9:
                        reg = new Client.ReqRegPoint();
                        // For types 3 and 9 the code is the type itself, e.g. "3".
                        reg.pointCd = ps[0];
                        reg.date = ps[1];
                        requestQueue.add(reg);
                        break;
                    case 7:
                        // reserve holds "<points>^<sender mem_seq>"
                        points = ps[2].split("\\^");
                        Client.ReqSharePoint share = new Client.ReqSharePoint();
                        share.senderMemSeq = points[1];
                        share.targetMemSeq = Settings.getString(SplashActivity.this, "mem_seq");
                        // For example payload "50^77" gives sendPoint 50 and sender "77".
                        share.sendPoint = Integer.parseInt(points[0]);
                        share.date = ps[1];
                        requestQueue.add(share);
                        break;
                    case 10007:
                        // The payload here is "^<reserve>", so points[0] is empty and points[1] is
                        // the reserve value.
                        points = ps[2].split("\\^");
                        reg = new Client.ReqRegPoint();
                        reg.pointCd = "L0000";
                        reg.date = ps[1];
                        reg.reserve = points[1];
                        requestQueue.add(reg);
                        break;
                    }
                }

                // The queue may hold only skipped or failed entries and be empty; startup then
                // ends at once.
                if(requestQueue.size() > 0) {
                    startSubmitWithoutProgress(requestQueue.get(0));
                } else {
                    mainReady = true;
                    startMain();
                }

            } else {
                // Reached for a successful point registration or share; the finished head is
                // dropped and the next replay is sent.
                requestQueue.remove(0);

                if (requestQueue.size() > 0)
                    startSubmitWithoutProgress(requestQueue.get(0));
                else {
                    mainReady = true;
                    startMain();
                }
            }
        } else if(res.err == 0) {
            if (req instanceof Client.ReqUpdateResourceNew) {
                // The text does not parse as a JSON object, so handleResourceList ends in its
                // catch and goes on with startOrLogin.
                handleResourceList("{[]}");
            } else if (res.errMsg != null && !res.errMsg.isEmpty()) {
                // The button only closes the alert; what happens next is decided below.
                Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            // A point request the server refused is dropped, and a refused app-on does not block
            // startup, so the chain goes on as after a success.
            if ((req instanceof Client.ReqRegPoint) || (req instanceof Client.ReqSharePoint)) {
                requestQueue.remove(0);

                if (requestQueue.size() > 0)
                    startSubmitWithoutProgress(requestQueue.get(0));
                else {
                    mainReady = true;
                    startMain();
                }
            } else if (req instanceof Client.ReqAppOn) {
                mainReady = true;
                startMain();
            }
        } else {
            // -> 서버 오류 또는 오프라인 상황
            if ((req instanceof Client.ReqAppUpdate) ||
                    (req instanceof Client.ReqUpdateResourceNew) ||
                    (req instanceof Client.ReqDownloadFile)) {
                // A failure in any update step shows the resource alert and closes the splash.
                Utils.Alert(this, getString(R.string.fail_update_resource), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else if ((req instanceof Client.ReqRegPoint) ||
                    (req instanceof Client.ReqSharePoint)) {
                if (req instanceof Client.ReqRegPoint) {
                    Client.ReqRegPoint reqRegPoint = (Client.ReqRegPoint) req;
                    // A failed point request is reserved again in the form the replay above reads
                    // back: "2-A1" splits into type 2 and payload "A1", while "3" has no "-" part
                    // and is stored as type 3 with payload "3".
                    String[] codes = reqRegPoint.pointCd.split("-");
                    // "L0000" goes back as type 10007 with "^<reserve>", the payload the replay reads.
                    if (reqRegPoint.pointCd.equals("L0000"))
                        Utils.setReserveSavingPoint(this, 10007, reqRegPoint.date, "^" + reqRegPoint.reserve);
                    else
                        Utils.setReserveSavingPoint(this, Integer.parseInt(codes[0]), reqRegPoint.date, ((codes.length > 1) && (codes[1].length() > 0)) ? codes[1] : reqRegPoint.pointCd);
                } else if(req instanceof Client.ReqSharePoint) {
                    Client.ReqSharePoint reqShare = (Client.ReqSharePoint) req;
                    // Stored as type 7 with payload "<points>^<sender>", e.g. "50^77", matching
                    // the split in the type 7 replay.
                    Utils.setReserveSavingPoint(this, 7, reqShare.date, String.format("%d^%s", reqShare.sendPoint, reqShare.senderMemSeq));
                }

                // The failed request is still dropped so the rest of the queue goes on.
                requestQueue.remove(0);

                if (requestQueue.size() > 0) {
                    startSubmitWithoutProgress(requestQueue.get(0));
                } else {
                    mainReady = true;
                    startMain();
                }
            } else if (res.err != 200) {
                // For any other request type with an err other than 200, the alert is shown. A
                // failed app-on still opens MainActivity, and if its alert is dismissed with no
                // connection, the process exits.
                boolean isAppOn = req instanceof Client.ReqAppOn;
                if(isAppOn) {
                    scrollHandler.removeMessages(scrollMessage);
                    mainReady = true;
                    startMain();
                }
                Utils.Alert(this, getString(R.string.server_error), isAppOn ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!Utils.isInternetConnected(SplashActivity.this))
                            System.exit(0);
                    }
                } : null);
            }
        }
    }

    /**
     * Clicks routed here, including from the pager adapter that receives this activity, have no
     * effect.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * A failed connection is ignored; startup does not depend on the invitation lookup.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
