/*
 * VideoView that, once setVideoWidth and setVideoHeight give a nonzero size, measures itself as
 * the largest box with the video's aspect ratio that fits the screen width and the screen height
 * minus main_bar_min_height. It ignores the parent's measure specs in that case; otherwise it uses
 * VideoView's own measuring.
 */
package com.briteren.curatopad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.briteren.curatopad.R;
import com.briteren.curatopad.util.Logger;
import com.briteren.curatopad.util.ScreenUtil;

public class FullScreenVideoView extends VideoView {
	private int videoWidth;
	private int videoHeight;
	
	public FullScreenVideoView(Context context) {
		this(context, null);
	}

	public FullScreenVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(getVideoWidth() != 0 && getVideoHeight() != 0) {
			int screenWidth = ScreenUtil.getScreenWidth(); // 屏幕宽度
			int screenHeight = ScreenUtil.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.main_bar_min_height); // 可用高度
			int width;
			int height;
			// 按宽高比缩放，使视频完整显示在可用区域内
			if((float) screenWidth / screenHeight < (float) getVideoWidth() / getVideoHeight()) {
				width = screenWidth;
				height = width * getVideoHeight() / getVideoWidth();
			} else {
				height = screenHeight;
				width = height * getVideoWidth() / getVideoHeight();
			}
			Logger.logVerbose("test", "视频尺寸" + getVideoWidth() + ":" + getVideoHeight() + "屏幕大小" + screenWidth + ":" + screenHeight);
			Logger.logVerbose("test", width + "-重新测量-" + height);
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
}
