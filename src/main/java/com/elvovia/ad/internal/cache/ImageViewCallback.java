/*
 * Listener that sets a loaded bitmap on its CachedImageView by posting to the view's handler; a
 * load failure is ignored, leaving the view unchanged.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

import com.elvovia.ad.internal.AdException;

public class ImageViewCallback implements ImageLoader.LoadListener {
    public final CachedImageView imageView;

    public ImageViewCallback(CachedImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onLoaded(final Bitmap bitmap) {
        this.imageView.handler.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onFailed(AdException error) {
    }
}
