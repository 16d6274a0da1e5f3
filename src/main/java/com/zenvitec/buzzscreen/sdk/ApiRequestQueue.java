package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the SDK's own API calls; init must run before add.
 */
class ApiRequestQueue {
    private static ApiRequestQueue instance;

    private RequestQueue requestQueue;

    private ApiRequestQueue(Context context) {
        // The application context keeps the queue from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    static void init(Context context) {
        // Later calls keep the first queue.
        if (instance == null) {
            instance = new ApiRequestQueue(context);
        }
    }

    static ApiRequestQueue getInstance() {
        return instance;
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    static void add(Request<?> request) {
        // Throws NullPointerException if init has not run.
        instance.requestQueue.add(request);
    }
}
