package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;

/**
 * A wire value that no constant of the enum stands for.
 */
public class InvalidEnumValueException extends AdException {
    public InvalidEnumValueException(ErrorCode errorCode, int value) {
        // Value 7 gives the message "<code name>: unknown value 7".
        super(errorCode, "unknown value " + value);
    }
}
