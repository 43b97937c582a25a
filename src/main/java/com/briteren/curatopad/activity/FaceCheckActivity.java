/*
 * Runs a full-screen camera page where a person checks in by showing either a face or a QR code.
 * The camera's detection listener pauses decoding and hands a face picture to presenter.detectFace
 * or a QR payload to presenter.scanRecord. For faces, the chain continues through searchFace and
 * loadFaceRecord. Each presenter callback wraps its JSON or error text in a Message for the
 * handler, which parses it and shows a toast, speech or tip dialog. State shared across these
 * steps is the camera's decode flag, a 20-second idle timeout that calls animFinish, the countdown
 * number a Timer displays, and the failure counter attemptCount.
 */
package com.briteren.curatopad.activity;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briteren.curatopad.R;
import com.briteren.curatopad.http.HttpHelper;
import com.briteren.curatopad.mvp.face.FaceContract;
import com.briteren.curatopad.mvp.face.FaceModel;
import com.briteren.curatopad.mvp.face.FacePresenter;
import com.briteren.curatopad.base.BaseActivity;
import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.bean.check.CheckQRBean;
import com.briteren.curatopad.bean.check.FaceRecordBean;
import com.briteren.curatopad.bean.facepp.FaceDetectBean;
import com.briteren.curatopad.bean.facepp.FaceSearchBean;
import com.briteren.curatopad.camera.view.CuratoCameraView;
import com.briteren.curatopad.util.GsonUtil;
import com.briteren.curatopad.util.ScreenUtil;
import com.briteren.curatopad.util.StringUtil;
import com.briteren.curatopad.util.ToastUtil;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.util.TtsManager;
import com.briteren.curatopad.view.FaceLoadingDialog;
import com.briteren.curatopad.view.FaceScanView;

import java.util.Timer;
import java.util.TimerTask;

public class FaceCheckActivity extends BaseActivity implements FaceContract.View2 {

    private ImageButton backButton;
    private CuratoCameraView cameraView;
    private FaceScanView faceScanView;
    private TextView countText;
    private AlertDialog tipDialog;
    private AlertDialog cameraErrorDialog;
    /**
     * Counts face-record failures: each clockTipWhat message increments it, and on reaching 4 it
     * goes back to 1. Starting from 1, the third failure in a row therefore shows the generic
     * clock tip instead of the server text. onQrDetected resets it to 1.
     */
    private int attemptCount = 1;

    private FaceLoadingDialog loadingDialog;

    private FaceContract.Presenter presenter;

