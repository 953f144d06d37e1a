package com.melvovio.app.loopdcontainer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import constants.ActivityRequestCodes;
import settings.AppSettings;

/**
 * Camera preview that reads QR codes from its frames; the first code read is returned to the
 * caller as ActivityRequestCodes.EXTRA_ACCESS_CODE. Without the camera permission the screen
 * closes with no result.
 */
public class LoopdScanAccessCodeActivity extends TCActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private SurfaceHolder holder;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_scan);
        setTitle(AppSettings.getString("general_action_scan"));
        ((TextView) findViewById(R.id.screens_scan_hint)).setText(AppSettings.getString("homescreen_action_scan_code"));
        ((SurfaceView) findViewById(R.id.screens_scan_preview)).getHolder().addCallback(this);
        if (!hasCameraPermission())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA)
            return;
        if (hasCameraPermission())
            startCamera();
        else
            finish();
    }

    private void startCamera() {
        if (camera != null || holder == null || !hasCameraPermission())
            return;
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Log2.log("Scan", "Camera not available: " + e.getMessage());
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Frames are read one at a time off the main thread; the next one is asked for when none was found. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera frameCamera) {
        final Camera.Size size = frameCamera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String code = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code != null)
                            returnCode(code);
                        else if (camera != null)
                            camera.setOneShotPreviewCallback(LoopdScanAccessCodeActivity.this);
                    }
                });
            }
        }).start();
    }

    /** The text of the QR code in the image, or null when there is none. */
    static String decode(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void returnCode(String code) {
        setResult(RESULT_OK, new Intent().putExtra(ActivityRequestCodes.EXTRA_ACCESS_CODE, code));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopCamera();
        holder = null;
    }
}
