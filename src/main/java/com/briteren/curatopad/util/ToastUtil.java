/*
 * Shows toasts built from custom layouts. Each public show method resets the shared position,
 * inflates or reuses a cached layout view and fills it on the calling thread, then hands the view
 * to displayToast. displayToast posts a Runnable to the main thread that cancels any current
 * toast, builds a new one and applies the static position, background and tint through
 * applyToastStyle. These style fields are read only when the Runnable runs, so the values present
 * at that moment win.
 */
package com.briteren.curatopad.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briteren.curatopad.CuratoPadApp;
import com.briteren.curatopad.R;

import java.lang.ref.WeakReference;

/**
 * Toast封装 统一样式
 */
public class ToastUtil {

    /**
     * Holds the toast currently held, if any; displayToast replaces it and cancelToast clears it.
     */
    private static Toast toast;

    /**
     * Bound to the main looper, so toasts are created and shown on the UI thread whichever thread
     * calls in.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so the cached layout can be collected; once it is collected, inflateCachedView
     * inflates a fresh one.
     */
    private static WeakReference<View> cachedView;

    /**
     * Holds the layout id of cachedView; -1 means nothing is cached yet.
     */
    private static int cachedLayoutId = -1;

    private static int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    private static int xOffset = 0;

    /**
     * 64 dp converted to pixels: at density 2.0 this is 128.5, which the int cast turns into 128.
     */
    private static int yOffset = (int) (64 * CuratoPadApp.getContext().getResources().getDisplayMetrics().density + 0.5);

    /**
     * Starts equal to noTintColor, so applyToastStyle applies no tint unless this field is
     * changed.
     */
    private static int tintColor = -16777217;

    /**
     * -1 means no custom background; when set, it takes precedence over the tint.
     */
    private static int backgroundRes = -1;

    // 表示未设置颜色的标记值
    private static int noTintColor = -16777217;

    /**
     * Only stores the values; they take effect when the posted Runnable calls applyToastStyle, so
     * a later call made before that runs changes where a pending toast appears.
     */
    public static void setToastPosition(int gravity, int xOffset, int yOffset) {
        ToastUtil.gravity = gravity;
        ToastUtil.xOffset = xOffset;
        ToastUtil.yOffset = yOffset;
    }

    /**
     * 短暂的显示Toast提醒 字符串
     *
     * @param resId 资源id
     */
    public static View showTextRes(int resId) {
        // Every text method restores the bottom-center position with the 64 dp offset, which
        // undoes the centering that showCheckToast sets.
        setToastPosition(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (64 * CuratoPadApp.getContext().getResources().getDisplayMetrics().density + 0.5));
        // The resource text is flattened with toString, so any styling in the string resource is
        // dropped.
        CharSequence text = CuratoPadApp.getContext().getResources().getText(resId).toString();
        // The view can be the same instance an earlier call with this layout returned, so setting
        // text here also changes that earlier view, even if its toast is still pending.
        View layout = inflateCachedView(R.layout.custom_toast);
        TextView toastTextView = layout.findViewById(R.id.custom_toast_tv);
        toastTextView.setText(text);
        displayToast(layout, Toast.LENGTH_SHORT);
        // Returns the same view the toast will display.
        return layout;
    }

    /**
     * 短暂的显示Toast提醒 字符串
     *
     * @param text String信息
     */
    public static View showText(CharSequence text) {
        setToastPosition(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (64 * CuratoPadApp.getContext().getResources().getDisplayMetrics().density + 0.5));
        View layout = inflateCachedView(R.layout.custom_toast);
        TextView toastTextView = layout.findViewById(R.id.custom_toast_tv);
        toastTextView.setText(text);
        displayToast(layout, Toast.LENGTH_SHORT);
        return layout;
    }

    /**
     * 长时间的显示Toast提醒 字符串
     *
     * @param resId 资源id
     */
    public static View showLongTextRes(int resId) {
        setToastPosition(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (64 * CuratoPadApp.getContext().getResources().getDisplayMetrics().density + 0.5));
        CharSequence text = CuratoPadApp.getContext().getResources().getText(resId).toString();
        View layout = inflateCachedView(R.layout.custom_toast);
        TextView toastTextView = layout.findViewById(R.id.custom_toast_tv);
        toastTextView.setText(text);
        // Differs from showTextRes only in using LENGTH_LONG; showLongText likewise mirrors
        // showText.
        displayToast(layout, Toast.LENGTH_LONG);
        return layout;
    }

