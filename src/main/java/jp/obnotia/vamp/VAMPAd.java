/*
 * The app can only read this; package code fills in the placement, network name and sequence id,
 * and each getter returns null until its setter has run.
 */
package jp.obnotia.vamp;

/**
 * The ad a listener call is about.
 */
public class VAMPAd {
    private String placementId;
    private String adnwName;
    private String seqId;

    void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    void setAdnwName(String adnwName) {
        this.adnwName = adnwName;
    }

    void setSeqId(String seqId) {
        this.seqId = seqId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getAdnwName() {
        return adnwName;
    }

    public String getSeqId() {
        return seqId;
    }
}
