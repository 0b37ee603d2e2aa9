/*
 * Runs a camera screen that tracks logo targets with Vuforia and turns a recognised logo into a
 * video and selfie pick, a point registration and a follow-up screen. Permissions (camera, then
 * storage) gate startArSession, which creates an ApplicationSession; the activity implements the
 * ApplicationControl callbacks (tracker init, data load, start, stop, unload, deinit,
 * onInitARDone, onVuforiaUpdate) for that session. onInitARDone builds the GL view, starts the
 * camera and loads logoscan.plist into logoData. A name passed to onLogoScan goes through
 * messageHandler to the UI thread, which picks file paths from logoData, stops tracking, then
 * opens TheTansanActivity or sends a point request whose onSubmit reply opens LogoFilter2Activity.
 * Returning from either screen restarts the session unless the user cancelled; scannedLogoName,
 * the two file paths, flashOn and returnedFromActivity carry state between these steps.
 */
package kr.co.drareno.cokehandsup.recognition;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.STORAGE_TYPE;
import com.vuforia.State;
import com.vuforia.Trackable;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.SubWebActivity;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.base.CokeHandsUp;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.common.plistParser.PListArray;
import kr.co.drareno.cokehandsup.common.plistParser.PListDict;
import kr.co.drareno.cokehandsup.common.plistParser.PListException;
import kr.co.drareno.cokehandsup.common.plistParser.PListObject;
import kr.co.drareno.cokehandsup.common.plistParser.PListParser;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.LogoFilter2Activity;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationControl;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationException;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationSession;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.ApplicationGLView;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.Texture;
import kr.co.drareno.lib.AbClient;

/**
 * 로고스캔 화면
 */
public class LogoScanActivity extends BaseActivity implements View.OnClickListener, ApplicationControl {
    /**
     * Inflated in initViews and added over the window content; onInitARDone inserts the GL view
     * into its rl_preview child.
     */
    private RelativeLayout rootLayout;
    private RelativeLayout backButton, scanProductButton, flashButton;
    private LinearLayout guideView, titleButtonArea;
    private TextView messageView;
    private View scanLine;
    private TranslateAnimation scanAnimation;

    private ApplicationSession appSession;
    private AlertDialog alertDialog;

    /**
     * Index into datasetPaths used by doLoadTrackersData; it is only ever 0, and onCreate adds the
     * single slate_s1.xml path.
     */
    private int datasetIndex = 0;
    private ArrayList<String> datasetPaths = new ArrayList<>();
    /**
     * Created empty by each startArSession, handed to the renderer in createGlView, and cleared
     * and nulled in stopArSession.
     */
    private Vector<Texture> textures;

    private ApplicationGLView glView;
    private ImageTargetRenderer renderer;

    private GestureDetector gestureDetector;

    /**
     * Created lazily in doLoadTrackersData and reused while it exists; doUnloadTrackersData
     * destroys it and sets it back to null.
     */
    private DataSet dataSet;

    /**
     * When true, the next onVuforiaUpdate unloads and reloads the tracker data once.
     */
    private boolean pendingDatasetSwap = false;
    /**
     * Torch state kept across onPause/onResume and passed to and from LogoFilter2Activity through
     * the flash_yn extra.
     */
    private boolean flashOn = false;
    private boolean continuousAutofocus = false;
    /**
     * Read through isExtendedTracking; when true every trackable starts extended tracking as the
     * data loads.
     */
    private boolean extendedTracking = false;
    /**
     * Set in onCreate from the device model name and used in onResume for the orientation toggle.
     */
    private boolean isDroidDevice = false;

    /**
     * Request codes for the runtime permission prompts, matched in onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA_PERMISSION = 1004;
    private static final int REQ_STORAGE_PERMISSION = 1005;
    /**
     * Message what codes handled by messageHandler.
     */
    private final int MSG_SHOW_LOGO = 100;
    private final int MSG_HIDE_GUIDE = 200;
    private final int MSG_SHOW_MESSAGE = 300;
    /**
     * Request codes matched in onActivityResult for the filter screen and TheTansanActivity.
     */
    private final int REQ_CODE_LOGO_FILTER = 10;
    private final int REQ_CODE_THETANSAN = 11;

