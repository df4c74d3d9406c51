/*
 * Holds either a value or an AdException and is built only through success or failure. Callers
 * must check success before using value, because failure leaves value null and a success may also
 * carry null, as Result<Void> does.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdException;

/**
 * A value, or the error that kept it from being made.
 */
public final class Result<T> {
    public final boolean success;
    public final T value;
    public final AdException error;

    private Result(boolean success, T value, AdException error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(true, value, null);
    }

    public static <T> Result<T> failure(AdException error) {
        return new Result<>(false, null, error);
    }
}
