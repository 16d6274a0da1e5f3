// Stand-in for the Outbrain SDK's fetch result: always empty here.
package com.outbrain.OBSDK.Entities;

import java.util.Collections;
import java.util.List;

public class OBRecommendationsResponse {

    public List<OBRecommendation> getAll() {
        return Collections.emptyList();
    }
}
