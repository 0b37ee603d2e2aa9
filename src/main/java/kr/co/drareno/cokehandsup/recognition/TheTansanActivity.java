/*
 * Runs a camera screen that shows a logo mark over the preview, takes a photo, uploads it, and
 * then opens a web page for the result. Without camera permission, onCreate first asks for it, and
 * initCameraView runs only once it is granted. takeCapture hides the button and requests a
 * picture; jpegPictureCallback stops the preview, mirrors and rotates the image, and optionally
 * draws a frame over it. It then JPEG-encodes the image and submits an upload. onSubmit reacts to
 * the server code, and on success opens SubWebActivity with the returned URL and the logoType that
 * initCameraView chose.
 */
package kr.co.drareno.cokehandsup.recognition;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.igaworks.impl.CommonFrameworkImpl;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.SubWebActivity;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.customview.CameraPreview;
import kr.co.drareno.lib.AbClient;

public class TheTansanActivity extends BaseActivity {

    private CameraPreview cameraPreview;
    private ImageView markImage;
    private int logoResId;
    private String logoType;
    private ImageView captureButton;
    /**
     * Zero means no frame overlay; any other value is a drawable id drawn over the photo in
     * jpegPictureCallback.
     */
    private int frameId = 0;
    /**
     * Matched against requestCode in onRequestPermissionsResult.
     */
    final int cameraPermissionRequestCode = 1004;
    /**
     * Used as the request code for SubWebActivity and also compared against its result code in
     * onActivityResult.
     */
    final int webRequestCode = 100;
    private int mode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setAnalyticsEvent(this, "activity_thetansan_camera", null);

