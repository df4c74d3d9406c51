/*
 * Describes the sound toggle button's position, size and display type, with separate display
 * objects for its enabled and disabled states; every field is null until assigned.
 */
package com.elvovia.ad.internal.ad;

public class ToggleSoundButtonConfig {
    public ButtonPosition position;
    public ButtonSize size;
    public DisplayType displayType;
    public DisplayObject enabledObject;
    public DisplayObject disabledObject;

    @Override
    public String toString() {
        return "ToggleSoundButtonConfig{" +
                "position=" + position +
                ", size=" + size +
                ", displayType=" + displayType +
                ", enabledObject=" + enabledObject +
                ", disabledObject=" + disabledObject +
                '}';
    }
}
