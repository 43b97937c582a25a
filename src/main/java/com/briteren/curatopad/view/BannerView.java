/*
 * Runs a looping image and video banner in a ViewPager, with one FmImage fragment per page.
 * setData drops items outside their time range and builds a page list that has a copy of the last
 * item at the front and of the first at the end. It then installs a fresh adapter and either
 * starts the timer or reports the single page to the listener. A Handler task advances image pages
 * on a timer, and the page listener snaps from the copies to the matching real pages. It also
 * tells the listener whether a video or an image page is showing. Both paths share pages,
 * currentPosition, autoPlay and resumed.
 */
package com.briteren.curatopad.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.briteren.curatopad.R;
import com.briteren.curatopad.bean.multiMedia.MultimediaBean;
import com.briteren.curatopad.fragment.FmImage;
import com.briteren.curatopad.util.ImageLoader;
import com.briteren.curatopad.util.Logger;
import com.briteren.curatopad.util.TimeUtil;

import java.util.ArrayList;

/**
 * 广告轮播控件
 */
public class BannerView extends FrameLayout {

	private Context context;
	private ImageLoader helper;
	/**
	 * Set by buildPages: true if any real or copied page comes from an "image" item.
	 */
	private boolean containsImage = false;

	public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		helper = new ImageLoader();
		ensureList();
		initView();
	}

	public BannerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BannerView(Context context) {
		this(context, null);
	}

	private ViewPager viewPager;
	private KannerPagerAdapter adapter;
	private ArrayList<MultimediaBean.Multimedia> pages;
	private OnViewPagerClickListener clickListener;
	private Handler handler = new Handler();
	private int previousPosition = 0;
	private int currentPosition = 0;
	/**
	 * Replaced by a page's second*1000 whenever that page has second > 0, and kept afterwards, so
	 * a later page with second 0 reuses the last value, not 3000.
	 */
	private long delayTime = 3000; // 3秒钟发一次
	/**
	 * When realCount > 1, pages holds realCount + 2 entries: the real items are at 1..realCount
	 * and the copies at 0 and realCount + 1.
	 */
	private int realCount = 0;
	/**
	 * Cleared while the user drags or calls showNext/showPrevious, and set again when scrolling
	 * goes idle.
	 */
	private boolean autoPlay = true;
	private boolean resumed = true;

	private void ensureList() {
		if (pages == null) {
			pages = new ArrayList<>();
		}
	}

	private void initView() {
		View v = LayoutInflater.from(context).inflate(R.layout.view_banner, this, true);
		if (viewPager == null) {
			viewPager = v.findViewById(R.id.vp);
		}
		if (viewPager != null) {
			viewPager.setFocusable(true);
			viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
		}

	}

	/**
	 * 设置页面切换时间
	 * @param time 时间
	 */
	public void setDelayTime(long time) {
		this.delayTime = time;
	}

	/**
	 * 设置页面点击事件回调
	 * @param listener 回调方法
	 */
	public void setOnViewPagerClickListener(OnViewPagerClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * 设置bannerView 数据
	 * @param fragmentManager FragmentManager对象
	 * @param data 数据
	 */
	public void setData(FragmentManager fragmentManager, ArrayList<MultimediaBean.Multimedia> data) {
		// 遍历多媒体文件列表，根据开始时间-结束时间判断是否过期
		for(int i = data.size() - 1; i >= 0; i--){
			// Removes from the caller's own list; going backwards keeps the indices of the items
			// not yet checked valid.
			if(!TimeUtil.isInTimeRange(data.get(i).s_time, data.get(i).e_time)){
				data.remove(i);
			}
		}
		realCount = data.size(); // 实际数量，不带头尾各一个
		buildPages(data); // 建立优化后的页面数据
		setAdapter(fragmentManager); // 设置适配器
		// A count above 3 happens only when realCount > 1, since the pages then number at least 4;
		// page 1 is the first real item.
		if (adapter.getCount() > 3) {
			viewPager.setCurrentItem(1);
			currentPosition = 1;
			restartAutoScroll();
		} else {
			// With one page or none, ViewPager fires no page selection, so the listener is told
			// here; a video counts as forward (isNext 1), and the empty "default" page counts as
			// an image page.
			if (pages!=null && pages.size()>0 && pages.get(0).type.equals("video")) {
				if (clickListener != null) {
					clickListener.onVideoPage(pages.get(0).url, 1);
				}
			} else {
				if (clickListener != null) {
					clickListener.onImagePage();
				}
			}
		}
	}


	/**
	 * Example: data [A, B, C] gives pages [C', A, B, C, A'], where C' and A' are "default" copies
	 * used for seamless wrapping.
	 */
	private void buildPages(ArrayList<MultimediaBean.Multimedia> data) {
		// A single page cleared resumed below to stop the scroll; a longer list takes that back.
		if (realCount > 1 && pages.size() == 1) {
			resumed = true;
		}
		pages.clear();
		containsImage = false;
		if (realCount > 1) {
			for (int i = 0; i <= realCount + 1; i++) {
				if (i > 0 && i < realCount + 1) {
					int newi = i - 1;
					if (data.get(newi).type.equals("image")) {
						containsImage = true;
					}
					pages.add(data.get(newi));
				} else {
					int newi = 0;
					if (i == 0) {
						newi = realCount - 1;
					} else {
						newi = 0;
					}
					MultimediaBean.Multimedia mediaBean = new MultimediaBean.Multimedia();
					mediaBean.type = "default";  // 制造头尾页面
					// A video copy gets url "video" so FmImage shows black instead of trying to
					// load a video url as an image.
					mediaBean.url = data.get(newi).type.equals("video") ? "video" : data.get(newi).url;
					mediaBean.second = 0;
					if (data.get(newi).type.equals("image")) {
						containsImage = true;
					}
					pages.add(mediaBean);
				}
			}
		} else if (realCount > 0) {
			if (data.get(0).type.equals("image")) {
				containsImage = true;
			}
			pages.add(data.get(0));
			// resumed = false blocks auto-scroll until resume() or a list of two or more.
			resumed = false; // 只有一个的时候不需要滚动
		} else {
			MultimediaBean.Multimedia mediaBean = new MultimediaBean.Multimedia();
			mediaBean.type = "default";
			mediaBean.url = "";
			mediaBean.second = 0;
			pages.add(mediaBean);
			resumed = false; // 只有一个的时候不需要滚动
		}
	}



	/**
	 * Each call makes a new adapter, so cached fragments from the previous data are not reused.
	 */
	private void setAdapter(FragmentManager fm) {
		adapter = new KannerPagerAdapter(fm, pages);
		viewPager.setAdapter(adapter);
	}

	/**
	 * 获取ViewPage 对应的数据任务列表
	 * @return Multimedia 数据集合
	 */
	public ArrayList<MultimediaBean.Multimedia> getPageData() {
		// Returns the live list that the adapter and the scroll logic read; changing it changes
		// the banner.
		return pages;
	}

	/**
	 * 是否包含图片
	 * @return true:包含图片  false:无图片
	 */
	public boolean hasImage() {
		return containsImage;
	}

	/**
	 * 暂停
	 */
	public void pause() {
		resumed = false;
		restartAutoScroll();
	}

	/**
	 * 继续播放
	 */
	public void resume() {
		resumed = true;
		restartAutoScroll();
	}

	/**
	 * 上一页
	 */
	public void showPrevious() {
		if (pages.size() > 1) { // 视频和图片数据 >1
			autoPlay = false;
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
	}

	/**
	 * 下一页
	 */
	public void showNext() {
		if (pages.size() > 1) {
			autoPlay = false;
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
		}
	}

	/**
	 * Always cancels a pending task first, so at most one timer is queued; only an image page gets
	 * a new timer, so leaving a video page needs a swipe or showNext.
	 */
	private void restartAutoScroll() {
		handler.removeCallbacks(autoScrollTask);
		if (resumed && autoPlay && pages!=null && pages.size()>0 && currentPosition<pages.size() && pages.get(currentPosition).type.equals("image")) {
			int second = pages.get(currentPosition).second;
			if (second > 0) {
				delayTime = second * 1000;
			}
			handler.postDelayed(autoScrollTask, delayTime);
		}
	}

	/**
	 * 动画播放任务
	 */
	private final Runnable autoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (resumed && autoPlay) {
				// With realCount 3: from 2 it goes to 3, from 3 to 4 (the copy of the first item),
				// and from 4 or 0 to 1.
				currentPosition = currentPosition % (realCount + 1) + 1;
				if (currentPosition == 1) {
					// Reached while sitting on a copy page: it jumps to page 1 without animation
					// and posts the task at once, so the next run moves on to page 2 with no
					// delay.
					viewPager.setCurrentItem(currentPosition, false);
					handler.post(autoScrollTask);
				} else {
					viewPager.setCurrentItem(currentPosition);
					// Only an image page keeps the timer chain going; landing on a video or
					// "default" copy stops it until the idle handler or restartAutoScroll posts
					// again.
					if (pages!=null && pages.size()>0 && currentPosition<pages.size() && pages.get(currentPosition).type.equals("image")) {
						int second = pages.get(currentPosition).second;
						if (second > 0) {
							delayTime = second * 1000;
						}
						handler.postDelayed(autoScrollTask, delayTime);
					}
				}
			}
		}
	};

	/**
	 * Fragment 播放图片适配器
	 */
	private class KannerPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<MultimediaBean.Multimedia> data;
		/**
		 * Caches one fragment per position, so getItem returns the same instance for a position
		 * for the life of this adapter.
		 */
		private SparseArray<android.support.v4.app.Fragment> fragments = new SparseArray<>();

		public KannerPagerAdapter(FragmentManager fm, ArrayList<MultimediaBean.Multimedia> data) {
			super(fm);
			this.data = data;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			android.support.v4.app.Fragment fragment = fragments.get(position);
			if (fragment == null) {
				fragment = new FmImage();
				Bundle bundle = new Bundle();
				bundle.putString("url", data.get(position).url);
				bundle.putString("type", data.get(position).type);
				fragment.setArguments(bundle);
				fragments.put(position, fragment);
			}
			return fragment;
		}
		public SparseArray<android.support.v4.app.Fragment> getFragments(){
			return fragments;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no fragment state for later restore.
			return null;
		}
	}

	/**
	 * 广告栏滑动监听  处理滑动播放视频的回调
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			Logger.logVerbose("result", "onPageScrollStateChanged" + state);
			switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					autoPlay = false;
					restartAutoScroll();
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					// Idle on a copy page snaps to its real twin without animation. With realCount
					// 3, page 0 goes to 3 and page 4 goes to 1, and the timer is re-armed from
					// that twin.
					if (viewPager.getCurrentItem() == 0) {
						viewPager.setCurrentItem(realCount, false);
						handler.removeCallbacks(autoScrollTask);
						if (resumed && autoPlay && pages!=null && pages.size()>0 && pages.get(realCount).type.equals("image")) {
							int second = pages.get(realCount).second;
							if (second > 0) {
								delayTime = second * 1000;
							}
							handler.postDelayed(autoScrollTask, delayTime);
						}
					} else if (viewPager.getCurrentItem() == realCount + 1) {
						viewPager.setCurrentItem(1, false);
						handler.removeCallbacks(autoScrollTask);
						if (resumed && autoPlay && pages!=null && pages.size()>0 && pages.get(1).type.equals("image")) {
							int second = pages.get(1).second;
							if (second > 0) {
								delayTime = second * 1000;
							}
							handler.postDelayed(autoScrollTask, delayTime);
						}
					}
					// Keeps currentPosition in step after a snap or a manual swipe so that the
					// next timer step starts from the page now shown.
					currentPosition = viewPager.getCurrentItem();
					// A drag or manual step cleared autoPlay; it is restored here and the timer
					// restarts from the current page.
					if (!autoPlay) {
						autoPlay = true;
						restartAutoScroll();
					}
					break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			Logger.logVerbose("result", "onPageSelected : "+position );
			previousPosition = currentPosition;
			currentPosition = viewPager.getCurrentItem();
			if (pages!=null && pages.size()>0 && pages.get(currentPosition).type.equals("video")) {
				if (clickListener != null) {
					int isNext = 0;
					// Wrapping from the front copy to the last real item counts as backward (0),
					// and from the end copy to the first item as forward (1); any other move
					// compares positions.
					if (previousPosition == 0 && currentPosition == realCount) {
						isNext = 0;
					} else if (previousPosition == realCount + 1 && currentPosition == 1) {
						isNext = 1;
					} else {
						if (currentPosition >= previousPosition) {
							isNext = 1;
						}else{
							isNext = 0;
						}
					}
					clickListener.onVideoPage(pages.get(currentPosition).url, isNext);
				}
			} else if (pages!=null && pages.size()>0 && pages.get(currentPosition).type.equals("image")) {
				if (clickListener != null) {
					clickListener.onImagePage();
				}
			}
		}
	}


	/**
	 * RotatePage点击回调接口
	 */
	public interface OnViewPagerClickListener {
		public void onImagePage();

		/**
		 * isNext is 1 for a forward move and 0 for a backward one, as worked out in onPageSelected
		 * and setData.
		 */
		public void onVideoPage(String url, int isNext);
	}
}
