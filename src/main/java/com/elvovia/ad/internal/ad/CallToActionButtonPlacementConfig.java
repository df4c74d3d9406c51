/*
 * Holds placement settings for call-to-action buttons in one mutable object whose public fields
 * are filled after construction.
 */
package com.elvovia.ad.internal.ad;

import java.util.ArrayList;
import java.util.List;

public class CallToActionButtonPlacementConfig {
    public OrientationType orientationType;
    public Boolean swipable;
    /**
     * Boxed but defaulting to false, so it reads as false until changed, unlike swipable, which
     * starts as null.
     */
    public Boolean exitFullScreenAfterRedirect = false;
    public VideoClickType ctaType;
    public BlankSpaceClickType blankSpaceClickType;
    public TapControlConfig tapControlConfig;
    public Resource image;
    public ExitButtonConfig exitButtonConfig;
    public RedirectButtonConfig redirectButtonConfig;
    public SeekBarConfig seekBarConfig;
    /**
     * Starts as an empty mutable list, so buttons can be added without a null check.
     */
    public List<CtaButton> buttons = new ArrayList<>();

    @Override
    public String toString() {
        return "CallToActionButtonPlacementConfig{" +
                "orientationType=" + orientationType +
                ", swipable=" + swipable +
                ", exitFullScreenAfterRedirect=" + exitFullScreenAfterRedirect +
                ", blankSpaceClickType=" + blankSpaceClickType +
                ", buttons=" + buttons +
                ", tapControlConfig=" + tapControlConfig +
                ", image=" + image +
                ", exitButtonConfig=" + exitButtonConfig +
                ", redirectButtonConfig=" + redirectButtonConfig +
                ", seekBarConfig=" + seekBarConfig +
                '}';
    }
}