    /**
     * Last recognised name; reset in startArSession, used to choose the TheTansan route, passed to
     * the filter screen and recorded when point registration finally fails.
     */
    private String scannedLogoName = "";
    /**
     * Top-level entries of logoscan.plist. A value is either a string (one video file name) or a
     * dict whose keys are video file names and whose values are a selfie file name or an array of
     * them. Null until loadLogoData runs, so onLogoScan drops names until then.
     */
    private Map<String, PListObject> logoData;

    /**
     * File paths under the LOGOSCAN folder chosen in MSG_SHOW_LOGO and handed to
     * LogoFilter2Activity.
     */
    private String videoFilePath = "", selfieFilePath = "";
    /**
     * The selfie entry for logo name x is keyed x_selfie in logoData.
     */
    final String selfieSuffix = "_selfie";

    /**
     * A tap schedules a one-shot autofocus one second later; onDown returns true so the activity's
     * onTouchEvent reports the down event as handled and keeps receiving the rest of the gesture.
     */
    private class TapFocusListener extends GestureDetector.SimpleOnGestureListener {
        private final Handler handler = new Handler();

        public boolean onSingleTapUp(MotionEvent e) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // setFocusMode returns false when the camera refuses the mode; that case is
                    // only logged.
                    if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO))
                        Utils.Log("SingleTapUp, Unable to trigger focus");
                }
            }, 1000L);

            return true;
        }

        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread even when onLogoScan is called from elsewhere.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LOGO: {
                    // The pair built by onLogoScan: the recognised name and the same name plus
                    // selfieSuffix.
                    String[] logoNames = (String[])msg.obj;
                    if (logoNames == null)
                        return;

                    String scanLogoName = logoNames[0];
                    String scanSelfieLogoName = logoNames[1];

                    // Stored first so the TheTansan check, the filter screen and the failure
                    // record all see this scan's name.
                    scannedLogoName = scanLogoName;

                    try {
                        // Every file name read from the plist is relative to the LOGOSCAN folder.
                        final String filePath = Utils.getFolder(LogoScanActivity.this, "LOGOSCAN") + File.separator;

                        // An entry under the exact recognised name is tried first.
                        PListObject obj = logoData.get(scanLogoName);
                        if (obj != null) {
                            // A string entry names one video; the selfie then comes from the
                            // separate name_selfie entry.
                            if (obj.getType() == PListObject.Type.String) {
                                videoFilePath = filePath + obj.getString();
                                PListObject objSelfie = logoData.get(scanSelfieLogoName);
                                selfieFilePath = filePath + objSelfie.getString();
                            }
                            else {
                                // A dict entry offers several videos; one key is picked at random,
                                // e.g. with three keys nextInt(3) yields 0, 1 or 2 and that key
                                // becomes the video file name.
                                PListDict dict = (PListDict)obj;

                                Random r = new Random();
                                int idx = r.nextInt(dict.keySet().size());
                                // Keys are copied to an array so the random index can pick one;
                                // the order is whatever the dict's key set returns.
                                String keys[] = new String[dict.keySet().size()];
                                keys = dict.keySet().toArray(keys);
                                String videoScanPathKey = keys[idx];
                                videoFilePath = filePath + videoScanPathKey;

                                // The chosen video's value is one selfie name or an array of
                                // candidates, from which one is picked at random.
                                PListObject objSelfie = dict.get(videoScanPathKey);
                                if (objSelfie.getType() == PListObject.Type.String) {
                                    selfieFilePath = filePath + objSelfie.getString();
                                }
                                else {
                                    PListArray pListArray = (PListArray)objSelfie;
                                    int selfieIdx = r.nextInt(pListArray.size());
                                    selfieFilePath = filePath + pListArray.getString(selfieIdx);
                                }
                            }
                        }
                        else {
                            // Without an exact entry, the text before the first underscore is
                            // looked up instead, e.g. abc_2 falls back to abc, and the selfie
                            // comes from abc_selfie rather than abc_2_selfie. A name with no
                            // underscore splits to itself, so its second lookup also fails.
                            String[] splits = scanLogoName.split("_");
                            String mainScanLogoName = splits[0];
                            PListObject mainObj = logoData.get(mainScanLogoName);
                            if (mainObj == null) {
                                // Neither name has an entry, so there is nothing to show: the
                                // scan goes on and may report this or another logo again.
                                renderer.setIsRecognized(false);
                                return;
                            }
                            if (mainObj.getType() == PListObject.Type.String) {
                                videoFilePath = filePath+mainObj.getString();
                                PListObject selfieObj = logoData.get(mainScanLogoName+selfieSuffix);
                                selfieFilePath = filePath+selfieObj.getString();
                            }
                            else {
                                PListDict dict = (PListDict)mainObj;

                                Random r = new Random();
                                int idx = r.nextInt(dict.keySet().size());
                                String keys[] = new String[dict.keySet().size()];
                                keys = dict.keySet().toArray(keys);
                                String videoScanPathKey = keys[idx];
                                videoFilePath = filePath + videoScanPathKey;

                                PListObject objSelfie = dict.get(videoScanPathKey);
                                if (objSelfie.getType() == PListObject.Type.String) {
                                    selfieFilePath = filePath + objSelfie.getString();
                                }
                                else {
                                    PListArray pListArray = (PListArray)objSelfie;
                                    int selfieIdx = r.nextInt(pListArray.size());
                                    selfieFilePath = filePath + pListArray.getString(selfieIdx);
                                }
                            }
                        }

                        Utils.Log("videoFile info : ["+scanLogoName +", " + videoFilePath + "]");
                        Utils.Log("videoFileSelfie info : ["+scanSelfieLogoName+ ", " + selfieFilePath + "]");

                        // The progress indicator stays up until onSubmit handles the point reply
                        // or the next screen takes over.
                        showProgress();

                        // These two exact names skip point registration and open
                        // TheTansanActivity; its result comes back under REQ_CODE_THETANSAN.
                        if(scannedLogoName.equals("the_tansan_event_applemint") || scannedLogoName.equals("the_tansan_event_remon")) {

                            // 더 탄산 이벤트 로고인 경우 TheTansanActivity를 띄워준다.
                            releaseGlView();

                            Intent intent = new Intent(getApplicationContext(), TheTansanActivity.class);
                            intent.putExtra("scan_logoname", scannedLogoName);

                            startActivityForResult(intent, REQ_CODE_THETANSAN);

                        } else {

                            // Point registration request; reserve carries the scanned name, and
                            // the reply arrives in onSubmit.
                            Client.ReqRegPoint data = new Client.ReqRegPoint();

                            data.reserve = scanLogoName;
                            data.pointCd = "L0000";

                            startSubmit(data);
                        }

                        // Tracking stops on both routes so no further logo is handled while the
                        // request or the next screen runs; this also hides the scan line.
                        doStopTrackers();
                    } catch (PListException e) {
                        e.printStackTrace();
                    }

                    // Logged for every name that got past the lookups, including after a
                    // PListException, but not when neither name had an entry.
                    Bundle params = new Bundle();
                    params.putString("scanned", scanLogoName);
                    Utils.setAnalyticsEvent(LogoScanActivity.this, "activity_scanned_logo", params);
                }
                break;
                case MSG_HIDE_GUIDE: {
                    // Sent five seconds after onInitARDone shows the guide.
                    guideView.setVisibility(View.GONE);
                }
                break;
                case MSG_SHOW_MESSAGE: {
                    // The message takes the guide's place and is hidden again after five seconds.
                    if(guideView.getVisibility() == View.VISIBLE)
                        guideView.setVisibility(View.GONE);
                    messageView.setText((String)msg.obj);
                    messageView.setVisibility(View.VISIBLE);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setVisibility(View.GONE);
                        }
                    }, 5000L);
                }
                break;

            }
        }
    };

    // submit callback 메소드
    @Override
    public void onSubmit(AbClient.Req data, AbClient.Res result) {
        // Outcome by result.err: 1 opens the filter screen; 0 with a message opens it for a point
        // request or shows an alert that closes the screen, and 0 with an empty message does
        // nothing more; other codes retry a point request and otherwise show a server error unless
        // the code is 200. The progress indicator is hidden first in every case.
        super.onSubmit(data, result);
        hideProgress();

        if(result.err != 1) {
            if(result.err == 0) {
                if(!result.errMsg.isEmpty()) {
                    if(data instanceof Client.ReqRegPoint) {
                        startFilterActivity((Client.ResRegPoint)result);
                    } else {
                        Utils.Alert(this, result.errMsg, finishOnClickListener);
                    }
                }
            } else {
                // 포인트 등록 요청
                if(data instanceof Client.ReqRegPoint) {
                    Client.CommonReq com = (Client.CommonReq)data;
                    // The retry count lives on the request object itself, so resubmitting the same
                    // object counts each attempt up to Client.RETRY_MAX.
                    if(com.retryCnt < Client.RETRY_MAX)	{	// Client.RETRY_MAX 만큼 재시도
                        com.retryCnt++;
                        startSubmit(data);
                    } else {
                        // 포인트 등록 실패
                        Utils.setReserveSavingPoint(this, 10007, Utils.getTodayDate(this), "10^" + scannedLogoName);

                        Utils.Alert(this, getString(R.string.comm_err_for_point), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The failed result is reused with point set to -1 before it is
                                // passed to the filter screen.
                                Client.ResRegPoint regPoint = (Client.ResRegPoint)result;
                                regPoint.point = -1;
                                startFilterActivity(regPoint);
                            }
                        });
                    }
                    // Returning here keeps point requests away from the generic server error alert
                    // below.
                    return;
                }

                // 서버 에러
                if(result.err != 200) {
                    Utils.Alert(this, getString(R.string.server_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
            return;
        }

        // err 1: a point request goes straight to the filter screen with the server's values.
        if(data instanceof Client.ReqRegPoint) {
            startFilterActivity((Client.ResRegPoint)result);
        } else if(data instanceof Client.ReqEnterItem) {
            Client.ResEnterItem resEnterItem = (Client.ResEnterItem)result;
        }
    }

    // 팝업 OK 버튼 클릭 리스너
    DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
        // Closes the screen; used by the alert for an err 0 reply to a request other than point
        // registration.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * The views are built before any permission check so the overlay exists even when the prompts
     * are refused.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setAnalyticsEvent(this, "activity_logoscan_filter", null);

        initViews();

        // 카메라 사용, 외부 저장소 사용에 대한 동적 퍼미션 지정
        if(!Utils.checkCameraPermission(LogoScanActivity.this))		// check if we have camera permission
            Utils.requestCameraPermission(LogoScanActivity.this, REQ_CAMERA_PERMISSION);
        else if(!Utils.checkWriteExternalStorage(LogoScanActivity.this))			// check if we have external storage write permission
            Utils.requestWriteExternalStorage(LogoScanActivity.this, REQ_STORAGE_PERMISSION);
        else
            startArSession();

        // Adds the only tracker database path, read later by doLoadTrackersData.
        datasetPaths.add(Utils.getFolder(LogoScanActivity.this, "LOGOSCAN") + File.separator + "slate_s1.xml");
        // Lowercased model prefix check, used by onResume to force portrait on those devices.
        isDroidDevice = android.os.Build.MODEL.toLowerCase().startsWith("droid");
    }

    /** 각 버튼 등 화면 리스너 지정 */
    void initViews () {
        // Views are looked up in the inflated layout rather than via setContentView, since the
        // layout is attached with addContentView below.
        LayoutInflater inflater = LayoutInflater.from(this);
        // A ColorDrawable with no color is transparent, replacing the theme's window background
        // behind the camera view.
        getWindow().setBackgroundDrawable(new ColorDrawable());
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.activity_logo_scan, null, false);

        backButton = (RelativeLayout) rootLayout.findViewById(R.id.btn_back);
        titleButtonArea = (LinearLayout) rootLayout.findViewById(R.id.ll_title_button_area);
        scanProductButton = (RelativeLayout) rootLayout.findViewById(R.id.btn_scan_product);
        flashButton = (RelativeLayout) rootLayout.findViewById(R.id.btn_camera_flash);

        /**
         뒤로 버튼 클릭 시 액티비티 닫기
         카메라 플래시 버튼 클릭 시 플래시 켜고 끄기
         다른 코카콜라 제품 동영상을 스캔하기위한 외부 웹페이지 이동 버튼 클릭
         */
        backButton.setOnClickListener(this);
        scanProductButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);

        guideView = (LinearLayout) rootLayout.findViewById(R.id.ll_guide_view);
        messageView = (TextView) rootLayout.findViewById(R.id.tvMessageView);
        scanLine = rootLayout.findViewById(R.id.scan_line);

        // X stays fixed while Y runs from the parent's top (0) to its full height (1); at 4 s per
        // pass with reverse and infinite repeat the line sweeps down and back up every 8 s.
        scanAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1f);
        scanAnimation.setDuration(4000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setRepeatMode(Animation.REVERSE);
        scanAnimation.setInterpolator(new LinearInterpolator());

        /**
         *  xml 파일 정의 내용을 ContentView()로 지정하여 화면 표시한다.
         */
        addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fed from onTouchEvent, so taps on uncovered parts of the screen trigger focus.
        gestureDetector = new GestureDetector(this, new TapFocusListener());

        showTitleButtons();
    }

    /**
     * Runs on every focus change and forces the preview to a 9:16 portrait frame. E.g. 1080x2160
     * gives a ratio of 2.0, so the height becomes 1080*16/9 = 1920; 1080x1920 gives 1.78, so the
     * width becomes the preview's current height times 9/16, 1920 to 1080.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 레이아웃의 비율을 윈도우 비율에 맞도록 변경
        CokeHandsUp application = (CokeHandsUp)getApplication();
        RelativeLayout rlPreview = (RelativeLayout) findViewById(R.id.rl_preview);
        ViewGroup.LayoutParams layoutParams = rlPreview.getLayoutParams();

        float hwRatio = (float)application.mDisplayHeight / application.mDisplayWidth;
        if(hwRatio >= 2.0) { // 18:9 화면
            layoutParams.height = (int)(application.mDisplayWidth * 16 / 9.0f);
        } else { // 4:3, 16:9 화면
            layoutParams.width = (int)(rlPreview.getHeight() * 9 / 16.0f);
        }
        rlPreview.setLayoutParams(layoutParams);
    }

    private void showTitleButtons() {
        titleButtonArea.setVisibility(View.VISIBLE);
        scanProductButton.setVisibility(View.VISIBLE);
    }

    private void showPermissionDeniedAlert() {
        Utils.Alert(this, getString(R.string.perm_fail_camera_or_storage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQ_CAMERA_PERMISSION:
                // The camera is asked for first, then storage, and the AR session starts only once
                // both are granted. Refusing either, or an interrupted request with no results, shows
                // an alert that closes the screen.
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    if(!Utils.checkWriteExternalStorage(LogoScanActivity.this))			// check if we have external storage write permission
                        Utils.requestWriteExternalStorage(LogoScanActivity.this, REQ_STORAGE_PERMISSION);
                    else
                        startArSession();
                } else {
                    showPermissionDeniedAlert();
                }
                break;
            case REQ_STORAGE_PERMISSION:
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    startArSession();
                else
                    showPermissionDeniedAlert();
                break;
            default:
                // Codes other than the two prompts above go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Vuforia, Camera 초기화 */
    private void startArSession() {
        // The progress indicator shown here is hidden in onInitARDone once the AR init succeeds.
        showProgress();

        // Reset on every round, including restarts after the filter or TheTansan screens, so an
        // earlier scan's paths cannot carry over.
        scannedLogoName = "";
        videoFilePath = "";
        selfieFilePath = "";

        // A new session is built each round because releaseGlView stopped the previous one; initAR
        // reports completion through onInitARDone.
        appSession = new ApplicationSession(this);
        appSession.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        textures = new Vector<Texture>();

    }

    /** 로고스캔 Vuforia target file plist data load */
    private void loadLogoData() {
        // If the file is missing or fails to parse, the init error is shown, whose button closes
        // the scan.
        logoData = new HashMap<>();

        // Only top-level keys are copied; nested dicts and arrays stay as parsed and are resolved
        // per scan in MSG_SHOW_LOGO.
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(Utils.getFolder(LogoScanActivity.this, "LOGOSCAN")+ File.separator + "logoscan.plist");
            PListDict root = (PListDict) PListParser.parse(inStream);

            for(String key : root.keySet()) {
                logoData.put(key, root.get(key));
            }
            Utils.Log("get logo data, count : "+logoData.size());
        } catch (IOException e) {
            e.printStackTrace();
            showInitializationErrorMessage(e.getMessage());
        } catch (PListException e) {
            e.printStackTrace();
            showInitializationErrorMessage(e.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * appSession is null until both permissions are granted, so nothing AR-related resumes before
     * that.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(appSession != null) {
            // This is needed for some Droid devices to force portrait
            if (isDroidDevice) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            try {
                // A resume failure is only logged; the GL view and flash are still restored.
                appSession.resumeAR();
            } catch (ApplicationException e) {
                Utils.Log(e.getString());
            }

            // glView is null before onInitARDone has run and after releaseGlView, so only a live
            // scan view is resumed and animated.
            if (glView != null) {
                glView.setVisibility(View.VISIBLE);
                glView.onResume();

                startScanAnimation();
            }

            // The torch is restored because onPause switched it off while keeping flashOn set.
            if (flashOn) {
                flashButton.setSelected(true);
                CameraDevice.getInstance().setFlashTorchMode(true);
            }
        }
    }

    /**
     * Mirrors onResume: hides and pauses the GL view, switches the torch off without clearing
     * flashOn, pauses AR and stops the sweep.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (appSession != null) {
            if (glView != null) {
                glView.setVisibility(View.INVISIBLE);
                glView.onPause();
            }

            if (flashOn) {
                flashButton.setSelected(false);
                CameraDevice.getInstance().setFlashTorchMode(false);
            }
            try {
                appSession.pauseAR();
            } catch (ApplicationException e) {
                Utils.Log(e.getString());
            }
            stopScanAnimation();
        }
    }

    /**
     * stopArSession stops the session, releases the texture list and turns off the torch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopArSession();
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {                                   // 화면 전환이 있을 때 실행조건
        Utils.Log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // appSession stays null while the permissions are pending or were refused.
        if(appSession != null)
            appSession.onConfigurationChanged();
    }

    /**
     * Every touch goes to the gesture detector, whose result decides whether the activity keeps
     * the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Set on any activity result and never cleared, so the start-up guide in onInitARDone appears
     * only in the first session.
     */
    boolean returnedFromActivity = false;
    /**
     * Results from the two screens opened after a scan decide whether scanning restarts or the
     * screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        returnedFromActivity = true;
        if(requestCode == REQ_CODE_LOGO_FILTER) {
            if(resultCode == RESULT_OK) {
                if(data != null) {
                    // Takes back the torch state chosen on the filter screen, false when the extra
                    // is missing.
                    flashOn = data.getBooleanExtra("cokehandsup.extra.flash_yn", false);
                }
                startArSession();
            } else if(resultCode == RESULT_CANCELED) {
                // Cancelling the filter screen closes this screen too; any other result code
                // starts a new scan.
                finish();
            } else {
                startArSession();
            }
        } else if(requestCode == REQ_CODE_THETANSAN) {    // TheTansanActivity에서 리턴받은 경우
            Utils.Log("REQ_CODE_THETANSAN return!");
            // Cancelling closes this screen; any other result starts a new scan.
            if(resultCode == RESULT_CANCELED) {
                finish();
            } else {
                startArSession();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:         // 뒤로 가기
                // Reports cancellation to whichever activity started this one.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_camera_flash: // 카메라 플래시 온/오프 처리
                // The new state comes from the button's selected flag, which onResume and
                // onInitARDone keep in step with flashOn.
                flashOn = !v.isSelected();
                v.setSelected(flashOn);
                CameraDevice.getInstance().setFlashTorchMode(flashOn);
                break;
            case R.id.btn_scan_product: // 로고스캔 웹페이지로 이동
                Intent intent = new Intent(getApplicationContext(), SubWebActivity.class);
                // Opens the web page for other products; the URL is the configured domain plus a
                // fixed path.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("cokehandsup.extra.url", Constants.HTTP_DOMAIN + "/api/logosan/goLogoscanPage");
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns false when initTracker gives null, which the log treats as an already initialized
     * tracker or started camera.
     */
    @Override
    public boolean doInitTrackers() {
        boolean result = true;

        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker = tManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            Utils.Log("Tracker not initialized. Tracker already initialized or the camera is already started");
            result = false;
        } else {
            Utils.Log("Tracker successfully initialized");
        }
        return result;
    }

    /**
     * Stops at the first failing step and returns false: tracker lookup, dataset creation, loading
     * the file at datasetIndex by absolute path, then activation. Only after all succeed is each
     * trackable tagged with user data naming it.
     */
    @Override
    public boolean doLoadTrackersData() {
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) tManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker == null)
            return false;

        if (dataSet == null)
            dataSet = objectTracker.createDataSet();

        if (dataSet == null)
            return false;

        if (!dataSet.load(datasetPaths.get(datasetIndex), STORAGE_TYPE.STORAGE_ABSOLUTE))
            return false;

        if (!objectTracker.activateDataSet(dataSet))
            return false;

        int numTrackables = dataSet.getNumTrackables();
        for (int count = 0; count < numTrackables; count++) {
            Trackable trackable = dataSet.getTrackable(count);
            if (isExtendedTracking())
                trackable.startExtendedTracking();

            trackable.setUserData("Current Dataset : " + trackable.getName());
            Utils.Log("UserData:Set the following user data " + trackable.getUserData());
        }

        return true;
    }

    /**
     * Always returns true, even when no object tracker exists.
     */
    @Override
    public boolean doStartTrackers() {
        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker != null)
            objectTracker.start();
        return true;
    }

    /**
     * Also hides the scan line; MSG_SHOW_LOGO calls this directly after a recognition, not only
     * the session.
     */
    @Override
    public boolean doStopTrackers() {
        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker != null) {
            objectTracker.stop();
            stopScanAnimation();
        }
        return true;
    }

    /**
     * Deactivates the dataset only when it is the active one at index 0; destruction is tried only
     * when deactivation succeeded or was not needed. dataSet is nulled even on failure, so the
     * next load creates a new one.
     */
    @Override
    public boolean doUnloadTrackersData() {
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) tManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker == null)
            return false;

        boolean result = true;

        // Destroy the current dataset
        if (dataSet != null && dataSet.isActive()) {
            if (objectTracker.getActiveDataSet(0).equals(dataSet)
                    && !objectTracker.deactivateDataSet(dataSet)) {
                result = false;
            } else if (!objectTracker.destroyDataSet(dataSet)) {
                result = false;
            }
            dataSet = null;
        }

        return result;
    }

    /**
     * Deinitialization is requested without checking its outcome, so this always reports success.
     */
    @Override
    public boolean doDeinitTrackers() {
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ObjectTracker.getClassType());
        return true;
    }

    /**
     * On success: builds the GL view, shows the guide only in the first session, inserts the view
     * behind the overlay, starts the camera, sets focus and torch and loads the plist. On failure
     * the init error dialog closes the screen.
     */
    @Override
    public void onInitARDone(ApplicationException exception) {
        if (exception == null) {
            createGlView();
            renderer.setActive(true);

            if(!returnedFromActivity) { // 다른 화면에서 리턴하지 않은 경우
                // 처음에 한번 가이드 보여줌
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        guideView.setVisibility(View.VISIBLE);
                        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_GUIDE, 5000L);
                    }
                });
            }

            RelativeLayout rlPreview = (RelativeLayout) rootLayout.findViewById(R.id.rl_preview);

            // Index 0 puts the camera view below the other children of rl_preview, so the overlay
            // stays visible.
            rlPreview.addView(glView, 0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            hideProgress();

        } else {
            Utils.Log(exception.getString());
            showInitializationErrorMessage(exception.getString());
            return;
        }

        // Start the camera
        try {
            // A camera start failure is only logged; focus, torch and data loading still run.
            appSession.startAR(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT);
        } catch (ApplicationException e) {
            Utils.Log(e.getString());
        }

        if (CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO))
            continuousAutofocus = true;
        else
            Utils.Log("Unable to enable continuous autofocus");

        if (flashOn) {
            flashButton.setSelected(true);
            CameraDevice.getInstance().setFlashTorchMode(true);
        }

        // Loaded last, so onLogoScan ignores names until this finishes.
        loadLogoData();
    }

    /**
     * The swap flag is cleared before any work, so one request reloads the data at most once.
     */
    @Override
    public void onVuforiaUpdate(State state) {
        if (pendingDatasetSwap) {
            pendingDatasetSwap = false;
            ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());

            // Nothing is swapped unless a tracker, a dataset and an active dataset all exist.
            if(objectTracker == null || dataSet == null || objectTracker.getActiveDataSet(0) == null) {
                Utils.Log("Failed to swap datasets");
                return;
            }

            // Unloads and reloads the path at datasetIndex.
            doUnloadTrackersData();
            doLoadTrackersData();
        }
    }

    /**
     * textures is non-null whenever appSession is, since startArSession creates both together.
     */
    private void stopArSession() {
        if (appSession != null) {
            try {
                appSession.stopAR();
            } catch (ApplicationException e) {
                Utils.Log(e.getString());
            }

            textures.clear();
            textures = null;

            CameraDevice.getInstance().setFlashTorchMode(false);
        }
    }

    /** Vuforia Target과 prerendering */
    private void createGlView() {
        // The view is translucent when Vuforia reports that it needs an alpha channel.
        boolean translucent = Vuforia.requiresAlpha();

        glView = new ApplicationGLView(this);
        glView.init(translucent, 16, 0);

        // A new renderer is built for each session and shares the session's texture list.
        renderer = new ImageTargetRenderer(this, appSession);
        renderer.setTextures(textures);
        glView.setRenderer(renderer);
    }

    /**
     * Runs on the UI thread so it works from any caller; an earlier dialog is dismissed first so
     * only one stays up, and since it cannot be cancelled, its only button closes the screen.
     */
    public void showInitializationErrorMessage(final String message) {

        runOnUiThread(new Runnable() {
            public void run() {
                if (alertDialog != null)
                    alertDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(LogoScanActivity.this);
                builder.setMessage(message).setTitle(getString(R.string.INIT_ERROR)).setCancelable(false).setIcon(0).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Accessor for extendedTracking, read by doLoadTrackersData.
     */
    private boolean isExtendedTracking() {
        return extendedTracking;
    }

    
    /**
     * Posted to the UI thread so callers on other threads can start the sweep.
     */
    private void startScanAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanLine.setVisibility(View.VISIBLE);
                scanLine.setAnimation(scanAnimation);
            }
        });
    }

    /**
     * Posted to the UI thread because doStopTrackers and onPause both call it.
     */
    private void stopScanAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanLine.setVisibility(View.GONE);
                scanLine.clearAnimation();
            }
        });
    }
    
    /**
     * Starts the sweep, shows the flash button only when the device reports a camera flash, and
     * hides the progress indicator.
     */
    public void initRendering() {
        startScanAnimation();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    flashButton.setVisibility(View.VISIBLE);
                }
            }
        });

        hideProgress();
    }

    /**
     * Null or empty names are ignored; otherwise the name and its _selfie key are sent to
     * messageHandler, or only logged while logoData is still null.
     */
    public void onLogoScan(String logoName) {
        if(TextUtils.isEmpty(logoName))
            return;

        if(logoData != null) {
            Message msg = messageHandler.obtainMessage();
            msg.what = MSG_SHOW_LOGO;
            msg.obj = new String[] {logoName, logoName+selfieSuffix};
            messageHandler.sendMessage(msg);
        } else {
            Utils.Log("onLogoScan, "+logoName+" is not exists in data map");
        }
    }


    /** 로고스캔, the 탄산 시, OpenGL 해제 처리 */
    private void releaseGlView() {
        // Detaches the GL view, drops it and the renderer, paints the root black and stops AR
        // before another screen opens; the next startArSession builds all of these again. A stop
        // failure is only logged.
        try {
            ((ViewManager)(glView.getParent())).removeView(glView);
            renderer = null;
            glView = null;

            rootLayout.setBackgroundColor(Color.BLACK);

            // stop scanner
            appSession.stopAR();
        } catch (ApplicationException e) {
            Utils.Log(e.getString());
            e.printStackTrace();
        }
    }

    /**
     * Tears down the scan view, then passes the point result, scanned name, messages, chosen file
     * paths and torch state; a point of -1 comes from the failed-registration path. The result
     * returns under REQ_CODE_LOGO_FILTER.
     */
    private void startFilterActivity(Client.ResRegPoint result) {
        releaseGlView();

        Intent intent = new Intent(this, LogoFilter2Activity.class);
        intent.putExtra("cokehandsup.extra.point", result.point);                                 // 등록한 포인트 값
        intent.putExtra("cokehandsup.extra.scanned", scannedLogoName);                            // 로고 파일명
        intent.putExtra("cokehandsup.extra.toast_msg1", result.reserve1);                         // toast 메시지 1
        intent.putExtra("cokehandsup.extra.toast_msg2", result.reserve2);                         // toast 메시지 2
        intent.putExtra("cokehandsup.extra.event_msg", result.eventMsg);                          // 이벤트 메시지
        intent.putExtra("cokehandsup.extra.video_file_path", videoFilePath);                      // 비디오 파일 경로
        intent.putExtra("cokehandsup.extra.video_file_selfie_path", selfieFilePath);              // 셀피 파일 경로
        intent.putExtra("cokehandsup.extra.flash_yn", flashOn);                                   // 플래시 온/오프

        startActivityForResult(intent, REQ_CODE_LOGO_FILTER);
    }
}
