/*
 * Describes one call-to-action button by its type, the object it displays and its size, all null
 * until assigned.
 */
package com.elvovia.ad.internal.ad;

public class CtaButton {
    public CtaButtonType buttonType;
    public DisplayObject object;
    public ButtonSize size;

    @Override
    public String toString() {
        return "CtaButton{" +
                "buttonType=" + buttonType +
                ", object=" + object +
                ", size=" + size +
                '}';
    }
}
