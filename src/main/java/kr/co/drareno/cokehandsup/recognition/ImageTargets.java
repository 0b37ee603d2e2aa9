/*
 * Runs a Vuforia camera scan that recognises images from a bundled dataset, in a normal logo mode
 * or a bear mode chosen by the launching intent. onCreate reads the intent extras, then either
 * asks for camera permission or calls startArSession, which inflates the overlay and starts AR
 * initialisation. The session calls back through the ApplicationControl methods to init, load,
 * start, stop and unload the object tracker and its dataset, and reports completion to
 * onInitARDone, which adds the GL view and starts the camera. goThere then either shows a popup,
 * opens ScanCompleteActivity or sends an enter-item request whose reply arrives in onSubmit.
 * arSession stays null until permission is granted, so every lifecycle method checks it before
 * touching AR state.
 */
package kr.co.drareno.cokehandsup.recognition;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.Vector;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.ScanCompleteActivity;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationControl;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationException;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationSession;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.ApplicationGLView;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.LoadingDialogHandler;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.Texture;
import kr.co.drareno.lib.AbClient;

/**
 * 사진으로 이미지 인식 기능 (Vuforia 사용)
 */
public class ImageTargets extends BaseActivity implements View.OnClickListener, ApplicationControl
{

    private static final String LOGTAG = "ImageTargets";

