/*
 * Maps each blank-space click behaviour to a fixed number and back. fromValue scans the constants,
 * so 2 yields REDIRECT, and any number outside 0 to 3 throws InvalidEnumValueException with
 * ENUM_UNKNOWN_BLANK_SPACE_CLICK_TYPE.
 */
package com.elvovia.ad.internal.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.InvalidEnumValueException;

public enum BlankSpaceClickType {
    NONE(0),
    PAUSE_RESUME(1),
    REDIRECT(2),
    DISPLAY_ELEMENTS(3);

    public final int value;

    BlankSpaceClickType(int value) {
        this.value = value;
    }

    public static BlankSpaceClickType fromValue(int v) throws InvalidEnumValueException {
        for (BlankSpaceClickType p : BlankSpaceClickType.values()) {
            if (p.value == v) {
                return p;
            }
        }
        throw new InvalidEnumValueException(ErrorCode.ENUM_UNKNOWN_BLANK_SPACE_CLICK_TYPE, v);
    }
}
