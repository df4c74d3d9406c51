/*
 * Carries an ErrorCode with an optional message and cause. Every constructor funnels into the
 * four-argument one, which prefixes the message with the code's name. getDescription adds the
 * cause, so one string describes the whole failure.
 */
package com.elvovia.ad.internal;

/**
 * An SDK error, passed around as a value in results rather than thrown.
 */
public class AdException extends Exception {
    public final ErrorCode errorCode;

    public AdException(ErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public AdException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public AdException(ErrorCode errorCode, Throwable cause) {
        this(errorCode, null, cause);
    }

    public AdException(ErrorCode errorCode, String message, Throwable cause) {
        // For example, FILE_STORE_IO_ERROR with message "missing abc" gives "FILE_STORE_IO_ERROR:
        // missing abc"; with a null message the text is just "FILE_STORE_IO_ERROR".
        super(message == null ? errorCode.name() : errorCode.name() + ": " + message, cause);
        this.errorCode = errorCode;
    }

    public String getDescription() {
        // The cause's toString goes in parentheses, so an ErrorBeacon body also names the
        // underlying exception.
        return getCause() == null ? getMessage() : getMessage() + " (" + getCause() + ")";
    }
}
