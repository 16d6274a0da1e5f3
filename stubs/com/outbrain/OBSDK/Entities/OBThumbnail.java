// Stand-in for the image attached to an Outbrain recommendation: no image here.
package com.outbrain.OBSDK.Entities;

public class OBThumbnail {

    public String getUrl() {
        return null;
    }
}
