/*
 * Auto-advancing banner of image and video pages on a ViewPager, laid out as a loop. setData drops
 * items outside their time range, and fillPages pads the list with a copy of the last item in
 * front and a copy of the first item at the end. bindAdapter then builds fragment pages from that
 * padded list. When the pager settles on a padded page it jumps without animation to the matching
 * real page, so scrolling looks endless. Timing runs through one Runnable on a Handler, reposted
 * only while resumed and playing are both true and the current page is an image.
 */
package com.briteren.curatopad.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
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
import com.briteren.curatopad.util.ImageLoader;
import com.briteren.curatopad.util.Logger;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.fragment.FmImage;

import java.util.ArrayList;

public class Kanner extends FrameLayout {

    private Context context;
    private ViewPager viewPager;
    private ImageLoader helper;
    /**
     * Handler() binds to the looper of the constructing thread, normally the UI thread, so the
     * runnable may touch the pager.
     */
    private Handler handler = new Handler();
    private ArrayList<MultimediaBean.Multimedia> pageData;
    /**
     * Index into the padded pageData, not into the caller's list; with two or more items, position
     * 1 is the first real item.
     */
    private int currentPosition = 0;
    /**
     * Milliseconds before the next advance. Each image item with second > 0 overwrites it with
     * second × 1000, so an item with second 0 waits for whatever the last such write or
     * setDelayTime left, not necessarily 3000.
     */
    private long delayTime = 3000;
    private OnPageClickListener clickListener;
    private KannerPagerAdapter pagerAdapter;
    /**
     * Number of real items after time filtering; pageData holds pageCount + 2 entries when this is
     * 2 or more.
     */
    private int pageCount = 0;
    /**
     * playing is false while the user drags or steps pages by hand. resumed is false after pause()
     * or while there are fewer than two items.
     */
    private boolean playing = true;
    private boolean resumed = true;


