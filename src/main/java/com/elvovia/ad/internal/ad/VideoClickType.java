/*
 * Maps each video click behaviour to a fixed number and back. fromValue scans the constants, so 3
 * yields DISPLAY_ELEMENTS, and a number outside 0 to 3 throws InvalidEnumValueException with
 * ENUM_UNKNOWN_VIDEO_CLICK_TYPE.
 */
package com.elvovia.ad.internal.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.InvalidEnumValueException;

public enum VideoClickType {
    NONE(0),
    PAUSE_RESUME(1),
    REDIRECT(2),
    DISPLAY_ELEMENTS(3);

    public final int value;

    VideoClickType(int value) {
        this.value = value;
    }

    public static VideoClickType fromValue(int v) throws InvalidEnumValueException {
        for (VideoClickType p : VideoClickType.values()) {
            if (p.value == v) {
                return p;
            }
        }
        throw new InvalidEnumValueException(ErrorCode.ENUM_UNKNOWN_VIDEO_CLICK_TYPE, v);
    }
}
