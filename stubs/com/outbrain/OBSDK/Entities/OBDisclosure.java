// Stand-in for the disclosure attached to an Outbrain recommendation: no link or icon here.
package com.outbrain.OBSDK.Entities;

public class OBDisclosure {

    public String getClickUrl() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }
}
