package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.AdException;

/**
 * Takes the failure as an AdException value rather than a thrown one.
 */
public interface MovieErrorListener {
    void onError(AdException error);
}
