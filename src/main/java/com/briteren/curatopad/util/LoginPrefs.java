/*
 * Keeps login details in preferences through PreferenceUtil under fixed keys: the company and
 * account typed at login, plus the login flag, company id and token returned by the server.
 * Getters return an empty string or false when nothing has been stored. logout clears only the
 * flag and the token, so company, account and company id remain for the next login.
 */
package com.briteren.curatopad.util;

import android.content.Context;

import com.briteren.curatopad.bean.login.LoginBean;

public class LoginPrefs {
	public static LoginPrefs instance;

	/**
	 * Created lazily; every value lives in preferences and the object holds no state, so any
	 * instance reads the same data.
	 */
	public static LoginPrefs getInstance() {
		if (instance == null) {
			instance = new LoginPrefs();
		}
		return instance;
	}

	/*
	 存储登录的公司和账户
	 */
	public void saveLogin(Context context, String company, String account) {
		setLoginCompany(context, company);
		setLoginAccount(context, account);
	}

	/*
	 存储登录返回的信息
	  */
	public void saveLoginInfo(Context context, LoginBean loginBean) {
		// The flag is written first; loginBean and its info must be non-null.
		setLoginState(context, true);
		setCompanyId(context, loginBean.info.company_id);
		setToken(context, loginBean.token);
	}

	public void logout(Context context) {
		setLoginState(context, false);
		setToken(context, "");
	}

	public void setLoginCompany(Context context, String loginCompany) {
		PreferenceUtil.putString(context, "login_company", loginCompany);
	}

	public String getLoginCompany(Context context) {
		return PreferenceUtil.getString(context, "login_company", "");
	}

	public void setLoginAccount(Context context, String loginAccount) {
		PreferenceUtil.putString(context, "login_account", loginAccount);
	}

	public String getLoginAccount(Context context) {
		return PreferenceUtil.getString(context, "login_account", "");
	}

	public void setLoginState(Context context, boolean login) {
		PreferenceUtil.putBoolean(context, "my_login_state", login);
	}

	/**
	 * Defaults to false, so a fresh install reads as logged out.
	 */
	public boolean isLoggedIn(Context context) {
		return PreferenceUtil.getBoolean(context, "my_login_state", false);
	}

	public void setToken(Context context, String token) {
		PreferenceUtil.putString(context, "token", token);
	}

	public String getToken(Context context) {
		return PreferenceUtil.getString(context, "token", "");
	}

	public void setCompanyId(Context context, String companyId) {
		PreferenceUtil.putString(context, "company_id", companyId);
	}

	public String getCompanyId(Context context) {
		return PreferenceUtil.getString(context, "company_id", "");
	}
}
