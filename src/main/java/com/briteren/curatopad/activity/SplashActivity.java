/*
 * Start-up screen: it shows the app version, logs display metrics at verbose level, and runs
 * InitTask. InitTask prepares the TTS singleton off the main thread and then routes the user. A
 * saved login with a company id goes to MainActivity, a saved login without one is logged out
 * through the presenter, and no saved login goes to LoginActivity. Of the SettingsContract
 * callbacks, only the two logout ones do anything, and both lead to LoginActivity.
 */
package com.briteren.curatopad.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.briteren.curatopad.R;
import com.briteren.curatopad.mvp.BasePresenter;
import com.briteren.curatopad.mvp.settings.SettingsContract;
import com.briteren.curatopad.mvp.settings.SettingsModel;
import com.briteren.curatopad.mvp.settings.SettingsPresenter;
import com.briteren.curatopad.base.BaseActivity;
import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.util.ActivityStack;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.Logger;
import com.briteren.curatopad.util.ScreenUtil;
import com.briteren.curatopad.util.TtsManager;

public class SplashActivity extends BaseActivity implements SettingsContract.View2 {
	private SettingsContract.Presenter presenter;

	@Override
	public void setPresenter(Object presenter) {
		bindPresenter((BasePresenter) presenter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_splash;
	}

	@Override
	protected void setupViews() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		wm.getDefaultDisplay().getMetrics(dm);
		// Screen metrics are read in two ways, from the default display and from resources, and
		// logged side by side with ScreenUtil's size for comparison.
		Logger.logVerbose("test", "方法一获取的dpi:" + dm.densityDpi + ";xdpi:" + dm.xdpi + ";ydpi:" + dm.ydpi + ";dpi / 160" + dm.density + ";字体缩放比例:" + dm.scaledDensity + ";分辨率：" + dm.widthPixels + "x" + dm.heightPixels + ";");

		DisplayMetrics resourceMetrics = getResources().getDisplayMetrics();
		Logger.logVerbose("test", "方法二获取的dpi:" + resourceMetrics.densityDpi + ";xdpi:" + resourceMetrics.xdpi + ";ydpi:" + resourceMetrics.ydpi + ";dpi / 160" + resourceMetrics.density + ";字体缩放比例:" + resourceMetrics.scaledDensity + ";分辨率：" + resourceMetrics.widthPixels + "x" + resourceMetrics.heightPixels + ";");

		Logger.logVerbose("test", "分辨率：" + ScreenUtil.getScreenWidth() + "x" + ScreenUtil.getScreenHeight());

		// 版本名称
		TextView versionText = findViewById(R.id.tv_version);
		// The version name is filled into the splash_version format string.
		versionText.setText(String.format(getString(R.string.splash_version), ActivityStack.getVersionName(mContext)));
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void setListener() {
		// The instance is not kept here. The presenter field is only filled via setPresenter and
		// bindPresenter, and onInitDone needs it for logout.
		new SettingsPresenter(this, new SettingsModel());

		new InitTask().execute();
	}

	public void bindPresenter(BasePresenter presenter) {
		this.presenter = (SettingsContract.Presenter) presenter;
	}

	@Override
	public void onClickEffe(View view) {
	}

	@Override
	public void checkUpdateSuccess(String result) {
	}

	@Override
	public void checkUpdateFail(ErrorBean error) {
	}

	@Override
	public void processGetAllDisplay(String result) {
	}

	@Override
	public void procaseeGetFailure(ErrorBean error) {
	}

	@Override
	public void checkPwdSuccess() {
	}

	@Override
	public void checkPwdFailure(ErrorBean errorBean) {
	}

	@Override
	public void logoutSuccess() {
		startActivityAndFinish(LoginActivity.class);
	}

	@Override
	public void logoutFailure(ErrorBean error) {
		// A failed logout still leads to the login screen, just as a successful one does.
		startActivityAndFinish(LoginActivity.class);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, SplashActivity.class);
		// NEW_TASK lets a non-activity context start this screen, and CLEAR_TASK removes every
		// activity already in the task, so the app restarts from the splash screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Inner, non-static class, because it reads the activity's mContext and presenter once loading
	 * finishes.
	 */
	public class InitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			return loadData(voids);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			onInitDone(aVoid);
		}

		protected Void loadData(Void... params) {
			// 获取Tts实例，提前初始化
			TtsManager.getInstance();
			return null;
		}

		protected void onInitDone(Void result) {
			super.onPostExecute(result);
			// Routing happens on the main thread after loading, so every branch can start an
			// activity or call the presenter.
			if (LoginPrefs.getInstance().isLoggedIn(mContext)) {
				if (TextUtils.isEmpty(LoginPrefs.getInstance().getCompanyId(mContext))) {
					// 没有公司id，退出登录
					presenter.logout(mContext);
				} else {
					startActivityAndFinish(MainActivity.class);
				}
			} else {
				startActivityAndFinish(LoginActivity.class);
			}
		}
	}
}
