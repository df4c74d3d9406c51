// Stand-in for the ad network SDK that FIVEMediation reaches by reflection (not served anywhere).
package com.elvovia.ad;

import java.util.EnumSet;

public class FiveAdConfig {
    public final String appId;
    public EnumSet<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
    public boolean isTest;
    public FiveAdAgeRating fiveAdAgeRating;
    public NeedGdprNonPersonalizedAdsTreatment needGdprNonPersonalizedAdsTreatment;
    public NeedChildDirectedTreatment needChildDirectedTreatment;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }

    public FiveAdAgeRating getFiveAdAgeRating() {
        return fiveAdAgeRating;
    }

    public NeedGdprNonPersonalizedAdsTreatment getNeedGdprNonPersonalizedAdsTreatment() {
        return needGdprNonPersonalizedAdsTreatment;
    }

    public NeedChildDirectedTreatment getNeedChildDirectedTreatment() {
        return needChildDirectedTreatment;
    }
}