    /**
     * 长时间的显示Toast提醒 字符串
     *
     * @param text String信息
     */
    public static View showLongText(CharSequence text) {
        setToastPosition(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (64 * CuratoPadApp.getContext().getResources().getDisplayMetrics().density + 0.5));
        View layout = inflateCachedView(R.layout.custom_toast);
        TextView toastTextView = layout.findViewById(R.id.custom_toast_tv);
        toastTextView.setText(text);
        displayToast(layout, Toast.LENGTH_LONG);
        return layout;
    }

    /**
     * 显示双语消息
     */
    public static View showLocalizedText(CharSequence cnText, CharSequence enText) {
        setToastPosition(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (64 * CuratoPadApp.getContext().getResources().getDisplayMetrics().density + 0.5));
        // The Chinese text is chosen for any locale whose language is zh; every other locale gets
        // enText.
        boolean isChinese = TimeUtil.isChineseLocale();
        CharSequence text = isChinese ? cnText : enText;
        View layout = inflateCachedView(R.layout.custom_toast);
        TextView toastTextView = layout.findViewById(R.id.custom_toast_tv);
        toastTextView.setText(text);
        displayToast(layout, Toast.LENGTH_SHORT);
        return layout;
    }

    /**
     * 人脸打卡结果吐司
     *
     * @param userName 姓名
     * @param record   时间
     * @param isLate   迟到
     */
    public static View showCheckToast(final String userName, final String record, final boolean isLate) {
        // Centered with no offset, unlike the text toasts; the next text toast resets the
        // position.
        setToastPosition(Gravity.CENTER, 0, 0);
        // check_toast is a different layout id from custom_toast, so alternating between check and
        // text toasts inflates a new view each time.
        final View layout = ToastUtil.inflateCachedView(R.layout.check_toast);
        ImageView ivCheckStatus = layout.findViewById(R.id.iv_check_status);
        // isLate selects R.drawable.cd, R.color.text_red and R.string.face_check_late; otherwise
        // it selects R.drawable.cg, R.color.text_blue and R.string.face_check_timely.
        ivCheckStatus.setImageResource(isLate ? R.drawable.cd : R.drawable.cg);
        TextView tvUserInfo = layout.findViewById(R.id.tv_user_info);
        tvUserInfo.setTextColor(CuratoPadApp.getContext().getResources().getColor(isLate ? R.color.text_red : R.color.text_blue));
        String message = CuratoPadApp.getContext().getResources().getString(isLate ? R.string.face_check_late : R.string.face_check_timely);
        // The chosen string is used as a format pattern, with userName as the first argument and
        // record as the second.
        CharSequence text = String.format(message, userName, record);
        tvUserInfo.setText(text);
        displayToast(layout, Toast.LENGTH_LONG);
        return layout;
    }

    /**
     * 隐藏已显示的Toast
     */
    public static void cancelToast() {
        // Does nothing when no toast is held; otherwise it cancels the toast and clears the
        // reference, so a later call does not cancel it again.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private static void displayToast(final View curLayout, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling first lets a new message replace the current one instead of waiting
                // behind it, and a fresh Toast is built every time.
                cancelToast();
                toast = new Toast(CuratoPadApp.getContext());
                toast.setView(curLayout);
                toast.setDuration(duration);
                // Style is applied after setView because applyToastStyle reads the background of
                // the toast's view.
                applyToastStyle();
                toast.show();
            }
        });
    }

    private static void applyToastStyle() {
        View toastView = toast.getView();
        // A background resource wins over the tint; with both at their defaults, only the gravity
        // and offsets are applied.
        if (ToastUtil.backgroundRes != -1) {
            toastView.setBackgroundResource(ToastUtil.backgroundRes);
        } else if (ToastUtil.tintColor != noTintColor) {
            // SRC_IN recolours the existing background drawable with tintColor while keeping its
            // shape.
            toastView.getBackground().setColorFilter(new PorterDuffColorFilter(ToastUtil.tintColor, PorterDuff.Mode.SRC_IN));
        }
        toast.setGravity(ToastUtil.gravity, ToastUtil.xOffset, ToastUtil.yOffset);
    }

    private static View inflateCachedView(int layoutId) {
        View result;
        // The cache is used only when the same layout is requested and the weakly held view has
        // not been collected; otherwise a new view is inflated and becomes the cached one.
        if (ToastUtil.cachedLayoutId == layoutId && ToastUtil.cachedView != null) {
            result = ToastUtil.cachedView.get();
            if (result != null) {
                return result;
            }
        }
        LayoutInflater layoutInflater = (LayoutInflater) CuratoPadApp.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout_ attributes on the layout's root have no parent to apply
        // to and are ignored.
        result = layoutInflater.inflate(layoutId, null);
        ToastUtil.cachedView = new WeakReference<>(result);
        ToastUtil.cachedLayoutId = layoutId;
        return result;
    }
}
