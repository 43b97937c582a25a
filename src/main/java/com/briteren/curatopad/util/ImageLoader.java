package com.briteren.curatopad.util;

import android.widget.ImageView;

import com.briteren.curatopad.R;

public class ImageLoader {
    /**
     * 加载图片，holderRes为-1时使用默认占位图
     */
    public void loadImage(String path, ImageView imageView, int holderRes) {
        // Any holderRes other than -1 goes to both placeholder calls as given. -1 substitutes
        // R.drawable.placeholder.
        com.briteren.curatopad.config.b.a(imageView.getContext())
                .h()
                .b(path)
                .c()
                .d()
                .b(holderRes != -1 ? holderRes : R.drawable.placeholder)
                .a(holderRes == -1 ? R.drawable.placeholder : holderRes)
                .a(com.bumptech.glide.load.engine.g.a)
                .a(imageView);
    }
}
