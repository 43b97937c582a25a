/*
 * Loads an image path into an ImageView through Glide as a bitmap, center-cropped, without
 * animation, with placeholder and error images and full disk caching.
 */
package com.briteren.curatopad.util;

import android.widget.ImageView;

import com.briteren.curatopad.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageLoader {
    /**
     * 加载图片，holderRes为-1时使用默认占位图
     */
    public void loadImage(String path, ImageView imageView, int holderRes) {
        // A holderRes of -1 selects R.drawable.placeholder for both the loading and the error
        // image; any other value is used for both. DiskCacheStrategy.ALL keeps both the source and
        // the cropped result on disk.
        Glide.with(imageView.getContext())
                .load(path)
                .asBitmap()
                .centerCrop()
                .dontAnimate()
                .error(holderRes != -1 ? holderRes : R.drawable.placeholder)
                .placeholder(holderRes == -1 ? R.drawable.placeholder : holderRes)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }
}
