package com.example.publisher;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.zenvitec.buzzscreen.server.ApiServer;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The example app as the tests' host: the API server stand-in runs for the whole run, on the port
 * that the example's manifest names, and the SDK's singletons are dropped after each test, as a new
 * process would start without them.
 */
public class TestPublisherApp extends PublisherApp implements TestLifecycleApplication {
    /**
     * Started once, when this class is first loaded.
     */
    public static final ApiServer SERVER = startServer();

    private static ApiServer startServer() {
        try {
            // The api.port system property overrides 18931, and the port must match the one in the
            // example's manifest.
            return new ApiServer("examples/publisher/campaigns.json").start(Integer.getInteger("api.port", 18931));
        } catch (Exception e) {
            // A failure here fails class loading, so no test runs without the server.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // 500 rounds of a 10 ms sleep make up the five seconds, not counting the time the looper
        // and the condition take.
        for (int i = 0; i < 500; i++) {
            // Idling first runs the posted main-thread work, so the callbacks the condition waits
            // on can happen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Read before the waits, as the holders that the waits and stops use. Each is null when
        // never created.
        Object sdkRequests = field("com.zenvitec.buzzscreen.sdk.ApiRequestQueue", "instance", null);
        Object locker = field("com.zenvitec.locker.BuzzLocker", "instance", null);
        Object lockerRequests = locker == null ? null : field("com.zenvitec.locker.BuzzLocker", "requestInterface", locker);
        // the advertising-id lookup that onCreate started ends in the device's init/ request, and the
        // requests in flight reach the stand-in, before the singletons are dropped and its record cleared
        ThreadPoolExecutor lookups = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> lookups.getActiveCount() == 0 && lookups.getQueue().isEmpty());
        // Each wait gives up after five seconds, and the reset goes on anyway.
        waitFor(() -> answered(sdkRequests) && answered(lockerRequests));
        // answers still on their way belong to this test's process: its request queues stop
        stopQueue(sdkRequests, "requestQueue");
        stopQueue(lockerRequests, "requestQueue");
        reset("com.zenvitec.buzzscreen.sdk.BuzzScreen", "instance");
        reset("com.zenvitec.buzzscreen.sdk.ApiRequestQueue", "instance");
        reset("com.zenvitec.locker.BuzzLocker", "instance");
        reset("com.zenvitec.locker.PreferenceStore", "prefs");
        reset("com.zenvitec.locker.ImageLoaderWrapper", "instance");
        reset("com.zenvitec.buzzscreen.sdk.ProcessHelper", "currentProcess");
        reset("com.zenvitec.buzzscreen.sdk.ProcessHelper", "otherProcesses");
        // Cleared last, after every queue has stopped, so no request from this test is recorded
        // into the next.
        SERVER.clearRequests();
    }

    private static Field declared(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    private static Object field(String className, String fieldName, Object owner) {
        try {
            return declared(className, fieldName).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether every request that a holder's queue has taken is finished. */
    private static boolean answered(Object holder) {
        if (holder == null) {
            return true;
        }
        Object queue = field(holder.getClass().getName(), "requestQueue", holder);
        // Volley holds each request in this set until it finishes. The set is locked while read,
        // as RequestQueue locks it.
        Set<?> current = (Set<?>) field(RequestQueue.class.getName(), "mCurrentRequests", queue);
        synchronized (current) {
            return current.isEmpty();
        }
    }

    private static void stopQueue(Object holder, String fieldName) {
        if (holder != null) {
            RequestQueue queue = (RequestQueue) field(holder.getClass().getName(), fieldName, holder);
            // Cancelled requests deliver no response to their listeners.
            queue.cancelAll(request -> true);
            queue.stop();
        }
    }

    private static void reset(String className, String fieldName) {
        try {
            // A null owner sets the static field.
            declared(className, fieldName).set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
