/*
 * Shows the live camera through an AR session with a video rendered over it. The user can switch
 * between a logo-scan mode and a self-camera mode and turn a capture into one photo to save or
 * share. startSession builds the session and a player helper, and initialization ends in
 * onInitARDone, which builds the GL view and renderer and starts the camera, so renderer and
 * glView stay null until then. A capture sets capturePending, the next onVuforiaUpdate copies the
 * camera frame into frameBitmap, and the snapshot listener, if frameBitmap is already set, passes
 * the video snapshot to ImageCompositeTask, which merges both, stops the session and switches to
 * the done mode. The mode field decides which controls updateModeViews shows and which video path
 * is loaded, and messageHandler shows short notices that hide themselves after five seconds.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vuforia.CameraDevice;
import com.vuforia.Frame;
import com.vuforia.Image;
import com.vuforia.PIXEL_FORMAT;
import com.vuforia.State;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.SubWebActivity;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.base.CokeHandsUp;
import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.recognition.Mode;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationControl;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationException;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationSession;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.ApplicationGLView;

public class LogoFilterActivity extends BaseActivity implements View.OnClickListener, ApplicationControl
{
    /**
     * Target count given to the renderer; index 0 is the only slot used, for the player helper,
     * the video load requests and the texture reset in initRenderer.
     */
    public static final int NUM_TARGETS = 1;

    private ApplicationSession session;
    private String videoPath;
    private String selfieVideoPath; /* 셀프 카메라 모드에서 사용. */
    /**
     * Playback position and playing state are recorded in onPause and handed back to requestLoad
     * in onResume, so a resumed video continues where it stopped.
     */
    private int playbackPosition;
    private boolean wasPlaying;
    /**
     * The path actually loaded: set from videoPath in logo-scan mode and from selfieVideoPath in
     * self-camera mode, both in onResume and in initRenderer; left unchanged in the done mode.
     */
    private String currentVideoPath;
    private ApplicationGLView glView;
    private VideoPlaybackRenderer renderer;
    private VideoPlayerHelper playerHelper;
    private OrientationEventListener orientationListener;
    /**
     * Last raw angle from the orientation listener; onVuforiaUpdate reads it to choose how to
     * rotate a captured frame.
     */
    private int deviceOrientation;
    /**
     * Set by the capture button and consumed by the next onVuforiaUpdate, which clears it before
     * copying one camera frame.
     */
    private boolean capturePending;
    /**
     * Camera frame from the latest capture, already rotated to the device orientation;
     * ImageCompositeTask draws it under the video snapshot, and onPostExecute recycles it and sets
     * it back to null.
     */
    private Bitmap frameBitmap;
    /**
     * Path of the last JPEG written by the save button; cleared when a new photo is composed, so
     * sharing saves the new photo first.
     */
    String savedImagePath;

    /**
     * Starts in logo-scan mode; onClick, ImageCompositeTask and returnToSelfCamera move it between
     * the three modes.
     */
    private Mode mode = Mode.LOGO_SCAN_DONE;

    /* 상단 타이틀 */
    private RelativeLayout backButton;
    private ImageView titleCameraImage;     /* Self Camera Done 화면에서 보임 */
    private LinearLayout titleButtonArea;   /* Self Camera Done 외 화면에서 보임 */
    private RelativeLayout selcarModeButton;   /* Logo Scan Done 화면에서 보임 */
    private RelativeLayout scanModeButton;  /* Self Car 화면에서 보임 */
    private RelativeLayout newScanButton;   /* Logo Scan Done 화면에서 보임 */
    private RelativeLayout scanProductButton;   /* Logo Scan Done 화면에서 보임 */
    private RelativeLayout cameraChangeButton;  /* Self Car 화면에서 보임 */
    private RelativeLayout flashButton;
    private RelativeLayout homeButton;  /* Self Camera Done 화면에서 보임 */
    private FrameLayout previewContainer;   /* 카메라 화면(비디오) */
    private ImageView capturePreview;    /* 사진 미리보기 화면 (Self Camera Done 화면에서 보임) */

    private LinearLayout sharePopup;
    private ImageView sharePopupCloseButton;
    private ImageView capturePhotoView;
    private RelativeLayout facebookButton;
    private RelativeLayout kakaoTalkButton;
    private RelativeLayout instagramButton;

    private RelativeLayout bottomArea;  /* Self Camera Done 화면에서 보임 */
    private RelativeLayout captureShareButton;
    private RelativeLayout captureSaveButton;

    private ImageView captureButton;    /* 사진찍기 버튼 */

    private TextView messageView;

    private AlertDialog initErrorDialog;

    /* 카메라 상태들  */
    private boolean flashOn = false;
    private boolean continuousAutofocus = false;
    /**
     * Four position and duration pairs, passed unchanged to the renderer's setRepeatPos in
     * initRenderer.
     */
    private final int[] repeatPositions = {0, 0, 0, 0};
    private final int[] repeatDurations = {5000, 8000, 6000, 5000};
    /**
     * Passed to startAR once the session is ready; restartCamera changes it, and the capture code
     * uses 2 to pick the front-camera rotation and mirroring.
     */
    private int cameraIndex = 1; /* 1: 후면, 2: 전면 */
    /**
     * Read by the completion listener to restart playback from the start; it starts true and no
     * code here sets it false.
     */
    private boolean loopPlayback = true;
    private boolean playbackEnded = false;
    private boolean uiLocked = false;

    /**
     * Message codes for messageHandler; because they are final and set from constants, they can
     * serve as its switch case labels.
     */
    private final int showMessageWhat = 100;
    private final int hideMessageWhat = 101;

    /**
     * Set by release, so onDestroy does not stop the session a second time after a scan button has
     * already released it.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Zero animation resources remove the opening transition; finish does the same for the
        // closing one.
        overridePendingTransition(0, 0);

        // 포인트적립 정보
        int getPoint = getIntent().getIntExtra("cokehandsup.extra.point", 0);

        // 비디오 정보 얻어오기
        this.videoPath = getIntent().getStringExtra("cokehandsup.extra.video_file_path");
        this.selfieVideoPath = getIntent().getStringExtra("cokehandsup.extra.video_file_selfie_path");
        this.flashOn = getIntent().getBooleanExtra("cokehandsup.extra.flash_yn", false);

        this.currentVideoPath = this.videoPath;

        // 화면 구성
        initViews();

        // Vuforia 세션 시작
        startSession();

        // The point extra picks the notice: -1 shows only the filter notice, 0 adds the
        // already-earned text, and any other value, for example 3, is formatted into the
        // earned-points text before the notice. A missing extra reads as 0.
        String msgText = "";
        if(getPoint == -1) {
            // 포인트 조회 오류
            msgText = getString(R.string.filter_logoscan_notice);

        } else if(getPoint == 0) {
            // 포인트 이미 획득!
            msgText = getString(R.string.logo_scan_point_over) + "\n\n" + getString(R.string.filter_logoscan_notice);

        } else {
            // 포인트 획득!
            msgText = String.format(getString(R.string.logo_scan_get_point), getPoint) + "\n\n" + getString(R.string.filter_logoscan_notice);
        }

        // 메세지 표시
        Message msg = messageHandler.obtainMessage();
        // Sent through messageHandler rather than set directly, so the text appears and its
        // five-second hide is scheduled the same way as every later notice.
        msg.what = this.showMessageWhat;
        msg.obj = msgText;
        messageHandler.sendMessage(msg);


        // Keeps only the latest angle; the listener is disabled in onDestroy.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                deviceOrientation = i;
            }
        };
        orientationListener.enable();
    }

    /**
     * 화면 구성
     * 버튼 이벤트 등록
     */
    private void initViews() {

        // setContentView must run before every findViewById below, and updateModeViews at the end
        // needs every view field assigned.
        setContentView(R.layout.activity_logo_filter);

        // 타이틀 버튼 정보
        backButton = (RelativeLayout) findViewById(R.id.btn_back);
        titleCameraImage = (ImageView) findViewById(R.id.ivTitleCamera);
        titleButtonArea = (LinearLayout) findViewById(R.id.ll_title_button_area);

        selcarModeButton = (RelativeLayout) findViewById(R.id.btn_mode_selcar);
        scanModeButton = (RelativeLayout) findViewById(R.id.btn_mode_scan);
        
        newScanButton = (RelativeLayout) findViewById(R.id.btn_new_scan);
        scanProductButton = (RelativeLayout) findViewById(R.id.btn_scan_product);
        cameraChangeButton = (RelativeLayout) findViewById(R.id.btn_camera_change);
        flashButton = (RelativeLayout) findViewById(R.id.btn_camera_flash);
        homeButton = (RelativeLayout) findViewById(R.id.btn_home);

        // 프리뷰 화면
        previewContainer = (FrameLayout) findViewById(R.id.video_preview);
        capturePreview = (ImageView) findViewById(R.id.ivCapturePreview);

        // 버튼에 Click 이벤트 설정
        backButton.setOnClickListener(this);
        selcarModeButton.setOnClickListener(this);
        scanModeButton.setOnClickListener(this);
        newScanButton.setOnClickListener(this);
        scanProductButton.setOnClickListener(this);
        cameraChangeButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        // 공유창 팝업
        sharePopup = (LinearLayout) findViewById(R.id.ll_share_popup);
        sharePopupCloseButton = (ImageView) findViewById(R.id.btn_share_popup_close);
        capturePhotoView = (ImageView) findViewById(R.id.iv_capture_photo);
        facebookButton = (RelativeLayout) findViewById(R.id.btn_share_facebook);
        kakaoTalkButton = (RelativeLayout)findViewById(R.id.btn_share_kakaotalk);
        instagramButton = (RelativeLayout)findViewById(R.id.btn_share_instagram);

        //   팝업화면 버튼에 click 이벤트 설정
        sharePopupCloseButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        kakaoTalkButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);

        bottomArea = (RelativeLayout) findViewById(R.id.rl_bottom_area);
        captureShareButton = (RelativeLayout) findViewById(R.id.btn_capture_share);
        captureSaveButton = (RelativeLayout) findViewById(R.id.btn_capture_save);
        captureShareButton.setOnClickListener(this);
        captureSaveButton.setOnClickListener(this);

        captureButton = (ImageView) findViewById(R.id.btn_capture);
        captureButton.setOnClickListener(this);

        messageView = (TextView) findViewById(R.id.tvMessageView);

        updateModeViews();
    }

    /**
     * 각 mode 별 UI 설정
     */
    private void updateModeViews() {
        // Each case sets every control, so switching modes never leaves a control from the
        // previous mode visible. Logo-scan shows the self-camera button, new scan, product page
        // and flash; self-camera swaps in the scan-mode and camera-switch buttons; the done mode
        // hides the camera controls and shows the captured photo, the save and share bar, and
        // home.
        switch(mode) {
            case LOGO_SCAN_DONE:
                titleCameraImage.setVisibility(View.GONE);
                titleButtonArea.setVisibility(View.VISIBLE);

                selcarModeButton.setVisibility(View.VISIBLE);
                scanModeButton.setVisibility(View.GONE);

                newScanButton.setVisibility(View.VISIBLE);
                scanProductButton.setVisibility(View.VISIBLE);
                cameraChangeButton.setVisibility(View.GONE);
                flashButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.GONE);

                capturePreview.setVisibility(View.GONE);
                bottomArea.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
                break;
            case SELF_CAMERA:
                titleCameraImage.setVisibility(View.GONE);
                titleButtonArea.setVisibility(View.VISIBLE);

                selcarModeButton.setVisibility(View.GONE);
                scanModeButton.setVisibility(View.VISIBLE);

                newScanButton.setVisibility(View.GONE);
                scanProductButton.setVisibility(View.GONE);
                cameraChangeButton.setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.GONE);

                capturePreview.setVisibility(View.GONE);
                bottomArea.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
                break;
            case SELF_CAMERA_DONE:
                titleCameraImage.setVisibility(View.VISIBLE);
                titleButtonArea.setVisibility(View.GONE);

                selcarModeButton.setVisibility(View.GONE);
                scanModeButton.setVisibility(View.GONE);

                newScanButton.setVisibility(View.GONE);
                scanProductButton.setVisibility(View.GONE);
                cameraChangeButton.setVisibility(View.GONE);
                flashButton.setVisibility(View.GONE);
                homeButton.setVisibility(View.VISIBLE);

                capturePreview.setVisibility(View.VISIBLE);
                bottomArea.setVisibility(View.VISIBLE);
                captureButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 가로/세로 전환시 Call
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        // Passes the configuration change on to the session after the platform handler has run.
        Utils.Log("onConfigurationChanged");
        super.onConfigurationChanged(config);
        session.onConfigurationChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is resumed until startSession has created a session.
        if(session != null) {
            try {
                session.resumeAR();
            } catch (ApplicationException e) {
                Utils.Log(e.getString());
            }

            if(glView != null) {
                glView.setVisibility(View.VISIBLE);
                glView.onResume();
            }

            // 모드별로 현재 동영상 위치 정의
            if(renderer != null) {
                // The done mode never reaches this point: onPostExecute sets renderer to null
                // before entering that mode, so no video is reloaded over a captured photo.
                if(mode == Mode.LOGO_SCAN_DONE){
                    this.currentVideoPath = this.videoPath;
                } else if(mode == Mode.SELF_CAMERA){
                    this.currentVideoPath = this.selfieVideoPath;
                }

                // Reloads slot 0 at the position and playing state saved by onPause; onPause
                // unloads the player, so this load is what brings the video back.
                renderer.requestLoad(0, currentVideoPath, playbackPosition, wasPlaying);
            }

            // The torch is turned on again here because onPause turns it off without clearing
            // flashOn.
            if(flashOn) {
                flashButton.setSelected(true);
                CameraDevice.getInstance().setFlashTorchMode(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(session != null) {
            if(glView != null) {
                glView.setVisibility(View.INVISIBLE);
                glView.onPause();
            }

            // Turns off the torch and the button's selected look but keeps flashOn, so onResume
            // can restore both.
            if(flashOn) {
                flashButton.setSelected(false);
                CameraDevice.getInstance().setFlashTorchMode(false);
            }

            // Records position, playing state and movie name while the video is still loaded,
            // since unload follows.
            if (playerHelper.isPlayableOnTexture()) {
                playbackPosition = playerHelper.getCurrentPosition();
                wasPlaying = (playerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING);
                videoPath = playerHelper.getMovieName();
            }

            if(playerHelper != null) {
                playerHelper.unload();
            }

            // pauseAR runs last, after rendering and playback have stopped; an error is only
            // logged.
            try {
                session.pauseAR();
            } catch (ApplicationException e) {
                Utils.Log(e.getString());
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Vuforia 세션 종료 처리
        if(!destroyed) {
            // Skipped when a scan button already released the session before finishing.
            release();
        }

        orientationListener.disable();

        System.gc();
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void startSession() {
        // Shows the progress indicator that onInitARDone hides once setup succeeds. A new session
        // and player helper are built on every call, including camera switches and the return from
        // the done mode; restartCamera and onPostExecute stop and deinit the old ones beforehand.
        showProgress();

        session = new ApplicationSession(LogoFilterActivity.this);
        // Initialization finishes later in onInitARDone, which builds the renderer; the session is
        // locked to portrait.
        session.initAR(LogoFilterActivity.this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 전체화면 설정
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // VideoPlayerHelper 생성
        playerHelper = new VideoPlayerHelper();
        // init comes before setActivity and before initRenderer hands the helper to the renderer.
        playerHelper.init();
        playerHelper.setActivity(LogoFilterActivity.this);
    }

    /**
     * 초기화 오류 발생시 알림창 표시
     * @param msg 표시할 오류 메세지
     */
    public void showInitializationErrorMessage(final String msg)
    {
        // Can be called from a non-UI thread, so the dialog is built on the UI thread; an existing
        // dialog is dismissed first so only one is shown.
        runOnUiThread(new Runnable() {
            public void run() {
                if (initErrorDialog != null) {
                    initErrorDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(LogoFilterActivity.this);

                // Not cancelable, so the only way out is the confirm button, which finishes the
                // activity.
                builder.setMessage(msg).setTitle(getString(R.string.INIT_ERROR)).setCancelable(false).setIcon(0).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                initErrorDialog = builder.create();
                initErrorDialog.show();
            }
        });
    }


    /**
     * Vuforia 세션 종료
     */
    private void release() {
        // unload data
        if(this.session != null) {

            // The player helper is deinited before the session stops; both steps run only when a
            // session exists, and an error from stopAR is logged, not rethrown.
            if(this.playerHelper != null) {
                playerHelper.deinit();
            }

            try {
                session.stopAR();
            } catch (ApplicationException e) {
                Utils.Log(e.getString());
            }

            // Set even if stopAR failed, so onDestroy will not try again.
            this.destroyed = true;
        }
    }

    /**
     * 뒤로 가기 처리
     * 공유 팝업이 열려있으면 닫고, 촬영 완료 화면이면 셀프 카메라로 돌아간다.
     * 그 외에는 바로 종료
     */
    @Override
    public void onBackPressed() {
        // 공유 팝업이 열려있는 경우에는 팝업창을 닫는다.
        if (sharePopup.getVisibility() == View.VISIBLE)
        {
            // Order matters: an open share popup is closed first, even in the done mode, so one
            // back press never both closes the popup and leaves the photo screen.
            sharePopup.setVisibility(View.GONE);
        }
        else if(mode == Mode.SELF_CAMERA_DONE)
        {
            // Leaving the done mode goes back to the self camera instead of closing the screen.
            returnToSelfCamera();
        }
        else
        {
            // A canceled result, unlike the scan buttons, which return OK together with the flash
            // state.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * 이미지 촬영 완료 후 다시찍기를 선택한 경우
     * 셀프 카메라 모드로 화면을 바꾸고 AR 세션을 다시 시작한다.
     */
    private void returnToSelfCamera()
    {
        // Acts only in the done mode. The session was stopped when the photo was composed, so
        // startSession builds a new one, and onInitARDone restarts the camera with the cameraIndex
        // the photo was taken with.
        if (mode == Mode.SELF_CAMERA_DONE)
        {
            mode = Mode.SELF_CAMERA;
            updateModeViews();
            startSession();
        }
    }

    /**
     * 비디오 출력하기 위한 Renderer 설정
     */
    private void initRenderer() {

        // Video playback renderer 시작
        glView = new ApplicationGLView(LogoFilterActivity.this);
        // A new GL view is made for each session; it is added to previewContainer only later, in
        // onInitARDone.
        glView.init(true, 16, 0);

        // Video playback renderer 생성
        renderer = new VideoPlaybackRenderer(session, NUM_TARGETS);

        // 반복 재생 위치와 재생 시간을 설정
        renderer.setRepeatPos(repeatPositions, repeatDurations);

        // Video position(노출 위치)를 업데이트
        renderer.setVideoPosition(new float[]{0.0f,-1.1f,0.0f, 0.0f,-1.1f,0.0f, 0.0f,0.0f,0.16469483f, 0.009866008f,-0.9862952f,0.0f,0.0f,0.0f,400f,1.0f});

        // 재생 완료 Listener 설정
        renderer.setOnCompletionListener(new VideoPlaybackRenderer.OnCompletionListener() {
            // onPlaybackEnd marks the end and, while loopPlayback is true, restarts slot 0 from
            // position 0; onCompletion returns true for every code.
            @Override
            public void onPlaybackEnd() {
                playbackEnded = true;

                if(loopPlayback) {
                    playerHelper.play(true, 0);
                }

            }

            @Override
            public boolean onCompletion(int code) {
                return true;
            }
        });

        // Video 비디오 Helper 설정
        renderer.setVideoPlayerHelper(0, playerHelper);

        // Self Camera Done 상태에서는 비디오 출력 안함.
        if(mode != Mode.SELF_CAMERA_DONE) {
            // Picks the path by mode, as onResume does; this load passes true where onResume
            // passes the saved playing state.
            if(mode == Mode.LOGO_SCAN_DONE){
                this.currentVideoPath = this.videoPath;
            } else if(mode == Mode.SELF_CAMERA){
                this.currentVideoPath = this.selfieVideoPath;
            }
            // Video 비디오 로드 요청
            renderer.requestLoad(0, currentVideoPath, playbackPosition, true, true);
        }

        // After the renderer is attached, the dimensions of target 0 are zeroed and its texture id
        // is set to -1 for the new session.
        glView.setRenderer(renderer);
        renderer.targetPositiveDimensions[0].setData(new float[] {0f,0f,0f});
        renderer.videoPlaybackTextureID[0] = -1;
    }


    @Override
    public void onInitARDone(ApplicationException e)
    {
        // A null exception means initialization succeeded. initRenderer must run first, because
        // the fields set below and the snapshot listener all need the renderer object.
        if (e == null) {
            // Renderer 설정
            initRenderer();

            // 상태바 높이
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // Status bar height from the platform dimension resource; it stays 0 when the resource
            // is not found, since getIdentifier returns 0 then.
            int statusHeight = 0;
            if(resourceId > 0){
                statusHeight = getResources().getDimensionPixelSize(resourceId);
            }

            // Renderer 정보
            renderer.mIsActive = true;
            CokeHandsUp app = (CokeHandsUp) getApplication();
            renderer.mDensity = app.mDensity;
            // The larger display side is the width and the smaller the height, the same landscape
            // convention scaledBitmapByScreenSize uses; a 1080 by 2220 display gives 2220 by 1080.
            renderer.screenWidth = Math.max(app.mDisplayWidth, app.mDisplayHeight);
            renderer.screenHeight = Math.min(app.mDisplayWidth, app.mDisplayHeight);
            renderer.statusHeight = statusHeight;

            // 스냅샷 Listener 설정
            renderer.setSnapshotListener(new VideoPlaybackRenderer.SnapshotListener() {
                @Override
                public void onSnapshot(Bitmap bitmap) {
                    // The video snapshot is merged only if onVuforiaUpdate has already stored a
                    // camera frame. Otherwise the capture is dropped: the progress indicator is
                    // hidden and the button enabled again through messageHandler, playback
                    // restarts, and a failure notice is shown.
                    if(bitmap != null && frameBitmap != null) {
                        // Scaled the same way as the camera frame was scaled in onVuforiaUpdate.
                        Bitmap convertBitmap = scaledBitmapByScreenSize(bitmap);
                        new ImageCompositeTask().execute(convertBitmap);
                    } else {
                        // 스냅샷 처리 오류 -> 스냅샷 저장 실패
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                captureButton.setEnabled(true);
                            }
                        });
                        // The capture button paused playback, so it is restarted from position 0
                        // here.
                        playerHelper.play(true, 0);

                        Message msg = messageHandler.obtainMessage();
                        msg.what = showMessageWhat;
                        msg.obj = getString(R.string.snapshot_save_failed);
                        messageHandler.sendMessage(msg);
                        return;
                    }
                }
            });

            // 화면에 추가
            previewContainer.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // 빈 클릭 Listener 설정
            glView.setOnClickListener(new View.OnClickListener() {
                // An empty listener makes the GL view take taps without doing anything.
                @Override
                public void onClick(View v) {
                }
            });

            // 처리중 표시 종료
            hideProgress();

            // Vuforia start
            try {
                // startAR reads cameraIndex, so a camera switch takes effect here after
                // restartCamera rebuilt the session; a failure is only logged.
                session.startAR(cameraIndex);
            } catch (ApplicationException ex) {
                Utils.Log(ex.getString());
                ex.printStackTrace();
            }

            // 연속자동초점을 지원하는지 체크여부
            if(CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
                // Records whether the camera accepted continuous autofocus.
                continuousAutofocus = true;
            } else {
                Utils.Log("Unable to enable continuous autofocus");
            }

            // Flash를 사용하고 있는 상태였는지 체크후 적용한다.
            if(flashOn) {
                // Applies the saved flash state to the camera just started.
                flashButton.setSelected(true);
                CameraDevice.getInstance().setFlashTorchMode(true);
            }

        } else {
            // Log Show
            Utils.Log("onInitARDone, "+e.getString());
            // On failure the error dialog only lets the user close the screen.
            showInitializationErrorMessage(e.getString());
        }
    }

    @Override
    public void onVuforiaUpdate(State state) {
        // state 버퍼를 이용하여 Bitmap 생성
        if(capturePending) {
            // Cleared at once, so only one frame is copied per capture request. Flow: the capture
            // button sets this flag and asks the renderer for a snapshot, this callback fills
            // frameBitmap, and the snapshot listener merges the two only if frameBitmap is already
            // set by then.
            capturePending = false;

            Frame frame = state.getFrame();

            Image image = null;

            // 모든 이미지를 조회하여 RGB565 이미지만 다루게끔 처리
            for (int i = 0; i < frame.getNumImages(); ++i) {

                // Only the first RGB565 image is used; if the frame has none, frameBitmap is not
                // updated and the snapshot listener may report a failure.
                Image candidate = frame.getImage(i);
                if (candidate.getFormat() == PIXEL_FORMAT.RGB565) {
                    image = candidate;
                    break;
                }
            }

            // RGB565 이미지 처리
            if(image != null) {

                // 픽셀 데이터 복사
                ByteBuffer buffer = image.getPixels();
                // Pixels are copied from the buffer's current position to its limit into an array,
                // which then fills the new bitmap.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes, 0, bytes.length);

                // Bitmap을 생성
                Bitmap bitmap = Bitmap.createBitmap(image.getWidth() , image.getHeight(), Bitmap.Config.RGB_565);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));

                // bitmap을 디바이스 화면 사이즈에 맞게 보정시켜준다.
                Bitmap scaledBitmap = scaledBitmapByScreenSize(bitmap);

                // 디바이스 방향에 따른 회전 각도
                int rotateAngleDirection = 0;
                boolean reverseCrop = false;

                // Rotation from the raw angle: 60 to 120 rotates 180; 240 to 300 keeps 0; 121 to
                // 239 swaps the sides and rotates 270 for the rear camera or 90 for the front. Any
                // other value, including 0 and the listener's unknown value -1, swaps the sides
                // and rotates 90 for rear or 270 for front. For example, 90 gives 180, and 180
                // with the rear camera gives 270.
                if((deviceOrientation <= 300) && (deviceOrientation >= 60)){
                    // 거꾸로 가로 모드
                    if ((deviceOrientation >= 60) && (deviceOrientation <= 120)) {
                        rotateAngleDirection = 180;
                    }
                    // 가로 모드(정방향)
                    else if((deviceOrientation <= 120) || (deviceOrientation >= 240)){
                        rotateAngleDirection = 0;
                    }
                    // 거꾸로 세로 모드
                    else {
                        reverseCrop = true;
                        if(cameraIndex == 1){ // 후방
                            rotateAngleDirection = 270;
                        } else { // 전방
                            rotateAngleDirection = 90;
                        }
                    }
                }
                // 세로 모드 (방향을 알 수 없는 경우 포함)
                else {
                    reverseCrop = true;
                    if(cameraIndex == 1){ // 후방
                        rotateAngleDirection = 90;
                    } else { // 전방
                        rotateAngleDirection = 270;
                    }
                }

                // 사이즈 처리
                int scaledWidth = scaledBitmap.getWidth();
                int scaledHeight = scaledBitmap.getHeight();
                // Width and height are swapped for quarter turns, so a 2220 by 1080 frame lands in
                // a 1080 by 2220 bitmap.
                if(reverseCrop){
                    scaledWidth = scaledBitmap.getHeight();
                    scaledHeight = scaledBitmap.getWidth();
                }

                // 빈 bitmap 생성
                Bitmap rotatedScreen = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);

                // canvas에 회전한 비트맵을 그린다.
                Canvas canvas = new Canvas(rotatedScreen);
                Matrix matrixScreenRotation = new Matrix();
                matrixScreenRotation.setRotate(rotateAngleDirection);
                // A rotated copy is made with the matrix and drawn at the origin of the target,
                // whose size already matches the rotated copy.
                Bitmap screenAtLandscape = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth() , scaledBitmap.getHeight(), matrixScreenRotation, false);
                canvas.drawBitmap(screenAtLandscape, new Matrix(), null);

                // Kept for the snapshot listener and ImageCompositeTask.
                this.frameBitmap = rotatedScreen;
            }
        }
    }


    /**
     * All buttons of the title bar, capture bar and share popup come here by view id; the share
     * case also calls it directly with the save button.
     */
    @Override
    public void onClick(View view) {

        // 클릭 Event 처리
        switch (view.getId())
        {
            // 뒤로가기 버튼 처리
            case R.id.btn_back:
                // Same rule as a back press, but without the share popup check.
                if(mode == Mode.SELF_CAMERA_DONE)
                {
                    returnToSelfCamera();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            // 홈으로 이동
            case R.id.btn_home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            // 제품 스캔 안내 웹페이지 열기
            case R.id.btn_scan_product:
                // Opens the product page in SubWebActivity, with a URL built from the shared
                // domain constant.
                Intent intent = new Intent(getApplicationContext(), SubWebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("cokehandsup.extra.url", Constants.HTTP_DOMAIN + "/front/view/html/camera_scan.html");
                startActivity(intent);
                break;

            // 전/후면 카메라 전환
            case R.id.btn_camera_change:
                // Toggles between rear (1) and front (2); restartCamera tears down the session and
                // builds a new one for the chosen camera.
                if(cameraIndex == 1) {
                    restartCamera(2);
                }
                else {
                    restartCamera(1);
                }
                break;

            // Flash 설정
            case R.id.btn_camera_flash:
                // The new state is the opposite of the button's selected state, so the button's
                // look, flashOn and the torch change together.
                flashOn = ! view.isSelected();
                view.setSelected(flashOn);
                CameraDevice.getInstance().setFlashTorchMode(flashOn);
                break;

            // 공유 팝업창 닫기
            case R.id.btn_share_popup_close:
                sharePopup.setVisibility(View.GONE);
                break;

            // 셀프 카메라 모드로 전환 (전면 카메라)
            case R.id.btn_mode_selcar:
                // Entering self-camera always switches to the front camera; the new session loads
                // selfieVideoPath in initRenderer.
                mode = Mode.SELF_CAMERA;
                updateModeViews();
                restartCamera(2);
                break;

            // 새로 스캔을 하거나 로고스캔으로 돌아간다.
            case R.id.btn_new_scan:
            // Both buttons end this screen with RESULT_OK and the current flash state, releasing
            // the session here so onDestroy skips a second release.
            case R.id.btn_mode_scan:
                // Flash 상태 전달
                intent = new Intent();
                intent.putExtra("cokehandsup.extra.flash_yn", this.flashOn);
                setResult(RESULT_OK, intent);

                // 세션 종료
                release();

                // Activity 종료
                finish();
                break;

            // 이미지 촬영
            case R.id.btn_capture:
                // Until onInitARDone has made the renderer, there is nothing to capture.
                if (renderer == null)
                    break;

                // 버튼 비활성화
                captureButton.setEnabled(false);

                // 이미지 작업시 처리중 표시
                showProgress();

                // 비디오 일시 중지
                playerHelper.pause();

                // 캡쳐 펜딩
                capturePending = true;

                // 스냅샷 처리 요청
                renderer.snapshot();
                break;

            // 이미지 저장
            case R.id.btn_capture_save:
                // Saving needs a composed photo; without one, only a failure notice is shown.
                if(resultBitmap != null) {
                    // A fixed folder under the public pictures directory of external storage,
                    // created when missing; each file is named by the current time in
                    // milliseconds.
                    String imagePathName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "CokePLAY";
                    File writeDir = new File(imagePathName);
                    if(!writeDir.exists())
                    {
                        writeDir.mkdirs();
                    }
                    imagePathName = imagePathName + File.separator + System.currentTimeMillis() + ".jpg";
                    FileOutputStream stream = null;
                    try {
                        stream = new FileOutputStream(imagePathName);
                        // JPEG at quality 100; the stream is closed before the media scanner
                        // broadcast, so the scan sees a finished file.
                        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.close();

                        // 미디어 scan 전송 (갤러리에 반영되도록)
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(imagePathName))));

                        // 저장된 이미지 경로 보관
                        savedImagePath = imagePathName;

                        // savedImagePath and the success notice are set only after the write and
                        // close succeed; on an exception neither changes and a failure notice is
                        // shown.
                        Message msg = messageHandler.obtainMessage();
                        msg.what = showMessageWhat;
                        msg.obj = getString(R.string.snapshot_save_success);
                        messageHandler.sendMessage(msg);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        messageHandler.obtainMessage(showMessageWhat, getString(R.string.snapshot_save_failed)).sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                        messageHandler.obtainMessage(showMessageWhat, getString(R.string.snapshot_save_failed)).sendToTarget();
                    }
                } else {
                    // 스냅샷 처리 오류 -> 스냅샷 저장 실패
                    Message msg = messageHandler.obtainMessage();
                    msg.what = showMessageWhat;
                    msg.obj = getString(R.string.snapshot_save_failed);
                    messageHandler.sendMessage(msg);
                }
                break;

            // The share buttons hand the saved capture to the chosen app, saving it first if it
            // was not saved yet; a missing app opens its store page.
            case R.id.btn_share_facebook:
            case R.id.btn_share_kakaotalk:
            case R.id.btn_share_instagram: {
                // The package is picked by comparing the clicked view with the button fields; a
                // view that is neither of the first two maps to the third.
                String pkg = view == facebookButton ? "com.facebook.katana" : view == kakaoTalkButton ? "com.kakao.talk" : "com.instagram.android";
                // A missing app sends the user to its store page and nothing is shared.
                if (!Utils.isInstalledAppByPkgname(this, pkg)) {
                    Utils.showMarket(this, pkg);
                    break;
                }
                // Runs the save case through onClick; if there is no photo or saving failed,
                // savedImagePath stays null and sharing stops.
                if (savedImagePath == null) onClick(captureSaveButton);
                if (savedImagePath == null) break;
                Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(pkg);
                // The file is passed as a content URI from the FileProvider authority, with read
                // permission granted to the target app.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "kr.co.drareno.cokehandsup.provider", new File(savedImagePath)));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(share);
                break;
            }

            // 이미지 공유
            case R.id.btn_capture_share:
                // The popup opens even with no composed photo; its image is set only when one
                // exists.
                if(resultBitmap != null) {
                    capturePhotoView.setImageBitmap(resultBitmap);
                }

                sharePopup.setVisibility(View.VISIBLE);
                break;
        }
    }

    // 스냅샷이미지와 비디오 프레임 이미지를 Merge 하기 위한 Thread Class
    Bitmap resultBitmap = null;
    /**
     * Runs off the UI thread to merge the camera frame and the video snapshot into resultBitmap;
     * only the snapshot listener starts it, with the scaled snapshot as its single argument.
     */
    class ImageCompositeTask extends AsyncTask {

        // 백그라운드 작업 전
        @Override
        protected void onPreExecute() {
            // 처리중: no further camera frame replaces frameBitmap while it is being merged.
            capturePending = false;
        }

        // 백그라운드 작업
        @Override
        protected Object doInBackground(Object[] objs) {

            Point point = new Point();
            LogoFilterActivity.this.getWindowManager().getDefaultDisplay().getRealSize(point);    // realSize는 cutout을 포함한 size

            // 두 비트맵의 size 비교 및 결과 비트맵 크기
            Bitmap bitmapVideoFrame = (Bitmap) objs[0];

            // Returns null, which onPostExecute treats as failure, when either bitmap is missing.
            if(bitmapVideoFrame == null || frameBitmap == null)
            {
                return null;
            }

            // The result takes the narrower width and the taller height, so a 1080 by 2220 frame
            // and a 1080 by 2160 snapshot give 1080 by 2220; both are drawn from the top-left
            // corner, and whatever lies past the narrower width is cut off.
            int widthofscreen = Math.min(bitmapVideoFrame.getWidth(), frameBitmap.getWidth());
            int heightofscreen = Math.max(bitmapVideoFrame.getHeight(), frameBitmap.getHeight());

            // The previous photo is recycled before a new one is made.
            if(resultBitmap != null)
            {
                resultBitmap.recycle();
                resultBitmap = null;
            }

            // Uses the snapshot's pixel config.
            resultBitmap = Bitmap.createBitmap(widthofscreen, heightofscreen, bitmapVideoFrame.getConfig());

            // canvas를 우선 frame image로만 그린다.
            Canvas canvas = new Canvas(resultBitmap);
            // frame bitmap을 face cam 시에만 mirror
            if(cameraIndex == 2) {
                // Front-camera frames are mirrored before drawing; the mirrored copy replaces
                // frameBitmap, so that copy is the one onPostExecute recycles.
                frameBitmap = mirrorBitmap(frameBitmap);
            }

            // The camera frame is drawn first and the video snapshot over it, so the video layer
            // ends up on top.
            canvas.drawBitmap(frameBitmap, new Matrix(), null);

            // canvas에 video frame image를 덮어그린다
            canvas.drawBitmap(bitmapVideoFrame, new Matrix(), null);

            // 높이가 1440을 넘으면 높이 1440에 맞게 축소한다.
            if(heightofscreen > 1440) {
                // Keeps the aspect ratio while capping the height at 1440: 1080 by 2160 becomes
                // 720 by 1440, since 1080 * 1440 / 2160 = 720.
                widthofscreen = widthofscreen * 1440 / heightofscreen;
                resultBitmap = Bitmap.createScaledBitmap(resultBitmap, widthofscreen, 1440, true);
            }

            // 작업 취소여부 확인
            if(!isCancelled())
            {
                // Bitmap 반환
                return resultBitmap;
            }

            // A cancelled task returns null, which is handled as failure.
            return null;
        }

        // 백그라운드 작업 후
        @Override
        protected void onPostExecute(Object result) {
            // 처리중 Indicator 종료
            hideProgress();

            // 버튼 활성화
            captureButton.setEnabled(true);

            // frame bitmap memory recycle
            if(frameBitmap != null) {
                // The frame is recycled on success and on failure, so every capture needs a fresh
                // frame from onVuforiaUpdate.
                frameBitmap.recycle();
                frameBitmap = null;
            }

            // 작업이 실패한것으로 판정하고 종료
            if(result == null)
            {
                // On failure the session and renderer stay in place, so the user can capture
                // again.
                return;
            }

            // unload renderer data
            try {
                // Success tears down playback and rendering and stops the session;
                // returnToSelfCamera starts a new one if the user retakes.
                if(playerHelper != null) {
                    playerHelper.deinit();
                }
                previewContainer.removeView(glView);
                renderer = null;
                glView = null;
                session.stopAR();
            } catch (ApplicationException e) {
                Utils.Log(e.getString());
                e.printStackTrace();
            }

            // The composed bitmap is shown in the preview and kept in resultBitmap for save and
            // share.
            capturePreview.setImageBitmap((Bitmap) result);
            // A new photo is not saved yet, so a share saves it rather than an earlier one.
            savedImagePath = null;

            // The done mode hides the camera controls; with renderer null, onResume does not
            // reload the video.
            mode = Mode.SELF_CAMERA_DONE;
            updateModeViews();
        }
    }

    Bitmap scaledBitmapByScreenSize(Bitmap original) {

        Bitmap scaledBitmap = null;

        int original_width = original.getWidth();
        int original_height = original.getHeight();

        CokeHandsUp app = (CokeHandsUp) getApplication();
        // The screen is taken as landscape, with the larger side as width. An image narrower or
        // shorter than that is stretched to exactly the screen size, which can change its aspect
        // ratio: 1280 by 720 on a 2220 by 1080 screen becomes 2220 by 1080. Otherwise the same
        // bitmap object is returned, not a copy; 2400 by 1200 stays as it is.
        int width_of_screen = Math.max(app.mDisplayWidth, app.mDisplayHeight);
        int height_of_screen = Math.min(app.mDisplayWidth, app.mDisplayHeight);

        Utils.Log("scaledBitmapByScreenSize, image(" + original_width + ", " + original_height + "), screen(" + width_of_screen + ", " + height_of_screen + ")");

        // 이미지가 화면보다 작은 경우 화면 크기로 확대
        if(original_width < width_of_screen) {
            scaledBitmap = Bitmap.createScaledBitmap(original, width_of_screen, height_of_screen, true);
        }
        else if(original_height < height_of_screen) {
            scaledBitmap = Bitmap.createScaledBitmap(original, width_of_screen, height_of_screen, true);
        }
        else {
            scaledBitmap = original;
        }

        return scaledBitmap;
    }

    Bitmap mirrorBitmap(Bitmap original) {

        Bitmap mirrored = null;
        Matrix mirrorMatrix = new Matrix();
        // preScale(-1, 1) flips left to right; createBitmap applies it to the whole source, so the
        // result keeps the same size.
        mirrorMatrix.preScale(-1.0f, 1.0f);

        // Matrix mirroring - this will mirror the bitmap
        mirrored = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mirrorMatrix, false);

        // this will set bitmap's density information to resource drawable default value
        mirrored.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        // Use BitmapDrawable
        mirrored = new BitmapDrawable(mirrored).getBitmap();

        return mirrored;
    }

    /**
     * 카메라 재시작
     * @param directionFlag 1: 후면, 2: 전면
     */
    private void restartCamera(int directionFlag)
    {
        // 변경할 카메라 방향
        cameraIndex = directionFlag;

        // 전면 카메라가 된 경우에 플래쉬를 끈다.
        if(cameraIndex == 2) {
            //flash 설정을 off!
            CameraDevice.getInstance().setFlashTorchMode(false);
        }

        // AR 세션 재시작
        try {
            // Same teardown order as onPostExecute: the player helper is deinited, the GL view
            // removed, and renderer and view set to null, so capture is refused until onInitARDone
            // rebuilds them; then the session stops and a new one starts.
            if(playerHelper != null) {
                playerHelper.deinit();
            }

            previewContainer.removeView(glView);
            renderer = null;
            glView = null;

            // If stopAR throws, startSession is skipped and the error is only logged.
            session.stopAR();
            startSession();

        } catch (ApplicationException e) {
            Utils.Log(e.getString());
            e.printStackTrace();
        }
    }

    /**
     * State listener - see ApplicationControl
     */
    @Override
    public boolean doInitTrackers() {
        // Each tracker callback does no work and reports success.
        return true;
    }

    @Override
    public boolean doStartTrackers() {
        return true;
    }

    @Override
    public boolean doStopTrackers() {
        return true;
    }

    @Override
    public boolean doDeinitTrackers() {
        return true;
    }

    @Override
    public boolean doLoadTrackersData() {
        return true;
    }

    @Override
    public boolean doUnloadTrackersData() {
        return true;
    }

    /*****************************************************************************/
    /******************************** Message Handler ****************************/
    /*****************************************************************************/
    private Handler messageHandler = new Handler() {

        // The handler is created with the looper of the thread that constructs the activity, the
        // UI thread, so its messages can change views.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case showMessageWhat: {
                    String message = (String) msg.obj;

                    messageView.setText(message);
                    messageView.setVisibility(View.VISIBLE);

                    // Any pending hide is removed before a new one is scheduled, so each new
                    // notice stays the full 5000 ms instead of disappearing early on an older
                    // notice's timer.
                    removeMessages(hideMessageWhat);
                    sendEmptyMessageDelayed(hideMessageWhat, 5000);
                }
                break;

                case hideMessageWhat: {
                    // Hiding only changes visibility; the text stays until the next notice
                    // replaces it.
                    messageView.setVisibility(View.GONE);
                }
                break;
            }
        }
    };
}
