// Stand-in for the ad network SDK that FIVEMediation reaches by reflection (not served anywhere).
package com.elvovia.ad;

public interface FiveAdInterface {
    String getSlotId();

    CreativeType getCreativeType();

    boolean isSoundEnabled();

    String getFiveAdTag();

    FiveAdState getState();
}
