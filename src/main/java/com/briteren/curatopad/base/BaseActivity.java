/*
 * Gives every screen that extends it a fixed startup sequence: immersive full-screen flags, the
 * subclass layout, a wake lock, registration in ActivityStack, and then the setupViews, initData
 * and setListener hooks, in that order. onResume and onPause are paired. MobclickAgent page
 * tracking starts and the wake lock is acquired in onResume, and both end in onPause. Clicks reach
 * onClickEffe only through the TimeUtil.isValidClick() check. The navigation helpers wrap
 * startActivity and finish with fixed slide animations. onDestroy removes the screen from
 * ActivityStack and clears Glide's memory cache.
 */
package com.briteren.curatopad.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import com.bumptech.glide.Glide;
import com.briteren.curatopad.CuratoPadApp;
import com.briteren.curatopad.R;
import com.briteren.curatopad.util.ActivityStack;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 基类界面
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    private PowerManager powerManager = null;
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
     * the screen is in the foreground.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Page name sent to MobclickAgent. It is set once in onCreate and reused by onResume and
     * onPause.
     */
    private String pageName = "";

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setSystemUI runs before setContentView and stores decorView and systemUiFlags, which
        // resetWindow needs later.
        setSystemUI();

        int layoutId = getLayoutId();

        // A subclass returning 0 gets no content view, and its page name becomes just "error:"
        // because the empty string contains neither marker.
        if (layoutId != 0) {
            setContentView(layoutId);
        }

        //取到布局的名字，供友盟统计用
        pageName = layoutId != 0 ? getResources().getString(layoutId) : "";
        // getString on a layout id returns the resource's file path. For example,
        // "res/layout/activity_main.xml" gives from at "activity" and index at ".xml", so pageName
        // becomes "activity_main". A path with no "activity" before ".xml" keeps the whole string
        // behind an "error:" prefix.
        int from = pageName.indexOf("activity");
        int index = pageName.indexOf(".xml");
        if (from >= 0 && index >= 0 && from < index) {
            pageName = pageName.substring(from, index);
        } else {
            pageName = "error:" + pageName;
        }

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CuratoPadWakeLock");
        mContext = getApplicationContext();

        // This registration is undone in onDestroy. preliminary runs last, so the subclass hooks
        // see the content view, mContext and the wake lock already set.
        ActivityStack.getInstance().addActivity(this);
        preliminary();
    }

    private View decorView;
    /**
     * Flag set applied in setSystemUI. resetWindow compares the live visibility against it.
     */
    private int systemUiFlags;

    private void setSystemUI() {
        com.a.a.a.a(this);
        com.a.a.a bar = new com.a.a.a(this);
        bar.a(0.f);
        bar.b(0.f);
        bar.a(8);
        bar.b(8);

        //沉浸式全屏
        decorView = this.getWindow().getDecorView();
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN //hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(systemUiFlags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);

        resetWindow();

        // Each acquire here is matched by the release in onPause.
        wakeLock.acquire();
    }

    protected void resetWindow() {
        if (decorView != null) {
            // Reapplies the flags only when the current visibility differs from the stored set, so
            // a resume with the bars still hidden changes nothing.
            if (decorView.getSystemUiVisibility() != systemUiFlags) {
                //再一次fullscreen
                decorView.setSystemUiVisibility(systemUiFlags);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);

        wakeLock.release();
    }

    /**
     * 初始化时会调用的几个尝尝出现的操作
     */
    protected void preliminary() {
        // Subclasses get views bound first, then data, then listeners, so initData and setListener
        // can use fields set in setupViews.
        setupViews();
        initData();
        setListener();
    }

    @Override
    public void onClick(View v) {
        // A click that fails the TimeUtil.isValidClick() check is dropped and never reaches
        // onClickEffe.
        if (TimeUtil.isValidClick()) {
            onClickEffe(v);
        }
    }

    /**
     * 获取视图
     */
    protected abstract int getLayoutId();

    /**
     * 获取view 对象并与xml 绑定
     */
    protected abstract void setupViews();

    /**
     * 处理业务逻辑
     */
    protected abstract void initData();

    /**
     * 设置监听
     */
    protected abstract void setListener();

    /**
     * 处理View事件
     */
    public abstract void onClickEffe(View v);

    protected void showShortToast(int res) {
        ToastUtil.showTextRes(res);
    }

    protected void showShortToast(String resString) {
        ToastUtil.showText(resString);
    }

    /**********************
     * Module Controller *
     ***********************/
    public void startActivity(Class<?> cls) {
        startActivity(cls, null);
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The transition override follows startActivity so that it applies to this launch. A null
        // bundle only means no extras.
        startActivity(intent);
        animTransition();
    }

    /**
     * Opens cls and closes this screen, so it leaves the back stack.
     */
    public void startActivityAndFinish(Class<?> cls) {
        startActivity(cls);
        finish();
    }

    public void animFinish() {
        // The slide-out animation is set right after super.finish() so that it replaces the
        // default exit animation. onBackPressed also routes here.
        super.finish();
        overridePendingTransition(R.anim.push_right_in_stay, R.anim.push_right_out);
    }

    private void animTransition() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_stay);
    }

    @Override
    protected void onDestroy() {
        // The Glide cache clear and the ActivityStack removal happen before the framework
        // teardown. System.gc() afterwards is only a request to the runtime.
        Glide.get(CuratoPadApp.getContext()).clearMemory();
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onBackPressed() {
        animFinish();
    }

}
