// Stand-in for the Outbrain SDK's OBRecommendation: never fetched here, getters return null/false.
package com.outbrain.OBSDK.Entities;

public class OBRecommendation {

    public String getAdvertiserName() {
        return null;
    }

    public String getSourceName() {
        return null;
    }

    public String getContent() {
        return null;
    }

    public OBThumbnail getThumbnail() {
        return null;
    }

    public boolean isPaid() {
        return false;
    }

    public boolean isRTB() {
        return false;
    }

    public OBDisclosure getDisclosure() {
        return null;
    }
}
