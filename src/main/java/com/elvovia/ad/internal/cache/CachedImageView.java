package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.Resource;

/**
 * An ImageView that holds its load callback strongly, since the bitmap entry keeps it only weakly.
 */
public class CachedImageView extends ImageView {
    /**
     * Assigned after construction. While it is set, this view keeps the callback from being
     * collected.
     */
    public ImageViewCallback callback;
    public final ImageLoader loader;
    public final Handler handler;
    public final Resource resource;

    /**
     * Keeps the loader, handler and resource so the image can be loaded after the view is built.
     */
    public CachedImageView(Context context, ImageLoader loader, Handler handler, Resource resource) {
        super(context);
        this.loader = loader;
        this.handler = handler;
        this.resource = resource;
    }
}
