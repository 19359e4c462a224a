/*
 * Starts Glide loads into an ImageView, from either a file path or raw bytes. One shared helper
 * chooses between view-sized decoding and the original size.
 */
package com.rb.notifykeeper.libs;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;

/**
 * Loads pictures into views off the main thread through Glide. Without fullSize Glide scales the
 * picture down to the view's size; with it the picture keeps its original size.
 */
public class ImageHelper {

    public static void loadImageAsync(Context context, String path, ImageView imageView, boolean fullSize) {
        size(Glide.with(context).load(path), fullSize).into(imageView);
    }

    public static void loadImageAsync(Context context, byte[] bytes, ImageView imageView, boolean fullSize) {
        size(Glide.with(context).load(bytes), fullSize).into(imageView);
    }

    private static <T> RequestBuilder<T> size(RequestBuilder<T> request, boolean fullSize) {
        // Target.SIZE_ORIGINAL for both width and height makes Glide decode at the source
        // dimensions. A request left unchanged is sized by the target view.
        return fullSize ? request.override(Target.SIZE_ORIGINAL) : request;
    }
}
