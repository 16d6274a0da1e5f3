/*
 * RequestInterface backed by one Volley request queue per instance. Each request method first
 * checks free heap, then builds a Volley request and enqueues it. requestTracking sends a GET with
 * the caller's headers merged in. requestApi and requestApiWithJson pass JSON responses to the
 * caller's listener and report failures through onError(0). cancelRequests drops everything still
 * pending in the queue.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.zenvitec.locker.RequestInterface;
import com.zenvitec.locker.ResponseListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class VolleyRequestInterface implements RequestInterface {

    /**
     * Created in the constructor; every request from this instance goes through it.
     */
    RequestQueue requestQueue;

    public VolleyRequestInterface(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void requestTracking(String url, final Map<String, String> headers, final Map<String, String> requestBody, final ResponseListener responseListener) {
        // Skip the request when less than 1 MB of heap is left
        if (SystemUtils.getFreeMemory() < 1048576L) {
            Logger.warn("LockerRequestInterface", "Can not request. Not enough memory");
            return;
        }
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleStringResponse(response);
            }

            public void handleStringResponse(String response) {

            }

        }, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = super.getHeaders();
                // The base class returns an empty immutable map, so a new HashMap replaces it
                // before the caller's headers are merged in.
                if (headerMap == null || headerMap.equals(Collections.emptyMap())) {
                    headerMap = new HashMap<>();
                }
                if (headers != null && !headers.isEmpty()) {
                    headerMap.putAll(headers);
                }
                return headerMap;
            }
        };
        requestQueue.add(request);
    }

    @Override
    public void requestApi(int method, String url, final Map<String, String> requestBody, final ResponseListener responseListener, boolean priority) {

        if (SystemUtils.getFreeMemory() < 1048576L) {
            Logger.warn("LockerRequestInterface", "Can not request. Not enough memory");
            // Unlike requestTracking, the caller learns of the skipped request through onError
            // with code 0.
            responseListener.onError(0);
            return;
        }
        BuzzJsonRequest request = BuzzJsonRequest.createRequest(method, url, null, requestBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleJsonResponse(response);
                    }

                    public void handleJsonResponse(JSONObject response) {
                        responseListener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        responseListener.onError(0);
                    }
                });
        // Priority requests time out after 5000 ms and others after Volley's default; the 0 means
        // a failed request is not retried.
        request.setRetryPolicy( new DefaultRetryPolicy(priority ? 5000 : DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    public void requestApiWithJson(String url, JSONObject jsonRequestBody, final ResponseListener responseListener, boolean priority) {

        if (SystemUtils.getFreeMemory() < 1048576L) {
            Logger.warn("LockerRequestInterface", "Can not request. Not enough memory");
            responseListener.onError(0);
            return;
        }
        // Always a POST, with the JSON object as its body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonRequestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleJsonResponse(response);

            }

            public void handleJsonResponse(JSONObject response) {
                responseListener.onSuccess(response);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        responseListener.onError(0);
                    }
                });
        request.setRetryPolicy( new DefaultRetryPolicy(priority ? 5000 : DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    public void cancelRequests() {
        // A filter that accepts every request cancels all pending requests in this queue.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
