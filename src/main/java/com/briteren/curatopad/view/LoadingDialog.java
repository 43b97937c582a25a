/*
 * Dialog in the UpgradeDialog style showing the dialog_loading layout; touching outside it does
 * not cancel it.
 */
package com.briteren.curatopad.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.briteren.curatopad.R;

/**
 * 加载中Dialog
 * 
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context) {
		super(context, R.style.UpgradeDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		setCanceledOnTouchOutside(false); // 点击外部不可取消
	}
}
