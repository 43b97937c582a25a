/*
 * Shows one banner page: it reads "url" and "type" from the fragment arguments, paints the image
 * view black for video pages, and otherwise loads the url into it with a placeholder. Tapping the
 * image calls changeState on the hosting MainActivity. initData and setListener both use
 * mImageView, so they must run after initView has found it.
 */
package com.briteren.curatopad.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.briteren.curatopad.R;
import com.briteren.curatopad.activity.MainActivity;
import com.briteren.curatopad.base.BaseFragment;

public class FmImage extends BaseFragment {
    private ImageView mImageView;
    private Bundle bundle;
    private String url;
    private String type;
    @Override
    protected int getLayoutId() {
        return R.layout.fm_image;
    }

    @Override
    protected void initView(LayoutInflater inflater) {
        mImageView=rootView.findViewById(R.id.image_kanner);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        bundle=getArguments();
        if(bundle!=null){
            url=bundle.getString("url");
            type=bundle.getString("type");
            if(type.equals("video")){
                mImageView.setBackgroundColor(getResources().getColor(R.color.black));
            }else{
                // BannerView's wrap-around copies carry type "default" and, when copied from a
                // video, url "video", so this check keeps them black instead of loading that
                // string as an image.
                if(url.equals("video")){
                    mImageView.setBackgroundColor(getResources().getColor(R.color.black));
                }else{
                    setImage(url, mImageView, R.drawable.placeholder);
                }
            }
        }
    }

    @Override
    protected void setListener() {
        mImageView.setOnClickListener(this);
    }

    @Override
    public void onClickEffe(View v) {
        switch (v.getId()){
            case R.id.image_kanner:
                ((MainActivity)getActivity()).changeState();
                break;
        }
    }
}
