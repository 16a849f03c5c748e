package com.dalberel.molin.c.a;

import android.content.Context;

import com.android.volley.Request;
import com.dalberel.molin.core.AppExtend;

public class RequestHelper {
    public static Utf8StringRequest lastRequest;
    public static void send(Context context, String url, String tag,
                            ResponseHandler handler){

        // Cancels every queued request with this tag, so only the newest request per tag stays
        // pending.
        AppExtend.getRequestQueue().cancelAll(tag);
        //create our utf8 string request
        lastRequest = new Utf8StringRequest(Request.Method.GET,
                url,
                handler.createSuccessListener(),
                handler.createErrorListener());

        // Set the tag on the request.
        lastRequest.setTag(tag);

        // Add the request to the RequestQueue.
        AppExtend.getRequestQueue().add(lastRequest);

        AppExtend.getRequestQueue().start();

    }
}
