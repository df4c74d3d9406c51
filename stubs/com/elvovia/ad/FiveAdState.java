// Stand-in for the ad network SDK that FIVEMediation reaches by reflection (not served anywhere).
package com.elvovia.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADED,
    SHOWING,
    CLOSED,
    ERROR
}
