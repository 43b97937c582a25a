/*
 * Runs the login screen: it checks the company, account and password fields and passes them to the
 * login presenter. The presenter's result comes back through onLoginSuccess or onLoginFailure,
 * which post a Message to handler, and handler then opens MainActivity, shows a toast or shows a
 * confirm dialog. The agreement and privacy links are fetched the first time either is tapped and
 * kept in fields, so later taps open WebViewActivity directly. A single TextWatcher and a single
 * click handler serve all the fields, so each callback recomputes the whole screen state.
 */
package com.briteren.curatopad.activity;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.briteren.curatopad.R;
import com.briteren.curatopad.http.BaseRequest;
import com.briteren.curatopad.mvp.BasePresenter;
import com.briteren.curatopad.mvp.login.LoginContract;
import com.briteren.curatopad.mvp.login.LoginModel;
import com.briteren.curatopad.mvp.login.LoginPresenter;
import com.briteren.curatopad.base.BaseActivity;
import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.bean.login.LoginBean;
import com.briteren.curatopad.util.ActivityStack;
import com.briteren.curatopad.util.GsonUtil;
import com.briteren.curatopad.util.KeyboardUtil;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener, LoginContract.View2 {
	private View loginLayout;
	// 登陆
	private ImageView companyIcon, accountIcon, pwdIcon;
	private EditText companyEdit, accountEdit, pwdEdit;
	private ImageView cleanCompanyIcon, cleanAccountIcon, pwdStateIcon;
	private Button loginButton;
	// 用户服务协议、隐私政策
	private TextView agreementText, privacyText;
	// 用户服务协议、隐私政策
	private String agreementUrl, privacyUrl;
	private LoadingDialog loadingDialog;
	private LoginContract.Presenter presenter;
	/**
	 * Reused by onLoginSuccess and onLoginFailure, but each call assigns a fresh Message before
	 * sending it.
	 */
	private Message message;

	// 用于展示用户服务协议、隐私政策
	private int type;
	private final int typeAgreement = 0, typePrivacy = 1;

	private AlertDialog alertDialog;

	/**
	 * Message codes: 0 carries the login JSON string, 1 carries an ErrorBean, and 10 means both
	 * agreement URLs have just been stored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			obtainMessage();
			switch (msg.what) {
				case 0:
					LoginBean loginBean = GsonUtil.fromJson((String) msg.obj, LoginBean.class);
					// The login only counts if is_clock_in is 1; any other value leaves nothing
					// saved and stays on this screen with a hint toast.
					if (loginBean.is_clock_in == 1) {
						LoginPrefs.getInstance().saveLoginInfo(mContext, loginBean);
						startActivityAndFinish(MainActivity.class);
					} else {
						showShortToast(R.string.login_account_type_hint);
					}
					break;
				case 1:
					ErrorBean errorBean = (ErrorBean) msg.obj;
					// Error code 4 gets the confirm dialog, whose OK button retries the login;
					// every other code only shows its message.
					if (errorBean.code == 4) {
						showErrorDialog(errorBean.msg);
					} else {
						showShortToast(errorBean.msg);
					}
					break;
				case 10:
					// Only typeAgreement opens the agreement link; any other type, meaning
					// typePrivacy, opens the privacy link.
					if (type == typeAgreement) {
						openWebPage(agreementUrl);
					} else {
						openWebPage(privacyUrl);
					}
					break;
			}
		}
	};

	@Override
	public void setPresenter(Object presenter) {
		bindPresenter((BasePresenter) presenter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void setupViews() {
		loadingDialog = new LoadingDialog(this);
		// 背景
		loginLayout = findViewById(R.id.layout_login);
		// 登陆
		companyIcon = findViewById(R.id.iv_flogin_company_num);
		accountIcon = findViewById(R.id.iv_flogin_account);
		pwdIcon = findViewById(R.id.iv_flogin_pwd);
		companyEdit = findViewById(R.id.et_flogin_company_num);
		accountEdit = findViewById(R.id.et_flogin_account);
		pwdEdit = findViewById(R.id.et_flogin_pwd);
		cleanCompanyIcon = findViewById(R.id.iv_flogin_clean_company);
		cleanAccountIcon = findViewById(R.id.iv_flogin_clean_account);
		pwdStateIcon = findViewById(R.id.iv_flogin_pwd_state);
		loginButton = findViewById(R.id.btn_flogin_normal);
		// 用户服务协议、隐私政策
		agreementText = findViewById(R.id.agreement);
		privacyText = findViewById(R.id.privacy);
	}

	@Override
	protected void initData() {
		loginLayout.setOnClickListener(this);
		companyEdit.addTextChangedListener(this);
		accountEdit.addTextChangedListener(this);
		pwdEdit.addTextChangedListener(this);
		companyEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		companyEdit.setOnEditorActionListener(this);
		accountEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		accountEdit.setOnEditorActionListener(this);
		pwdEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pwdEdit.setOnEditorActionListener(this);
		cleanCompanyIcon.setOnClickListener(this);
		cleanAccountIcon.setOnClickListener(this);
		pwdStateIcon.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		// 用户服务协议、隐私政策
		agreementText.setOnClickListener(this);
		privacyText.setOnClickListener(this);
	}

	@Override
	protected void setListener() {
		// The created instance is not kept here. The presenter field is only filled through
		// setPresenter and bindPresenter, and login() depends on that field.
		new LoginPresenter(this, new LoginModel());

		String company = LoginPrefs.getInstance().getLoginCompany(mContext);
		// Prefill from saved prefs moves focus forward. A saved company puts focus on account, and
		// if an account is also saved, focus moves on to password. The setText calls fire
		// afterTextChanged, which updates the icons and the button.
		if (!TextUtils.isEmpty(company)) {
			accountEdit.requestFocus();
			companyEdit.setText(company);
			companyEdit.setSelection(companyEdit.length());
		}
		String account = LoginPrefs.getInstance().getLoginAccount(mContext);
		if (!TextUtils.isEmpty(account)) {
			pwdEdit.requestFocus();
			accountEdit.setText(account);
			accountEdit.setSelection(accountEdit.length());
		}
	}

	@Override
	public void onClickEffe(View v) {
		switch (v.getId()) {
			case R.id.layout_login:
				try {
					KeyboardUtil.hideKeyboard(mContext, v);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Clearing the field also fires afterTextChanged, which hides this clear icon and
			// disables the login button.
			case R.id.iv_flogin_clean_company:
				companyEdit.setText("");
				companyEdit.requestFocus();
				break;
			case R.id.iv_flogin_clean_account:
				accountEdit.setText("");
				accountEdit.requestFocus();
				break;
			case R.id.iv_flogin_pwd_state:
				// The icon's selected state records whether the password is visible. Changing the
				// input type moves the cursor, so it is put back at the end.
				if (v.isSelected()) {
					v.setSelected(false);
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pwdEdit.setSelection(pwdEdit.length());
				} else {
					v.setSelected(true);
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					pwdEdit.setSelection(pwdEdit.length());
				}
				break;
			case R.id.btn_flogin_normal:
				// 普通登陆
				login("");
				break;

			case R.id.agreement:
				// Both URLs come back in one response, so once either link has been fetched, the
				// other opens without another request.
				if (!TextUtils.isEmpty(agreementUrl)) {
					openWebPage(agreementUrl);
				} else {
					fetchAgreementUrls(typeAgreement);
				}
				break;
			case R.id.privacy:
				if (!TextUtils.isEmpty(privacyUrl)) {
					openWebPage(privacyUrl);
				} else {
					fetchAgreementUrls(typePrivacy);
				}
				break;
		}
	}

	// 拉取服务协议、隐私政策地址
	private void fetchAgreementUrls(int type) {
		// Stored in the field, not passed along, because the outcome is handled later in handler
		// case 10.
		this.type = type;
		new BaseRequest(this) {
			@Override
			protected String getUrl() {
				return "https://api.example/application.php/Home/User/getAgreement";
			}

			@Override
			protected Map<String, Object> getParams() {
				Map<String, Object> params = new HashMap<>();
				params.put("token", getToken());
				return params;
			}

			@Override
			protected void onSuccess(String json) {
				// 获取服务协议、隐私政策链接
				JsonObject info = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("info");
				agreementUrl = info.get("agreement_url").getAsString();
				privacyUrl = info.get("privacy_policy_url").getAsString();
				// The page is opened through handler message 10, the same route login results
				// take, and not directly from this callback.
				handler.sendEmptyMessage(10);
			}

			@Override
			protected void onFail(ErrorBean errorBean) {
			}
		}.execute();
	}

	// 打开网页
	private void openWebPage(String url) {
		Bundle bundle = new Bundle();
		// The "url" key must match the key WebViewActivity reads from its extras.
		bundle.putString("url", url);
		startActivity(WebViewActivity.class, bundle);
	}

	/**
	 * 普通登陆
	 */
	private void login(String token) {
		// 公司
		String company = companyEdit.getText().toString().trim();
		// 用户名
		String account = accountEdit.getText().toString().trim();
		// 密码
		String pwd = pwdEdit.getText().toString().trim();

		// Fields are trimmed before the check, so whitespace alone counts as empty. For example, a
		// password of two spaces has length 2, which enables the button, but it trims to "" and
		// produces the login_pwd_empty toast. Only the first empty field is reported, in the order
		// company, account, password.
		if (TextUtils.isEmpty(company)) {
			showShortToast(R.string.login_first_company_empty);
		} else if (TextUtils.isEmpty(account)) {
			showShortToast(R.string.login_accoun_empty);
		} else if (TextUtils.isEmpty(pwd)) {
			showShortToast(R.string.login_pwd_empty);
		} else {
			// The loading dialog stays up until onLoginSuccess or onLoginFailure dismisses it.
			loadingDialog.show();
			presenter.login(LoginActivity.this, company, account, pwd, token);
		}
	}

	public void bindPresenter(BasePresenter presenter) {
		this.presenter = (LoginContract.Presenter) presenter;
	}

	@Override
	public void onLoginSuccess(String json) {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// 登录成功
		message = new Message();
		message.what = 0;
		message.obj = json;
		handler.sendMessage(message);
	}

	@Override
	public void onLoginFailure(ErrorBean error) {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// 登录失败
		message = new Message();
		message.what = 1;
		message.obj = error;
		handler.sendMessage(message);
	}

	private void showErrorDialog(String msg) {
		// Built once and reused. Later calls show the existing dialog again with the new text.
		if (alertDialog == null) {
			// The custom content is set after show(), once the dialog's window exists. A
			// ColorDrawable with no colour gives a transparent background, so only the custom
			// layout shows.
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.show();
			Window window = alertDialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawable(new ColorDrawable());
				window.setContentView(R.layout.dialog_window_01);
				TextView title = window.findViewById(R.id.tv_title_alertdialog);
				title.setText(msg);
				Button btnLeft = window.findViewById(R.id.bt_one_alertdialog);
				Button btnRight = window.findViewById(R.id.bt_two_alertdialog);
				btnLeft.setText(getResources().getString(R.string.cancel));
				btnLeft.setOnClickListener(v -> alertDialog.dismiss());
				btnRight.setText(getResources().getString(R.string.ok));
				btnRight.setOnClickListener(v -> {
					alertDialog.dismiss();
					// The retry reads the fields again and passes the fixed token string in place
					// of the empty one.
					login("unicorn");
				});
			}
		} else {
			alertDialog.show();
			((TextView) alertDialog.findViewById(R.id.tv_title_alertdialog)).setText(msg);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Company and account use IME_ACTION_NEXT. Returning false for them lets the system move
		// focus, and only DONE on the password field submits.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			try {
				KeyboardUtil.hideKeyboard(mContext, v);
			} catch (Exception e) {
				e.printStackTrace();
			}
			login("");
			return true;
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The one watcher is shared by all three fields, so every edit recomputes every field's
		// icon and the button. Each icon is selected and its clear or show-password icon is
		// visible only while that field has text.
		if (companyEdit.length() > 0) {
			companyIcon.setSelected(true);
			cleanCompanyIcon.setVisibility(View.VISIBLE);
		} else {
			companyIcon.setSelected(false);
			cleanCompanyIcon.setVisibility(View.GONE);
		}
		if (accountEdit.length() > 0) {
			accountIcon.setSelected(true);
			cleanAccountIcon.setVisibility(View.VISIBLE);
		} else {
			accountIcon.setSelected(false);
			cleanAccountIcon.setVisibility(View.GONE);
		}
		if (pwdEdit.length() > 0) {
			pwdIcon.setSelected(true);
			pwdStateIcon.setVisibility(View.VISIBLE);
		} else {
			pwdIcon.setSelected(false);
			pwdStateIcon.setVisibility(View.GONE);
		}
		// The button needs all three fields to be non-empty before any trimming; login() still
		// validates trimmed values.
		if (companyEdit.length() > 0 && accountEdit.length() > 0 && pwdEdit.length() > 0) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not return to an earlier screen. It tells the analytics agent the process is
		// ending and then exits the app through ActivityStack.
		MobclickAgent.onKillProcess(mContext);
		ActivityStack.getInstance().exitApp(mContext);
	}
}