        // Without camera permission no layout is set here; initCameraView runs later from
        // onRequestPermissionsResult, so the view fields stay null until the grant.
        if (!Utils.checkCameraPermission(this)) {
            Utils.requestCameraPermission(this, cameraPermissionRequestCode);
        } else {
            initCameraView();
        }
    }

    private void initCameraView() {
        setContentView(R.layout.activity_thetansan_camera);
        String scanLogoname = this.getIntent().getStringExtra("scan_logoname");


        cameraPreview = (CameraPreview) findViewById(R.id.FrCameraPreview);

        captureButton = (ImageView) findViewById(R.id.btn_capture);

        markImage = (ImageView) findViewById(R.id.thetansan_mark);

        // With no extra, the logo is picked at random: nextInt(2) yields 0 or 1, and % 2 leaves it
        // unchanged, so 0 picks remon and 1 picks applemint.
        if (scanLogoname == null) {
            Random generator = new Random();
            int number = generator.nextInt(2) % 2;
            if (number == 0) {
                logoResId = (R.drawable.thetansan_remon);
                logoType = "remon";
            } else {
                logoResId = (R.drawable.thetansan_applemint);
                logoType = "applemint";
            }
        } else {
            // An extra matching neither name leaves logoResId and logoType at their current
            // values, which are 0 and null on a first run.
            if (scanLogoname.equals("the_tansan_event_remon")) {
                logoResId = (R.drawable.thetansan_remon);
                logoType = "remon";
            } else if (scanLogoname.equals("the_tansan_event_applemint")) {
                logoResId = (R.drawable.thetansan_applemint);
                logoType = "applemint";
            }
        }
        markImage.setImageResource(logoResId);


        cameraPreview.setSwitchCamera(this, true);
    }

    public void finishActivity(View v) {
        Utils.Log("btn_back click!");
        this.setResult(RESULT_CANCELED);
        finish();
    }

    public void takeCapture(View v) {
        // The button stays hidden until a failed upload or onActivityResult brings it back for
        // another shot.
        captureButton.setVisibility(View.GONE);
        Utils.Log("btn_capture");
        takePicture();
    }

    //카메라 callback --------------------------------

    //셔터 시점에 호출
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    //원본 이미지 데이터 전달받음,RAW 이미지 데이터
    private Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }

    };

    //후처리된 byte 전달받음
    private Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, Camera camera) {
            // 카메라 중지
            cameraPreview.setStopPreview();

            // The full picture size is the crop region passed to createBitmap below, so the whole
            // decoded JPEG is transformed.
            int targetWidth = camera.getParameters().getPictureSize().width;
            int targetHeight = camera.getParameters().getPictureSize().height;
            Utils.Log("w : " + targetWidth);
            Utils.Log("h : " + targetHeight);


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap OriginalImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            Matrix matrix = new Matrix();
            // Mirrors horizontally, then rotates by 90 degrees; because of the rotation, a
            // 1280x720 capture comes out as a 720x1280 bitmap.
            matrix.setScale(-1, 1);
            matrix.postRotate(90);
            Bitmap bitmap = Bitmap.createBitmap(OriginalImage, 0, 0, targetWidth, targetHeight, matrix, true);
            // These are the post-rotation dimensions, so any frame overlay is scaled to the
            // rotated image, not to the raw picture size.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Utils.Log("width : " + width);
            Utils.Log("height : " + height);

            // The frame is stretched to exactly width x height and drawn at the origin, so it
            // covers the whole photo regardless of its own aspect ratio.
            if (frameId != 0) {
                Bitmap frameImage = BitmapFactory.decodeResource(CommonFrameworkImpl.getContext().getResources(), frameId);

                Bitmap resizeFrameImage = Bitmap.createScaledBitmap(frameImage, width, height, true);
                Canvas comboImage = new Canvas(bitmap); //canvas 초기화

                comboImage.drawBitmap(resizeFrameImage, 0f, 0f, null);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps the maximum JPEG quality, so the upload uses the bitmap after any
            // frame overlay has been drawn.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArray = baos.toByteArray();

            // The server's reply comes back through onSubmit, which receives this request object
            // as req.
            Client.ReqFileUpload command = new Client.ReqFileUpload();
            command.fileData = byteArray;
            startSubmit(command);
        }
    };

    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res) {
        super.onSubmit(req, res);


        String domain = Constants.HTTP_DOMAIN + "/event/thetansan2";

        // Code 1 is success, 0 is an error with an optional message, 200 is ignored, and anything
        // else shows a generic server error.
        int errNo = res.err;
        // Any other result brings back the preview and the capture button for another shot.
        if (errNo != 1) {
            captureButton.setVisibility(View.VISIBLE);
            cameraPreview.setSwitchCamera(this, true);
        }
        switch (errNo) {
            case 1:
                // A success for any request other than the file upload does nothing here.
                if (req instanceof Client.ReqFileUpload) {
                    Client.ResFileUpload json = (Client.ResFileUpload) res;
                    Utils.Log("res url => " + json.url);

                    Intent intent = new Intent(this.getApplicationContext(), SubWebActivity.class);
                    // The query carries the uploaded image URL and the logo type chosen in
                    // initCameraView.
                    intent.putExtra("cokehandsup.extra.url", domain + "?imageUrl=" + json.url + "&logoType=" + logoType);
                    startActivityForResult(intent, webRequestCode);

                }
                break;
            case 0:
                // The alert appears only when the server sent a message, and its OK button does
                // nothing beyond closing the dialog.
                if (!res.errMsg.isEmpty()) {
                    Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                break;
            case 200:
                break;
            default:
                Utils.Alert(this, getString(R.string.server_error), (DialogInterface.OnClickListener) null);
        }
    }

    /**
     * Only the shutter and JPEG callbacks are passed, so all image handling happens in
     * jpegPictureCallback.
     */
    public void takePicture() {
        cameraPreview.capture(shutterCallback, jpegPictureCallback);
    }


    /**
     * frameId is read inside jpegPictureCallback, so it must be set before the picture is taken to
     * affect that capture.
     */
    public void setFrameId(int id) {
        frameId = id;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case cameraPermissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    Log.e("Pumpkin", "// 권한 허가");
                    // This is where the layout and view fields are first created when permission
                    // was missing at onCreate.
                    initCameraView();
                } else {
                    Log.e("Pumpkin", "// 권한 거부");
                    // On denial the screen cannot work, so dismissing the alert closes the
                    // activity.
                    Utils.Alert(this, getString(R.string.perm_fail_camera), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == webRequestCode) {
            // SubWebActivity returning 100 ends this screen. Any other result, including
            // RESULT_CANCELED, only shows the capture button again.
            if (resultCode == webRequestCode) {
                Log.e("Pumpkin", "thetansanactivity onActivityResult : RESULT_CANCELED");
                finish();
            } else {
                captureButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
