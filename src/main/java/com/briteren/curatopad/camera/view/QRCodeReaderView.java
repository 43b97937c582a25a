/*
 * Shows a camera preview on a SurfaceView and passes each NV21 preview frame to onPreviewFrame,
 * which subclasses override to decode with the zxing reader built in init. CameraManager owns the
 * open device and a previewing flag. startCamera opens the front camera, or camera 0, and starts
 * the preview; stopCamera and stopPreview both release it, and startPreview reopens it. init must
 * run before any other call, since it creates cameraManager and registers the surface callbacks,
 * and surfaceCreated then restarts a preview begun before the surface existed so that the display
 * is attached.
 */
package com.briteren.curatopad.camera.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.briteren.curatopad.util.Logger;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera preview that hands every NV21 frame to onPreviewFrame, with a zxing QR reader for
 * subclasses to decode the frames. The front camera is used when there is one.
 */
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    protected static final String TAG = "QRCodeReaderView";

    /**
     * TRY_HARDER asks zxing for a slower, more thorough search of each frame.
     */
    protected Map<DecodeHintType, Object> decodeHints;
    protected QRCodeReader qrCodeReader;
    /**
     * Null until init runs; it is public so a caller can pause frames with
     * cameraManager.stopPreview while keeping the camera open.
     */
    public CameraManager cameraManager;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructor does not call this, so the view's owner or a subclass must call it before
     * startCamera, or cameraManager is null.
     */
    protected void init() {
        qrCodeReader = new QRCodeReader();
        decodeHints = new EnumMap<>(DecodeHintType.class);
        decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        cameraManager = new CameraManager();
        getHolder().addCallback(this);
    }

    /**
     * Subclasses decode the frames.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    /**
     * Opens the camera if needed and starts the preview with frames coming to onPreviewFrame.
     */
    public void startCamera() {
        try {
            if (!cameraManager.isCameraOpened()) {
                // A camera already held is reused, so calling startCamera twice only restarts the
                // preview.
                cameraManager.openDriver();
            }
            cameraManager.startPreview(getHolder(), this);
        } catch (IOException | RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera cannot be opened. Closing here
            // resets previewing and releases any device already held, so a later startCamera
            // starts from scratch.
            Logger.logError(TAG, "camera: " + e);
            cameraManager.closeDriver();
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stopCamera() {
        cameraManager.closeDriver();
    }

    /**
     * Brings preview and frames back after stopCamera or cameraManager.stopPreview.
     */
    public void startPreview() {
        // After stopCamera the flag is false, so this reopens the camera; while a preview runs it
        // does nothing.
        if (!cameraManager.isPreviewing()) {
            startCamera();
        }
    }

    public void stopPreview() {
        // Unlike CameraManager.stopPreview, this releases the camera as well.
        stopCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A preview started before the surface existed is shown on it now.
        if (cameraManager.isPreviewing()) {
            // The open camera is reused, and startPreview now finds a valid surface and attaches
            // it as the display.
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public static class CameraManager {
        public OpenCamera camera;
        private boolean previewing = false;

        void openDriver() {
            // Falls back to camera 0 when no front camera is found; with no camera at all
            // Camera.open throws, and startCamera catches it.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
            camera = new OpenCamera(Camera.open(id));
        }

        public boolean isCameraOpened() {
            return camera != null;
        }

        boolean isPreviewing() {
            return previewing;
        }

        /**
         * Requires a successful openDriver, since camera is dereferenced without a check.
         */
        void startPreview(SurfaceHolder holder, Camera.PreviewCallback callback) throws IOException {
            Camera device = camera.getCamera();
            // Stopping first lets this run again on a camera that is already previewing, as the
            // surfaceCreated restart does.
            device.stopPreview();
            // Without a valid surface the preview still delivers frames but shows nothing until
            // surfaceCreated calls in again.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                device.setPreviewDisplay(holder);
            }
            device.setPreviewCallback(callback);
            device.startPreview();
            // Set even without a display; this flag is what tells surfaceCreated to restart.
            previewing = true;
        }

        /**
         * Stops the frames; the camera stays open.
         */
        public void stopPreview() {
            if (camera != null) {
                // The callback is detached first, so frames stop being delivered to the view.
                camera.getCamera().setPreviewCallback(null);
                camera.getCamera().stopPreview();
            }
            previewing = false;
        }

        void closeDriver() {
            // stopPreview runs first and handles a null camera, so closeDriver can be called when
            // nothing is open.
            stopPreview();
            if (camera != null) {
                camera.getCamera().release();
                // Clearing the field makes isCameraOpened false, so the next startCamera opens the
                // device again.
                camera = null;
            }
        }

        /**
         * The whole NV21 frame as zxing's luminance source.
         */
        public LuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
            // The crop is the full frame from (0, 0) and reverseHorizontal is false, so a 640×480
            // frame gives a 640×480 source.
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
    }

    /**
     * Wraps the device that openDriver opened; the field is final, so every open makes a new
     * OpenCamera.
     */
    public static class OpenCamera {
        private final Camera camera;

        OpenCamera(Camera camera) {
            this.camera = camera;
        }

        public Camera getCamera() {
            return camera;
        }
    }
}
