/*
 * Runs a camera screen that plays one of four bundled video clips over a Vuforia camera feed,
 * captures a combined photo, then shares it and awards points. Once camera and storage permissions
 * are held, startArSession begins initialization, and the onInitARDone callback builds the GL view
 * and renderer, starts the camera and begins playback. A capture combines the camera frame copied
 * in onVuforiaUpdate, a video frame from the renderer and the overlay view's cache; SaveImageTask
 * merges them and writes a JPEG. A good save switches to the share screen and sends a count
 * request, and onSubmit handles that reply and each later upload, share and point reply by sending
 * the next request.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.base.CokeHandsUp;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.SnsShareManager;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.customview.RotateImageButton;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationControl;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationException;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationSession;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.ApplicationGLView;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.LoadingDialogHandler;
import kr.co.drareno.lib.AbClient;

/**
 * Acts as the ApplicationControl for its ApplicationSession, which calls back onInitARDone,
 * onVuforiaUpdate and the tracker hooks; the activity also handles clicks on its own buttons.
 */
public class VideoFilterActivity extends BaseActivity
    implements android.view.View.OnClickListener, ApplicationControl {

    /**
     * Number of video targets the renderer is built for; the single player sits at index 0 in
     * every renderer call.
     */
    public static final int NUM_TARGETS = 1;

    /**
     * Request codes passed to the permission requests and matched in onRequestPermissionsResult;
     * they must differ so the two replies can be told apart.
     */
    final int cameraRequestCode = 1000;
    final int storageRequestCode = 1001;

    RotateImageButton backButton;
    RotateImageButton captureButton;
    RotateImageButton flashButton;
    FrameLayout cameraPreviewLayout;
    private ApplicationGLView glView;
    RotateImageButton repeatButton;

    RotateImageButton switchCameraButton;
    private VideoPlaybackRenderer renderer;
    LoadingDialogHandler loadingHandler;
    /**
     * Per-filter tables indexed by filterIndex: repeatPositions gives the start position for a
     * replay, videoDurations goes to the renderer with it, and videoPaths names the clip to load.
     * Each holds four entries, so filterIndex must be 0 to 3.
     */
    final int repeatPositions[];
    private String videoPaths[];
    final int videoDurations[];
    /**
     * Set by the capture button and cleared by the next onVuforiaUpdate or by
     * SaveImageTask.onPreExecute, so at most one camera frame is copied per request.
     */
    boolean snapshotRequested;
    /**
     * Holds the camera frame copied in onVuforiaUpdate; SaveImageTask draws it as the bottom
     * layer, and onPostExecute clears it after each save attempt.
     */
    Bitmap filterBitmap;
    /**
     * Drawing cache of the snapshot_view overlay, taken at capture time and drawn as the top layer
     * of the merged image.
     */
    Bitmap snapshotBitmap;
    int filterIndex;
    boolean repeatEnabled;
    /**
     * Path of the last JPEG written by SaveImageTask; uploadImage sends this file, and the upload
     * reply copies it into shareUrlInfo.
     */
    String savedImagePath;
    VideoPlayerHelper videoHelper;
    /**
     * Player position and playing state saved in onPause and handed back to renderer.requestLoad
     * in onResume; they start as 0 and false.
     */
    int savedPosition;
    boolean wasPlaying;
    ApplicationSession arSession;
    AlertDialog alertDialog;
    /**
     * 1 selects the back camera and 2 the front; passed to startAR, and checked in SaveImageTask
     * to mirror front camera frames.
     */
    int cameraMode;
    final int pointMessageCode = 100;
    int todayCount;
    /**
     * 1 for Facebook, 3 for Twitter; onSubmit sends any value other than 1 to the Twitter branch.
     */
    int shareTarget;
    SnsShareManager snsShareManager;
    SnsShareManager.ShareUrlInfo shareUrlInfo;
    /**
     * Set when the renderer reports the clip ended; lets the repeat button restart a finished clip
     * at once.
     */
    boolean playbackEnded;
    /**
     * Set once a share reply has been handed to SnsShareManager; after that, back from the share
     * screen closes the activity instead of returning to the camera.
     */
    boolean shareCompleted;

    /**
     * Runs before onCreate, so the loading handler is bound to the activity before any view
     * exists; its container view is attached later in showLoadingIndicator.
     */
    public VideoFilterActivity() {
        loadingHandler = new LoadingDialogHandler(this);
        cameraMode = 1;
        repeatEnabled = false;
        playbackEnded = false;
        shareCompleted = false;
        videoPaths = new String[] {
            "Summer/scene1.mp4",
            "Summer/scene2.mp4",
            "Summer/scene3.mp4",
            "Summer/scene4.mp4"
        };
        repeatPositions = new int[] {
            0, 0, 0, 0
        };
        videoDurations = new int[] {
            5000, 8000, 6000, 5000
        };
    }

    void showLoadingIndicator() {
        // The indicator view is attached to the handler before the show message is sent, so the
        // handler has a view to display.
        cameraPreviewLayout = (FrameLayout)findViewById(R.id.camera_preview);
        loadingHandler.mLoadingDialogContainer = findViewById(R.id.loading_indicator);
        // 1 shows the loading indicator
        loadingHandler.sendEmptyMessage(1);
    }

    /**
     * Makes a new session and player on every call; initAR reports its result to onInitARDone,
     * which builds the renderer around videoHelper. Called from onCreate or a permission result,
     * and again after a camera switch or a return from the share screen.
     */
    void startArSession() {
        arSession = new ApplicationSession(this);
        showLoadingIndicator();
        arSession.initAR(this, Configuration.ORIENTATION_UNDEFINED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        videoHelper = new VideoPlayerHelper();
        videoHelper.init();
        videoHelper.setActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();
        bundle.putString("item_name", "VideoFilter");
        Utils.setAnalyticsEvent(this, "activity_summer_cam", bundle);

        Intent intent = getIntent();
        // A missing today count defaults to 3, above the limit of 2 checked in
        // showDailyPointLimit, so no point is requested. A missing filter index gives -1 and
        // closes the screen before any view is set.
        todayCount = intent.getIntExtra("cokehandsup.extra.today_cnt", 3);
        filterIndex = intent.getIntExtra("cokehandsup.extra.filter_idx", -1);
        if (filterIndex == -1) {
            Utils.Log("VideoFilterActivity, onCreate, wrong filterIdx");
            finish();
            return;
        }
        setContentView(R.layout.activity_video_filter);

        cameraPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        switchCameraButton = (RotateImageButton)findViewById(R.id.btn_sw_camera);
        flashButton = (RotateImageButton)findViewById(R.id.btn_flash);
        backButton = (RotateImageButton) findViewById(R.id.btn_back);
        captureButton = (RotateImageButton) findViewById(R.id.btn_capture);
        repeatButton = (RotateImageButton) findViewById(R.id.btn_repeat);

        switchCameraButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        findViewById(R.id.btn_facebook_share).setOnClickListener(this);
        findViewById(R.id.btn_twitter_share).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        repeatButton.setSelected(repeatEnabled);

        // Permissions are asked for one at a time, camera first and then storage;
        // onRequestPermissionsResult continues the chain, and the session starts only when both
        // are held.
        if (!Utils.checkCameraPermission(this))
            Utils.requestCameraPermission(this, cameraRequestCode);
        else if (!Utils.checkWriteExternalStorage(this))
            Utils.requestWriteExternalStorage(this, storageRequestCode);
        else
            startArSession();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Log.d("VideoFilterActivity", "onConfigurationChanged");
        super.onConfigurationChanged(config);

        arSession.onConfigurationChanged();
    }

    /**
     * Restores the player where onPause left it: renderer.requestLoad reloads the current filter's
     * clip at savedPosition and resumes playback only if it was playing. Does nothing until
     * startArSession has made the session, for example while permissions are still pending.
     */
    protected void onResume()
    {
        super.onResume();

        if (arSession != null) {
            try {
                arSession.resumeAR();
            } catch (ApplicationException e) {
                Log.e("VideoFilterActivity", e.getString());
            }

            if (glView != null) {
                glView.setVisibility(View.VISIBLE);
                glView.onResume();
            }

            if (renderer != null) {
                renderer.requestLoad(0, videoPaths[filterIndex], savedPosition, wasPlaying);
            }
        }
    }

    protected void onPause()
    {
        super.onPause();

        if (arSession != null) {
            if (glView != null) {
                glView.setVisibility(View.INVISIBLE);
                glView.onPause();
            }

            // Position and state are read before unload, because unloading the player drops them;
            // onResume reloads the clip from these values.
            if (videoHelper.isPlayableOnTexture()) {
                savedPosition = videoHelper.getCurrentPosition();
                wasPlaying = videoHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING;
            }

            if (videoHelper != null) {
                videoHelper.unload();
            }

            try {
                arSession.pauseAR();
            } catch (ApplicationException e) {
                Log.e("VideoFilterActivity", e.getString());
            }
        }
    }

    /**
     * Deinitializes the player and stops the session; used on destroy and after a capture is
     * saved, when the share screen replaces the camera.
     */
    void stopArSession() {
        if (arSession != null) {
            if (videoHelper != null) {
                videoHelper.deinit();
            }

            try {
                arSession.stopAR();
            } catch (ApplicationException e) {
                Log.e("VideoFilterActivity", e.getString());
            }
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Skips cleanup when no session was ever created, for instance when a permission was
        // refused.
        stopArSession();
        System.gc();
    }

    /**
     * Shown when either permission is refused; the screen cannot work without both, so the alert's
     * OK closes it.
     */
    void showPermissionFailure() {
        Utils.Alert(this, getString(R.string.perm_fail_camera_or_storage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case cameraRequestCode:
                // Each request code asks for a single permission, so only the first result is
                // checked. An interrupted request delivers none and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!Utils.checkWriteExternalStorage(this))
                        Utils.requestWriteExternalStorage(this, storageRequestCode);
                    else
                        startArSession();
                } else
                    showPermissionFailure();
                break;
            case storageRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startArSession();
                } else
                    showPermissionFailure();
                break;
        }
    }

    void showUploading() {
        findViewById(R.id.ll_uploading).setVisibility(View.VISIBLE);
    }

    void hideUploading() {
        findViewById(R.id.ll_uploading).setVisibility(View.GONE);
    }

    /**
     * Shows the progress view and uploads the saved JPEG; onSubmit hides the view when the
     * ReqFileUpload reply arrives and then sends the share request for shareTarget.
     */
    void uploadImage() {
        showUploading();
        Client.ReqFileUpload reqFileUpload = new Client.ReqFileUpload();
        reqFileUpload.file = new File(savedImagePath);
        startSubmit(reqFileUpload);
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Toggles between back (1) and front (2) camera. The mode takes effect only when
            // startAR(cameraMode) runs again. That is why the GL view, renderer, player and
            // session are all torn down and rebuilt through startArSession.
            case R.id.btn_sw_camera:
                // Toggle between back (1) and front (2) camera; the front camera has no torch
                if (cameraMode == 1) {
                    cameraMode = 2;
                    CameraDevice.getInstance().setFlashTorchMode(false);
                    flashButton.setVisibility(View.GONE);
                } else {
                    cameraMode = 1;
                    flashButton.setVisibility(View.VISIBLE);
                }

                try {
                    if (videoHelper != null) {
                        videoHelper.deinit();
                    }
                    cameraPreviewLayout.removeView(glView);
                    renderer = null;
                    glView = null;
                    arSession.stopAR();

                    startArSession();
                } catch (ApplicationException e) {
                    Log.e("VideoFilterActivity", e.getString());
                    e.printStackTrace();
                }
                break;
            // Torch state follows the button's selected state; the button is hidden while the
            // front camera is in use.
            case R.id.btn_flash:
                boolean selected = !view.isSelected();
                view.setSelected(selected);
                CameraDevice.getInstance().setFlashTorchMode(selected);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_capture:
                // A capture needs three layers. The flag makes the next onVuforiaUpdate copy the
                // camera frame into filterBitmap. snapshotBitmap is the overlay view's drawing
                // cache. renderer.snapshot() delivers the video frame to onSnapshot. Until
                // onInitARDone has made the renderer, there is nothing to capture.
                if (renderer == null)
                    break;
                snapshotRequested = true;
                FrameLayout flSnapshot = (FrameLayout) findViewById(R.id.snapshot_view);
                flSnapshot.buildDrawingCache();
                snapshotBitmap = flSnapshot.getDrawingCache();
                renderer.snapshot();
                break;
            case R.id.btn_repeat:
                // Turning repeat on after the clip has ended restarts it at once from the filter's
                // repeat position; otherwise onPlaybackEnd replays it when the clip finishes.
                // Turning repeat off leaves playbackEnded as it was.
                repeatEnabled = !repeatButton.isSelected();
                repeatButton.setSelected(repeatEnabled);
                if (repeatEnabled) {
                    if (playbackEnded)
                        videoHelper.play(true, repeatPositions[filterIndex]);
                    playbackEnded = false;
                }
                break;
            // Each share button opens the store page if the app is missing; otherwise it records
            // the target and uploads the image first, because the share requests need the uploaded
            // image's URL.
            case R.id.btn_facebook_share:
                if (!Utils.isInstalledAppByPkgname(this, "com.facebook.katana")) {
                    Utils.showMarket(this, "com.facebook.katana");
                    return;
                }
                shareTarget = 1;
                uploadImage();
                break;
            case R.id.btn_twitter_share:
                if (!Utils.isInstalledAppByPkgname(this, "com.twitter.android")) {
                    Utils.showMarket(this, "com.twitter.android");
                    return;
                }
                shareTarget = 3;
                uploadImage();
                break;
            case R.id.iv_back:
                if (shareCompleted)
                    finish();
                else
                    returnToFilter();
                break;
        }
    }

    /**
     * Leaves the share screen and rebuilds the camera view the same way a camera switch does:
     * player, GL view and renderer are dropped, and startArSession starts a fresh session in the
     * current cameraMode.
     */
    void returnToFilter() {
        findViewById(R.id.rl_filter).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_share_back).setVisibility(View.GONE);

        try {
            if (videoHelper != null) {
                videoHelper.deinit();
            }
            cameraPreviewLayout.removeView(glView);
            renderer = null;
            glView = null;
            arSession.stopAR();

            startArSession();
        } catch (ApplicationException e) {
            Log.e("VideoFilterActivity", e.getString());
            e.printStackTrace();
        }
    }

    /**
     * On the share screen this matches the iv_back button. On the camera screen it is a plain back.
     */
    public void onBackPressed() {
        if (findViewById(R.id.ll_share_back).getVisibility() == View.VISIBLE) {
            if (shareCompleted)
                super.onBackPressed();
            else
                returnToFilter();
        } else
            super.onBackPressed();
    }

    /**
     * Dismisses any earlier dialog so only one shows at a time. The dialog cannot be cancelled, so
     * OK is the only way out, and it closes the activity. The work is posted to the UI thread, so
     * callers may be on any thread.
     */
    public void showInitializationErrorMessage(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (alertDialog != null)
                    alertDialog.dismiss();

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VideoFilterActivity.this);
                builder.setMessage(message)
                        .setTitle(getString(R.string.INIT_ERROR))
                        .setCancelable(false)
                        .setIcon(0)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        finish();
                                    }
                                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * None of the six tracker hooks does any work, and each reports success, so the session's
     * tracker steps never fail here.
     */
    @Override
    public boolean doInitTrackers() {
        return true;
    }

    @Override
    public boolean doLoadTrackersData() {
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
    public boolean doUnloadTrackersData() {
        return true;
    }

    @Override
    public boolean doDeinitTrackers() {
        return true;
    }

    /**
     * Builds a new GL view and renderer on each session start. The renderer gets the repeat
     * tables, a fixed 4x4 float array for setVideoPosition and a completion listener, then the
     * player at index 0 and the current filter's clip, loaded at position 0 without playing.
     */
    void initRenderer() {
        glView = new ApplicationGLView(this);
        glView.init(true, 16, 0);

        renderer = new VideoPlaybackRenderer(arSession, NUM_TARGETS);
        renderer.setRepeatPos(repeatPositions, videoDurations);
        renderer.setVideoPosition(
                new float[] {
                        1f, 0f, 0f, 0f,
                        0f, -1f, 0f, 0f,
                        0f, 0f, 0f, 0f,
                        0f, 0f, 225f, 1f
                }
        );

        renderer.setOnCompletionListener(new VideoPlaybackRenderer.OnCompletionListener() {
            @Override
            public void onPlaybackEnd() {
                // Records the end of the clip; with repeat on, the clip replays from the filter's
                // repeat position, otherwise it stays ended until the repeat button restarts it.
                playbackEnded = true;
                if (repeatEnabled)
                    videoHelper.play(true, repeatPositions[filterIndex]);
            }

            @Override
            public boolean onCompletion(int position) {
                return true;
            }
        });

        renderer.setVideoPlayerHelper(0, videoHelper);
        renderer.requestLoad(0, videoPaths[filterIndex], 0, false);
        glView.setRenderer(renderer);
        renderer.targetPositiveDimensions[0].setData(new float[] { 0f, 0f, 0f });
        renderer.videoPlaybackTextureID[0] = -1;
    }

    /**
     * Called by the session when initAR finishes. On error it shows the message, and OK closes the
     * screen. On success the steps run in order: build the renderer, give it screen metrics,
     * attach the GL view, hide the loading indicator, start the camera, then start the clip after
     * a delay.
     */
    @Override
    public void onInitARDone(ApplicationException exception)
    {
        if (exception != null)
        {
            Log.e("VideoFilterActivity", exception.getString());
            showInitializationErrorMessage(exception.getString());
        } else {
            initRenderer();

            int statusHeight = 0;
            // getIdentifier returns 0 when the status bar dimension is not found, so the height
            // then stays 0.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusHeight = getResources().getDimensionPixelSize(resourceId);

            renderer.mIsActive = true;
            CokeHandsUp app = (CokeHandsUp)getApplication();
            renderer.mDensity = app.mDensity;
            // Landscape size whatever the current orientation: a 1080 by 1920 display gives width
            // 1920 and height 1080.
            renderer.screenWidth = Math.max(app.mDisplayWidth, app.mDisplayHeight);
            renderer.screenHeight = Math.min(app.mDisplayWidth, app.mDisplayHeight);
            renderer.statusHeight = statusHeight;

            renderer.setSnapshotListener(new VideoPlaybackRenderer.SnapshotListener() {
                @Override
                public void onSnapshot(Bitmap bitmap) {
                    // The video frame is saved only when onVuforiaUpdate has already stored a
                    // camera frame; if not, this capture is dropped, and the user must press
                    // capture again.
                    if (bitmap == null || filterBitmap == null)
                        return;

                    new SaveImageTask().execute(scaleToScreen(bitmap));
                }
            });

            cameraPreviewLayout.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // An empty listener still makes the view clickable, so taps on it are taken and do
            // nothing.
            glView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // 0 hides the loading indicator
            loadingHandler.sendEmptyMessage(0);

            try {
                // The camera starts only after the GL view is in the layout, and it uses the
                // cameraMode chosen by the switch button.
                arSession.startAR(cameraMode);
            } catch (ApplicationException e) {
                Log.e("VideoFilterActivity", e.getString());
                e.printStackTrace();
                showInitializationErrorMessage(e.getString());
                return;
            }

            if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
                Log.e("VideoFilterActivity", "Unable to enable continuous autofocus");
            }

            // pointHandler serves only as a delay here: playback starts from position 0 half a
            // second after the camera starts.
            pointHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoHelper.play(false, 0);
                }
            }, 500);
        }
    }

    /**
     * Stretches a bitmap narrower than the screen's long side to the full landscape screen size,
     * ignoring its aspect ratio; wider bitmaps are returned unchanged. Example: 640 by 480 on a
     * 1920 by 1080 screen becomes 1920 by 1080, while 2560 by 1440 is kept as it is.
     */
    Bitmap scaleToScreen(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        CokeHandsUp app = (CokeHandsUp)getApplication();
        int screenWidth = Math.max(app.mDisplayWidth, app.mDisplayHeight);
        int screenHeight = Math.min(app.mDisplayHeight, app.mDisplayWidth);
        Utils.Log("scaledBitmapByScreenSize, image(" + width + ", " + height + "), screen(" + screenWidth + ", " + screenHeight + ")");

        if (width < screenWidth)
            return Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
        return bitmap;
    }

    /**
     * Called by the session on each camera update, but copies a frame only when a capture is
     * pending. The flag is cleared first, then the first RGB565 image in the frame is taken,
     * copied into a bitmap of the same size, scaled to the screen and stored in filterBitmap. If
     * the frame holds no RGB565 image, filterBitmap keeps its old value.
     */
    @Override
    public void onVuforiaUpdate(State state)
    {
        if (snapshotRequested) {
            snapshotRequested = false;

            Image image = null;
            Frame frame = state.getFrame();
            for (int i = 0; i < frame.getNumImages(); ++i) {
                Image frameImage = frame.getImage(i);
                if (frameImage.getFormat() == PIXEL_FORMAT.RGB565) {
                    image = frameImage;
                    break;
                }
            }

            if (image != null) {
                ByteBuffer buffer = image.getPixels();
                // The buffer's remaining bytes are copied into an array, and the bitmap is filled
                // from a wrapper around that copy.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes, 0, bytes.length);
                Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.RGB_565);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
                filterBitmap = Utils.rotate(scaleToScreen(bitmap), 0);
            }
        }
    }

    /**
     * Merges the three capture layers, writes them as a JPEG and returns the merged bitmap, or
     * null if a layer was missing, the JPEG could not be written or the task was cancelled.
     */
    class SaveImageTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // The task takes no new camera frame: it would replace filterBitmap while
            // doInBackground merges it.
            snapshotRequested = false;
        }

        /**
         * The first argument is the renderer's video frame, already scaled. Layers are drawn at
         * the origin in this order, so each later one covers the earlier ones: camera frame, video
         * frame, then overlay cache. The canvas takes the larger width and the larger height of
         * the first two layers.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            Bitmap webCamBitmap;
            Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(screenSize);
            webCamBitmap = (Bitmap) objects[0];
            if (webCamBitmap == null || filterBitmap == null)
                return null;

            int imgWidth = Math.max(webCamBitmap.getWidth(), filterBitmap.getWidth());
            int imgHeight = Math.max(webCamBitmap.getHeight(), filterBitmap.getHeight());

            Bitmap mergedBitmap = Bitmap.createBitmap(imgWidth, imgHeight, webCamBitmap.getConfig());
            Canvas mergedCanvas = new Canvas(mergedBitmap);

            // Front camera frames are mirrored
            if (cameraMode == 2)
                filterBitmap = mirrorBitmap(filterBitmap);

            mergedCanvas.drawBitmap(filterBitmap, new Matrix(), null);
            mergedCanvas.drawBitmap(webCamBitmap, new Matrix(), null);
            mergedCanvas.drawBitmap(snapshotBitmap, new Matrix(), null);

            // Caps the width at 1440 and keeps the ratio: 1920 by 1080 becomes 1440 by
            // 1080*1440/1920 = 810.
            if (imgWidth > 1440)
                mergedBitmap = Bitmap.createScaledBitmap(mergedBitmap, 1440, imgHeight * 1440 / imgWidth, true);

            // Saved under Pictures/CokePLAY on external storage, named by the current time in
            // milliseconds.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "CokePLAY";
            File folder = new File(filePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            String fileName = filePath + File.separator + System.currentTimeMillis() + ".jpg";

            FileOutputStream outputStream;
            try {
                outputStream = new FileOutputStream(fileName);
                boolean written = mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
                // The media scan broadcast lets gallery apps list the new file. savedImagePath
                // changes only after a successful write. A failed write returns null, so no share
                // screen offers an image that was not saved.
                if (!written)
                    return null;
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(fileName))));
                savedImagePath = fileName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return isCancelled() ? null : mergedBitmap;
        }

        /**
         * Clears the camera frame on every outcome, so the next capture needs a fresh one. On
         * success the session is stopped and the share screen shows the merged image.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            filterBitmap = null;
            if (result == null)
                return;

            stopArSession();
            showCapturedResult((Bitmap)result);
        }
    }

    /**
     * Flips horizontally: preScale(-1, 1) negates x, and createBitmap applies the matrix over the
     * whole source, so a pixel at column x ends at column width-1-x.
     */
    Bitmap mirrorBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        Bitmap bitmapOut;

        matrix.preScale(-1, 1);
        bitmapOut = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        bitmapOut.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        return new BitmapDrawable(bitmapOut).getBitmap();
    }

    /**
     * Switches to the share screen in portrait with fullscreen cleared: setFlags keeps only the
     * FLAG_FULLSCREEN bit of the value, which is zero in its complement. Then it sends the capture
     * count request, whose reply in onSubmit leads to showDailyPointLimit.
     */
    void showCapturedResult(Bitmap bitmap) {
        ImageView imageView = (ImageView) findViewById(R.id.captured_img);
        imageView.setImageBitmap(bitmap);

        snsShareManager = new SnsShareManager(this);

        Utils.setAnalyticsEvent(this, "activity_summer_cam_capture", null);
        findViewById(R.id.rl_filter).setVisibility(View.GONE);
        findViewById(R.id.ll_share_back).setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Client.ReqSendCnt reqSendCnt = new Client.ReqSendCnt();
        reqSendCnt.eventType = "summer_cam";
        // The filter index is sent as a JSON string value; filter 2 gives filter_idx "2".
        reqSendCnt.params = String.format("{\"filter_idx\":\"%d\"}", filterIndex);
        startSubmit(reqSendCnt);
    }

    /**
     * Handles pointMessageCode by sending a point registration request with point code 9; other
     * messages are ignored.
     */
    final Handler pointHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case pointMessageCode:
                    Client.ReqRegPoint reqRegPoint = new Client.ReqRegPoint();
                    reqRegPoint.pointCd = "9";
                    startSubmit(reqRegPoint);
            }
        }
    };
    /**
     * Closes the activity from an alert; used when point registration has run out of retries.
     */
    DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            finish();
        }
    };
    /**
     * Sets result 1 in both cases. With todayCount above 2, such as the default 3, it shows the
     * daily limit popup without the point icon. With 0 to 2 it sends the point request, and the
     * reply opens showPointPopup.
     */
    void showDailyPointLimit() {
        setResult(1);

        findViewById(R.id.ll_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.ll_point_popup).setVisibility(View.GONE);
            }
        });
        if (todayCount > 2) {
            ((TextView)findViewById(R.id.tv_point_msg)).setText(R.string.coke_point_provided_three_by_daily);
            findViewById(R.id.rl_point_icon).setVisibility(View.GONE);
            findViewById(R.id.ll_point_popup).setVisibility(View.VISIBLE);
        } else
            pointHandler.sendEmptyMessage(pointMessageCode);
    }

    /**
     * Fills the message from a format string resource and the icon label with the granted amount;
     * 50 points give the label " X 50".
     */
    void showPointPopup(int point) {
        String fmt = getString(R.string.coke_point_by_photo);
        ((TextView)findViewById(R.id.tv_point_msg)).setText(String.format(fmt, point));
        ((TextView)findViewById(R.id.tv_icon_point)).setText(" X " + point);
        findViewById(R.id.ll_point_popup).setVisibility(View.VISIBLE);
    }

    /**
     * Routes every server reply. err 1 leads on by request type: a count reply goes to the point
     * check, an upload reply to the share request, a share reply to the share dialog, and a point
     * reply to the popup. A count reply with any other code still goes to the point check. err 0
     * shows the server's message if there is one, 200 is ignored, and other codes retry point
     * registration or show an error.
     */
    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res) {
        super.onSubmit(req, res);
        boolean fileUpload = req instanceof Client.ReqFileUpload;

        if (fileUpload)
            hideUploading();

        if (res.err == 1) {
            if (req instanceof Client.ReqSendCnt)
                showDailyPointLimit();
            else if (fileUpload) {
                Client.ResFileUpload resFileUpload = (Client.ResFileUpload) res;
                shareUrlInfo = new SnsShareManager.ShareUrlInfo();
                shareUrlInfo.path = savedImagePath;
                shareUrlInfo.imgWidth = resFileUpload.imgWidth;
                shareUrlInfo.imgHeight = resFileUpload.imgHeight;

                if (shareTarget == 1) {
                    Client.ReqShareSnsFB reqShareSnsFB = new Client.ReqShareSnsFB();
                    reqShareSnsFB.volunteer = "N";
                    reqShareSnsFB.imgUrl = resFileUpload.url;
                    reqShareSnsFB.filterIdx = filterIndex;
                    startSubmit(reqShareSnsFB);
                } else {
                    Client.ReqShareSnsTwitter reqShareSnsTwitter = new Client.ReqShareSnsTwitter();
                    reqShareSnsTwitter.imgUrl = resFileUpload.url;
                    reqShareSnsTwitter.filterIdx = filterIndex;
                    startSubmit(reqShareSnsTwitter);
                }
            } else if (req instanceof Client.ReqShareSnsFB) {
                Client.ResShareSnsFB resShareSnsFB = (Client.ResShareSnsFB) res;
                snsShareManager.shareFacebookWithJson(resShareSnsFB.jsonData);
                Utils.setAnalyticsEvent(this, "share_fb_summercam", null);
                shareCompleted = true;
            } else if (req instanceof Client.ReqShareSnsTwitter) {
                Client.ResShareSnsTwitter resShareSnsTwitter = (Client.ResShareSnsTwitter) res;
                snsShareManager.shareTwitterWithJson(resShareSnsTwitter.jsonData, shareUrlInfo);
                Utils.setAnalyticsEvent(this, "share_twitter_summercam", null);
                shareCompleted = true;
            } else if (req instanceof Client.ReqRegPoint) {
                showPointPopup(((Client.ResRegPoint)res).point);
                // Raised only after the server grants a point, so a later capture sees the new
                // total in showDailyPointLimit.
                todayCount++;
            }
        } else if (req instanceof Client.ReqSendCnt) {
            showDailyPointLimit();
        } else if (res.err == 0) {
            if (!res.errMsg.isEmpty()) {
                Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
            }
        } else if (res.err != 200) {
            if (req instanceof Client.ReqRegPoint) {
                Client.CommonReq commonReq = (Client.CommonReq)req;
                // Each retry sends the same request again with its count raised; once RETRY_MAX is
                // reached, the point is stored for later with today's date, and the alert's OK
                // closes the screen.
                if (commonReq.retryCnt < Client.RETRY_MAX) {
                    commonReq.retryCnt++;
                    startSubmit(req);
                } else {
                    Utils.setReserveSavingPoint(this, 9, Utils.getTodayDate(this), "");
                    Utils.Alert(this, getString(R.string.comm_err_for_point), finishClickListener);
                }
            } else
                Utils.Alert(this, getString(R.string.server_error), (DialogInterface.OnClickListener)null);
        }
    }
}
