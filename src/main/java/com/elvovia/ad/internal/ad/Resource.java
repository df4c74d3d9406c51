package com.elvovia.ad.internal.ad;

/**
 * A file an ad needs; permanent resources are kept apart from temporary ones in the cache.
 */
public class Resource {
    public final String url;
    public final boolean permanent;

    /**
     * equals is not overridden, so two Resources with one url are distinct objects.
     */
    public Resource(String url, boolean permanent) {
        this.url = url;
        this.permanent = permanent;
    }
}
