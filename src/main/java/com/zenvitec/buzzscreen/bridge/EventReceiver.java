package com.zenvitec.buzzscreen.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class that receives the message and emits it to the {@link EventHandler}.
 */
public class EventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BridgeLogger.debug("EventReceiver", "onReceive - " + intent.getAction());
        // Every intent is forwarded. Filtering by action happens in EventHandler.dispatch.
        EventHandler.dispatch(intent);
    }
}
