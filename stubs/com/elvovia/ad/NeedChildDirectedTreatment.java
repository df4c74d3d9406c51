// Stand-in for the ad network SDK that FIVEMediation reaches by reflection (not served anywhere).
package com.elvovia.ad;

public enum NeedChildDirectedTreatment {
    TRUE,
    FALSE
}
