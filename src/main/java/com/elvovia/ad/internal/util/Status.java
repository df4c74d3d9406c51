package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdException;

/**
 * Success, or the error of an operation that yields no value.
 */
public final class Status {
    /**
     * error is null exactly when success is true; both factories keep this.
     */
    public final boolean success;
    public final AdException error;

    private Status(boolean success, AdException error) {
        this.success = success;
        this.error = error;
    }

    public static Status success() {
        return new Status(true, null);
    }

    public static Status failure(AdException error) {
        return new Status(false, error);
    }
}
