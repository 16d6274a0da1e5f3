/*
 * A Volley request that parses the response body into a JSONObject and lets callers add headers
 * and form params. createRequest folds params into the URL for GET, so only other methods send
 * them through getParams. Parsing runs on Volley's worker thread, and deliverResponse hands the
 * parsed object to the listener.
 */
package com.zenvitec.buzzscreen.sdk;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw Request type, so deliverResponse receives an Object and casts it back to
 * JSONObject.
 */
class BuzzJsonRequest extends Request {

    private Map<String, String> params;
    private Map<String, String> headers;
    private Response.Listener<JSONObject> listener;

    @Override
    protected void deliverResponse(Object response) {
        notifyListener((JSONObject) response);
    }

    // For GET requests the params are moved into the query string.
    static BuzzJsonRequest createRequest(int method, String url, Map<String, String> headers,
                                         Map<String,String> params, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        Map<String, String> newParam = params;
        String newUrl = url;
        // For example, a GET with params {page=2} gets ?page=2 appended to its url and its params
        // cleared; a non-GET request or null params keep both as given.
        if (method == Request.Method.GET && params != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            for(String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }

            newUrl = builder.build().toString();
            newParam = null;
        }

        return new BuzzJsonRequest(method, newUrl, headers, newParam, listener, errorListener);
    }

    /**
     * Private, so every instance is built through createRequest.
     */
    private BuzzJsonRequest(int method, String url, Map<String, String> headers, Map<String, String> params,
                    Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.headers = headers;
        this.params = params;

        this.listener = responseListener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> result = super.getHeaders();

        // Volley's default headers are an immutable empty map, so it is replaced with a HashMap
        // before putAll.
        if (result == null || result.equals(Collections.<String, String>emptyMap())) {
            result = new HashMap<>();
        }

        // Caller headers overwrite any same-named defaults.
        if (headers != null && ! headers.isEmpty()) {
            result.putAll(headers);
        }

        return result;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Null for GET requests built by createRequest.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result = null;
        try {
            // Bytes are decoded with the charset named in the response headers. A body that is not
            // a JSON object, or an unsupported charset, becomes a ParseError for the error
            // listener.
            String strResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(strResponse),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));

        } catch (JSONException e) {
            result = Response.error(new ParseError(e));

        }

        return result;
    }

    protected void notifyListener(JSONObject response) {
        listener.onResponse(response);
    }
}
