package com.zenvitec.buzzscreen.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class EventHandler {
    private static final String TAG = EventHandler.class.getSimpleName();

    /**
     * Shared by all instances with one listener per action. dispatch reads it from EventReceiver
     * on the main thread.
     */
    private static final Map<String, OnEventListener> listeners = new HashMap<>();

    private Context context;
    private String partnerPackage;

    /**
     * Constructor
     *
     * @param context
     * @param partnerPackage Package name of partner app
     */
    public EventHandler(Context context, String partnerPackage) {
        this.context = context;
        this.partnerPackage = partnerPackage;

        BridgeLogger.debug(TAG, "event handler to package: " + partnerPackage);
    }

    /**
     * @param action Action for intent
     * @see #post(String, Bundle)
     */
    public void post(String action) {
        post(action, null);
    }

    /**
     * Send an event to the partner application.
     *
     * @param action Action for intent
     * @param params Bundle for intent
     */
    public void post(String action, Bundle params) {
        // The action doubles as the key the partner's EventHandler.dispatch uses to find a
        // listener.
        Intent intent = new Intent(action);
        // Target the partner's EventReceiver explicitly.
        intent.setComponent(new ComponentName(partnerPackage, EventReceiver.class.getName()));
        if (params != null) {
            intent.putExtras(params);
        }

        context.sendBroadcast(intent);
        BridgeLogger.debug(TAG, "post " + action);
    }

    /**
     * Register listener for an event. Overwrites listener for same key.
     *
     * @param key      Key to identify events. If key-listener pair is already in {@code listeners}, listener will be overwritten.
     * @param listener Listener called when an event with this key is received
     */
    public static void addOnEventListener(String key, OnEventListener listener) {
        listeners.put(key, listener);
    }

    /**
     * Unregister listener for an event.
     *
     * @param key Key to identify events
     */
    public static void removeOnEventListener(String key) {
        listeners.remove(key);
    }

    /**
     * Dispatch the intent to the registered listener. Should be called only in {@link com.zenvitec.buzzscreen.bridge.EventReceiver}.
     *
     * @param intent Intent sent from the partner application
     */
    static void dispatch(Intent intent) {
        // Actions with no registered listener are dropped without notice.
        OnEventListener listener = listeners.get(intent.getAction());
        if (listener != null) {
            Bundle bundle = intent.getExtras();
            // Listeners never receive null. Missing extras become an empty Bundle.
            listener.onEvent(bundle == null ? new Bundle() : bundle);
        }
    }

    public interface OnEventListener {
        void onEvent(Bundle data);
    }
}
