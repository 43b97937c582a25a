/*
 * Dialog showing dialog_face_loading in the UpgradeDialog style that does not close on outside
 * touches; showLoading shows it and then resizes its window to the full screen size reported by
 * ScreenUtil.
 */
package com.briteren.curatopad.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.briteren.curatopad.R;
import com.briteren.curatopad.util.ScreenUtil;

/**
 * 脸部检测Dialog
 * 
 */
public class FaceLoadingDialog extends Dialog {
	public FaceLoadingDialog(Context context) {
		super(context, R.style.UpgradeDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_face_loading);
		setCanceledOnTouchOutside(false); // 点击外部不可取消
	}

	public void showLoading(){
		this.show();
		// The size is applied after show(), once onCreate has set the content view.
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.width = ScreenUtil.getScreenWidth();
		attributes.height = ScreenUtil.getScreenHeight();
		getWindow().setAttributes(attributes);
	}
}