    /**
     * Handles replies to startSubmit. An err of 1 means success; anything else returns early. An
     * err of 0 with a non-empty message shows an alert that finishes the activity. An err of 200
     * is ignored silently. Any other code shows the generic server error with a button that does
     * nothing, so the activity stays open.
     */
    @Override
    public void onSubmit(AbClient.Req preq, AbClient.Res pres) {
        super.onSubmit(preq, pres);
        if (pres.err != 1) {
            if (pres.err == 0) {
                if (!pres.errMsg.isEmpty()) {
                    Utils.Alert(this, pres.errMsg, finishOnClickListener);
                }
            } else if (pres.err != 200) {
                Utils.Alert(this, getString(R.string.server_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            return;
        }
        // A successful enter-item reply, sent only from the bear branch of goThere, reveals the
        // bear win popup and logs a completion event.
        if (preq instanceof Client.ReqEnterItem) {
            final Client.ResEnterItem res = (Client.ResEnterItem)pres;

            overlayView.findViewById(R.id.rl_bear_win_popup).setVisibility(View.VISIBLE);

            final Bundle hit = new Bundle();
            hit.putString("item_name", "logoscan_bear");
            Utils.setAnalyticsEvent(this, "activity_logoscan_bear_complete", hit);
        }
    }

    // The textures we will use for rendering:
    private Vector<Texture> mTextures;

    private boolean mContAutofocus = false;
    /**
     * Returned by isExtendedTrackingEnabled; when it is true, doLoadTrackersData starts extended
     * tracking on every trackable.
     */
    private boolean mExtendedTracking = false;

    /**
     * Set in onCreate when the message extra is present. It selects the dataset file, the
     * analytics names, the overlay elements shown by init, and the branch taken in goThere.
     */
    boolean bearMode = false;

    /**
     * Its container view is assigned in setupOverlay, so it has no indicator until the overlay is
     * inflated.
     */
    LoadingDialogHandler loadingDialogHandler = new LoadingDialogHandler(
        this);

    /**
     * True when the lower-cased model name starts with "droid"; onResume then toggles orientation
     * for it.
     */
    boolean isDroidDevice = false;

    /**
     * Point text from the intent, shown in tv_point and forwarded to ScanCompleteActivity.
     */
    String point = "0";

    /**
     * The overlay is inflated and added before initAR, so onInitARDone can bring it in front of
     * the GL view. mTextures is created here, which is why onDestroy clears it only when arSession
     * is non-null.
     */
    void startArSession() {
        arSession = new ApplicationSession(this);
        setupOverlay();
        arSession.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mTextures = new Vector<Texture>();
    }

    /**
     * Matched in onRequestPermissionsResult to tell this camera request apart from requests the
     * base class handles.
     */
    final int CAMERA_PERMISSION_REQUEST_CODE = 1004;
    void showPermissionDeniedAlert() {
        Utils.Alert(this, getString(R.string.perm_fail_camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    /**
     * Codes other than the camera request go to the base class. A cancelled request delivers an
     * empty array and counts as a denial, which ends the activity through the alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // 권한 체크 (요청이 취소되면 결과 배열이 비어 있음)
        if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showPermissionDeniedAlert();
        } else {
            startArSession();
        }
    }

    @Override
    public void onClick(View v) {
        // btn_bear_win_popup_ok finishes without setting a result; the other three closing buttons
        // set RESULT_CANCELED first.
        switch (v.getId()) {
            case R.id.btn_bear_win_popup_ok:
                // 팝업 종료 버튼 클릭
                finish();
                break;
            case R.id.btn_close:
                // 점수 팝업창 종료 버튼 클릭
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_popup_ok:
                // 점수 팝업창 종료 버튼 클릭
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.iv_back:
                // 이미지 로고 스캔 종료
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_flash:
                // 플래쉬 버튼 누르면 실행
                flashOn = !v.isSelected();
                v.setSelected(flashOn);
                CameraDevice.getInstance().setFlashTorchMode(flashOn);
                break;
            case R.id.btn_close_bear_toast:
                overlayView.findViewById(R.id.rl_bear_toast).setVisibility(View.GONE);
                break;
        }
    }

    // Called when the activity first starts or the user navigates back
    // to an activity.
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOGTAG, "onCreate");
        super.onCreate(savedInstanceState);

        final Bundle hit = new Bundle();
        String szItem = "ImageTargets";
        String szEvent = "activity_imagetargets";
        String message = getIntent().getStringExtra("cokehandsup.extra.message");
        if (message != null) {
            // 메시지가 전달되면 Bear 모드
            bearMode = true;
            szItem += "Bear";
            szEvent += "_bear";
        }
        hit.putString("item_name", szItem);
        Utils.setAnalyticsEvent(this, szEvent, hit);

        // Defaults to 1 when the extra is missing. In normal mode goThere then takes the
        // todayCount > 0 branch: with no extra, 1 > 0 holds and the popup is shown instead of
        // opening ScanCompleteActivity.
        todayCount = getIntent().getIntExtra("cokehandsup.extra.today_cnt", 1);
        // Must be read before startArSession below, because setupOverlay writes point into
        // tv_point.
        point = getIntent().getStringExtra("cokehandsup.extra.point");
        if(point == null || point.isEmpty()){
            point = "0";
        }

        // Without permission, the AR session starts later from onRequestPermissionsResult, if the
        // user grants it.
        if (!Utils.checkCameraPermission(this)) {
            Utils.requestCameraPermission(this, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            startArSession();
        }

        // 스캔할 이미지 데이터셋
        datasetFileNames.add( bearMode ? "polabear.xml" : "PCO2018Campaign_DB.xml");

        // Create the gesture detector that will handle the single taps:
        gestureDetector = new GestureDetector(this, new TapFocusListener());

        // For example, a model string "Droid X" becomes "droid x", which starts with "droid", so
        // the flag is true.
        isDroidDevice = Build.MODEL.toLowerCase().startsWith(
            "droid");
    }
    
    
    // Called when the activity will start interacting with the user.
    protected void onResume()
    {
        Log.d(LOGTAG, "onResume");
        super.onResume();

        // Null while permission is pending or was denied; nothing AR-related can be resumed yet.
        if (arSession == null) {
            return;
        }

        // This is needed for some Droid devices to force portrait
        if (isDroidDevice) {
            // Requesting landscape and then portrait forces the device to apply portrait again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        try
        {
            // A failed resume is only logged; the rest of onResume still runs.
            arSession.resumeAR();
        } catch (ApplicationException e)
        {
            Log.e(LOGTAG, e.getString());
        }
        // glView is created only in onInitARDone, so it is null until initialisation succeeds.
        if (glView != null) {
            glView.setVisibility(View.VISIBLE);
            glView.onResume();
            // The scan line restarts only once the GL view exists, so it does not sweep before AR
            // is ready.
            startScanAnimation();
        }

        // onPause turned the torch off but left flashOn set, so the torch and the button state
        // come back here.
        if (flashOn) {
            findViewById(R.id.btn_flash).setSelected(true);
            CameraDevice.getInstance().setFlashTorchMode(true);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Log.d(LOGTAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);
        
        // Null while camera permission is still pending or was denied.
        if (arSession != null)
            arSession.onConfigurationChanged();
    }


    // Called when the system is about to start resuming a previous activity.
    protected void onPause()
    {
        Log.d(LOGTAG, "onPause");
        super.onPause();

        // Same null guard as onResume: with no session there is no GL view, torch or AR state to
        // pause.
        if (arSession == null) {
            return;
        }

        if (glView != null) {
            glView.setVisibility(View.INVISIBLE);
            glView.onPause();
        }
        
        if (flashOn) {
            // flashOn is deliberately left true so onResume can switch the torch back on.
            findViewById(R.id.btn_flash).setSelected(false);
            CameraDevice.getInstance().setFlashTorchMode(false);
        }

        // Pause Vuforia
        try
        {
            // A pause failure is only logged; stopScanAnimation still runs after it.
            arSession.pauseAR();
        } catch (ApplicationException e)
        {
            Log.e(LOGTAG, e.getString());
        }

        stopScanAnimation();
    }


    // The final call you receive before your activity is destroyed.
    protected void onDestroy()
    {
        Log.d(LOGTAG, "onDestroy");
        super.onDestroy();
        
        // Stopping AR, clearing the textures and turning the torch off apply only when a session
        // was created.
        if (arSession != null)
        {
            try
            {
                arSession.stopAR();
            } catch (ApplicationException e)
            {
                Log.e(LOGTAG, e.getString());
            }
            
            
            // Unload texture:
            mTextures.clear();
            mTextures = null;
            
            CameraDevice.getInstance().setFlashTorchMode(false);
        }
        
        System.gc();
    }
    
    
    // Methods to load and destroy tracking data.
    @Override
    public boolean doLoadTrackersData()
    {
        // Returns false at the first failed step: no tracker, dataset creation, file load or
        // activation. An existing dataSet is reused instead of being created again.
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) tManager
            .getTracker(ObjectTracker.getClassType());
        
        if (objectTracker == null)
            return false;
        
        if (dataSet == null)
            dataSet = objectTracker.createDataSet();
        
        if (dataSet == null)
            return false;
        
        // The file comes from the app's bundled resources. For example, in normal mode index 0 is
        // "PCO2018Campaign_DB.xml" and in bear mode it is "polabear.xml".
        if (!dataSet.load(datasetFileNames.get(datasetIndex),
            STORAGE_TYPE.STORAGE_APPRESOURCE))
            return false;
        
        if (!objectTracker.activateDataSet(dataSet))
            return false;
        
        int numTrackables = dataSet.getNumTrackables();
        for (int count = 0; count < numTrackables; count++)
        {
            Trackable trackable = dataSet.getTrackable(count);
            if(isExtendedTrackingEnabled())
            {
                trackable.startExtendedTracking();
            }
            
            // Tags each trackable with its name, for example "Current Dataset : " followed by the
            // trackable's name.
            trackable.setUserData("Current Dataset : " + trackable.getName());
            Log.d(LOGTAG, "UserData:Set the following user data "
                + trackable.getUserData());
        }
        
        return true;
    }
    
    
    @Override
    public boolean doUnloadTrackersData()
    {
        // Returns true when there is no dataset or it is inactive. In that case dataSet is left as
        // it is.
        boolean result = true;
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) tManager
            .getTracker(ObjectTracker.getClassType());
        
        if (objectTracker == null)
            return false;
        
        if (dataSet != null && dataSet.isActive())
        {
            // If this dataset is the active one at index 0 and deactivation fails, the result is
            // false and destroy is skipped. If deactivation succeeds, or the dataset is not at
            // index 0, destroyDataSet runs.
            if (objectTracker.getActiveDataSet(0).equals(dataSet)
                && !objectTracker.deactivateDataSet(dataSet))
            {
                result = false;
            }
            else if (!objectTracker.destroyDataSet(dataSet))
            {
                result = false;
            }
            
            // Cleared even after a failure, so the next doLoadTrackersData creates a fresh
            // dataset.
            dataSet = null;
        }
        
        return result;
    }
    
    @Override
    public void onInitARDone(ApplicationException e) {

        // On success the GL view and renderer are built before anything is added. On failure an
        // error dialog is shown that finishes the activity.
        if (e == null)
        {
            initGLView();

            renderer.setActive(true);

            // Now add the GL surface view. It is important
            // that the OpenGL ES surface view gets added
            // BEFORE the camera is started and video
            // background is configured.
            addContentView(glView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            // Sets the UILayout to be drawn in front of the camera
            overlayView.bringToFront();

            // Sets the layout background to transparent
            overlayView.setBackgroundColor(Color.TRANSPARENT);
            

            try
            {
                // Start the camera:
                arSession.startAR(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT);
            } catch (ApplicationException ex)
            {
                Log.e(LOGTAG, ex.getString());
            }

                // Runs even if startAR threw, because that failure is only logged. mContAutofocus
                // records whether continuous autofocus was accepted.
                if (CameraDevice.getInstance().setFocusMode(
                        CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO))
                    mContAutofocus = true;
                else
                    Log.e(LOGTAG, "Unable to enable continuous autofocus");

        } else {
            Log.e(LOGTAG, e.getString());
            showInitializationErrorMessage(e.getString());
        }

    }
    
    
    /**
     * Runs on the UI thread so it can be called from any thread. Any previous dialog is dismissed
     * first, so at most one dialog is showing. The dialog cannot be cancelled, and its confirm
     * button finishes the activity.
     */
    public void showInitializationErrorMessage(String message)
    {
        final String errorMessage = message;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (initErrorDialog != null)
                {
                    initErrorDialog.dismiss();
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(
                    ImageTargets.this);
                builder
                    .setMessage(errorMessage)
                    .setTitle(getString(R.string.INIT_ERROR))
                    .setCancelable(false)
                    .setIcon(0)
                    .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                            }
                        });
                
                initErrorDialog = builder.create();
                initErrorDialog.show();
            }
        });
    }
    

    @Override
    public void onVuforiaUpdate(State state) {
        // The flag is cleared before any checks, so each request is attempted once even when the
        // swap fails.
        if (datasetSwapPending)
        {
            datasetSwapPending = false;
            
            // Get the tracker manager:
            TrackerManager tManager = TrackerManager.getInstance();
            
            // Get the object tracker:
            ObjectTracker objectTracker = (ObjectTracker) tManager
                .getTracker(ObjectTracker.getClassType());

            if ((objectTracker == null)
                || (dataSet == null)
                || (objectTracker.getActiveDataSet(0) == null))
            {
                Log.d(LOGTAG, "Failed to swap datasets");
                return;
            }
            
            // Deactivate current dataset and perform the switch:
            doUnloadTrackersData();
            // Unloading first deactivates and destroys the current dataset; loading then creates a
            // new one from the file at datasetIndex.
            doLoadTrackersData();
        }
    }

    @Override
    public boolean doInitTrackers() {
        // Indicate if the trackers were initialized correctly
        boolean result = true;
        
        // Initialize the object tracker
        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker = tManager.initTracker(ObjectTracker.getClassType());
        // A null tracker is reported as false, which the session treats as an initialisation
        // failure.
        if (tracker == null) {
            Log.e(
                LOGTAG,
                "Tracker not initialized. Tracker already initialized or the camera is already started");
            result = false;
        } else {
            Log.i(LOGTAG, "Tracker successfully initialized");
        }
        return result;
    }
    
    
    /**
     * Always returns true; when the tracker is missing, nothing is started.
     */
    @Override
    public boolean doStartTrackers()
    {
        // Indicate if the trackers were started correctly
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        Tracker objectTracker = tManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker != null) {
            objectTracker.start();// 무조건 시작함
        }
        
        return result;
    }
    
    
    /**
     * Always returns true. Stopping the tracker also hides the scan line, and that is posted to
     * the UI thread.
     */
    @Override
    public boolean doStopTrackers()
    {
        // Indicate if the trackers were stopped correctly
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
 
        Tracker objectTracker = tManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker != null) {
            objectTracker.stop();

            stopScanAnimation();
        }
        
