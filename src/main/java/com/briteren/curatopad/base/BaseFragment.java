/*
 * Gives fragments a shared creation path. onCreateView inflates the subclass layout once into a
 * cached rootView, detaches it from any earlier parent, derives a page name, and then calls
 * initView, initData and setListener. mContext is the host activity, captured in onCreate.
 * MobclickAgent page start and end are reported from resume, pause and hide changes, and a
 * fragment is counted only while it is visible. The launch helpers build explicit or action
 * intents and apply the host activity's slide animation, and setImage shares one lazily created
 * ImageLoader.
 */
package com.briteren.curatopad.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.briteren.curatopad.CuratoPadApp;
import com.briteren.curatopad.R;
import com.briteren.curatopad.util.ImageLoader;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    private ImageLoader imageLoader;
    protected Context mContext;
    /**
     * Cached view kept across onCreateView calls. Once inflated, it is reused rather than inflated
     * again while this instance lives.
     */
    public View rootView;
    protected ViewGroup rootParent;
    private String layoutName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the activity bases, mContext here is the host activity, so it is set only after
        // the fragment has been created while attached.
        mContext = getActivity();
    }

    /**
     * 设置视图，加载布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layoutId = getLayoutId();

        // Inflating with attachToRoot false leaves adding the view to the container to the
        // framework. A layout id of 0 with no cached view makes onCreateView return null.
        if (layoutId != 0 && rootView == null) {
            rootView = inflater.inflate(layoutId, container, false);
        }

        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误
        rootParent = rootView != null ? (ViewGroup) rootView.getParent() : null;
        if (rootParent != null) {
            rootParent.removeView(rootView);
        }

        //取到布局的名字，供友盟统计用
        layoutName = layoutId != 0 ? getResources().getString(layoutId) : "";
        // Same parsing as the activity base. "res/layout/activity_list.xml" becomes
        // "activity_list". A path for "fragment_home.xml" has no "activity" before ".xml", so it
        // becomes "error:" plus the whole path.
        int from = layoutName.indexOf("activity");
        int index = layoutName.indexOf(".xml");
        if (from >= 0 && index >= 0 && from < index) {
            layoutName = layoutName.substring(from, index);
        } else {
            layoutName = "error:" + layoutName;
        }

        // These hooks run on every onCreateView call, including when the cached rootView is
        // reused, so subclasses may bind views and listeners again on the same view.
        initView(inflater);
        initData(savedInstanceState);
        setListener();
        return rootView;
    }

    /**
     * 获取视图
     */
    protected abstract int getLayoutId();

    /**
     * 获取view 对象并与xml 绑定
     */
    protected abstract void initView(LayoutInflater inflater);

    /**
     * 处理业务逻辑
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 设置监听
     */
    protected abstract void setListener();

    /**
     * 处理视图对象事件
     */
    public abstract void onClickEffe(View v);

    @Override
    public void onClick(View v) {
        // Clicks that fail the TimeUtil.isValidClick() check never reach onClickEffe.
        if (TimeUtil.isValidClick()) {
            onClickEffe(v);
        }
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
        startActivity(cls, null);
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        // getActivity() supplies the package context, so these helpers need the fragment to be
        // attached.
        intent.setClass(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        animTransition();
    }

    public void startActivity(String actionName) {
        startActivity(actionName, null);
    }

    public void startActivity(String actionName, Bundle bundle) {
        Intent intent = new Intent();
        // An action intent has no explicit class, so the system resolves its target from the
        // action name.
        intent.setAction(actionName);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        animTransition();
    }

    public void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // This calls Fragment's own startActivityForResult, so the result comes back to this
        // fragment's onActivityResult with requestCode.
        startActivityForResult(intent, requestCode);
        animTransition();
    }

    public void startActivityForResult(Class<?> cls, int requestCode) {
        Intent i = new Intent();
        i.setClass(getActivity(), cls);
        startActivityForResult(i, requestCode);
        animTransition();
    }

    private void animTransition() {
        // Runs on the host activity because overridePendingTransition is an Activity method.
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_stay);
    }

    /*********************
     * ImageLoader
     *********************/
    public void setImage(String url, ImageView imageView, int loadingResId) {
        // One ImageLoader is created on first use and reused for later images in this fragment.
        if (imageLoader == null) {
            imageLoader = new ImageLoader();
        }
        imageLoader.loadImage(url, imageView, loadingResId);
    }

    @Override
    public void onDestroyView() {
        // Glide's memory cache is cleared each time the view is destroyed, even when the fragment
        // itself survives.
        Glide.get(CuratoPadApp.getContext()).clearMemory();
        super.onDestroyView();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
        if (!isHidden()) {
            MobclickAgent.onPageStart(layoutName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //友盟统计
        if (!isHidden()) {
            MobclickAgent.onPageEnd(layoutName);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        //友盟统计
        if (!hidden) {
            MobclickAgent.onPageStart(layoutName);
        } else {
            MobclickAgent.onPageEnd(layoutName);
        }
    }

}
