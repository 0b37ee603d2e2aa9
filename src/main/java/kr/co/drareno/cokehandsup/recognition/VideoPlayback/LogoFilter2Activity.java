/*
 * Shows a live camera preview under a looping video with transparency, captures a photo that
 * merges the two into one JPEG, and lets the user save it or share it to social apps through
 * server requests. onCreate loads per-video plist settings, reads the intent extras and builds the
 * views. The mode field (scan done, selfie camera, selfie done) decides which controls
 * updateModeViews shows. A capture press pauses the video and posts a delayed handler message;
 * pictureCallback then composes, saves and previews the image and resets the share state. Share
 * buttons upload the image once through startSubmit, and onSubmit chains the per-service share
 * request, the result dialogs and the final share call, chosen by shareType.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphamovie.lib.AlphaMovieView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.base.CokeHandsUp;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.SnsShareManager;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.common.plistParser.PListDict;
import kr.co.drareno.cokehandsup.common.plistParser.PListException;
import kr.co.drareno.cokehandsup.common.plistParser.PListParser;
import kr.co.drareno.cokehandsup.customview.CameraPreview;
import kr.co.drareno.cokehandsup.recognition.Mode;
import kr.co.drareno.lib.AbClient;
import kr.co.drareno.lib.WeakRefHandler;

/**
 * Handles every button registered in initViews through onClick, and receives the messages posted
 * to its own WeakRefHandler in handleMessage.
 */
public class LogoFilter2Activity extends BaseActivity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {
    private RelativeLayout backButton;
    private ImageView titleCameraView;
    private LinearLayout titleButtonArea;
    private RelativeLayout selcarModeButton;
    private RelativeLayout scanModeButton;
    private RelativeLayout scanProductButton;
    private RelativeLayout newScanButton;
    private RelativeLayout cameraChangeButton;
    private RelativeLayout cameraFlashButton;
    private RelativeLayout homeButton;

    private ImageView capturePreviewView;

    private ImageView captureButton;
    private RelativeLayout captureShareButton;
    private RelativeLayout captureSaveButton;
    private RelativeLayout bottomAreaLayout;

    private LinearLayout sharePopupLayout;
    private ImageView capturePhotoView;

    LinearLayout eventSharePopupLayout;
    ImageView eventCapturePhotoView;
    TextView eventShareText;

    CameraPreview cameraPreview;
    AlphaMovieView movieView;
    private TextView messageView;
    /**
     * videoFilePath and selfieVideoFilePath come from the intent; currentVideoPath is the one
     * loadVideo opens, starting as videoFilePath and switched to the selfie video by
     * btn_mode_selcar.
     */
    private String videoFilePath;
    private String selfieVideoFilePath;
    private String currentVideoPath;
    /**
     * Last angle reported by the orientation listener, read only by pictureCallback to choose the
     * rotation; it stays 0 until the first event arrives.
     */
    private int deviceOrientation;

    AnimationDrawable selfCameraAnimation;

    String scannedValue;
    String toastMessage1, toastMessage2, eventMessage;
    /**
     * Path of the JPEG written by the latest capture, or null when that write failed; it is copied
     * into shareUrlInfo.path after an upload succeeds.
     */
    String savedPicturePath;

    private OrientationEventListener orientationListener;
    SnsShareManager shareManager;
    /**
     * Filled in by onSubmit after a successful upload and cleared by each new capture; while it is
     * non-null the share buttons skip the upload and reuse its url.
     */
    SnsShareManager.ShareUrlInfo shareUrlInfo;

    /**
     * Tells onSubmit which share request to send once an upload finishes: 1 Facebook, 2 KakaoTalk,
     * 3 Twitter, 4 Instagram, as set by the share buttons.
     */
    int shareType;
    /**
     * Becomes true after the first share response for a capture and false again on the next
     * capture; while it is true showShareResultAlert runs the share task without showing any
     * dialog.
     */
    boolean shareInProgress = false;

    /**
     * Starts in LOGO_SCAN_DONE, and every change to it is followed by updateModeViews so the
     * visible controls match.
     */
    private Mode mode = Mode.LOGO_SCAN_DONE;
    /**
     * Starts from the intent extra; onResume and onPause reapply it to the camera, and a new scan
     * hands it back to the caller.
     */
    private boolean flashEnabled = false;

    /**
     * Carries the timed notice text, the delayed capture and deferred share tasks; the activity is
     * passed in as the message target, so messages arrive in handleMessage.
     */
    WeakRefHandler handler = new WeakRefHandler(this);

    /**
     * Values of Message.what handled in handleMessage: the first three form a timed notice chain,
     * messageCapture starts the camera shot, and messageRunTask carries a Runnable in obj.
     */
    final int messageShowText = 100;
    final int messageShowDefaultText = 101;
    final int messageHideText = 102;
    final int messageCapture = 103;
    final int messageRunTask = 104;

    /**
     * Top-level entries of logoscan_setting.plist keyed by video base name; it is empty when the
     * file can't be read or parsed.
     */
    HashMap<String, Object> logoDataMap;

