/*
 * Camera permission, camera and preview surface are tied together by state: onResume opens the
 * camera once permission is held, and the preview starts only when both the camera is open and the
 * surface exists, so whichever of startCamera or surfaceCreated comes second starts it. Each
 * preview frame goes to one background thread for decoding, and at most one frame is decoded at a
 * time. A code that is found is passed back to the UI thread, where onCodeRead sends the result
 * once. onPause releases the camera and onDestroy stops the decode thread.
 */
package belnolor.belnolor.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import belnolor.belnolor.R;

/**
 * Camera screen that reads one QR or bar code and returns its text. The caller's "title" and
 * "body" extras are shown above the preview (an empty or missing one is hidden).
 * <p>
 * Result: RESULT_OK with the code text under "value", plus every extra the caller sent (such as
 * "forLeg", "forFare" or "forTicketId"), so the result can be matched to what was scanned for.
 * Closing the screen, or refusing the camera, gives RESULT_CANCELED.
 */
public class BarCodeScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BarCodeScannerActivity";
    /**
     * Camera permission request code; onRequestPermissionsResult ignores answers to any other
     * code.
     */
    private static final int REQUEST_CAMERA = 61;
    private static final String EXTRA_VALUE = "value";

    private SurfaceView previewSV;
    private Camera camera;
    private boolean surfaceReady = false;
    /**
     * Preview size read in startCamera and copied into each decode task; decode uses it to bound
     * the luminance plane.
     */
    private int frameWidth;
    private int frameHeight;

    /**
     * Shared by decode tasks, which all run on the single decoder thread, so the reader is never
     * used by two threads at once.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * True while a frame is being decoded; frames arriving meanwhile are skipped.
     */
    private volatile boolean decoding = false;
    /**
     * Set once the result is sent; onPreviewFrame and onCodeRead check it so a second code cannot
     * produce a second result.
     */
    private boolean resultSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_scanner);

        TextView titleTV = findViewById(R.id.titleTV);
        TextView bodyTV = findViewById(R.id.bodyTV);
        showText(titleTV, getIntent().getStringExtra("title"));
        showText(bodyTV, getIntent().getStringExtra("body"));

        ImageView closeIV = findViewById(R.id.closeIV);
        closeIV.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only these eight formats are tried, and TRY_HARDER spends more time per frame for better
        // accuracy.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.ITF));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        previewSV = findViewById(R.id.previewSV);
        previewSV.getHolder().addCallback(this);
    }

    private void showText(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because onPause releases the camera; when permission is missing,
        // startCamera runs from onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onPause() {
        // Release the camera before pausing so other apps can use it; onResume opens it again.
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A decode that is already running may still finish and post onCodeRead, which the
        // isFinishing check then drops.
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startCamera() {
        // Keeps a second call, from onResume and the permission result, from opening the camera
        // twice.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null when the device has no back-facing camera and throws when
            // the camera is in use or fails.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera unavailable", e);
        }
        if (camera == null) {
            // No back camera on this device: nothing can be scanned.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Rotates only the shown preview for portrait; the frames passed to onPreviewFrame keep
        // the sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // Without a surface the preview cannot start yet; surfaceCreated starts it later.
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(previewSV.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Preview failed", e);
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Cleared so the next startCamera opens the camera again.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared so a later startCamera waits for surfaceCreated before starting the preview.
        surfaceReady = false;
    }

    /**
     * Each preview frame (NV21: the luminance plane first) is handed to the decoder unless one is
     * still being decoded.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || decoding || resultSent) {
            return;
        }
        // Set on this thread before the task is queued so the following frames are skipped; the
        // decoder thread clears it, hence volatile.
        decoding = true;
        final int width = frameWidth;
        final int height = frameHeight;
        decoder.execute(() -> {
            String text = decode(data, width, height);
            // Cleared before the result is posted, so frames may be queued again; resultSent stops
            // them from sending a second result.
            decoding = false;
            if (text != null) {
                runOnUiThread(() -> onCodeRead(text));
            }
        });
    }

    /**
     * Reads a code from the luminance plane of a camera frame.
     *
     * @return the code's text, or null when the frame holds no readable code
     */
    String decode(byte[] data, int width, int height) {
        // The Y plane is width*height bytes, so a 640x480 frame needs at least 307200 bytes; a
        // shorter array cannot hold it.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        // The crop covers the whole frame, and false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // decodeWithState uses the hints already given in setHints instead of reading them
            // again for each frame.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // A frame with no readable code gives null, and a later frame is tried.
            return null;
        } finally {
            // Clears the reader's state so one frame does not affect the next.
            reader.reset();
        }
    }

    private void onCodeRead(String text) {
        if (resultSent || isFinishing()) {
            return;
        }
        resultSent = true;
        Intent data = new Intent();
        if (getIntent().getExtras() != null) {
            // The caller's extras are copied first, so the "value" put next replaces any "value"
            // the caller sent.
            data.putExtras(getIntent().getExtras());
        }
        data.putExtra(EXTRA_VALUE, text);
        setResult(RESULT_OK, data);
        finish();
    }
}
