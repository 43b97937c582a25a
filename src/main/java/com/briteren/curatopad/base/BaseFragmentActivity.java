/*
 * Applies the same startup sequence as the plain activity base to fragment-hosting screens:
 * full-screen flags, layout, wake lock, ActivityStack registration, and then the setupViews,
 * initData and setListener hooks. onResume and onPause pair the MobclickAgent session calls with
 * the wake lock acquire and release. onDestroy removes the screen from the stack and clears
 * Glide's memory cache. Every launch helper adds FLAG_ACTIVITY_CLEAR_TOP and a slide animation,
 * and clicks reach onClickEffe only through the TimeUtil.isValidClick() check.
 */
package com.briteren.curatopad.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.briteren.curatopad.CuratoPadApp;
import com.briteren.curatopad.R;
import com.briteren.curatopad.util.ActivityStack;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 支持Fragment的Activity基类
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Application context, set in onCreate before preliminary so that the subclass hooks can use
	 * it.
	 */
	protected Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setSystemUI runs before setContentView and records decorView and flags for resetWindow.
		setSystemUI();

		int layoutId = getLayoutId();

		if (layoutId != 0) {
			setContentView(layoutId);
		}

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created once here. onResume acquires it and onPause releases it, so it is held only
		// while this screen is in the foreground.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CuratoPadWakeLock");
		mContext=getApplicationContext();
		// Registered here and removed again in onDestroy. preliminary runs last, after the layout,
		// wake lock and context exist.
		ActivityStack.getInstance().addActivity(this);
		preliminary();
	}

	private View decorView;
	/**
	 * Visibility flags applied at creation. resetWindow restores them whenever the decor view
	 * reports a different value.
	 */
	private int flags;

	private void setSystemUI() {
		com.a.a.a.a(this);
		com.a.a.a bar = new com.a.a.a(this);
		bar.a(0.f);
		bar.b(0.f);
		bar.a(8);
		bar.b(8);

		//沉浸式全屏
		decorView = this.getWindow().getDecorView();
		flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN //hide status bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(flags);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onResume(this);
		resetWindow();

		wakeLock.acquire();
	}

	protected void resetWindow() {
		if(decorView != null){
			// Reapplies only when the current flags differ, so a resume with the bars still hidden
			// changes nothing.
			if (decorView.getSystemUiVisibility() != flags) {
				//再一次fullscreen
				decorView.setSystemUiVisibility(flags);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);

		wakeLock.release();
	}

	/**
	 * 初始化时会调用的几个尝尝出现的操作
	 */
	protected void preliminary() {
		// Views are bound first, then data, then listeners, so later hooks can use fields set in
		// setupViews.
		setupViews();
		initData();
		setListener();
	}


	protected void showLongToast(String res) {
		ToastUtil.showLongText(res);
	}

	protected void showLongToast(int res) {
		ToastUtil.showLongTextRes(res);
	}

	protected void showShortToast(int res) {
		ToastUtil.showTextRes(res);
	}

	protected void showShortToast(String resString) {
		ToastUtil.showText(resString);
	}

	/**********************
	 * Module Controller
	 ***********************/
	public void startActivity(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		// With FLAG_ACTIVITY_CLEAR_TOP, if the target already runs in the task, the activities
		// above it are finished and it comes to the top. With no earlier instance, a normal launch
		// happens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		animTransition();
	}

	public void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		animTransition();
	}

	public void startActivity(String actionName) {
		Intent intent = new Intent();
		// An action intent is resolved by the system from the action name, and
		// FLAG_ACTIVITY_CLEAR_TOP still applies to whatever it resolves to.
		intent.setAction(actionName);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		animTransition();
	}

	public void startActivity(String actionName, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(actionName);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		animTransition();
	}

	public void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// Results return to this activity's onActivityResult with requestCode. The flag and
		// animation match the other launch helpers.
		startActivityForResult(intent, requestCode);
		animTransition();
	}

	public void startActivityForResult(Class<?> cls, int requestCode) {
		Intent i = new Intent();
		i.setClass(this, cls);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, requestCode);
		animTransition();
	}

	public void animFinish() {
		// The exit animation is set right after super.finish() so that it replaces the default
		// one. onBackPressed routes here.
		super.finish();
		overridePendingTransition(R.anim.push_right_in_stay, R.anim.push_right_out);
	}

	private void animTransition() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_stay);
	}

	@Override
	public void onClick(View v) {
		// A click that fails the TimeUtil.isValidClick() check is dropped silently.
		if (TimeUtil.isValidClick()) {
			onClickEffe(v);
		}
	}

	@Override
	protected void onDestroy() {
		// The Glide cache clear and the stack removal run before the framework teardown.
		// System.gc() is only a request to the runtime.
		Glide.get(CuratoPadApp.getContext()).clearMemory();
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// Back presses close the screen with the slide-out animation instead of the default
		// behaviour.
		animFinish();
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
}
