// Stand-in for the Outbrain SDK's viewability view: a plain TextView, nothing is measured.
package com.outbrain.OBSDK.Viewability;

import android.content.Context;
import android.widget.TextView;

public class OBTextView extends TextView {

    public OBTextView(Context context) {
        super(context);
    }
}