    /**
     * The composed photo of the latest capture; save, share and upload all read it, and it stays
     * null until the first capture completes.
     */
    Bitmap resultBitmap = null;
    /**
     * Runs when the camera delivers the shot: builds resultBitmap in the device orientation, draws
     * the current movie frame over it, caps the height at 1440, writes the file and switches the
     * screen to the done mode.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
            // The output size comes from the camera's configured picture size; the decoded
            // bitmap's own size is only logged.
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap preview = BitmapFactory.decodeByteArray(data, 0, data.length);
            Utils.Log("take picture, size:" + data.length + ", picture size(" + size.width + "," + size.height + "), bm:" + preview.getWidth() + ", " + preview.getHeight());

            // 기기 방향에 따른 회전 각도 및 가로/세로 교체 여부
            int rotation = 0;
            boolean swapSize = false;

            // Angle ranges: above 300 or below 60 (which also catches -1, the listener's unknown
            // orientation) rotate 90 and swap; 60 to 120 rotate 180; 121 to 239 rotate 270 and
            // swap; 240 to 300 keep 0. For example, angle 30 with a 1920x1080 picture size gives a
            // 1080x1920 target rotated by 90.
            if (deviceOrientation > 300 || deviceOrientation < 60) {
                rotation = 90;
                swapSize = true;
            } else if (deviceOrientation >= 60 && deviceOrientation <= 120) {
                rotation = 180;
            } else if (deviceOrientation > 120 && deviceOrientation < 240) {
                rotation = 270;
                swapSize = true;
            }

            int bmWidth;
            int bmHeight;

            // A 90 or 270 degree turn makes the picture's height the bitmap's width, so the target
            // canvas is allocated with swapped sides.
            if (swapSize) {
                bmWidth = size.height;
                bmHeight = size.width;
            } else {
                bmWidth = size.width;
                bmHeight = size.height;
            }

            // Frees the previous capture's bitmap before a new one is allocated.
            if (resultBitmap != null) {
                resultBitmap.recycle();
                resultBitmap = null;
            }

            // RGB_565 takes 2 bytes per pixel and has no alpha channel; the video's transparency
            // only matters while its frame is drawn onto this canvas.
            resultBitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(resultBitmap);

            Matrix matrix = new Matrix();
            // With the front camera selected the angle is reversed, so 90 becomes 270, and the
            // image is mirrored; it is drawn at the origin with an identity matrix, so it is not
            // scaled.
            Bitmap frameImage = Utils.rotateAndMirror(preview, cameraChangeButton.isSelected() ? 360 - rotation : rotation, cameraChangeButton.isSelected());
            canvas.drawBitmap(frameImage, matrix, null);

            // The movie frame is drawn after the camera frame, so it lies on top, and the
            // destination Rect stretches it over the whole bitmap; it is mirrored with the front
            // camera so it matches the camera frame.
            Bitmap movieFrame = movieView.getBitmap();
            canvas.drawBitmap(Utils.rotateAndMirror(movieFrame, 0, cameraChangeButton.isSelected()), null, new Rect(0, 0, bmWidth, bmHeight), null);

            // Caps the height with integer math: a 1080x1920 result becomes 1440*1080/1920 = 810
            // wide, so 810x1440; a 1920x1080 landscape result is left as it is.
            if (bmHeight > 1440) {
                bmWidth = (1440 * bmWidth) / bmHeight;
                resultBitmap = Bitmap.createScaledBitmap(resultBitmap, bmWidth, 1440, true);
            }

            // Saved under a folder inside the public Pictures directory, which is created on first
            // use.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "CokePLAY";
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();

            // The file name is the current time in milliseconds, so each capture gets a new file.
            String strFileName = path + File.separator + System.currentTimeMillis() + ".jpg";
            // Cleared first, so a failed write leaves no path at all.
            savedPicturePath = null;
            try {
                FileOutputStream fos = new FileOutputStream(strFileName);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strFileName))));

                // Set only when the write succeeds. On an I/O error no earlier capture's path is
                // left to share, and the failure alert shows.
                savedPicturePath = strFileName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Utils.Alert(LogoFilter2Activity.this, getString(R.string.snapshot_save_failed), (DialogInterface.OnClickListener) null);
            } catch (IOException e) {
                e.printStackTrace();
                Utils.Alert(LogoFilter2Activity.this, getString(R.string.snapshot_save_failed), (DialogInterface.OnClickListener) null);
            }

            // Turns the flash off, clears the flash button to match, and stops the preview once
            // the shot is taken.
            Camera.Parameters parameters = camera.getParameters();
            cameraFlashButton.setSelected(false);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();

            // Resetting the share state makes the next share upload this new image and lets its
            // first result dialog show again.
            shareInProgress = false;
            shareUrlInfo = null;
            // Re-enables the button that onClick disabled, stops the overlay video and hides the
            // progress shown when the capture started.
            captureButton.setEnabled(true);
            movieView.stop();
            hideProgress();

            // Puts the composed photo on screen and switches to the done layout, with its share
            // and save buttons.
            capturePreviewView.setImageBitmap(resultBitmap);
            mode = Mode.SELF_CAMERA_DONE;
            updateModeViews();
        }
    };


    /**
     * Reads the plist from the folder that Utils.getFolder gives for "LOGOSCAN" and copies each
     * top-level entry into logoDataMap; the map is created first, so a missing file or parse error
     * leaves it empty and loadVideo keeps its default looping.
     */
    void loadLogoData() {
        logoDataMap = new HashMap<>();
        InputStream stream = null;
        try {
            // logoscan_setting.plist
            stream = new FileInputStream(Utils.getFolder(LogoFilter2Activity.this, "LOGOSCAN") + File.separator + "logoscan_setting.plist");

            PListDict dict = (PListDict) PListParser.parse(stream);
            for (String key : dict.keySet()) {
                logoDataMap.put(key, dict.get(key));
            }

            Utils.Log("get logo data, count : " + logoDataMap.size());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PListException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, on both the success path and the error paths.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: the plist is loaded, the extras are read, then initViews builds the
        // views and starts the video, and only then are the notice chain and orientation listener
        // set up.
        super.onCreate(savedInstanceState);

        // Turns off the opening transition; finish() does the same for the closing one.
        overridePendingTransition(0, 0);
        // Default result when the screen closes through back or btn_back; a new scan replaces it
        // with RESULT_OK and the home button with RESULT_CANCELED.
        setResult(RESULT_FIRST_USER);

        // Must run before initViews(), because loadVideo() there reads logoDataMap.
        loadLogoData();

        // The scanned value is later sent as the reserve field of share, save and enter requests.
        scannedValue = getIntent().getStringExtra("cokehandsup.extra.scanned");
        getIntent().getIntExtra("cokehandsup.extra.point", 0);

        toastMessage1 = getIntent().getStringExtra("cokehandsup.extra.toast_msg1");
        toastMessage2 = getIntent().getStringExtra("cokehandsup.extra.toast_msg2");
        eventMessage = getIntent().getStringExtra("cokehandsup.extra.event_msg");
        videoFilePath = getIntent().getStringExtra("cokehandsup.extra.video_file_path");
        selfieVideoFilePath = getIntent().getStringExtra("cokehandsup.extra.video_file_selfie_path");
        flashEnabled = getIntent().getBooleanExtra("cokehandsup.extra.flash_yn", false);
        // The screen starts with the normal overlay video, not the selfie one.
        currentVideoPath = videoFilePath;

        initViews();

        // Notice timing: toastMessage1 appears after 5 s, handleMessage then shows the default
        // text 5 s later and hides it 3 s after that, so the chain ends about 13 s after creation.
        messageView.setTextSize(18.0f);
        Message msg = handler.obtainMessage();
        msg.what = messageShowText;
        msg.obj = toastMessage1;
        handler.sendMessageDelayed(msg, 5000);

        // The listener only records the latest angle for pictureCallback; it is enabled here and
        // disabled in onDestroy.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
            }
        };
        orientationListener.enable();
    }

    /**
     * Sets currentVideoPath as the movie view's source, then lets the plist entry for that video
     * decide whether it loops.
     */
    void loadVideo() {
        try {
            // Stops any playing video before the new source is set, which is the case when
            // btn_mode_selcar swaps to the selfie video.
            if (movieView.isPlaying()) {
                movieView.stop();
            }

            // The view reads the video through its own copy of the descriptor, so the stream is
            // closed once it is set.
            FileInputStream videoStream = new FileInputStream(currentVideoPath);
            movieView.setVideoFromFile(videoStream.getFD());
            videoStream.close();
            // Looping is the default; only an explicit REPEAT entry below can turn it off.
            movieView.setLooping(true);

            // Key example: "/x/logo_01_X.mp4" becomes "logo_01_X.mp4", then "logo_01_X", then
            // "logo_01". replace drops every "_X" in the name, not only a trailing one, and a name
            // with no dot makes substring throw into the outer catch with looping already on.
            String strOrg = currentVideoPath.substring(currentVideoPath.lastIndexOf("/") + 1);
            String strKey = strOrg.substring(0, strOrg.lastIndexOf(".")).replace("_X", "");

            if (logoDataMap.containsKey(strKey)) {
                PListDict dict = (PListDict) logoDataMap.get(strKey);
                try {
                    // A REPEAT value of false turns looping off; a missing entry or true leaves it
                    // on.
                    if (dict.has("REPEAT")) {
                        boolean isRepeat = dict.getBool("REPEAT");
                        if (!isRepeat) movieView.setLooping(false);
                    }
                } catch (PListException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        // movieView is found and loadVideo runs before the buttons are looked up; updateModeViews
        // at the end needs every view it touches to be assigned already.
        setContentView(R.layout.activity_logo_filter2);

        cameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
        movieView = (AlphaMovieView) findViewById(R.id.movie_view);

        // When a touch on the movie view is released, the camera is asked to autofocus, and the
        // focus result is ignored.
        movieView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    cameraPreview.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        // Needs movieView and logoDataMap, and both are set by this point.
        loadVideo();

        backButton = (RelativeLayout) findViewById(R.id.btn_back);
        titleCameraView = (ImageView) findViewById(R.id.ivTitleCamera);
        titleButtonArea = (LinearLayout) findViewById(R.id.ll_title_button_area);
        selcarModeButton = (RelativeLayout) findViewById(R.id.btn_mode_selcar);
        scanModeButton = (RelativeLayout) findViewById(R.id.btn_mode_scan);
        newScanButton = (RelativeLayout) findViewById(R.id.btn_new_scan);
        scanProductButton = (RelativeLayout) findViewById(R.id.btn_scan_product);
        cameraChangeButton = (RelativeLayout) findViewById(R.id.btn_camera_change);
        cameraFlashButton = (RelativeLayout) findViewById(R.id.btn_camera_flash);
        homeButton = (RelativeLayout) findViewById(R.id.btn_home);

        capturePreviewView = (ImageView) findViewById(R.id.ivCapturePreview);

        // Every one of these clicks is dispatched by id in onClick.
        backButton.setOnClickListener(this);
        selcarModeButton.setOnClickListener(this);
        scanModeButton.setOnClickListener(this);
        newScanButton.setOnClickListener(this);
        scanProductButton.setOnClickListener(this);
        cameraChangeButton.setOnClickListener(this);
        cameraFlashButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        // 공통 SNS 공유 팝업
        sharePopupLayout = (LinearLayout) findViewById(R.id.ll_share_popup);
        capturePhotoView = (ImageView) findViewById(R.id.iv_capture_photo);

        findViewById(R.id.btn_share_popup_close).setOnClickListener(this);
        findViewById(R.id.btn_share_facebook).setOnClickListener(this);
        findViewById(R.id.btn_share_kakaotalk).setOnClickListener(this);
        findViewById(R.id.btn_share_instagram).setOnClickListener(this);
        findViewById(R.id.btn_share_twitter).setOnClickListener(this);

        // 이벤트 SNS 공유 팝업
        eventSharePopupLayout = (LinearLayout) findViewById(R.id.ll_event_share_popup);
        eventCapturePhotoView = (ImageView) findViewById(R.id.iv_event_capture_photo);
        eventShareText = (TextView) findViewById(R.id.tv_event_share);

        findViewById(R.id.btn_event_share_popup_close).setOnClickListener(this);
        findViewById(R.id.btn_event_share_facebook).setOnClickListener(this);
        findViewById(R.id.btn_event_share_kakaotalk).setOnClickListener(this);
        findViewById(R.id.btn_event_share_instagram).setOnClickListener(this);
        findViewById(R.id.btn_event_share_twitter).setOnClickListener(this);

        bottomAreaLayout = (RelativeLayout) findViewById(R.id.rl_bottom_area);
        captureShareButton = (RelativeLayout) findViewById(R.id.btn_capture_share);
        captureSaveButton = (RelativeLayout) findViewById(R.id.btn_capture_save);
        captureShareButton.setOnClickListener(this);
        captureSaveButton.setOnClickListener(this);

        captureButton = (ImageView) findViewById(R.id.btn_capture);
        captureButton.setOnClickListener(this);

        messageView = (TextView) findViewById(R.id.tvMessageView);

        // Here mode is still LOGO_SCAN_DONE, so the first layout shows the selfie entry, new scan,
        // flash and capture controls.
        updateModeViews();

        // The background of btn_self_camera has to be an AnimationDrawable for this cast; the
        // animation runs from creation on.
        selfCameraAnimation = (AnimationDrawable) findViewById(R.id.btn_self_camera).getBackground();
        selfCameraAnimation.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Sizes the preview container to 9:16. On tall screens (height/width of 2 or more, such as
        // 1080x2160) the height becomes width*16/9 = 1920; otherwise the width becomes the
        // container's current height*9/16, so 1920 gives 1080.
        super.onWindowFocusChanged(hasFocus);
        CokeHandsUp app = (CokeHandsUp) getApplication();
        RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.rl_preview);
        ViewGroup.LayoutParams layoutParams = previewLayout.getLayoutParams();

        // Both dimensions come from the application object, and the float cast keeps the fraction,
        // so 2160/1080 gives exactly 2.0.
        float displayRatio = (float) app.mDisplayHeight / (float) app.mDisplayWidth;
        if (displayRatio >= 2) {
            layoutParams.height = (int) (app.mDisplayWidth * 16f / 9f);
        } else {
            layoutParams.width = (int) (previewLayout.getHeight() * 9f / 16f);
        }
        previewLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Shows the text carried in obj, then schedules the default notice 5 s later.
            case messageShowText: {
                String message = (String) msg.obj;
                messageView.setText(message);
                messageView.setTextSize(18.0f);
                messageView.setVisibility(View.VISIBLE);

                handler.sendEmptyMessageDelayed(messageShowDefaultText, 5000);
            }
            break;
            case messageShowDefaultText:
                // Falls back to the built-in notice string when the intent's second message is
                // empty, then hides the text 3 s later.
                messageView.setText((!toastMessage2.isEmpty()) ? toastMessage2 : getString(R.string.filter_logoscan_notice));
                messageView.setTextSize(18.0f);
                messageView.setVisibility(View.VISIBLE);

                handler.sendEmptyMessageDelayed(messageHideText, 3000);
                break;
            case messageHideText:
                messageView.setVisibility(View.GONE);
                break;
            // Arrives 100 ms after the capture press, once the video has been paused; the shutter
            // callback is empty and the image goes to pictureCallback.
            case messageCapture:
                cameraPreview.capture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                }, pictureCallback);
                break;
            // Runs a task that showShareResultAlert posted, on the handler's thread, after the
            // call that posted it has returned.
            case messageRunTask:
                Runnable runnable = (Runnable) msg.obj;
                runnable.run();
                break;
        }
    }

    private void updateModeViews() {
        // Three layouts: scan done shows the selfie entry, new scan, flash and capture; selfie
        // camera swaps the buttons by selfie selection; done hides the camera controls and shows
        // the title image, home, the captured photo and the share/save area. Other modes leave the
        // views unchanged.
        switch (mode) {
            case LOGO_SCAN_DONE:
                titleCameraView.setVisibility(View.GONE);
                titleButtonArea.setVisibility(View.VISIBLE);
                selcarModeButton.setVisibility(View.VISIBLE);
                scanModeButton.setVisibility(View.GONE);
                newScanButton.setVisibility(View.VISIBLE);
                scanProductButton.setVisibility(View.GONE);
                cameraChangeButton.setVisibility(View.GONE);
                cameraFlashButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.GONE);

                capturePreviewView.setVisibility(View.GONE);
                bottomAreaLayout.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
                break;
            case SELF_CAMERA:
                titleCameraView.setVisibility(View.GONE);
                titleButtonArea.setVisibility(View.VISIBLE);
                // Once selfie mode is selected, the way back to scanning and the camera switch are
                // offered instead of the selfie entry and new scan. scanProductButton is not
                // touched in this mode and keeps its last visibility.
                if (selcarModeButton.isSelected()) {
                    scanModeButton.setVisibility(View.VISIBLE);
                    selcarModeButton.setVisibility(View.GONE);
                    newScanButton.setVisibility(View.GONE);
                    cameraChangeButton.setVisibility(View.VISIBLE);
                } else {
                    scanModeButton.setVisibility(View.GONE);
                    selcarModeButton.setVisibility(View.VISIBLE);
                    newScanButton.setVisibility(View.VISIBLE);
                    cameraChangeButton.setVisibility(View.GONE);
                }
                cameraFlashButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.GONE);

                capturePreviewView.setVisibility(View.GONE);
                bottomAreaLayout.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
                break;
            case SELF_CAMERA_DONE:
                titleCameraView.setVisibility(View.VISIBLE);
                titleButtonArea.setVisibility(View.GONE);
                selcarModeButton.setVisibility(View.GONE);
                scanModeButton.setVisibility(View.GONE);
                newScanButton.setVisibility(View.GONE);
                scanProductButton.setVisibility(View.GONE);
                cameraChangeButton.setVisibility(View.GONE);
                cameraFlashButton.setVisibility(View.GONE);
                homeButton.setVisibility(View.VISIBLE);

                capturePreviewView.setVisibility(View.VISIBLE);
                bottomAreaLayout.setVisibility(View.VISIBLE);
                captureButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Reapplies the flash only when it was on; the button shows it as on only if setFlash
        // reports success.
        super.onResume();

        if (flashEnabled) {
            if (cameraPreview.setFlash(true)) cameraFlashButton.setSelected(true);
        }

        // Only a paused movie is restarted, matching onPause, which pauses only a playing one.
        if (movieView.isPaused()) movieView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (flashEnabled) {
            if (cameraPreview.setFlash(false)) cameraFlashButton.setSelected(false);
        }

        if (movieView.isPlaying()) movieView.pause();
    }

    @Override
    protected void onDestroy() {
        // Releases the camera, then drops pending notice and capture messages so none of them runs
        // after the views are gone.
        cameraPreview.releaseCamera();

        handler.removeMessages(messageShowText);
        handler.removeMessages(messageShowDefaultText);
        handler.removeMessages(messageHideText);
        handler.removeMessages(messageCapture);

        orientationListener.disable();

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Suppresses the closing transition, paired with the one turned off in onCreate.
        super.finish();

        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open share popup first, then the event popup; in the done mode it returns
        // to the selfie camera, and only otherwise leaves the screen.
        if (sharePopupLayout.getVisibility() == View.VISIBLE) {
            sharePopupLayout.setVisibility(View.GONE);
        } else if (eventSharePopupLayout.getVisibility() == View.VISIBLE) {
            eventSharePopupLayout.setVisibility(View.GONE);
        } else {
            if (mode == Mode.SELF_CAMERA_DONE) {
                resumeSelfieCapture();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Only acts in the done mode: returns to the selfie layout, restarts the overlay video and
     * passes the front-camera flag held in cameraChangeButton's selected state to setSwitchCamera.
     */
    private void resumeSelfieCapture() {
        if (mode == Mode.SELF_CAMERA_DONE) {
            mode = Mode.SELF_CAMERA;
            updateModeViews();

            movieView.start();
            cameraPreview.setSwitchCamera(LogoFilter2Activity.this, cameraChangeButton.isSelected());
        }
    }

    @Override
    public void onClick(View view) {
        // All button clicks arrive here and are dispatched by view id.
        switch (view.getId()) {
            case R.id.btn_back:
                // In the done mode the back button returns to the camera instead of closing the
                // screen.
                if (mode == Mode.SELF_CAMERA_DONE) {
                    resumeSelfieCapture();
                } else {
                    finish();
                }
                break;
            // 로고스캔 화면으로 이동 (다시 촬영)
            case R.id.btn_mode_scan:
            // Both ways back to scanning close the screen with RESULT_OK and hand the current
            // flash state back to the caller.
            case R.id.btn_new_scan: {
                Intent intent = new Intent();
                intent.putExtra("cokehandsup.extra.flash_yn", flashEnabled);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            // 셀카 모드로 전환
            case R.id.btn_mode_selcar: {
                // Switches to the front camera and the selfie video, marking both buttons
                // selected; the selected state is what updateModeViews, pictureCallback and
                // resumeSelfieCapture read later.
                cameraPreview.setSwitchCamera(LogoFilter2Activity.this, true);
                currentVideoPath = selfieVideoFilePath;
                cameraChangeButton.setSelected(true);
                selcarModeButton.setSelected(true);
                mode = Mode.SELF_CAMERA;

                // Runs after mode and the selected flags are set, so the selfie branch shows the
                // scan-mode and camera-change buttons.
                updateModeViews();

                loadVideo();
            }
            break;
            case R.id.btn_home:
                // Home closes the screen with RESULT_CANCELED, unlike back and new scan.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_camera_change: {
                // A returned camera id of 1 is treated as the front camera, which turns on
                // mirroring in pictureCallback.
                int cameraId = cameraPreview.setToggleCamera(this);
                cameraChangeButton.setSelected(1 == cameraId);
            }
            break;
            case R.id.btn_camera_flash: {
                // The requested state is the opposite of the button's current selection;
                // flashEnabled takes it at once, while the button follows only when setFlash
                // succeeds.
                flashEnabled = !view.isSelected();
                if (cameraPreview.setFlash(flashEnabled)) view.setSelected(flashEnabled);
            }
            break;
            case R.id.btn_capture: {
                // The button stays disabled until pictureCallback re-enables it, so a second shot
                // can't start while one is pending.
                captureButton.setEnabled(false);

                showProgress();
                // Pausing first keeps the overlay on the frame shown at the press, and that frame
                // is the one pictureCallback draws from movieView.
                movieView.pause();

                handler.sendEmptyMessageDelayed(messageCapture, 100);
            }
            break;
            case R.id.btn_capture_share: {
                // Puts the photo into the popup that will open: the plain share popup when there
                // is no event message, otherwise the event popup with the message as its text.
                if (resultBitmap != null) {
                    if (eventMessage.isEmpty()) {
                        capturePhotoView.setImageBitmap(resultBitmap);
                    } else {
                        eventCapturePhotoView.setImageBitmap(resultBitmap);
                    }
                }

                if (eventMessage.isEmpty()) {
                    sharePopupLayout.setVisibility(View.VISIBLE);
                } else {
                    eventShareText.setText(eventMessage);
                    eventSharePopupLayout.setVisibility(View.VISIBLE);
                }

                // A new SnsShareManager is created each time the popup opens, before any share
                // response can need it.
                initShareManager();
            }
            break;
            // Writes another copy of the current capture. The success alert is shown only when the
            // write completes, the failure alert on an I/O error.
            case R.id.btn_capture_save: {
                Utils.setAnalyticsEvent(this, "logoscan_filter_save", null);

                // Without a capture yet there is nothing to write, so the failure alert shows.
                if (resultBitmap != null) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "CokePLAY";
                    File dir = new File(path);
                    if (!dir.exists()) dir.mkdirs();

                    String strFileName = path + File.separator + System.currentTimeMillis() + ".jpg";
                    try {
                        FileOutputStream fos = new FileOutputStream(strFileName);
                        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strFileName))));
                        Utils.Alert(this, getString(R.string.snapshot_save_success), (DialogInterface.OnClickListener) null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Utils.Alert(this, getString(R.string.snapshot_save_failed), (DialogInterface.OnClickListener) null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.Alert(this, getString(R.string.snapshot_save_failed), (DialogInterface.OnClickListener) null);
                    }
                } else {
                    Utils.Alert(this, getString(R.string.snapshot_save_failed), (DialogInterface.OnClickListener) null);
                }
            }
            break;
            // region 공유하기 팝업 관련 처리
            case R.id.btn_share_popup_close:
                sharePopupLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_share_facebook:
                // Share flow used by the social buttons: a missing app opens its store page;
                // otherwise shareType is recorded and, if nothing is uploaded yet, the image is
                // uploaded and onSubmit sends the share request, else the request is sent directly
                // with the stored url.
                Utils.setAnalyticsEvent(this, "share_fb_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.facebook.katana")) {
                    Utils.showMarket(this, "com.facebook.katana");
                } else {
                    shareType = 1;
                    if (shareUrlInfo == null) {
                        uploadCapturedImage();
                    } else {
                        Client.ReqShareSnsFB request = new Client.ReqShareSnsFB();
                        request.volunteer = "N";
                        request.imgUrl = shareUrlInfo.url;
                        request.reserve = scannedValue;
                        startSubmit(request);
                    }
                }
                break;
            case R.id.btn_share_kakaotalk:
                Utils.setAnalyticsEvent(this, "share_kakao_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.kakao.talk")) {
                    Utils.showMarket(this, "com.kakao.talk");
                } else {
                    shareType = 2;
                    if (shareUrlInfo == null) {
                        uploadCapturedImage();
                    } else {
                        Client.ReqShareSnsKakao request = new Client.ReqShareSnsKakao();
                        request.volunteer = "N";
                        request.imgUrl = shareUrlInfo.url;
                        request.reserve = scannedValue;
                        startSubmit(request);
                    }
                }
                break;
            case R.id.btn_share_twitter:
                Utils.setAnalyticsEvent(this, "share_twitter_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.twitter.android")) {
                    Utils.showMarket(this, "com.twitter.android");
                } else {
                    shareType = 3;
                    if (shareUrlInfo == null) {
                        uploadCapturedImage();
                    } else {
                        Client.ReqShareSnsTwitter request = new Client.ReqShareSnsTwitter();
                        request.imgUrl = shareUrlInfo.url;
                        // A filterIdx of -1 goes with every Twitter share request on this screen.
                        request.filterIdx = -1;
                        startSubmit(request);
                    }
                }
                break;
            case R.id.btn_share_instagram:
                Utils.setAnalyticsEvent(this, "share_insta_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.instagram.android")) {
                    Utils.showMarket(this, "com.instagram.android");
                } else {
                    // Without an event message, Instagram sharing writes the image and opens the
                    // system chooser directly with no server call; with one, the server flow runs
                    // and its result ends in the same shareImageViaIntent.
                    if (eventMessage.isEmpty()) {
                        shareImageViaIntent();
                    } else {
                        shareType = 4;
                        if (shareUrlInfo == null) {
                            uploadCapturedImage();
                        } else {
                            Client.ReqShareSnsInsta request = new Client.ReqShareSnsInsta();
                            request.imgUrl = shareUrlInfo.url;
                            request.reserve = scannedValue;
                            startSubmit(request);
                        }
                    }
                }
                break;
            case R.id.btn_event_share_popup_close:
                eventSharePopupLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_event_share_facebook:
                // The event popup buttons repeat the general popup's flows, with the same
                // shareType values and requests.
                Utils.setAnalyticsEvent(this, "share_fb_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.facebook.katana")) {
                    Utils.showMarket(this, "com.facebook.katana");
                } else {
                    shareType = 1;
                    if (shareUrlInfo == null) {
                        uploadCapturedImage();
                    } else {
                        Client.ReqShareSnsFB request = new Client.ReqShareSnsFB();
                        request.volunteer = "N";
                        request.imgUrl = shareUrlInfo.url;
                        request.reserve = scannedValue;
                        startSubmit(request);
                    }
                }
                break;
            case R.id.btn_event_share_kakaotalk:
                Utils.setAnalyticsEvent(this, "share_kakao_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.kakao.talk")) {
                    Utils.showMarket(this, "com.kakao.talk");
                } else {
                    shareType = 2;
                    if (shareUrlInfo == null) {
                        uploadCapturedImage();
                    } else {
                        Client.ReqShareSnsKakao request = new Client.ReqShareSnsKakao();
                        request.volunteer = "N";
                        request.imgUrl = shareUrlInfo.url;
                        request.reserve = scannedValue;
                        startSubmit(request);
                    }
                }
                break;
            case R.id.btn_event_share_twitter:
                Utils.setAnalyticsEvent(this, "share_twitter_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.twitter.android")) {
                    Utils.showMarket(this, "com.twitter.android");
                } else {
                    shareType = 3;
                    if (shareUrlInfo == null) {
                        uploadCapturedImage();
                    } else {
                        Client.ReqShareSnsTwitter request = new Client.ReqShareSnsTwitter();
                        request.imgUrl = shareUrlInfo.url;
                        request.filterIdx = -1;
                        startSubmit(request);
                    }
                }
                break;
            case R.id.btn_event_share_instagram:
                Utils.setAnalyticsEvent(this, "share_insta_logoscan", null);
                if (!Utils.isInstalledAppByPkgname(this, "com.instagram.android")) {
                    Utils.showMarket(this, "com.instagram.android");
                } else {
                    if (eventMessage.isEmpty()) {
                        shareImageViaIntent();
                    } else {
                        shareType = 4;
                        if (shareUrlInfo == null) {
                            uploadCapturedImage();
                        } else {
                            Client.ReqShareSnsInsta request = new Client.ReqShareSnsInsta();
                            request.imgUrl = shareUrlInfo.url;
                            request.reserve = scannedValue;
                            startSubmit(request);
                        }
                    }
                }
                // endregion
                break;
        }
    }

    /**
     * Writes resultBitmap as a JPEG into its own Pictures folder and opens the system share
     * chooser for it; resultBitmap must already be set.
     */
    void shareImageViaIntent() {
        Utils.setAnalyticsEvent(this, "share_insta_logoscan_filter", null);

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "LOGOSCAN_FILTER";
        File dir = new File(path);
        // The .nomedia entry is made only when the folder is first created.
        if (!dir.exists()) {
            dir.mkdirs();
            new File(path + "/.nomedia").mkdir();
        }

        String strFileName = path + File.separator + System.currentTimeMillis() + ".jpg";
        try {
            FileOutputStream fos = new FileOutputStream(strFileName);
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strFileName))));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            File file = new File(strFileName);

            Uri contentUri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                contentUri = Uri.fromFile(file);
            } else {
                contentUri = FileProvider.getUriForFile(this, "kr.co.drareno.cokehandsup.provider", file);
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share to"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void initShareManager() {
        // Replaced on every popup open; the share tasks run from onSubmit use whichever instance
        // is current.
        shareManager = new SnsShareManager(this);
        Utils.setAnalyticsEvent(this, "activity_logo_filter_capture", null);
    }

    void showUploadingIndicator() {
        findViewById(R.id.ll_uploading).setVisibility(View.VISIBLE);
    }

    void hideUploadingIndicator() {
        findViewById(R.id.ll_uploading).setVisibility(View.GONE);
    }

    /**
     * Compresses resultBitmap at quality 100 into memory and submits it; the uploading indicator
     * stays until onSubmit receives the response to this request.
     */
    void uploadCapturedImage() {
        showUploadingIndicator();

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, boas);

        Client.ReqFileUpload request = new Client.ReqFileUpload();
        request.fileData = boas.toByteArray();

        startSubmit(request);
    }

    /**
     * Shows the server's share result dialog, if any, and makes sure the share task runs either
     * way.
     */
    void showShareResultAlert(String message, int type, final String confirmMsg, final String cancelMsg, final Runnable task) {
        // With no message, or after this capture's first share, the task runs at once and no
        // dialog is shown.
        if (message == null || message.isEmpty() || shareInProgress) {
            if (task != null) task.run();
            return;
        }

        // The task is posted rather than run, so it executes after this method returns and
        // whatever the user answers; the dialogs only add event-entry or image-save offers.
        handler.sendMessage(handler.obtainMessage(messageRunTask, task));
        // Type 1: an alert whose dismissal offers event entry when confirmMsg is given; accepting
        // sends ReqEnterItem, declining shows cancelMsg.
        if (type == 1) {
            Utils.Alert(LogoFilter2Activity.this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (confirmMsg == null || confirmMsg.isEmpty()) return;

                    Utils.Confirm(LogoFilter2Activity.this, confirmMsg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Client.ReqEnterItem request = new Client.ReqEnterItem();
                                    request.eventId = "LOGOSCAN";
                                    request.enterType = "ENTER";
                                    request.reserve = scannedValue;

                                    startSubmit(request);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.Alert(LogoFilter2Activity.this, cancelMsg, (DialogInterface.OnClickListener) null);
                                }
                            });
                }
            });
        } else if (type == 2) {
            // Type 2: offers to save the shared image on the server using shareUrlInfo.url, which
            // every share path sets through the upload before a share request is sent. Other types
            // show nothing beyond running the task.
            Utils.Confirm(LogoFilter2Activity.this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Client.ReqSaveShareImg request = new Client.ReqSaveShareImg();
                    request.imgUrl = shareUrlInfo.url;
                    request.reserve = scannedValue;
                    startSubmit(request);
                }
            }, (DialogInterface.OnClickListener) null);
        }
    }

    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res) {
        super.onSubmit(req, res);

        boolean isFileUpload = (req instanceof Client.ReqFileUpload);
        // The indicator is hidden for any upload response, successful or not.
        if (isFileUpload) hideUploadingIndicator();

        if (res.err == 1) {
            if (isFileUpload) {
                Client.ResFileUpload response = (Client.ResFileUpload) res;
                // Keeps the upload result so later share buttons skip the upload; path is this
                // capture's saved file, or null if the write failed.
                shareUrlInfo = new SnsShareManager.ShareUrlInfo();
                shareUrlInfo.url = response.url;
                shareUrlInfo.path = savedPicturePath;
                shareUrlInfo.imgWidth = response.imgWidth;
                shareUrlInfo.imgHeight = response.imgHeight;

                // Continues the share the user started, chosen by the shareType recorded at the
                // button press.
                if (shareType == 1) {
                    // 페이스북 API 호출
                    Client.ReqShareSnsFB request = new Client.ReqShareSnsFB();
                    request.volunteer = "N";
                    request.imgUrl = response.url;
                    request.reserve = scannedValue;
                    startSubmit(request);
                } else if (shareType == 2) {
                    // 카카오톡 API 호출
                    Client.ReqShareSnsKakao request = new Client.ReqShareSnsKakao();
                    request.volunteer = "N";
                    request.imgUrl = response.url;
                    request.reserve = scannedValue;
                    startSubmit(request);
                } else if (shareType == 4) {
                    Client.ReqShareSnsInsta request = new Client.ReqShareSnsInsta();
                    request.imgUrl = response.url;
                    request.reserve = scannedValue;
                    startSubmit(request);
                } else if (shareType == 3) {
                    Client.ReqShareSnsTwitter request = new Client.ReqShareSnsTwitter();
                    request.imgUrl = response.url;
                    request.filterIdx = -1;
                    // On this path the Twitter request also carries the scanned value as reserve.
                    request.reserve = scannedValue;
                    startSubmit(request);
                }
            } else if (req instanceof Client.ReqShareSnsFB) {
                final Client.ResShareSnsFB response = (Client.ResShareSnsFB) res;
                Utils.setAnalyticsEvent(this, "share_fb_logo_filter", null);

                showShareResultAlert(response.alertMsg, response.alertType, response.enterMsg, response.enterCancelMsg, new Runnable() {
                    @Override
                    public void run() {
                        shareManager.shareFacebookWithJson(response.jsonData);
                    }
                });

                // Set after the dialog call, so the first response of a capture can show its
                // dialog and later ones skip straight to the share.
                shareInProgress = true;
            } else if (req instanceof Client.ReqShareSnsKakao) {
                final Client.ResShareSnsKakao response = (Client.ResShareSnsKakao) res;
                Utils.setAnalyticsEvent(this, "share_kakao_logo_filter", null);

                showShareResultAlert(response.alertMsg, response.alertType, response.enterMsg, response.enterCancelMsg, new Runnable() {
                    @Override
                    public void run() {
                        shareManager.shareKakaoWithJson(response.jsonData);
                    }
                });

                shareInProgress = true;
            } else if (req instanceof Client.ReqShareSnsInsta) {
                final Client.ResShareSnsInsta response = (Client.ResShareSnsInsta) res;

                showShareResultAlert(response.alertMsg, response.alertType, response.enterMsg, response.enterCancelMsg, new Runnable() {
                    @Override
                    public void run() {
                        shareImageViaIntent();
                    }
                });

                shareInProgress = true;
            } else if (req instanceof Client.ReqShareSnsTwitter) {
                final Client.ResShareSnsTwitter response = (Client.ResShareSnsTwitter) res;
                Utils.setAnalyticsEvent(this, "share_twitter_logo_filter", null);

                showShareResultAlert(response.alertMsg, response.alertType, response.enterMsg, response.enterCancelMsg, new Runnable() {
                    @Override
                    public void run() {
                        shareManager.shareTwitterWithJson(response.jsonData, shareUrlInfo);
                    }
                });

                shareInProgress = true;
            } else if (req instanceof Client.ReqSaveShareImg) {
                final Client.ResSaveShareImg response = (Client.ResSaveShareImg) res;
                // Shows the server's message first; when that alert closes and enterMsg is given,
                // it offers event entry the same way as a type 1 share result.
                Utils.Alert(LogoFilter2Activity.this, res.errMsg, new Runnable() {
                    @Override
                    public void run() {
                        if (response.enterMsg == null || response.enterMsg.isEmpty()) return;

                        Utils.Confirm(LogoFilter2Activity.this, response.enterMsg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Client.ReqEnterItem request = new Client.ReqEnterItem();
                                        request.eventId = "LOGOSCAN";
                                        request.enterType = "ENTER";
                                        request.reserve = scannedValue;

                                        startSubmit(request);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.Alert(LogoFilter2Activity.this, response.enterCancelMsg, (DialogInterface.OnClickListener) null);
                                    }
                                });
                    }
                });
            } else if (req instanceof Client.ReqEnterItem) {
                // Shows the server's reply to the event entry.
                Utils.Alert(this, res.errMsg, (DialogInterface.OnClickListener) null);
            }
        } else if (res.err == 0) {
            // An empty message with err 0 shows nothing.
            if (!res.errMsg.isEmpty()) {
                Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        } else if (res.err != 200) {
            Utils.Alert(LogoFilter2Activity.this,
                    getString(R.string.server_error),
                    (DialogInterface.OnClickListener) null);
        }
    }
}
