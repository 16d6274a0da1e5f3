/*
 * Answers messages that arrive through MessengerService. The request's what code selects a
 * Responder from a static map shared by every instance. The reply goes to request.replyTo with the
 * same code, carrying the responder's Bundle, or a flag when no responder exists.
 */
package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class MsgRequestHandler extends Handler {
    private static final String TAG = MsgRequestHandler.class.getSimpleName();

    /**
     * Static, so responders registered before the service starts still apply; each code maps to
     * one responder, and registering again replaces it.
     */
    private static final Map<Integer, Responder> responders = new HashMap<>();

    /**
     * Register a listener to respond.
     *
     * @param code     Code for response
     * @param listener Responder that builds the response for this code
     */
    public static void addResponder(int code, Responder listener) {
        responders.put(code, listener);
    }

    @Override
    public void handleMessage(Message request) {
        BridgeLogger.debug(TAG, "handleMessage");

        int code = request.what;
        // The reply reuses the request code because MsgSender matches replies to pending requests
        // by code alone.
        Message response = Message.obtain(null, code);
        Responder responder = responders.get(code);
        Bundle responseData = null;
        if (responder != null) {
            responseData = responder.respond(request.getData());
        } else {
            // Flag: no responder registered for this code
            response.arg1 |= 1;
        }
        // Data stays null when no responder exists or the responder returns null.
        response.setData(responseData);

        try {
            // The sender must set replyTo, as MsgSender.sendMessage does, or there is nowhere to
            // deliver the reply.
            request.replyTo.send(response);
        } catch (RemoteException e) {
            BridgeLogger.error(TAG, "RemoteException");
            e.printStackTrace();
        }
    }

    public interface Responder {
        Bundle respond(Bundle data);
    }
}
