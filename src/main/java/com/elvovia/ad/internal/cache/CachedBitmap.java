/*
 * Caches one decoded bitmap for a FileCache entry behind a weak reference and fans the result out
 * to listeners. addListener either posts the still-held bitmap or queues the listener, and the
 * first request while idle hands this entry to the cache's pending requests. PendingRequestFlusher
 * later reads the file and calls decode or notifyError, which clear loading and post each queued
 * listener's result on the handler.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.FileContent;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;
import java.util.List;

public class CachedBitmap implements FileCache.BitmapRequest {
    public final FileCache cache;
    public final String url;
    public final Handler handler;
    public final Object lock; // protects following variables
    public boolean loading; // true if already requested to prepare bitmapRef.
    /**
     * Weak, so the bitmap can be collected once nothing else holds it; a cleared reference makes
     * addListener start a new load.
     */
    public WeakReference<Bitmap> bitmapRef;
    /**
     * Listeners waiting on the load in progress; replaced by a fresh list whenever a load ends.
     */
    public WeakList<ImageLoader.LoadListener> waiters;

    public CachedBitmap(FileCache cache, String url, Handler handler) {
        this.cache = cache;
        this.url = url;
        this.handler = handler;
        this.lock = new Object();
        this.loading = false;
        this.bitmapRef = null;
        this.waiters = new WeakList<>();
    }

    public void addListener(ImageLoader.LoadListener listener) {
        final Bitmap bitmap;
        synchronized (this.lock) {
            // A load is already running: this listener joins the waiters and is served by decode
            // or notifyError.
            if (this.loading) {
                this.waiters.add(listener);
                return;
            }
            if (this.bitmapRef != null) {
                // create a strong reference to the returned bitmap.
                // so that the lifetime of the returned bitmap is ensured.
                bitmap = this.bitmapRef.get();
            } else {
                bitmap = null;
            }
            // No usable bitmap: start a load; setting loading first makes later callers queue
            // instead of starting another.
            if (bitmap == null) {
                this.waiters.add(listener);
                this.bitmapRef = null;
                this.loading = true;
            }
        }
        if (bitmap != null) {
            // bitmap is available, no need to schedule an IO task to load file.
            this.handler.post(new NotifyListenerTask(this, listener, bitmap));
        } else {
            // Called outside the lock; the cache posts a flush right away only if its storage is
            // ready.
            this.cache.addPendingRequest(this);
        }
    }

    public void decode(FileContent content) {
        Result<Bitmap> result;
        // first, decode the bitmap.
        try {
            // Decodes the first content.size bytes; a null result means those bytes are not a
            // decodable image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(content.bytes, 0, content.size);
            if (null == bitmap) {
                String message = String.format(
                        "BitmapFactory.decodeByteArray return null: URL: %s, Size: %d.",
                        this.url, content.size);
                result = Result.failure(new AdException(
                        ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE, message, null));
            } else {
                result = Result.success(bitmap);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding is reported to the waiters as a failure instead
            // of propagating.
            String message = String.format(
                    "BitmapFactory.decodeByteArray raise OutOfMemoryError: URL: %s, Size: %d.",
                    this.url, content.size);
            AdException adExceptionCause =
                    new AdException(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_OUT_OF_MEMORY_ERROR, message, e);
            result = Result.failure(adExceptionCause);
        }
        if (!result.success) {
            this.notifyError(result.error);
            return;
        }

        // notify to all waiters this entry is ready.
        List<ImageLoader.LoadListener> waiters;
        // loading is cleared and waiters are swapped under the lock, so a later listener either
        // sees bitmapRef or starts a new load; callbacks are posted after the lock is released.
        synchronized (this.lock) {
            this.loading = false;
            this.bitmapRef = new WeakReference<>(result.value);
            // and clear waiters.
            waiters = this.waiters.takeAll();
            this.waiters = new WeakList<>();
        }
        for (ImageLoader.LoadListener waiter : waiters) {
            this.handler.post(new NotifyListenerTask(this, waiter, result.value));
        }
    }

    /**
     * Ends the load without a bitmap: bitmapRef stays null, so the next addListener starts a new
     * load.
     */
    public final void notifyError(final AdException error) {
        List<ImageLoader.LoadListener> waiters;
        synchronized (this.lock) {
            this.loading = false;
            waiters = this.waiters.takeAll();
            this.waiters = new WeakList<>();
        }
        for (final ImageLoader.LoadListener waiter : waiters) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    waiter.onFailed(error);
                }
            });
        }
    }
}
