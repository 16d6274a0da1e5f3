/*
 * Sends coded requests to another package's MessengerService and reports each reply or failure to
 * the request's listener. send queues the request and binds on demand; onServiceConnected then
 * flushes the queue through sendPendingRequests. ReplyHandler matches replies to queued requests
 * by code and completes or fails them. Whenever the queue empties, or a 5-second timer that every
 * send restarts fires, the connection is dropped. Both Handlers are built with the no-argument
 * constructor, so the constructor and send must run on a thread that has a Looper.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class MsgSender {
    private static final String TAG = MsgSender.class.getSimpleName();

    private Context context;
    private String packageName;
    private Messenger remoteMessenger;
    /**
     * Requests stay here from send until a reply, a failure or the timeout removes them.
     */
    private List<Request> pendingRequests = new ArrayList<>();
    /**
     * bound is true once bindService accepts the request; connecting stays true only until
     * onServiceConnected, so bound with a null remoteMessenger and connecting false means the link
     * was lost.
     */
    private boolean bound;
    private boolean connecting;
    private ServiceConnection serviceConnection;
    private Handler timeoutHandler;
    private Messenger replyMessenger;

    public MsgSender(Context context, String packageName) {
        replyMessenger = new Messenger(new ReplyHandler());
        // The application context keeps the binding independent of whichever component created the
        // sender.
        this.context = context.getApplicationContext();
        this.packageName = packageName;
    }

    private void unbindService() {
        BridgeLogger.debug(TAG, "unBindService");
        if (serviceConnection != null) {
            try {
                // Unbinding a connection the system no longer knows throws
                // IllegalArgumentException, which is caught so the state below is still reset.
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            serviceConnection = null;
        }
        bound = false;
        connecting = false;

        // Cancels the pending timeout so it cannot fire against a connection that is already gone.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    private void bindService(final ConnectionCallback callback) {
        BridgeLogger.debug(TAG, "bindService");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                BridgeLogger.debug(TAG, "onServiceConnected");
                remoteMessenger = new Messenger(service);
                connecting = false;
                if (callback != null) {
                    callback.onConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                BridgeLogger.debug(TAG, "onServiceDisconnected");
                // Only the messenger is cleared; bound stays true, so later sends fail with
                // TEMPORARILY_DISCONNECTED until the timeout or an empty queue unbinds.
                remoteMessenger = null;
            }
        };
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, MessengerService.class.getName()));
        try {
            // bindService returns false when the target service cannot be found or bound, and the
            // request is then failed at once.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            connecting = bound;
            if (!bound) {
                if (callback != null) {
                    callback.onFailed(Request.FailReason.SERVICE_NOT_CONNECTED);
                }
                unbindService();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(Request.FailReason.SERVICE_NOT_CONNECTED);
            }
            unbindService();
        }
    }

    public void send(final Request request) {
        BridgeLogger.debug(TAG, "send");

        // Queued before any branch so the reply handler, the flush and the timeout can all find
        // it.
        pendingRequests.add(request);

        if (bound) {
            if (remoteMessenger != null) {
                try {
                    sendMessage(request);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    failRequest(request, Request.FailReason.SERVICE_NOT_CONNECTED);
                }
            } else if (!connecting) {
                failRequest(request, Request.FailReason.TEMPORARILY_DISCONNECTED);
            }
        } else {
            bindService(new MsgSender.ConnectionCallback() {
                @Override
                public void onConnected() {
                    sendPendingRequests();
                }

                @Override
                public void onFailed(Request.FailReason reason) {
                    // A failed bind reports only to the request that triggered it; other queued
                    // requests are left for the timeout.
                    failRequest(request, reason);
                }
            });
        }

        // Every send restarts the timer. For example, if A is sent at 0 s and B at 3 s and no
        // replies arrive, both fail at 8 s.
        scheduleTimeout(5000);
    }

    private void sendPendingRequests() {
        // Iterate over a copy: failRequest removes entries from the list
        for (Request request : new ArrayList<>(pendingRequests)) {
            try {
                sendMessage(request);
            } catch (RemoteException e) {
                e.printStackTrace();
                failRequest(request, Request.FailReason.SERVICE_NOT_CONNECTED);
            }
        }
        // If every send failed, nothing remains pending, so the connection is released right away.
        if (pendingRequests.isEmpty()) {
            unbindService();
        }
    }

    private void sendMessage(Request request) throws RemoteException {
        Message message = Message.obtain(null, request.getCode());
        if (request.getData() != null) {
            message.setData(request.getData());
        }
        // MsgRequestHandler sends its answer to this messenger, which delivers it to ReplyHandler.
        message.replyTo = replyMessenger;
        remoteMessenger.send(message);
    }

    private void scheduleTimeout(int timeout) {
        if (timeoutHandler == null) {
            // Created on first use and bound to the calling thread's Looper.
            timeoutHandler = new Handler();
        } else {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bound) {
                    unbindService();
                }

                // Iterate over a copy: failRequest removes entries from the list
                for (Request request : new ArrayList<>(pendingRequests)) {
                    failRequest(request, Request.FailReason.REQUEST_TIMEOUT);
                }
            }
        }, timeout);
    }

    /**
     * The listener is notified before the request is removed, and a request with no listener is
     * simply dropped.
     */
    private void failRequest(Request request, Request.FailReason reason) {
        if (request.getListener() != null) {
            request.getListener().onFail(reason);
        }
        pendingRequests.remove(request);
    }

    private void completeRequest(Request request, Bundle data) {
        if (request.getListener() != null) {
            request.getListener().onResponse(data);
        }
        pendingRequests.remove(request);
    }

    private interface ConnectionCallback {
        void onConnected();

        void onFailed(Request.FailReason reason);
    }

    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            BridgeLogger.debug(TAG, "handleMessage");
            int code = message.what;
            Request request = null;
            // The first queued request with a matching code wins, so two pending requests that
            // share a code are answered in queue order.
            for (Request pending : pendingRequests) {
                if (pending.getCode() == code) {
                    request = pending;
                    break;
                }
            }
            if (request != null) {
                // Flag set by the responding side when no responder is registered
                if ((message.arg1 & 1) != 0) {
                    failRequest(request, Request.FailReason.UNKNOWN_REQUEST);
                } else {
                    completeRequest(request, message.getData());
                }
            }
            // Runs even when the reply matched no request, so a stray reply also drops an idle
            // connection.
            if (pendingRequests.isEmpty()) {
                unbindService();
            }
        }
    }
}
