package com.zenvitec.buzzscreen.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgSenderTest {
    static final String PARTNER = "com.example.partner";

    private Application app;
    /**
     * One-element arrays let the anonymous listener write results that the test then reads.
     */
    private final Bundle[] answer = new Bundle[1];
    private final Request.FailReason[] failure = new Request.FailReason[1];
    private final Request.OnResponseListener listener = new Request.OnResponseListener() {
        @Override public void onResponse(Bundle data) { answer[0] = data; }
        @Override public void onFail(Request.FailReason reason) { failure[0] = reason; }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void bindPartner(android.os.IBinder binder) {
        // MsgSender binds to the partner's MessengerService component, so the shadow answers that
        // exact ComponentName with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PARTNER, MessengerService.class.getName()), binder);
    }

    private void partnerService() {
        // A MessengerService built here answers through the responders registered with
        // MsgRequestHandler in this process.
        MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
        bindPartner(service.onBind(null));
    }

    @Test
    public void aRegisteredResponderAnswersWithItsBundle() {
        // The Bundle the responder returns is what reaches onResponse.
        MsgRequestHandler.addResponder(7, data -> {
            Bundle out = new Bundle();
            out.putString("echo", data.getString("in") + "!");
            return out;
        });
        partnerService();
        Bundle data = new Bundle();
        data.putString("in", "hi");

        new MsgSender(app, PARTNER).send(new Request(7, data, listener));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("hi!", answer[0].getString("echo"));
        assertNull(failure[0]);
    }

    @Test
    public void anUnknownCodeFailsWithUnknownRequest() {
        partnerService();
        // No responder is registered for code 4242.
        new MsgSender(app, PARTNER).send(new Request(4242, null, listener));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Request.FailReason.UNKNOWN_REQUEST, failure[0]);
    }

    @Test
    public void noBoundServiceFailsWithServiceNotConnected() {
        // Binding fails outright, so the request never leaves.
        shadowOf(app).declareComponentUnbindable(new ComponentName(PARTNER, MessengerService.class.getName()));
        new MsgSender(app, PARTNER).send(new Request(7, null, listener));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Request.FailReason.SERVICE_NOT_CONNECTED, failure[0]);
    }

    @Test
    public void noAnswerInFiveSecondsFailsWithRequestTimeout() {
        // a partner that takes messages and never replies
        bindPartner(new Messenger(new Handler(Looper.getMainLooper()) {}).getBinder());
        // The timeout is five seconds. At 4900 ms nothing has failed, and at 5100 ms the request
        // has.
        new MsgSender(app, PARTNER).send(new Request(7, null, listener));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(failure[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Request.FailReason.REQUEST_TIMEOUT, failure[0]);
    }

    @Test
    public void eachRequestIsSentOnceAndAnsweredInTurn() throws Exception {
        // a partner that keeps the messages, to answer them later
        List<Message> received = new ArrayList<>();
        bindPartner(new Messenger(new Handler(Looper.getMainLooper()) {
            // The message is copied because the framework recycles it once handleMessage returns.
            @Override public void handleMessage(Message message) { received.add(Message.obtain(message)); }
        }).getBinder());
        List<String> outcomes = new ArrayList<>();
        MsgSender sender = new MsgSender(app, PARTNER);

        sender.send(new Request(7, null, recording(outcomes, "first")));
        sender.send(new Request(7, null, recording(outcomes, "second"))); // while the binding is under way
        shadowOf(Looper.getMainLooper()).idle();
        sender.send(new Request(8, null, recording(outcomes, "third"))); // while the first two await replies
        shadowOf(Looper.getMainLooper()).idle();
        // Three messages means each request went out exactly once, including the one queued while
        // the binding was still under way.
        assertEquals(3, received.size());

        for (Message message : received) {
            // Each reply carries only the request's code, sent back on its replyTo.
            message.replyTo.send(Message.obtain(null, message.what));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Answers reach the listeners in the order the requests were sent.
        assertEquals(Arrays.asList("first", "second", "third"), outcomes);
    }

    private static Request.OnResponseListener recording(List<String> outcomes, String name) {
        return new Request.OnResponseListener() {
            @Override public void onResponse(Bundle data) { outcomes.add(name); }
            @Override public void onFail(Request.FailReason reason) { outcomes.add(name + " " + reason); }
        };
    }
}