    private Message message;
    private Timer timer = new Timer();
    /**
     * Seconds left before the idle timeout fires, kept in step with the 20000 ms delay. It is
     * reset to 20 wherever that timeout is re-posted.
     */
    private int countdown = 20;
    /**
     * Runs on the Timer's own thread, so it hops to the UI thread both to set the text and to
     * change countdown. It shows the current value, then decrements it, stopping at 0.
     */
    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(() -> {
                countText.setText(String.format(getString(R.string.camera_count), countdown));
                if (countdown > 0) countdown--;
            });
        }
    };
    /**
     * Posted with a 20-second delay; it is removed while a request is in flight and re-posted by
     * showTip or resetCountdown.
     */
    Runnable timeoutRunnable = this::animFinish;

    /**
     * Posted with a delay after a successful record (3 s for QR, 2.5 s for face), so decoding
     * stays off while the result toast is shown.
     */
    Runnable enableCameraRunnable = () -> cameraView.setDecodeEnabled(true);
    /**
     * Values of Message.what routed from the presenter callbacks to the switch in handleMessage.
     */
    private final int qrCodeWhat = 0;
    private final int errorWhat = 1;
    private final int detectWhat = 2;
    private final int searchWhat = 3;
    private final int detectFailWhat = 4;
    private final int searchFailWhat = 5;
    private final int recordWhat = 6;
    private final int clockTipWhat = 7;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            obtainMessage();
            resetWindow();
            switch (msg.what) {
                case qrCodeWhat:
                    CheckQRBean checkQRBean = GsonUtil.fromJson((String) msg.obj, CheckQRBean.class);
                    if (checkQRBean == null || checkQRBean.info == null) {
                        resetCountdown();
                        break;
                    }
                    String time = "";
                    boolean checkin = false;
                    if (checkQRBean.info.attendance_info != null) {
                        // Counts as a check-in only when onInfo is 0 and offDuty is empty; any
                        // other combination passes false to the toast.
                        checkin = (checkQRBean.info.attendance_info.onInfo == 0) && TextUtils.isEmpty(checkQRBean.info.attendance_info.offDuty);
                        time = checkQRBean.info.attendance_info.record_time;
                        // Keeps the first five characters, e.g. "09:15:30" becomes "09:15";
                        // shorter strings are kept whole.
                        time = time.length() > 5 ? time.substring(0, 5) : time;
                    }
                    String userName = checkQRBean.info.user_info != null ? checkQRBean.info.user_info.name : "";

                    ToastUtil.showCheckToast(StringUtil.abbreviate(userName, checkin), time, checkin);
                    TtsManager.getInstance().speak(String.format(getString(R.string.face_check_speak), userName));
                    resetCountdown();
                    break;
                case errorWhat:
                    showTip((String) msg.obj);
                    break;
                case detectWhat:
                    FaceDetectBean detectBean = GsonUtil.fromJson((String) msg.obj, FaceDetectBean.class);
                    // On success the loading dialog stays up and decoding stays off, because the
                    // search request follows. An empty result or unparsable JSON re-enables
                    // decoding, closes the loader and shows the face error tip.
                    if (detectBean != null && detectBean.faces.size() > 0) {
                        presenter.searchFace(FaceCheckActivity.this, detectBean.faces.get(0).face_token);
                        break;
                    } else {
                        cameraView.setDecodeEnabled(true);
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    }
                    showTip(getString(R.string.facepp_error));
                    break;
                case searchWhat:
                    FaceSearchBean searchBean = GsonUtil.fromJson((String) msg.obj, FaceSearchBean.class);
                    if (searchBean != null && searchBean.results != null && searchBean.results.size() > 0 &&
                            searchBean.results.get(0).confidence >= 80.0F) {
                        presenter.loadFaceRecord(FaceCheckActivity.this, searchBean.results.get(0).user_id);
                    } else {
                        cameraView.setDecodeEnabled(true);
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                        showTip(getString(R.string.facepp_error));
                    }
                    break;
                case detectFailWhat:
                // Decoding was already re-enabled in onDetectFailure or onSearchFailure before
                // this message was sent.
                case searchFailWhat:
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    showTip((String) msg.obj);
                    break;
                case recordWhat:
                    FaceRecordBean faceRecordBean = GsonUtil.fromJson((String) msg.obj, FaceRecordBean.class);
                    if (faceRecordBean == null || faceRecordBean.info == null) {
                        resetCountdown();
                        break;
                    }
                    String faceTime = "";
                    boolean isCheckIn = false;
                    if (faceRecordBean.info.attendance_info != null) {
                        isCheckIn = (faceRecordBean.info.attendance_info.onInfo == 0) && TextUtils.isEmpty(faceRecordBean.info.attendance_info.offDuty);
                        // Unlike the QR branch, the time here goes through
                        // TimeUtil.formatTimestamp with pattern HH:mm instead of being cut to five
                        // characters.
                        faceTime = TimeUtil.formatTimestamp(faceRecordBean.info.attendance_info.record_time, "HH:mm");
                    }
                    String faceUserName = faceRecordBean.info.user_info != null ? faceRecordBean.info.user_info.name : "";

                    ToastUtil.showCheckToast(StringUtil.abbreviate(faceUserName, isCheckIn), faceTime, isCheckIn);
                    TtsManager.getInstance().speak(String.format(getString(R.string.face_check_speak), faceUserName));
                    resetCountdown();
                    break;
                case clockTipWhat:
                    attemptCount++;
                    String tip;
                    if (attemptCount == 4) {
                        attemptCount = 1;
                        tip = getString(R.string.clock_tip);
                    } else {
                        tip = (String) msg.obj;
                    }
                    showTip(tip);
                    break;
            }
        }
    };

    @Override
    public void setPresenter(Object presenter) {
        bindPresenter((FaceContract.Presenter) presenter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_check;
    }

    @Override
    protected void setupViews() {
        loadingDialog = new FaceLoadingDialog(this);
        backButton = findViewById(R.id.ibt_return);
        cameraView = findViewById(R.id.curatoCameraView);
        ViewGroup.LayoutParams params = cameraView.getLayoutParams();
        // The view is first sized 10 px wider than the screen, and 100 ms later set back to the
        // exact screen size, so its layout is applied twice.
        params.width = ScreenUtil.getScreenWidth() + 10;
        params.height = ScreenUtil.getScreenHeight();
        cameraView.setLayoutParams(params);

        handler.postDelayed(() -> {
            ViewGroup.LayoutParams param = cameraView.getLayoutParams();
            param.width = ScreenUtil.getScreenWidth();
            param.height = ScreenUtil.getScreenHeight();
            cameraView.setLayoutParams(param);
        }, 100);
        cameraView.setVisibility(View.VISIBLE);
        faceScanView = findViewById(R.id.anim_face);
        countText = findViewById(R.id.tv_count);
    }

    @Override
    protected void initData() {
        // The field presenter is set only through setPresenter or bindPresenter, and the listeners
        // and handler depend on it being set before any detection arrives.
        new FacePresenter(this, new FaceModel());
        // With no camera the page shows a toast and closes at once, skipping the scan, timer and
        // timeout.
        if (!TimeUtil.hasCamera()) {
            showShortToast(R.string.camera_none);
            animFinish();
        } else {
            faceScanView.startScan();
            // After a 1 s delay this starts the 20 s timeout and the once-per-second countdown
            // with no initial delay. It then shows the camera error dialog if the camera did not
            // open. A TimerTask can be scheduled only once, and this block runs once per activity.
            handler.postDelayed(() -> {
                handler.postDelayed(timeoutRunnable, 20000L);
                timer.schedule(countdownTask, 0, 1000);
                if (cameraView.cameraManager.isCameraOpened()) return;
                showCameraErrorDialog();
            }, 1000);
        }
    }

    @Override
    protected void setListener() {
        backButton.setOnClickListener(this);
        cameraView.setOnDetectedListener(new CuratoCameraView.DetectionListener() {
            @Override
            public void onFaceDetected(String facePic) {
                // Turns decoding off so no second face or code starts another request. It also
                // cancels the timeout so the page cannot close mid-request; showTip or
                // resetCountdown re-arms it later.
                cameraView.setDecodeEnabled(false);
                faceScanView.stopScan();
                countText.setVisibility(View.GONE);
                handler.removeCallbacks(timeoutRunnable);
                loadingDialog.showLoading();
                presenter.detectFace(FaceCheckActivity.this, facePic);
            }

            @Override
            public void onQrDetected(String qrCode) {
                attemptCount = 1;
                // A valid code is a 32-character code followed by a timestamp
                if (TextUtils.isEmpty(qrCode) || (qrCode.length() < 42 || qrCode.length() > 45)) {
                    showTip(getString(R.string.network_clock_codeRecord_4));
                    return;
                }
                String timestamp = qrCode.substring(32);
                try {
                    // A tail that is not a number throws NumberFormatException, which shows the
                    // same invalid-code tip as a wrong length.
                    Long times = Long.parseLong(timestamp);
                    String time = TimeUtil.formatTimestamp(times, "yyyy-MM-dd HH:mm:ss");
                    String code = qrCode.substring(0, 32);
                    submitCheckInCode(code, time);
                } catch (NumberFormatException e) {
                    showTip(getString(R.string.network_clock_codeRecord_4));
                }
            }
        });
    }

    /**
     * Uses the shared dialog layout with an OK button that dismisses the dialog and closes the
     * page. The dialog cannot be closed by touching outside, and any exception while building it
     * is printed and ignored.
     */
    private void showCameraErrorDialog() {
        try {
            cameraErrorDialog = new AlertDialog.Builder(this).create();
            cameraErrorDialog.setCanceledOnTouchOutside(false);
            cameraErrorDialog.show();
            Window window = cameraErrorDialog.getWindow();
            if (null != window) {
                window.setContentView(R.layout.dialog_window_02);
                TextView text = window.findViewById(R.id.tv_title_alertdialog);
                text.setText(getString(R.string.camera_str1));
                Button bt_one_alertdialog = window.findViewById(R.id.bt_one_alertdialog);
                bt_one_alertdialog.setText(getString(R.string.ok));
                bt_one_alertdialog.setOnClickListener(view -> {
                    if (isFinishing()) return;
                    cameraErrorDialog.dismiss();
                    animFinish();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same pause steps as onFaceDetected: decoding off, scan animation stopped,
     * countdown hidden, timeout cancelled and loader shown. It then sends the 32-character code
     * and formatted time to the presenter.
     */
    private void submitCheckInCode(String qrCode, String codeTime) {
        cameraView.setDecodeEnabled(false);
        faceScanView.stopScan();
        countText.setVisibility(View.GONE);
        handler.removeCallbacks(timeoutRunnable);
        loadingDialog.showLoading();
        presenter.scanRecord(this, qrCode, codeTime);
    }

    @Override
    public void onClickEffe(View view) {
        switch (view.getId()) {
            case R.id.ibt_return:
                animFinish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != cameraView) {
            // Restarts the preview and scan animation each time the activity returns to the
            // foreground; onPause stops only the preview.
            cameraView.startPreview();
            faceScanView.startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != cameraView) {
            cameraView.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != tipDialog && tipDialog.isShowing()) tipDialog.dismiss();
        if (null != cameraErrorDialog && cameraErrorDialog.isShowing()) cameraErrorDialog.dismiss();
        // The Timer is cancelled so countdownTask stops touching views of a destroyed activity.
        if (null != timer) timer.cancel();
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(enableCameraRunnable);
        // Also drops the delayed start from initData, which would schedule on the cancelled Timer.
        handler.removeCallbacksAndMessages(null);
        // Cancels HttpHelper requests registered under this activity's toString() value.
        HttpHelper.cancelRequests(toString());
    }

    public void bindPresenter(FaceContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onScanRecordSuccess(String json) {
        // Decoding is re-enabled only after 3 s instead of at once, while the failure path below
        // re-enables it immediately.
        handler.postDelayed(enableCameraRunnable, 3000L);
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
        // Each callback builds a new Message and sends it to the handler, so parsing and UI
        // updates run in handleMessage on the handler's looper thread.
        message = new Message();
        message.what = qrCodeWhat;
        message.obj = json;
        handler.sendMessage(message);
    }

    @Override
    public void onScanRecordFailure(ErrorBean errorBean) {
        cameraView.setDecodeEnabled(true);
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
        message = new Message();
        message.what = errorWhat;
        message.obj = errorBean.msg;
        handler.sendMessage(message);
    }

    @Override
    public void onDetectSuccess(String json) {
        message = new Message();
        message.what = detectWhat;
        message.obj = json;
        handler.sendMessage(message);
    }

    @Override
    public void onDetectFailure(String errorText) {
        cameraView.setDecodeEnabled(true);
        message = new Message();
        message.what = detectFailWhat;
        message.obj = errorText;
        handler.sendMessage(message);
    }

    @Override
    public void onSearchSuccess(String json) {
        message = new Message();
        message.what = searchWhat;
        message.obj = json;
        handler.sendMessage(message);
    }

    @Override
    public void onSearchFailure(String errorText) {
        cameraView.setDecodeEnabled(true);
        message = new Message();
        message.what = searchFailWhat;
        message.obj = errorText;
        handler.sendMessage(message);
    }

    @Override
    public void onFaceRecordSuccess(String json) {
        handler.postDelayed(enableCameraRunnable, 2500L);
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
        message = new Message();
        message.what = recordWhat;
        message.obj = json;
        handler.sendMessage(message);
    }

    @Override
    public void onFaceRecordFailure(ErrorBean errorBean) {
        cameraView.setDecodeEnabled(true);
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
        message = new Message();
        message.what = clockTipWhat;
        message.obj = errorBean.msg;
        handler.sendMessage(message);
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it restarts the 20 s timeout and
     * countdown and shows a modal tip whose dismissal calls resetCountdown, so the timeout is
     * armed again after the user taps OK.
     */
    private void showTip(String tipText) {
        if (isFinishing()) return;
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 20000L);
        countdown = 20;
        countText.setVisibility(View.VISIBLE);
        tipDialog = new AlertDialog.Builder(this).create();
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.setOnDismissListener(dialogInterface -> resetCountdown());
        tipDialog.show();
        Window window = tipDialog.getWindow();
        if (null != window) {
            // A ColorDrawable with no color is transparent, so only the custom layout's own
            // background shows.
            window.setBackgroundDrawable(new ColorDrawable());
            window.setContentView(R.layout.dialog_window_02);
            TextView tv_title_alertdialog = window.findViewById(R.id.tv_title_alertdialog);
            tv_title_alertdialog.setText(tipText);
            Button bt_one_alertdialog = window.findViewById(R.id.bt_one_alertdialog);
            bt_one_alertdialog.setText(getResources().getString(R.string.ok));
            bt_one_alertdialog.setOnClickListener(view -> {
                tipDialog.dismiss();
                try {
                    resetWindow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Called after each shown result and when a tip is dismissed. It re-arms the 20 s timeout,
     * restarts the preview and scan animation, and shows the countdown again, while decoding
     * itself is re-enabled elsewhere.
     */
    private void resetCountdown() {
        if (isFinishing()) return;
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 20000L);
        countdown = 20;
        cameraView.startPreview();
        faceScanView.startScan();
        countText.setVisibility(View.VISIBLE);
    }
}
