/*
 * Bundles a request code, a Bundle payload and a response callback into one object for
 * MsgSender.send, and defines FailReason to say why a request could not complete.
 */
package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;

public class Request {
    int requestCode;
    Bundle data;
    OnResponseListener listener;

    public enum FailReason {
        SERVICE_NOT_CONNECTED,      // Messenger not connected
        TEMPORARILY_DISCONNECTED,   // Messenger disconnected; Reconnecting in progress
        REQUEST_TIMEOUT,            // Request Timeout
        UNKNOWN_REQUEST             // An unknown request
    }

    public Request(int requestCode, Bundle data, OnResponseListener listener) {
        this.requestCode = requestCode;
        this.data = data;
        this.listener = listener;
    }

    public int getCode() {
        return requestCode;
    }

    public Bundle getData() {
        return data;
    }

    public OnResponseListener getListener() {
        return listener;
    }

    /**
     * The success path receives the reply Bundle and the failure path receives a FailReason;
     * MigrationClient maps every FailReason to one UNKNOWN_ERROR.
     */
    public interface OnResponseListener {
        void onResponse(Bundle data);
        void onFail(FailReason reason);
    }
}
