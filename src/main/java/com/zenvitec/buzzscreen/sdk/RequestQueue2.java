package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the SDK's own API calls; init must run before add.
 */
class RequestQueue2 {
    private static RequestQueue2 instance;

    private RequestQueue requestQueue;

    private RequestQueue2(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    static void init(Context context) {
        if (instance == null) {
            instance = new RequestQueue2(context);
        }
    }

    static RequestQueue2 getInstance() {
        return instance;
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    static void add(Request<?> request) {
        instance.requestQueue.add(request);
    }
}
