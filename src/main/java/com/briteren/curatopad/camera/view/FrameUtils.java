/*
 * Turns camera frames into the JPEG base64 text a face call takes: toJpeg compresses an NV21
 * buffer, normalizeOrientation and rotateBitmap turn a decoded bitmap to landscape, and
 * encodeBitmap packs it. The methods share no state, but rotateBitmap may recycle its input, so a
 * caller must go on with the bitmap it returns.
 */
package com.briteren.curatopad.camera.view;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Conversions from camera frames to the face crop sent to Face++.
 */
public class FrameUtils {

    /**
     * The whole frame is compressed at quality 90, and nv21 must hold width × height × 3 / 2
     * bytes; for example, 640 × 480 needs 460800.
     */
    public static byte[] toJpeg(byte[] nv21, int width, int height) {
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, width, height), 90, out);
        return out.toByteArray();
    }

    /**
     * A portrait frame is turned to landscape, the sensor's and the pad's orientation.
     */
    public static Bitmap normalizeOrientation(Bitmap bitmap) {
        // rotateBitmap runs with keepSource false, so the portrait input is recycled and a 480×640
        // bitmap comes back as 640×480.
        return bitmap.getHeight() > bitmap.getWidth() ? rotateBitmap(bitmap, 90, false) : bitmap;
    }

    /**
     * Returns source turned clockwise by degrees. The source is recycled unless keepSource is
     * set; a turn of 0 returns the source itself.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees, boolean keepSource) {
        // Any multiple of 360, such as -360 or 720, returns early with the source left unrecycled.
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The identity check keeps a bitmap that createBitmap handed back as the source itself
        // from being recycled.
        if (!keepSource && rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    /**
     * The bitmap as a JPEG in base64, as Face++ takes image_base64.
     */
    public static String encodeBitmap(Bitmap bitmap) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // NO_WRAP leaves out line breaks, so the text goes into a form field as one value.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }
}
