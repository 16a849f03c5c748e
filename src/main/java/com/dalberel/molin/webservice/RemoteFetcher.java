/*
 * Base for one-shot GET fetchers: a subclass sets url, context and callback, then calls fetch, and
 * overrides onSuccess and onError to handle the response.
 */
package com.dalberel.molin.webservice;

import android.content.Context;

import com.android.volley.VolleyError;
import com.dalberel.molin.c.a.Callback;
import com.dalberel.molin.c.a.RequestHelper;
import com.dalberel.molin.c.a.ResponseHandler;

public class RemoteFetcher {
    String url = "";
    Context context;
    Callback callback;

    public RemoteFetcher() {
    }

    protected void fetch(){
        ResponseHandler responseHandler = new ResponseHandler(context) {
            @Override
            public void onError(VolleyError error) {
                RemoteFetcher.this.onError(error);
            }

            @Override
            public void onSuccess(Object response) {
                RemoteFetcher.this.onSuccess(response);
            }
        };
        // Every fetcher uses the tag "get", so starting one cancels any pending request of another
        // fetcher.
        RequestHelper.send(context, this.url, "get", responseHandler);
    }

    protected void onError(VolleyError error) {

    }

    protected void onSuccess(Object response) {

    }
}
