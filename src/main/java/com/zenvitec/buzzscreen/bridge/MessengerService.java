/*
 * Bound service that gives each client the binder of a Messenger wrapping a MsgRequestHandler, so
 * messages from another app reach that handler's registered responders. Both objects are built in
 * onCreate, which Android runs before onBind hands out the binder.
 */
package com.zenvitec.buzzscreen.bridge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class MessengerService extends Service {
    private static final String TAG = MessengerService.class.getSimpleName();

    private MsgRequestHandler requestHandler;
    private Messenger messenger;

    @Override
    public void onCreate() {
        BridgeLogger.debug(TAG, "onCreate");
        requestHandler = new MsgRequestHandler();
        messenger = new Messenger(requestHandler);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        BridgeLogger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        BridgeLogger.debug(TAG, "onBind");
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        BridgeLogger.debug(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
}
