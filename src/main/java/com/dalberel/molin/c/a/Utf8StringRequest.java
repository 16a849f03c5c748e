/*
 * Volley string request that decodes every response body as UTF-8, whatever charset the response
 * headers declare.
 */
package com.dalberel.molin.c.a;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

public class Utf8StringRequest extends StringRequest {
    public Utf8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }


    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch exists only to handle
            // the checked exception; it becomes a ParseError delivered to the error listener.
            return Response.error(new ParseError(e));
        }
        // Cache headers are still parsed, so Volley's caching works as it does for a plain
        // StringRequest.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
