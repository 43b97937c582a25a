/*
 * Drives FaceCheckActivity under Robolectric through its check-in paths: QR codes fed to the
 * camera as hand-built preview frames, faces handed straight to the camera view's detection
 * listener, plus back-out, missing-camera and idle-close cases. Each test first logs the pad in
 * through Harness, then builds the activity; show and faceDetected need the camera that open(true)
 * registers. Tips are read from the latest alert dialog and dismissed by tapping its single
 * button, so the screen can take the next scan.
 */
package com.briteren.curatopad;

import android.app.Dialog;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.widget.TextView;

import com.briteren.curatopad.activity.FaceCheckActivity;
import com.briteren.curatopad.camera.view.CuratoCameraView;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.ScreenUtil;
import com.briteren.curatopad.view.FaceScanView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckInTest extends Harness {
    /**
     * A QR payload is this code followed by the current Unix time in seconds; the tests show it
     * maps to a registered person, and an hour-old timestamp is refused.
     */
    private static final String ZHANG_CODE = "b8c37e33defde51cf91e1e03e51657da";
    private ActivityController<FaceCheckActivity> controller;
    private FaceCheckActivity screen;
    private CuratoCameraView camera;

    private void open(boolean withCamera) throws InterruptedException {
        if (withCamera) {
            // Registering camera 0 before setup is what lets the activity find a camera; without
            // it the screen toasts and closes.
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        }
        // The screen's server calls use the saved login, as the stale-token case shows.
        loggedIn("pad01", "pad123");
        controller = Robolectric.buildActivity(FaceCheckActivity.class).setup();
        screen = controller.get();
        camera = screen.findViewById(R.id.curatoCameraView);
    }

    /** Shows the camera a 640x480 NV21 frame holding a QR code of text. */
    private void show(String text) throws Exception {
        // The 400x400 matrix is centred in the 640x480 frame: (640-400)/2 = 120 and (480-400)/2 =
        // 40, so it covers x 120..519 and y 40..439.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 is a 640*480 = 307200-byte luma plane followed by chroma at half that again, 460800
        // bytes in all; 128 leaves the chroma neutral.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && matrix.get(x - 120, y - 40);
                // Only the luma plane is written: dark modules 0, everything else 255, so the code
                // sits on a white border.
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Waits until the view's camera manager has opened the camera and started preview, so the
        // frame goes to a live preview callback.
        waitFor("camera previewing", () -> camera.cameraManager.isCameraOpened() && shadowOf(camera.cameraManager.camera.getCamera()).isPreviewing());
        shadowOf(camera.cameraManager.camera.getCamera()).invokePreviewCallback(frame);
    }

    private String tip() throws InterruptedException {
        // Matching on the alert title view skips other dialogs.
        waitFor("a tip", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_alertdialog) != null);
        Dialog tip = ShadowDialog.getLatestDialog();
        String text = ((TextView) tip.findViewById(R.id.tv_title_alertdialog)).getText().toString();
        tap(tip.findViewById(R.id.bt_one_alertdialog));
        return text;
    }

    private void faceDetected(String image) throws Exception {
        // The bytes are encoded as they are, so a non-image file such as agreement.html reaches
        // the server and comes back as its unsupported-format error.
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(new File("stubs/data/files", image).toPath()));
        // The listener is a private field, read by reflection; this skips real face detection.
        CuratoCameraView.DetectionListener listener = ReflectionHelpers.getField(camera, "detectionListener");
        listener.onFaceDetected(base64);
    }

    private static String now() {
        // Seconds, the unit of the timestamp suffix in the QR payload.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    @Test
    public void qrCodeChecksInThenOutAndScanningResumesAfterEach() throws Exception {
        // On-duty at midnight makes any check-in today late, so the first scan toasts as late.
        data.getAsJsonObject("duty").addProperty("on", "00:00:00");
        open(true);
        show(ZHANG_CODE + now());
        waitFor("checked in late", () -> toast() != null && toast().startsWith("张伟 迟到 "));

        // Three seconds of main-looper time pass so the screen can scan again before the second,
        // check-out scan.
        idleFor(3000);
        show(ZHANG_CODE + now());
        waitFor("checked out", () -> toast().startsWith("张伟 打卡成功 "));
        assertTrue(toast().matches("张伟 打卡成功 \\d\\d:\\d\\d"));
    }

    @Test
    public void badOrExpiredCodesShowATipAndTheScreenClosesWhenIdle() throws Exception {
        open(true);
        show("not a check-in code");
        assertEquals("无效的二维码", tip());
        // One hour old gives the expired-code tip.
        show(ZHANG_CODE + (System.currentTimeMillis() / 1000 - 3600));
        assertEquals("二维码已过期，请刷新", tip());
        // The screen closes itself between 19 and 20 s of main-looper time after the last tip.
        idleFor(19000);
        assertTrue(!screen.isFinishing());
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWithinTheFirstSecondClosesCleanlyAndAScanFrameMadeInCodeDraws() throws Exception {
        open(true);
        // Back is tapped inside the first second, then the activity is destroyed and the clock
        // moved on a second, so work posted at startup runs against a dead screen without
        // throwing.
        tap(screen.findViewById(R.id.ibt_return));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        idleFor(1000);

        // Built in code rather than inflated, the frame must still lay out and draw once scanning
        // starts.
        FaceScanView frame = new FaceScanView(app);
        frame.startScan();
        frame.layout(0, 0, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
        frame.draw(new Canvas());
    }

    @Test
    public void withoutACameraTheScreenToastsAndCloses() throws Exception {
        open(false);
        // 10 ms lets the posted no-camera handling run.
        idleFor(10);
        assertEquals("未检测到摄像头", toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRegisteredFaceChecksIn() throws Exception {
        data.getAsJsonObject("duty").addProperty("on", "00:00:00");
        open(true);
        faceDetected("faces/1002.png");
        waitFor("checked in", () -> toast() != null);
        // The name is cut short with an ellipsis in the toast.
        assertTrue(toast(), toast().matches("Alexander Ha\\.\\.\\. 迟到 \\d\\d:\\d\\d"));
    }

    @Test
    public void unknownFacesAndFailedRecordsShowTipsAndTheThirdFailureSuggestsQr() throws Exception {
        open(true);
        // ad1.png has no registered face.
        faceDetected("ad1.png");
        assertEquals("未能识别，请重试", tip());
        faceDetected("agreement.html");
        assertEquals("IMAGE_ERROR_UNSUPPORTED_FORMAT: image_base64", tip());

        // With a stale token each record attempt fails with the expired-login tip; the QR
        // suggestion comes on the third such attempt, not earlier.
        LoginPrefs.getInstance().setToken(app, "stale");
        faceDetected("faces/1001.png");
        assertEquals("登录已失效，请重新登录", tip());
        faceDetected("faces/1001.png");
        assertEquals("登录已失效，请重新登录", tip());
        faceDetected("faces/1001.png");
        assertEquals("多次识别失败，请使用二维码打卡", tip());
    }
}
