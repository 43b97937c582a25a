/*
 * Draws a green outline over each camera-detected face and crops a fixed-size face region from a
 * stored bitmap. onDraw builds one matrix per frame and maps each Camera.Face rectangle through it
 * before stroking it; the matrix mirrors, rotates, scales from preview size to view size and moves
 * the result to the centre. clearFaces empties both face arrays and requests a redraw, after which
 * onDraw returns early. getFaceArea works on the image and face-centre fields separately from
 * drawing, and it keeps the crop origin and width it used in fields.
 */
package com.briteren.curatopad.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.View;

import com.briteren.curatopad.util.Logger;
import com.briteren.curatopad.util.ScreenUtil;

public class FaceView extends View {
    private Paint paint;
    private RectF rect;
    private Camera.Face[] cameraFaces;
    private float scaleRate = 1f;

    private int previewWidth, previewHeight;
    private Matrix matrix = new Matrix();
    private int viewWidth, viewHeight;
    private int rotation;
    private Bitmap image;
    private FaceDetector.Face[] faces;
    private float faceCenterX, faceCenterY;
    private int cropX, cropY;
    private int cropWidth;

    public FaceView(Context context) {
        super(context);
        rect = new RectF();
        initView(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect = new RectF();
        initView(context);
    }

    public FaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rect = new RectF();
        initView(context);
    }

    private void initView(Context context) {
        // 设置画笔
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);

        // The view size comes from the screen, not from layout measurement, so the face mapping
        // assumes the view fills the screen.
        viewWidth = ScreenUtil.getScreenWidth();
        viewHeight = ScreenUtil.getScreenHeight();
    } // - end initView

    /**
     * 设置大小比率
     *
     * @param rate 大小比率
     */
    public void setScaleRate(float rate) {
        this.scaleRate = rate;
    } // - end setScaleRate


    public void clearFaces() {
        faces = null;
        cameraFaces = null;
        // postInvalidate rather than invalidate, so this can be called off the UI thread; the next
        // onDraw finds cameraFaces null and draws nothing.
        postInvalidate();
    } // - end clearFaces

    public Bitmap getFaceArea() {
        Bitmap faceBmp = null;
        if (image != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            // Fixed crop box 200 wide and 320 tall (200 × 1.6), placed 100 left of and 350 above
            // the face centre.
            cropWidth = 200;
            int cropHeight = (int) (cropWidth * 1.6);

            cropX = (int) (faceCenterX - 100);
            cropY = (int) (faceCenterY - 350);

            // Clamp the origin to zero first, then shrink the size to the image, then pull the
            // origin back so the box ends inside. After these steps the box always lies within the
            // image, which Bitmap.createBitmap requires or it throws. Example: centre (700, 200)
            // in a 640×480 image gives cropX 600 and cropY -150→0, then cropX is pulled back to
            // 440 so that 440 + 200 = 640.
            if (cropX < 0) {
                cropX = 0;
            }

            if (cropY < 0) {
                cropY = 0;
            }

            if (cropWidth > imageWidth) {
                cropWidth = imageWidth;
            }

            if (cropHeight > imageHeight) {
                cropHeight = imageHeight;
            }

            if (cropY + cropHeight > imageHeight) {
                cropY = imageHeight - cropHeight;
            }

            if (cropX + cropWidth > imageWidth) {
                cropX = imageWidth - cropWidth;
            }

            faceBmp = Bitmap.createBitmap(image, cropX, cropY, cropWidth, cropHeight);
        }
        // Null when no image has been stored.
        return faceBmp;
    } // - end getFaceArea

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cameraFaces == null || cameraFaces.length == 0) {
            return;
        }
        // 先横向翻转，再旋转
        matrix.setScale(-1, 1);
        // setScale above replaced the whole matrix, so transforms from the previous frame do not
        // pile up; each post call applies after the earlier ones, giving mirror, rotate, scale,
        // translate in that order.
        matrix.postRotate(rotation);

        // 当前布局里预览图片宽度/原图片宽度
        matrix.postScale(viewWidth / (float) previewWidth, viewHeight / (float) previewHeight);

        // 平移到 View 的中点
        matrix.postTranslate(viewWidth / (float)2, viewHeight / (float)2);

        canvas.save();

        matrix.postRotate(0);
        canvas.rotate(0);

        for (int i = 0, len = cameraFaces.length; i < len; i++) {
            // 范围矩形
            rect.set(cameraFaces[i].rect);

            Logger.logVerbose("DRAW", "left：" + cameraFaces[i].rect.left);
            Logger.logVerbose("DRAW", "top：" + cameraFaces[i].rect.top);
            Logger.logVerbose("DRAW", "right：" + cameraFaces[i].rect.right);
            Logger.logVerbose("DRAW", "bottom：" + cameraFaces[i].rect.bottom);
            Logger.logVerbose("DRAW", "-------------------------------------------------------------------");

            // 转换为 View 坐标系的矩形
            matrix.mapRect(rect);

            // rect is a reused field, overwritten from the face's integer rect and mapped in place
            // each pass, so drawing allocates nothing. mapRect keeps the axis-aligned bounds of
            // the transformed box, so a 90° rotation swaps its width and height.
            canvas.drawRect(rect, paint);

            Logger.logVerbose("DRAW", "left：" + rect.left);
            Logger.logVerbose("DRAW", "top：" + rect.top);
            Logger.logVerbose("DRAW", "right：" + rect.right);
            Logger.logVerbose("DRAW", "bottom：" + rect.bottom);
        } // - end for

        canvas.restore();
    } // - end onDraw

} // - end class
