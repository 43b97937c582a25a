/*
 * Draws an animated face-scan frame centred on the screen. After startScan, each onDraw draws a
 * growing slice of the scan_light bitmap from the frame's top down, the square outline, and eight
 * filled bars that form corner brackets. It then steps the animation and invalidates, so it keeps
 * redrawing until stopScan. Positions use the screen size from ScreenUtil rather than this view's
 * size, so the frame is centred in the view only when the view fills the screen.
 */
package com.briteren.curatopad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.briteren.curatopad.R;
import com.briteren.curatopad.util.ScreenUtil;

public class FaceScanView extends LinearLayout {

    private float strokeWidth = 1;
    /**
     * Corner bars are cornerLength by cornerThickness pixels, two per corner, one horizontal and
     * one vertical.
     */
    private float cornerThickness = 5;
    private float cornerLength = 50;
    /**
     * Height in pixels of the light slice, taken from the bitmap's bottom rows and drawn from the
     * frame top; it grows by 5 each frame.
     */
    private int scanLineOffset = 1;
    /**
     * Starts at full opacity and drops once the light reaches the bottom, fading it out before the
     * cycle restarts.
     */
    private int scanAlpha = 255;
    /**
     * 扫描框长宽
     */
    private float scanSize;
    /**
     * 是否在扫描
     */
    private boolean scanning = false;
    private Paint paint;
    /**
     * 扫描线图片资源
     */
    private Bitmap lightBitmap;
    private int screenWidth;
    private int screenHeight;

    /**
     * Goes through the two-argument constructor, which sets up paint and lightBitmap.
     */
    public FaceScanView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
	public FaceScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(0xff108ee9);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
        lightBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.scan_light);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A ViewGroup skips onDraw unless told otherwise; since this is only set here, nothing is
        // drawn until the first size change.
        setWillNotDraw(false);
        try {
            screenWidth = ScreenUtil.getScreenWidth();
            screenHeight = ScreenUtil.getScreenHeight();
            // Example: on a 1280x800 screen scanSize is 600, so the frame spans x 340..940 and y
            // 100..700.
            scanSize = screenHeight * 0.75F;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        if (scanning) {
            //绘制扫描框内部区域动画

            paint.setAlpha(scanAlpha);
            srcRect.left = 0;
            // Taking the bottom rows of the bitmap and stretching them across the frame width
            // makes the light's lower edge appear to move down as the offset grows.
            srcRect.top = lightBitmap.getHeight()-scanLineOffset;
            srcRect.right = lightBitmap.getWidth();
            srcRect.bottom = lightBitmap.getHeight();

            dstRect.left = (int) (screenWidth - scanSize) / 2;
            dstRect.top = (int) (screenHeight - scanSize) / 2;
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + scanSize);
            dstRect.bottom =(int) ((screenHeight - scanSize) / 2+scanLineOffset);

            canvas.drawBitmap(lightBitmap, srcRect,dstRect,paint);

            //绘制扫描框
            paint.setAlpha(255);

            paint.setStyle (Paint.Style.STROKE);

            dstRect.left = (int) (screenWidth - scanSize) / 2;
            dstRect.top = (int) (screenHeight - scanSize) / 2;
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + scanSize);
            dstRect.bottom = (int) ((screenHeight - scanSize) / 2 + scanSize);

            canvas.drawRect(dstRect, paint);

            paint.setStyle (Paint.Style.FILL);


            //绘制左上
            dstRect.left = (int) (screenWidth - scanSize) / 2;
            dstRect.top = (int) (screenHeight - scanSize) / 2;
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + cornerLength);
            dstRect.bottom = (int) ((screenHeight - scanSize) / 2 + cornerThickness);

            canvas.drawRect(dstRect, paint);


            dstRect.left = (int) (screenWidth - scanSize) / 2;
            dstRect.top = (int) (screenHeight - scanSize) / 2;
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + cornerThickness);
            dstRect.bottom = (int) ((screenHeight - scanSize) / 2 + cornerLength);

            canvas.drawRect(dstRect, paint);


            //绘制右上
            dstRect.left = (int) ((screenWidth - scanSize) / 2 + scanSize - cornerLength);
            dstRect.top = (int) ((screenHeight - scanSize) / 2);
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + scanSize);
            dstRect.bottom = (int) ((screenHeight - scanSize) / 2 + cornerThickness);

            canvas.drawRect(dstRect, paint);

            dstRect.left = (int) ((screenWidth - scanSize) / 2 + scanSize - cornerThickness);
            dstRect.top = (int) ((screenHeight - scanSize) / 2);
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + scanSize);
            dstRect.bottom = (int) ((screenHeight - scanSize) / 2 + cornerLength);

            canvas.drawRect(dstRect, paint);


            //绘制左下
            dstRect.left = (int) (screenWidth - scanSize) / 2;
            dstRect.top = (int) ((screenHeight - scanSize) / 2 + scanSize - cornerLength);
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + cornerThickness);
            dstRect.bottom = (int) ((screenHeight - scanSize) / 2 + scanSize);

            canvas.drawRect(dstRect, paint);


            dstRect.left = (int) (screenWidth - scanSize) / 2;
            dstRect.top = (int) ((screenHeight - scanSize) / 2 + scanSize - cornerThickness);
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + cornerLength);
            dstRect.bottom = (int) ((screenHeight - scanSize) / 2 + scanSize);

            canvas.drawRect(dstRect, paint);


            //绘制右下
            dstRect.left = (int) ((screenWidth - scanSize) / 2 + scanSize - cornerLength);
            dstRect.top = (int) ((screenHeight - scanSize) / 2 + scanSize - cornerThickness);
            dstRect.right = (int) ((screenWidth - scanSize) / 2 + scanSize);
            dstRect.bottom =  (int) ((screenHeight - scanSize) / 2 + scanSize);

            canvas.drawRect(dstRect, paint);

            dstRect.left = (int)((screenWidth - scanSize) / 2 + scanSize - cornerThickness);
            dstRect.top = (int)((screenHeight - scanSize) / 2 + scanSize - cornerLength);
            dstRect.right = (int)((screenWidth - scanSize) / 2 + scanSize);
            dstRect.bottom = (int)((screenHeight - scanSize) / 2 + scanSize);

            canvas.drawRect(dstRect, paint);

            // The light grows 5px per frame until it nearly fills the frame, then alpha falls by
            // 10 per frame (255, 245, ..., 5, 25 fade frames) and then resets to a fresh sweep.
            if(scanLineOffset+6<scanSize){
                scanLineOffset+=5;
            }else if( (scanAlpha-10)>0){
                scanAlpha-=10;
            }else{
                scanAlpha=255;
                scanLineOffset=1;
            }
            // Calling invalidate inside onDraw asks for another frame at once, which drives the
            // animation while scanning stays true.
            invalidate();
        }
    }

    public void stopScan() {
        // Nothing is invalidated here, so the last frame stays on screen until the view is redrawn
        // for another reason.
        scanning = false;
    }

    public void startScan() {
        scanning = true;
        // The offset and alpha are not reset, so a restarted scan continues from where the
        // animation stopped.
        invalidate();
    }
}