        return result;
    }
    
    
    /**
     * Always returns true, whatever deinitTracker does.
     */
    @Override
    public boolean doDeinitTrackers()
    {
        // Indicate if the trackers were deinitialized correctly
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ObjectTracker.getClassType());
        
        return result;
    }
    
    // We do not handle the touch event here, we just forward it to the
    // gesture detector
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // gestureDetector is created in onCreate, so touches are only forwarded once onCreate has
        // run.
        return gestureDetector.onTouchEvent(event);
    }
    

    boolean isExtendedTrackingEnabled()
    {
        return mExtendedTracking;
    }


    /**
     * runOnUiThread runs the block at once on the UI thread, or posts it from any other thread.
     * scanLine and scanAnimation come from setupOverlay, so this must only run after the overlay
     * exists.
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
     * Starts the scan line, then shows the flash button only on devices that report a camera
     * flash, along with the overlay parts for the current mode.
     */
    public void init() {

        startScanAnimation();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    overlayView.findViewById(R.id.btn_flash).setOnClickListener(ImageTargets.this);
                    overlayView.findViewById(R.id.btn_flash).setVisibility(View.VISIBLE);
                }

                if(!bearMode) { // 일반 모드: 상단 타이틀과 가이드 표시
                    overlayView.findViewById(R.id.rl_title).setVisibility(View.VISIBLE);
                    overlayView.findViewById(R.id.v_title_line).setVisibility(View.VISIBLE);
                    overlayView.findViewById(R.id.ll_guide).setVisibility(View.VISIBLE);
                    overlayView.findViewById(R.id.tv_toast).setVisibility(View.VISIBLE);
                }
                else {
                    overlayView.findViewById(R.id.rl_bear_title).setVisibility(View.VISIBLE);
                    overlayView.findViewById(R.id.rl_bear_toast).setVisibility(View.VISIBLE);
                }
            }
        });

        // Hides the normal-mode toast 3000 ms later. In bear mode the toast was never shown, so
        // hiding it changes nothing.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.findViewById(R.id.tv_toast).setVisibility(View.GONE);
            }
        }, 3000);
    }

    AlertDialog initErrorDialog;

    /**
     * Null until startArSession runs after the camera permission check.
     */
    ApplicationSession arSession;

    private View scanLine;
    private TranslateAnimation scanAnimation;
    /**
     * Created only in onInitARDone when initialisation succeeds.
     */
    private ApplicationGLView glView;
    private ImageTargetRenderer renderer;
    private ImageView imageViewBack;

    /**
     * Created lazily by doLoadTrackersData and set back to null by doUnloadTrackersData.
     */
    private DataSet dataSet;// 인식용 데이터셋

    private int datasetIndex = 0;   // 스캔할 preset
    private ArrayList<String> datasetFileNames = new ArrayList<String>();

    /**
     * When true, the next onVuforiaUpdate unloads and reloads the tracker data.
     */
    private boolean datasetSwapPending = false;
    private boolean flashOn = false;
    private GestureDetector gestureDetector;
    private RelativeLayout overlayView;


    private void initGLView() {
        // Alpha is requested only when Vuforia reports it needs a translucent surface.
        boolean translucent = Vuforia.requiresAlpha();

        // Use 16bits Z-buffer
        int depthSize = 16;

        // Use no stencil
        int stencilSize = 0;
        glView = new ApplicationGLView(this);
        glView.init(translucent, depthSize, stencilSize);

        // The renderer shares the session and the texture vector created in startArSession.
        renderer = new ImageTargetRenderer(this, arSession);
        renderer.setTextures(mTextures);
        glView.setRenderer(renderer);
    }

    /**
     * The overlay starts black, with the loading indicator visible and the scan line hidden until
     * startScanAnimation runs.
     */
    private void setupOverlay() {
        overlayView = (RelativeLayout) View.inflate(this, R.layout.camera_overlay_with_scanline, null);
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setBackgroundColor(Color.BLACK);
        imageViewBack = (ImageView) overlayView.findViewById(R.id.iv_back);
        imageViewBack.setOnClickListener(this);
        overlayView.findViewById(R.id.btn_popup_ok).setOnClickListener(this);
        overlayView.findViewById(R.id.btn_close).setOnClickListener(this);
        overlayView.findViewById(R.id.btn_close_bear_toast).setOnClickListener(this);
        overlayView.findViewById(R.id.btn_bear_win_popup_ok).setOnClickListener(this);

        ((TextView)overlayView.findViewById(R.id.tv_point)).setText(point);

        loadingDialogHandler.mLoadingDialogContainer = overlayView.findViewById(R.id.loading_indicator);
        loadingDialogHandler.mLoadingDialogContainer.setVisibility(View.VISIBLE);

        scanLine = overlayView.findViewById(R.id.scan_line);
        scanLine.setVisibility(View.GONE);
        // The line keeps its x position and moves in y from 0 to 1.0 of the parent's height. With
        // 4000 ms, infinite repeats and REVERSE mode, it sweeps down and back up, so each full
        // cycle takes 8000 ms at constant speed.
        scanAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
        scanAnimation.setDuration(4000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setRepeatMode(Animation.REVERSE);
        scanAnimation.setInterpolator(new LinearInterpolator());

        // The overlay is added before the GL view, which is why onInitARDone has to bring it to
        // the front.
        addContentView(overlayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Turns a single tap into a one-shot autofocus, triggered 1000 ms after the tap.
     */
    private class TapFocusListener extends GestureDetector.SimpleOnGestureListener {
        // Used to trigger autofocus one second after a tap
        private final Handler handler = new Handler();

        @Override
        public boolean onSingleTapUp(MotionEvent e) { // Process Single Tap event to trigger autofocus
            handler.postDelayed(new Runnable() {
                public void run() {
                    // A refused focus trigger is only logged.
                    if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO)) {
                        Log.e("SingleTapUp", "Unable to trigger focus");
                    }
                }
            }, 1000L);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from the down event claims the gesture, so the detector goes on to
            // report the tap.
            return true;
        }
    }

    int todayCount;

    /**
     * In bear mode, a todayCount above 2 shows the daily-limit alert that finishes the activity.
     * For example, 3 shows the alert and 2 submits the request. In normal mode any count above 0
     * shows ll_popup, and 0 or less opens ScanCompleteActivity.
     */
    public void goThere() {
        if (bearMode) {
            if (todayCount > 2) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.Alert(ImageTargets.this, getString(R.string.bear_coke_point_provided_one_daily), finishOnClickListener);
                    }
                });
            } else {

                final Client.ReqEnterItem req = new Client.ReqEnterItem();
                // The enter-item request names event "1"; its reply is handled in onSubmit.
                req.eventId = "1";// 폴라곰이 참여할 수 있는 event

                startSubmit(req);

            }
        } else {
            if (todayCount > 0) {
                // Posted through uiHandler so the view change happens on the UI thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay was added with addContentView, so the activity's
                        // findViewById can reach ll_popup.
                        findViewById(R.id.ll_popup).setVisibility(View.VISIBLE);
                    }
                });
            } else {
                Intent intent = new Intent(ImageTargets.this, ScanCompleteActivity.class);
                intent.putExtra("cokehandsup.extra.point", point);
                startActivity(intent);

                // The slide animation is applied right after startActivity and before finish.
                overridePendingTransition(R.anim.slide_left, R.anim.hold);
                finish();
            }
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread. goThere and init
     * use it for their view changes.
     */
    Handler uiHandler = new Handler();
    /**
     * Shared by the alerts that must end the scan once they are dismissed.
     */
    DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };
}