    public Kanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        helper = new ImageLoader();
        initData();
        initViewPager();
    }

    public Kanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Kanner(Context context) {
        this(context, null);
    }

    private void initData() {
        if (pageData == null) {
            pageData = new ArrayList<>();
        }
    }

    private void initViewPager() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_kanner, this, true);
        if (viewPager == null) {
            viewPager = view.findViewById(R.id.vp);
        }
        if (viewPager != null) {
            viewPager.setFocusable(true);
            viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Logger.logError("result", "onPageSelected : " + position);
            currentPosition = viewPager.getCurrentItem();
            // Padded pages have type default, so landing on them triggers neither callback; the
            // listener only hears about real pages.
            if (pageData != null && pageData.size() > 0
                    && pageData.get(currentPosition).type.equals("video")) {
                if (clickListener != null) {
                    clickListener.onVideoSelected(pageData.get(currentPosition).url);
                }
            } else if (pageData != null && pageData.size() > 0
                    && pageData.get(currentPosition).type.equals("image")) {
                if (clickListener != null) {
                    clickListener.onImageSelected();
                }
            }
        } // - end onPageSelected

        @Override
        public void onPageScrollStateChanged(int state) {
            Logger.logError("result", "onPageScrollStateChanged" + state);
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE: {
                    // 手指没有操作
                    if (viewPager.getCurrentItem() == 0) {
                        // 第一个位置，跳到最后第二个位置
                        viewPager.setCurrentItem(pageCount, false);
                        // The jump above moved to the real last item, so the pending timer is
                        // cancelled and restarted with that item's delay if it is an image.
                        // Example with three items: the padded list is [C', A, B, C, A'], and
                        // settling on 0 jumps to 3, which is C.
                        handler.removeCallbacks(autoPlayRunnable);
                        if (resumed && playing && pageData != null && pageData.size() > 0
                                && pageData.get(pageCount).type.equals("image")) {
                            int second = pageData.get(pageCount).second;
                            if (second > 0) {
                                delayTime = second * 1000;
                            }
                            handler.postDelayed(autoPlayRunnable, delayTime);
                        }
                    } else if (viewPager.getCurrentItem() == pageCount + 1) {
                        // 最后第一个位置，跳到第二个位置
                        viewPager.setCurrentItem(1, false);
                        // Settling on pageCount + 1 (A' in the three-item example) jumps to 1 (A)
                        // and restarts timing from A.
                        handler.removeCallbacks(autoPlayRunnable);
                        if (resumed && playing && pageData != null && pageData.size() > 0
                                && pageData.get(1).type.equals("image")) {
                            int second = pageData.get(1).second;
                            if (second > 0) {
                                delayTime = second * 1000;
                            }
                            handler.postDelayed(autoPlayRunnable, delayTime);
                        }
                    }
                    // A drag or a manual step left playing false; reaching idle ends that, and
                    // scheduleNext restarts timing from the page just settled on.
                    currentPosition = viewPager.getCurrentItem();
                    if (!playing) {
                        playing = true;
                        scheduleNext();
                    }
                }
                break;
                case ViewPager.SCROLL_STATE_DRAGGING: {
                    // 手指操作
                    playing = false;
                    scheduleNext();
                }
                break;
            }
        } // - end onPageScrollStateChanged

    }  // - end class

    private final Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed && playing) {
                // Moves on one page and wraps, so the index after pageCount + 1 is 1. With
                // pageCount 3: 1→2, 2→3, 3→4 (the padded copy of the first item), 4→1.
                currentPosition = (currentPosition % (pageCount + 1)) + 1;
                if (currentPosition == 1) {
                    // Reaching 1 through the wrap happens without animation, and the runnable is
                    // posted again at once, so the pager goes straight on to page 2.
                    viewPager.setCurrentItem(currentPosition, false);
                    handler.post(autoPlayRunnable);
                } else {
                    viewPager.setCurrentItem(currentPosition);
                    // Only image pages are timed. On the padded last page, the idle handler's jump
                    // to page 1 restarts timing. On a video page nothing is posted until
                    // scheduleNext runs again.
                    if (pageData != null && pageData.size() > 0
                            && currentPosition < pageData.size()
                            && pageData.get(currentPosition).type.equals("image")) {
                        int second = pageData.get(currentPosition).second;
                        if (second > 0) {
                            delayTime = second * 1000;
                        }
                        handler.postDelayed(autoPlayRunnable, delayTime);
                    }
                }
            }
        }
    };

    /**
     * 设置切换时间
     *
     * @param delayTime 切换时间
     */
    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    } // - end setDelayTime()

    /**
     * 设置监听器
     *
     * @param clickListener 监听器
     */
    public void setOnViewPagerClickListener(OnPageClickListener clickListener) {
        this.clickListener = clickListener;
    } // - end setOnViewPagerClickListener()

    /**
     * Called as pages are selected, chosen by item type; onVideoSelected receives the item's url.
     */
    public interface OnPageClickListener {
        void onImageSelected();

        void onVideoSelected(String videoPath);
    }

    /**
     * 填充 Fragment 的页
     *
     * @param manager FragmentManager
     * @param list    数据集
     */
    public void setData(FragmentManager manager, ArrayList<MultimediaBean.Multimedia> list) {
        // 移除不在有效时间内的数据
        for (int i = list.size() - 1; i >= 0; i--) {
            // Iterates from the end so remove(i) never shifts an index still to be visited; the
            // caller's own list is changed.
            if (!TimeUtil.isInTimeRange(list.get(i).s_time, list.get(i).e_time)) {
                list.remove(i);
            }
        }

        pageCount = list.size();
        fillPages(list);
        bindAdapter(manager);
        // A count above 3 means at least two real items (pageCount + 2 ≥ 4), so the banner starts
        // on page 1 and times it. With one item or none there is no loop, so the listener is told
        // about page 0 directly. An empty list yields a default page and therefore
        // onImageSelected.
        if (pagerAdapter.getCount() > 3) {
            viewPager.setCurrentItem(1);
            currentPosition = 1;
            scheduleNext();
        } else {
            if (pageData != null && pageData.size() > 0 && pageData.get(0).type.equals("video")) {
                if (clickListener != null) {
                    clickListener.onVideoSelected(pageData.get(0).url);
                }
            } else {
                if (clickListener != null) {
                    clickListener.onImageSelected();
                }
            }
        }
    } // - end setData


    /**
     * 填充数据
     **/
    private void fillPages(ArrayList<MultimediaBean.Multimedia> list) {
        // A single page cleared resumed below to stop the scroll; a longer list takes that back.
        if (pageCount > 1 && pageData.size() == 1) {
            resumed = true;
        }
        pageData.clear();
        if (pageCount > 1) {
            // Builds pageCount + 2 entries: index 0 copies the last item, 1 to pageCount are the
            // real items, and pageCount + 1 copies the first item.
            for (int i = 0; i <= pageCount + 1; i++) {
                if (i > 0 && i < pageCount + 1) {
                    // 中部数据
                    pageData.add(list.get(i - 1));
                } else {
                    // 首尾两个数据
                    int index = i == 0 ? pageCount - 1 : 0;
                    MultimediaBean.Multimedia multimedia = new MultimediaBean.Multimedia();
                    // Padding copies get type default, so selection callbacks and timers ignore
                    // them; a video source keeps only the placeholder url "video".
                    multimedia.type = "default";
                    multimedia.url = list.get(index).type.equals("video") ? "video" : list.get(index).url;
                    multimedia.second = 0;
                    pageData.add(multimedia);
                }
            } // - end for
        } else if (pageCount > 0) {
            // 只有一个数据
            pageData.add(list.get(0));
            // 停止滚动
            resumed = false;
        } else {
            // 没有数据
            MultimediaBean.Multimedia multimedia = new MultimediaBean.Multimedia();
            multimedia.type = "default";
            multimedia.url = "";
            multimedia.second = 0;
            pageData.add(multimedia);
            // 停止滚动
            resumed = false;
        } // - end if
    } // - end fillPages

    /**
     * 绑定适配器到 ViewPage
     *
     * @param manager FragmentManager
     */
    private void bindAdapter(FragmentManager manager) {
        // A new adapter on each call, so fragments cached by the previous adapter are dropped; the
        // adapter holds the pageData list itself, so getCount follows its size.
        pagerAdapter = new KannerPagerAdapter(manager, pageData);
        viewPager.setAdapter(pagerAdapter);
    } // - end bindAdapter()

    /**
     * 内部 Viewpager 适配器
     */
    private class KannerPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<MultimediaBean.Multimedia> data;
        private SparseArray<Fragment> fragments = new SparseArray<>();

        public KannerPagerAdapter(FragmentManager manager, ArrayList<MultimediaBean.Multimedia> data) {
            super(manager);
            this.data = data;
        } // - end KannerPagerAdapter()

        @Override
        public Fragment getItem(int position) {
            // Fragments are cached by position for the adapter's lifetime and reused; each is an
            // FmImage given the entry's url and type as arguments.
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                fragment = new FmImage();
                Bundle bundle = new Bundle();
                bundle.putString("url", data.get(position).url);
                bundle.putString("type", data.get(position).type);
                fragment.setArguments(bundle);
                fragments.put(position, fragment);
            }
            return fragment;
        } // - end getItem()

        public SparseArray<Fragment> getFragments() {
            return fragments;
        } // - end getFragments()

        @Override
        public int getCount() {
            return data.size();
        } // - end getCount()

        @Override
        public Parcelable saveState() {
            // Returning null means this adapter hands back no saved pager state.
            return null;
        } // - end saveState()

    } // - end class

    /**
     * 获取所有页的数据
     *
     * @return 数据
     */
    public ArrayList<MultimediaBean.Multimedia> getPageData() {
        return pageData;
    } // - end getPageData()

    /**
     * 停止自动播放
     */
    public void pause() {
        // Cancels the pending advance, since scheduleNext posts nothing while resumed is false.
        resumed = false;
        scheduleNext();
    } // - end pause()

    /**
     * 继续开始
     */
    public void resume() {
        // Reposts the timer only if playing is also true and the current page is an image.
        resumed = true;
        scheduleNext();
    } // - end resume()

    /**
     * 手动切换到上一个页面
     */
    public void showPrevious() {
        if (pageData.size() > 1) {
            // playing stays false until the pager settles; the idle handler then sets it back and
            // reschedules, so timing restarts from the new page.
            playing = false;
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    } // - end showPrevious

    /**
     * 手动切换到下一个页面
     */
    public void showNext() {
        if (pageData.size() > 1) {
            playing = false;
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    } // - end showNext

    /**
     * 下次播放或停止播放的规划
     **/
    private void scheduleNext() {
        // Cancels any pending advance first, so repeated calls do not stack timers.
        handler.removeCallbacks(autoPlayRunnable);
        // The currentPosition < size check keeps the get below inside the list.
        if (resumed && playing && pageData != null && pageData.size() > 0
                && currentPosition < pageData.size()
                && pageData.get(currentPosition).type.equals("image")) {
            int second = pageData.get(currentPosition).second;
            if (second > 0) {
                delayTime = second * 1000;
            }
            handler.postDelayed(autoPlayRunnable, delayTime);
        }
    } // - end scheduleNext

} // - end class
