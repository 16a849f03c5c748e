/*
 * Adapts Volley's success and error listener interfaces onto two abstract hooks, so a subclass
 * handles a String response body or a VolleyError by overriding onSuccess and onError.
 */
package com.dalberel.molin.c.a;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ResponseHandler {
    /**
     * Each create call overwrites these static fields, so they hold only the listeners of the most
     * recently created handler, shared across all instances.
     */
    public static Response.ErrorListener errorListener;
    public static Response.Listener<String> successListener;

    public ResponseHandler(Context context) {
    }

    public Response.ErrorListener createErrorListener(){
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error);
            }
        };
        return errorListener;
    }

    public Response.Listener<String> createSuccessListener(){
        successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                onSuccess(data);
            }
        };
        return successListener;
    }

    public abstract void onError(VolleyError error);
    public abstract void onSuccess(Object o);
}
