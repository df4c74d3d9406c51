/*
 * Loads cached image resources into bitmaps for views, delivering callbacks through a main-looper
 * handler. load finds the resource's FileCache and its single CachedBitmap and registers the
 * listener there. createImageView builds a CachedImageView, attaches an ImageViewCallback and
 * starts its load at once.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.storage.ContentCacheManager;

public class ImageLoader {
    public final ContentCacheManager storage;
    public final Handler mainHandler;

    public ImageLoader(Logger logger, ContentCacheManager storage) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.storage = storage;
    }

    /**
     * Every load of the same cache entry shares one CachedBitmap, so concurrent requests for one
     * resource lead to a single file read and decode.
     */
    public void load(Resource resource, LoadListener listener) {
        FileCache fileCache = this.storage.getCacheEntry(resource);
        CachedBitmap cacheEntry = fileCache.getBitmapEntry(resource.url, this.mainHandler);
        cacheEntry.addListener(listener);
    }

    public interface LoadListener {
        void onLoaded(Bitmap bitmap);
        void onFailed(AdException error);
    }

    public ImageView createImageView(Context context, Resource resource) {
        CachedImageView imageView = new CachedImageView(context, this, this.mainHandler, resource);
        imageView.callback = new ImageViewCallback(imageView);
        imageView.loader.load(imageView.resource, imageView.callback);
        return imageView;
    }
}
