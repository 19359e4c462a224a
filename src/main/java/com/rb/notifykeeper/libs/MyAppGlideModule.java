package com.rb.notifykeeper.libs;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's annotation processor writes GlideApp (and its request classes)
 * into this package from it.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
