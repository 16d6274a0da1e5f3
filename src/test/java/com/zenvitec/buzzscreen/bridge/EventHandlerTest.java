package com.zenvitec.buzzscreen.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EventHandlerTest {

    @Test
    public void postReachesThePartnersReceiverAndItsListener() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Bundle> received = new AtomicReference<>();
        // Listeners are keyed by the action string.
        EventHandler.addOnEventListener("HELLO", received::set);
        Bundle params = new Bundle();
        params.putString("who", "partner");

        // the partner is this very package here, so its EventReceiver is the one in this manifest
        new EventHandler(context, context.getPackageName()).post("HELLO", params);
        // Delivery of the broadcast and the listener call both wait on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The broadcast is explicit and names the EventReceiver component, not just an action.
        assertEquals(EventReceiver.class.getName(), sent.get(0).getComponent().getClassName());
        assertEquals("partner", received.get().getString("who"));
    }

    @Test
    public void anActionWithNoListenerIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Bundle> received = new AtomicReference<>();
        EventHandler.addOnEventListener("HELLO", received::set);
        // After removal, the action has no listener. "UNHEARD" never had one. Posting either must
        // not throw, and it calls nothing.
        EventHandler.removeOnEventListener("HELLO");

        new EventHandler(context, context.getPackageName()).post("HELLO");
        new EventHandler(context, context.getPackageName()).post("UNHEARD");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(received.get());
    }
}
