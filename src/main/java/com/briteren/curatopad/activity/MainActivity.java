package com.briteren.curatopad.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Explode;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briteren.curatopad.R;
import com.briteren.curatopad.mvp.BasePresenter;
import com.briteren.curatopad.mvp.settings.SettingsContract;
import com.briteren.curatopad.mvp.settings.SettingsModel;
import com.briteren.curatopad.mvp.settings.SettingsPresenter;
import com.briteren.curatopad.base.BaseFragmentActivity;
import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.bean.multiMedia.MultimediaBean;
import com.briteren.curatopad.bean.update.UpdateBean;
import com.briteren.curatopad.util.ActivityStack;
import com.briteren.curatopad.util.GsonUtil;
import com.briteren.curatopad.util.KeyboardUtil;
import com.briteren.curatopad.util.Logger;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.MediaCache;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.util.UpdateManager;
import com.briteren.curatopad.receiver.TimeReceiver;
import com.briteren.curatopad.view.BannerView;
import com.briteren.curatopad.view.FullScreenVideoView;
import com.briteren.curatopad.view.LoadingDialog;
import com.briteren.curatopad.view.PasswordInputView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends BaseFragmentActivity implements SettingsContract.View2 {

    private LoadingDialog mLoadingDialog;
    private View layout_video, layout_bottom, mViewButton;
    private BannerView mBannerView;
    private FullScreenVideoView mVideoView;
    private ViewGroup transitionsContainer;
    private ImageButton mIbtScan, mIbtUpper, mIbtPlayer, mIbtLower, mIbtLogout;
    private TextView mTvTime;
    private boolean hasLocalVideo = false; // 成功播放视频，有视频在本地缓存

    private int mDateDay = -1; // 天
    private boolean mExpanded = true;
    private ArrayList<MultimediaBean.Multimedia> mNowMulitList = new ArrayList<>();
    private ArrayList<MultimediaBean.Multimedia> mNewMulitList = new ArrayList<>();
    private boolean hasNewData = false;
    private int scrollDirection = 1; // 滚动方向

    private boolean canScan = true;
    private long mHeartbeatTime = 300000; // 心跳间隔
    Runnable rHeartbeat = () -> getMultiMedia();
    Runnable rMediaNext = () -> videoShowNext();
    /**
     * Closes the logout dialog if it is still showing 20 s after it opened. Keyboard errors are
     * ignored so the dismiss still runs.
     */
    Runnable rLogoutDismiss = () -> {
        if (this.dialog_logout != null && this.dialog_logout.isShowing()) {
            try {
                KeyboardUtil.hideKeyboard(this.dialog_logout.getContext(), this.dialog_logout.getWindow().getDecorView());
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.dialog_logout.dismiss();
        }
    };
    /**
     * Posted 1 s after the logout dialog closes.
     */
    Runnable rSystemUi = () -> {
        try {
            resetWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * MVP
     */
    private SettingsContract.Presenter mPresenter;
    private TimeReceiver mTimeReceiver;
    private final int WHAT_CHECK_UPDATE_SUCCESS = 0, WHAT_CHECK_UPDATE_FAIL = 1,
            WHAT_GET_MULTIMEDIA_SUCCESS = 2, WHAT_GET_MULTIMEDIA_FAIL = 3,
            WHAT_CHECK_PWD_SUCCESS = 4, WHAT_CHECK_PWD_FAIL = 5, WHAT_LOGOUT_SUCCESS = 6;
    /**
     * Presenter callbacks post here so that list, dialog and view work runs on the looper of the
     * thread that built the activity, the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            obtainMessage();
            switch (msg.what) {
                case WHAT_CHECK_UPDATE_SUCCESS:
                    // The daily update check can arrive while a heartbeat is pending, so it is
                    // cleared here. The heartbeat restarts only after the update dialog's
                    // callback, or at once if no newer version exists.
                    handler.removeCallbacks(rHeartbeat);
                    final UpdateBean bean = GsonUtil.fromJson((String) msg.obj, UpdateBean.class);
                    if (bean.version_code > ActivityStack.getVersionCode(mContext)) {
                        UpdateManager.getInstance(MainActivity.this).showUpdate(bean, () -> {
                            try {
                                resetWindow();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(rHeartbeat); // 加载心跳
                        });
                    } else {
                        handler.post(rHeartbeat); // 加载心跳
                    }
                    break;
                case WHAT_CHECK_UPDATE_FAIL:
                    handler.removeCallbacks(rHeartbeat);
                    handler.post(rHeartbeat); // 加载心跳
                    break;
                case WHAT_GET_MULTIMEDIA_SUCCESS:
                    MultimediaBean multimediaBean = GsonUtil.fromJson((String) msg.obj, MultimediaBean.class);

                    // heartbeat_time is in seconds, and values of 0 or 1 keep the previous
                    // interval. Example: 60 gives 60000 ms. The default of 300000 ms is five
                    // minutes.
                    if (multimediaBean.heartbeat_time > 1) { // 设置心跳间隔
                        mHeartbeatTime = multimediaBean.heartbeat_time * 1000;
                    }

                    if (multimediaBean.info != null) { // info 有数据
                        // Cleared so that missing files make startPlayVideo wait 10 s until a
                        // video from this list has actually started.
                        hasLocalVideo = false;
                        mNewMulitList = multimediaBean.info;
                        // A playing video is not interrupted: the new list waits in mNewMulitList
                        // and the completion listener applies it between clips.
                        if (mVideoView.isPlaying()) // 有视频在播放，有新数据
                            hasNewData = true;
                        else
                            loadNewMultiMedia(false);
                    }
                    // Removing first keeps at most one heartbeat pending, and the interval counts
                    // from this response.
                    handler.removeCallbacks(rHeartbeat);
                    handler.postDelayed(rHeartbeat, mHeartbeatTime); // 加载心跳
                    break;
                case WHAT_GET_MULTIMEDIA_FAIL:
                    // A failed fetch keeps the current list and hands it to the banner again.
                    mBannerView.setData(getSupportFragmentManager(), mNowMulitList);
                    handler.removeCallbacks(rHeartbeat);
                    handler.postDelayed(rHeartbeat, mHeartbeatTime); // 加载心跳
                    break;
                case WHAT_CHECK_PWD_SUCCESS:
                    // The loading dialog from the password check stays up through the logout
                    // request.
                    logout();
                    break;
                case WHAT_CHECK_PWD_FAIL:
                    showShortToast((String) msg.obj);
                    break;
                case WHAT_LOGOUT_SUCCESS:
                    // Login state is cleared before the activity finishes and the login screen
                    // opens.
                    LoginPrefs.getInstance().logout(mContext);
                    finish();
                    startActivity(LoginActivity.class);
                    break;
            }
        }
    };

    private GestureDetectorCompat mDetector;
    private Dialog dialog_logout;
    private PasswordInputView mEtLogout;
    private InputListener mInputListener;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void setupViews() {
        mLoadingDialog = new LoadingDialog(this);
        mBannerView = findViewById(R.id.bv_multi_media);
        layout_video = findViewById(R.id.layout_video);
        mVideoView = findViewById(R.id.video_kanner);
        transitionsContainer = findViewById(R.id.transitions_container);
        layout_bottom = transitionsContainer.findViewById(R.id.layout_bottom);
        mViewButton = transitionsContainer.findViewById(R.id.layout_main_button);
        mIbtScan = transitionsContainer.findViewById(R.id.ibt_main_scan);
        mIbtUpper = transitionsContainer.findViewById(R.id.ibt_main_upper);
        mIbtPlayer = transitionsContainer.findViewById(R.id.ibt_main_player);
        mIbtLower = transitionsContainer.findViewById(R.id.ibt_main_lower);
        mTvTime = transitionsContainer.findViewById(R.id.tv_main_time);
        mIbtLogout = transitionsContainer.findViewById(R.id.ibt_main_logout);
    }

    @Override
    protected void setListener() {
        mBannerView.setOnViewPagerClickListener(new BannerView.OnViewPagerClickListener() {
            @Override
            public void onVideoPage(String uri, int direction) {
                startPlayVideo(uri, direction);
            }

            @Override
            public void onImagePage() {
                showPicture();
            }
        });

        mDetector = new GestureDetectorCompat(this, new GestureListener());

        // Returning true keeps the whole touch sequence coming to this view, which the gesture
        // detector needs to recognise flings and taps.
        layout_video.setOnTouchListener((v, event) -> {
            mDetector.onTouchEvent(event);
            v.performClick();
            return true;
        });

        // Each size change passes the video's real size to FullScreenVideoView and requests
        // layout, so the view can measure itself from it.
        mVideoView.setOnPreparedListener(mp -> mp.setOnVideoSizeChangedListener((mp1, width, height) -> {
            int videoWidth = mp1.getVideoWidth();
            int videoHeight = mp1.getVideoHeight();
            mVideoView.setVideoWidth(videoWidth);
            mVideoView.setVideoHeight(videoHeight);
            mVideoView.requestLayout();
        }));

        // Direction resets to forward, and any deferred list is applied here, between clips.
        mVideoView.setOnCompletionListener(mp -> {
            scrollDirection = 1;
            if (hasNewData) {
                hasNewData = false;
                loadNewMultiMedia(true); // 加载新数据后播放下一条
            } else {
                handler.post(rMediaNext); // 播放下一条
            }
        });

        // With more than one page, skip to the next at once; a single failing page is retried
        // every 10 s instead of looping. Returning true marks the error handled, so VideoView
        // shows no error dialog.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            scrollDirection = 1;
            if (mBannerView.getPageData().size() > 1)
                handler.post(rMediaNext); // 播放下一条
            else
                handler.postDelayed(rMediaNext, 10000); // 10秒后播放
            return true;
        });

        layout_bottom.setOnClickListener(this);
        mIbtScan.setOnClickListener(this);
        mIbtUpper.setOnClickListener(this);
        mIbtPlayer.setOnClickListener(this);
        mIbtLower.setOnClickListener(this);
        mIbtLogout.setOnClickListener(this);
    }

    @Override
    public void onClickEffe(View v) {
        switch (v.getId()) {
            case R.id.layout_bottom:
                if (mExpanded)
                    changeState();
                break;
            case R.id.ibt_main_scan:
                // Prevents launching the face check twice; onActivityResult clears the flag for
                // any result.
                if (canScan) {
                    canScan = false;
                    startActivityForResult(FaceCheckActivity.class, REQUEST_CODE_FACE_CHECK);
                }
                break;
            case R.id.ibt_main_upper:
                mBannerView.showPrevious();
                break;
            case R.id.ibt_main_player:
                // Selected means stopped, since stop() sets it.
                if (mIbtPlayer.isSelected())
                    play();
                else
                    stop();
                break;
            case R.id.ibt_main_lower:
                mBannerView.showNext();
                break;
            case R.id.ibt_main_logout:
                showLogoutDialog(this, password -> {
                    // The dialog closes before the server check, and its dismiss listener clears
                    // the field and resumes playback. The loading dialog stays up until
                    // checkPwdFailure or a logout callback closes it.
                    if (dialog_logout != null && dialog_logout.isShowing()) {
                        try {
                            KeyboardUtil.hideKeyboard(dialog_logout.getContext(), dialog_logout.getWindow().getDecorView());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog_logout.dismiss();
                    }
                    mLoadingDialog.show();
                    mPresenter.checkPassword(this, password);
                });
                break;
        }
    }

    @Override
    protected void initData() {
        // The day of the month is recorded at start; a change seen on a minute tick triggers the
        // daily update check.
        mDateDay = TimeUtil.getCalendarField(Calendar.DAY_OF_MONTH); // 天
        mTimeReceiver = new TimeReceiver();
        mTimeReceiver.setOnTimeListener(() -> {
            setTime(); // 设置时间
            // While paused the stored day is not advanced, so a missed day change is caught on the
            // first tick after resuming.
            if (!isPause) { // 不在仍和界面
                int currentDay = TimeUtil.getCalendarField(Calendar.DAY_OF_MONTH);
                if (mDateDay != currentDay) { // 第二天  更新检测
                    mDateDay = currentDay;
                    mLoadingDialog.show();
                    mPresenter.checkUpdate(this);
                }
            }
        });
        registerReceiver(mTimeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        setTime(); // 设置时间
        // mPresenter is assigned only through setPresenter; the checkUpdate call below relies on
        // it being set by this point.
        new SettingsPresenter(this, new SettingsModel());
        mLoadingDialog.show();
        // The heartbeat is not started here; it begins once the update check reports success or
        // failure.
        mPresenter.checkUpdate(this);
    }

    private void setTime() {
        mTvTime.setText(TimeUtil.formatCurrentTime("yyyy年MM月dd日  HH:mm"));
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Positive X velocity, a left-to-right fling, goes back; exactly zero does nothing.
            if (velocityX > 0) {
                mBannerView.showPrevious();
            } else if (velocityX < 0) {
                mBannerView.showNext();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            changeState();
            return super.onSingleTapUp(e);
        }
    }

    /**
     * 密码弹框
     */
    private void showLogoutDialog(Activity activity, InputListener inputListener) {
        // The dialog and its listeners are built once and reused; only the password callback is
        // replaced on each show.
        mInputListener = inputListener;
        if (dialog_logout == null) {
            dialog_logout = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_logout.setContentView(R.layout.view_input_logout);
            mEtLogout = dialog_logout.findViewById(R.id.et_logout);

            mEtLogout.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires on every change while the field holds 6 or more characters. The length
                    // is taken before trimming, so the password passed on can be shorter. Clearing
                    // the field on dismiss stays below the threshold and sends nothing.
                    if (mInputListener != null && s.length() >= 6) {
                        String psw = s.toString().trim();
                        mInputListener.onPasswordEntered(psw);
                    }
                }
            });

            dialog_logout.findViewById(R.id.layout_logout_dialog_bg).setOnClickListener(view -> {
                try {
                    KeyboardUtil.hideKeyboard(dialog_logout.getContext(), dialog_logout.getWindow().getDecorView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog_logout.dismiss();
            });
            dialog_logout.findViewById(R.id.ibt_logout_return).setOnClickListener(view -> {
                try {
                    KeyboardUtil.hideKeyboard(dialog_logout.getContext(), dialog_logout.getWindow().getDecorView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog_logout.dismiss();
            });
            // Makes the content area clickable, so taps inside it do not fall through to the
            // background, which dismisses the dialog.
            dialog_logout.findViewById(R.id.layout_logout).setOnClickListener(view -> {
            });
            dialog_logout.setCancelable(true);
            dialog_logout.setOnDismissListener(dialog -> {
                mEtLogout.setText("");
                isLogoutDialogShow(false);
            });
        }
        dialog_logout.show();
        isLogoutDialogShow(true);
    }

    private void isLogoutDialogShow(boolean show) {
        // Clearing first restarts the 20-second auto-dismiss on each opening and cancels it on
        // close.
        handler.removeCallbacks(rLogoutDismiss);
        if (show) {
            // Showing pauses the video and switches the bar to its controls state, which pauses
            // the banner. Closing undoes both and restores the window after 1 s.
            videoPause();
            handler.postDelayed(rLogoutDismiss, 20000);
            if (mExpanded)
                changeState();
        } else {
            videoPlay();
            handler.postDelayed(rSystemUi, 1000);
            if (!mExpanded)
                changeState();
        }
    }

    /**
     * 定时任务
     */
    private void getMultiMedia() {
        // Each heartbeat returns the bar to its default state, which resumes the banner.
        if (!mExpanded)
            changeState(); // 恢复默认
        mPresenter.getAllDisplay(this);
    }

    /**
     * 伸缩动画
     */
    private void setTransition() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            TransitionManager.beginDelayedTransition(transitionsContainer, new TransitionSet()
                    .addTransition(new ChangeBounds())
                    .addTransition(new ChangeTransform())
                    .addTransition(new Explode()));
        }
    }

    /**
     * mExpanded true means the bar is at main_bar_min_height with time and logout shown, scan and
     * buttons hidden, and the banner playing. False means main_bar_max_height, controls shown,
     * banner paused.
     */
    public void changeState() {
        // The transition has to begin before the layout changes so it captures the old state and
        // animates to the new one.
        setTransition();
        mExpanded = !mExpanded;
        ViewGroup.LayoutParams layoutParams = layout_bottom.getLayoutParams();
        layoutParams.height = mExpanded ? getResources().getDimensionPixelSize(R.dimen.main_bar_min_height) : getResources().getDimensionPixelSize(R.dimen.main_bar_max_height);
        layout_bottom.setLayoutParams(layoutParams);

        mIbtScan.setVisibility(mExpanded ? View.GONE : View.VISIBLE);
        mViewButton.setVisibility(mExpanded ? View.GONE : View.VISIBLE);
        mTvTime.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
        mIbtLogout.setVisibility(!mExpanded ? View.GONE : View.VISIBLE);

        if (mExpanded)
            play();
        else
            stop();
    }

    @Override
    public void setPresenter(Object presenter) {
        mPresenter = (SettingsContract.Presenter) presenter;
    }

    public interface InputListener {
        void onPasswordEntered(String psw);
    }

    /***************************************** 成功 ******************************************/

    private Message msg;

    /**
     * 检测更新成功
     */
    @Override
    public void checkUpdateSuccess(String result) {
        if (mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
        msg = new Message();
        msg.what = WHAT_CHECK_UPDATE_SUCCESS;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    /**
     * 获取多媒体成功
     */
    @Override
    public void processGetAllDisplay(String result) {
        msg = new Message();
        msg.what = WHAT_GET_MULTIMEDIA_SUCCESS;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    private void logout() {
        mPresenter.logout(this);
    }

    /**
     * 退出登录 成功
     */
    @Override
    public void logoutSuccess() {
        if (mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
        handler.sendEmptyMessage(WHAT_LOGOUT_SUCCESS);
    }

    /***************************************** 失败 ******************************************/

    /**
     * 检测更新失败
     */
    @Override
    public void checkUpdateFail(ErrorBean bean) {
        if (mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
        handler.sendEmptyMessage(WHAT_CHECK_UPDATE_FAIL);
    }

    /**
     * 获取多媒体失败
     */
    @Override
    public void procaseeGetFailure(ErrorBean bean) {
        handler.sendEmptyMessage(WHAT_GET_MULTIMEDIA_FAIL);
    }

    /**
     * 退出登录 校验密码成功
     */
    @Override
    public void checkPwdSuccess() {
        handler.sendEmptyMessage(WHAT_CHECK_PWD_SUCCESS);
    }

    /**
     * 退出登录校验密码失败
     */
    @Override
    public void checkPwdFailure(ErrorBean bean) {
        if (mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
        msg = new Message();
        msg.what = WHAT_CHECK_PWD_FAIL;
        msg.obj = bean.msg;
        handler.sendMessage(msg);
    }

    /**
     * 退出登录 失败
     */
    @Override
    public void logoutFailure(ErrorBean bean) {
        if (mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    /***************************************** 下载 ******************************************/

    private void loadNewMultiMedia(boolean isPalyNext) {
        // Swaps in mNewMulitList only if it differs from the current list. Entries are compared
        // position by position on s_time, e_time, second and url; type and file_name are not
        // compared, so a change only there is not picked up. An empty new list always counts as
        // different, which clears the banner and queues no downloads. When nothing changed,
        // isPalyNext decides whether to advance.
        boolean isDiffrent = false;
        scrollDirection = 1;
        if (mNewMulitList.size() > 0) {
            if (mNowMulitList.size() != mNewMulitList.size()) {
                isDiffrent = true;
            } else {
                for (int i = 0; i < mNowMulitList.size() && i < mNewMulitList.size(); i++) {
                    // s_time and e_time are compared with equals, so current entries must carry
                    // both; url goes through TextUtils.equals, which accepts null.
                    if (!mNowMulitList.get(i).s_time.equals(mNewMulitList.get(i).s_time)
                            || !mNowMulitList.get(i).e_time.equals(mNewMulitList.get(i).e_time)
                            || mNowMulitList.get(i).second != mNewMulitList.get(i).second
                            || !TextUtils.equals(mNowMulitList.get(i).url, mNewMulitList.get(i).url)) {
                        isDiffrent = true;
                        break;
                    }
                }
            }
        } else {
            isDiffrent = true;
        }
        if (!isDiffrent) { // 数据没有变化
            if (isPalyNext)
                handler.post(rMediaNext); // 播放下一条
        } else {
            Logger.logVerbose("result", "加载新数据");
            // Both fields now refer to one list object. Heartbeats assign a new object to
            // mNewMulitList rather than changing this one, so the current list stays intact.
            mNowMulitList = mNewMulitList;
            mBannerView.setData(getSupportFragmentManager(), mNowMulitList);
            downloadVideoTask(mNowMulitList);
        }
    }

    /**
     * Queues a download for every entry whose type is exactly "video", saved to
     * MediaCache.getVideoPath(url) and tagged with file_name. Images are not downloaded here.
     * Cached videos absent from the list are deleted after the queue has started.
     */
    private void downloadVideoTask(ArrayList<MultimediaBean.Multimedia> multimediaList) {
        FileDownloader.setup(mContext);
        // The callbacks below only log. Finishing a download does not start playback; that happens
        // when startPlayVideo next finds the file on disk.
        FileDownloadQueueSet mQueueSet = new FileDownloadQueueSet(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Logger.logVerbose("fileTest", "pending");
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Logger.logVerbose("fileTest", "speedDownload:" + TimeUtil.formatFileSize(soFarBytes) + "/" + TimeUtil.formatFileSize(totalBytes));
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Logger.logVerbose("fileTest", "completedDownload:" + TimeUtil.formatCurrentTime("mm:ss"));
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Logger.logVerbose("fileTest", "paused");
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Logger.logVerbose("fileTest", "error:" + task.getUrl() + e.toString());
                Logger.logVerbose("fileTest", "errorDownload");
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                Logger.logVerbose("fileTest", "warn");
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                Logger.logVerbose("fileTest", "retry" + TimeUtil.formatCurrentTime("mm:ss"));
            }
        });
        mQueueSet.disableCallbackProgressTimes();
        mQueueSet.setAutoRetryTimes(1);
        ArrayList<BaseDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < multimediaList.size(); i++) {
            if (multimediaList.get(i).type.equals("video")) {
                String url = multimediaList.get(i).url;
                String destinationPath = MediaCache.getVideoPath(url);
                BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(destinationPath).setTag(multimediaList.get(i).file_name);
                tasks.add(task);
            }
        }
        mQueueSet.downloadSequentially(tasks);
        mQueueSet.start();
        MediaCache.deleteUnusedVideos(multimediaList);
    }

    private void stop() {
        mIbtPlayer.setSelected(true);
        mBannerView.pause();
    }

    private void play() {
        mIbtPlayer.setSelected(false);
        mBannerView.resume();
    }

    public void showPicture() {
        // A pending advance from a video page would otherwise move the banner off this picture.
        handler.removeCallbacks(rMediaNext);
        if (layout_video.getVisibility() == View.VISIBLE) {
            layout_video.setVisibility(View.GONE);
        }
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.INVISIBLE);
        }
    }

    public void startPlayVideo(String videoPath, int direction) {
        scrollDirection = direction;
        handler.removeCallbacks(rMediaNext);
        layout_video.setVisibility(View.GONE);
        mVideoView.setVisibility(View.INVISIBLE);

        File file = MediaCache.getVideoFile(videoPath);
        if (file.exists()) {
            startVideo(file.getPath());
        } else {
            FileDownloader.setup(mContext);
            byte status = FileDownloader.getImpl().getStatus(videoPath, file.getPath());
            // A download is started only for these three status values; any other status leaves
            // the existing download alone. Either way this clip is skipped now and is played on a
            // later pass once the file exists on disk.
            if (status == FileDownloadStatus.error || status == FileDownloadStatus.warn || status == FileDownloadStatus.paused) {
                String destinationPath = MediaCache.getVideoPath(videoPath);
                FileDownloader.getImpl().create(videoPath).setPath(destinationPath).start();
            }

            // Advance at once only if the banner holds an image or some video has played since the
            // last list arrived. Otherwise every page may be an uncached video, and the 10-second
            // delay keeps the carousel from cycling through them in a tight loop.
            if (mBannerView.hasImage() || hasLocalVideo)
                handler.post(rMediaNext); // 播放下一条
            else
                handler.postDelayed(rMediaNext, 10000); // 10秒后播放
        }
    }

    public void startVideo(String videoPath) {
        // Marks that a cached video has played since the last list arrived, so later missing files
        // are skipped without the 10-second wait.
        hasLocalVideo = true;
        if (layout_video.getVisibility() == View.GONE) {
            layout_video.setVisibility(View.VISIBLE);
        }
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoPath(videoPath);
        mVideoView.requestFocus();
        mVideoView.start();
    }

    private void videoShowNext() {
        mVideoView.setVisibility(View.INVISIBLE);
        ArrayList<MultimediaBean.Multimedia> data = mBannerView.getPageData();
        // With one page the banner cannot move, so the same clip is started again directly.
        if (data.size() == 1) {
            startPlayVideo(data.get(0).url, 1);
        } else if (scrollDirection == 0) {
            mBannerView.showPrevious();
        } else {
            mBannerView.showNext();
        }
    }

    public void videoPause() {
        if (layout_video.getVisibility() == View.VISIBLE) {
            if (mVideoView != null && mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    public void videoPlay() {
        if (layout_video.getVisibility() == View.VISIBLE) {
            if (mVideoView != null) {
                mVideoView.start();
            }
        }
    }

    private boolean isPause = false;

    /**
     * 人脸识别
     */
    private final int REQUEST_CODE_FACE_CHECK = 1;

    @Override
    public void onResume() {
        super.onResume();
        // Only a resume that follows onPause restarts playback and the heartbeat; on the first
        // resume the update check starts the heartbeat. The heartbeat waits a full interval
        // instead of firing at once.
        if (isPause) {
            play();
            videoPlay();
            handler.postDelayed(rHeartbeat, mHeartbeatTime);
            isPause = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isPause also stops the minute-tick update check while the activity is hidden.
        isPause = true;
        stop();
        videoPause();
        handler.removeCallbacks(rHeartbeat);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All posted runnables are dropped so none touch views after destruction; the receiver is
        // unregistered to match registerReceiver in initData.
        handler.removeCallbacks(rHeartbeat);
        handler.removeCallbacks(rLogoutDismiss);
        handler.removeCallbacks(rSystemUi);
        handler.removeCallbacks(rMediaNext);
        unregisterReceiver(mTimeReceiver);
        UpdateManager.reset();
    }

    /**
     * Back does nothing here; logout goes through the password dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset for any request code and result, so scanning works again.
        canScan = true;
        switch (requestCode) {
            case REQUEST_CODE_FACE_CHECK:
                if(!mExpanded)
                    changeState();
                break;
        }
    }
}
