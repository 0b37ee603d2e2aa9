/*
 * Hosts a zxing-android-embedded barcode view whose CaptureManager drives the scan. onCreate
 * configures the manager from the launching intent and saved state, then starts decoding. The
 * resume, pause, destroy and save-state callbacks are each passed on to the manager after the base
 * call, and key presses reach the barcode view before the base activity.
 */
package kr.co.drareno.cokehandsup.recognition;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Utils;

/**
 * QR 코드를 스캔하기 위한 액티비티
 */
public class QRScannerActivity extends BaseActivity {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setAnalyticsEvent(this, "activity_qrscanner_activity", null);

        setContentView(R.layout.activity_qrscanner);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        captureManager = new CaptureManager(this, barcodeView);
        // Reads the scan options from the launching intent and restores any saved state; this must
        // come before decode.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    /**
     * Public and taking a View so a layout click handler can call it; it closes the scanner with
     * RESULT_CANCELED.
     */
    public void finishActivity(View view) {
        Utils.Log("btn_back click!");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first; the base activity handles the key only when the
        // barcode view does not.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
