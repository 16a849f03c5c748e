/*
 * Downloads a JSON list of Version records from the versions path, picks the entry whose app
 * matches the running app's name, stores it on the shared MusicAppState and signals
 * UpdateEvent.Version through the callback. Request and parse errors reach onFailure with a
 * localized message.
 */
package com.dalberel.molin.webservice;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nicesongs.fanchangyueyu.R;
import com.dalberel.molin.c.a.Callback;
import com.dalberel.molin.core.AppUtils;
import com.dalberel.molin.core.MusicAppState;
import com.dalberel.molin.entity.UpdateEvent;
import com.dalberel.molin.entity.Version;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VersionCheck extends RemoteFetcher{

    /**
     * Read once when the checker is built; this same instance is both matched against and updated.
     */
    MusicAppState app = MusicAppState.Companion.getInstance();
    public VersionCheck(Context context,
                        Callback callback) {
        super();
        this.url = AppUtils.getVersionsJsonPath();
        this.context = context;
        this.callback  = callback;
    }

    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        callback.onFailure(context.getString(R.string.failedtogetversion) + "\n" + error.getMessage());
    }

    @Override
    protected void onSuccess(Object response) {
        super.onSuccess(response);
        Type responseType = new TypeToken<ArrayList<Version>>() {
        }.getType();
        Gson gson = new Gson();
        List<Version> data = null;
        try {
            // Malformed JSON is reported as a failure, as a failed request is.
            data = gson.fromJson(response.toString(), responseType);
        } catch (JsonSyntaxException e) {
            callback.onFailure(context.getString(R.string.failedtogetversion) + "\n" + e.getMessage());
            return;
        }
        // Gson returns null for an empty body; then, as when no entry matches below, no callback
        // fires at all.
        if (data == null) {
            return;
        }
        // Only the first entry whose app equals appName is used.
        for (Version version : data) {
            if (version.getApp().equals(app.appName)) {
                app.setCurrentVersion(version);
                callback.onSuccess(UpdateEvent.Version);
                break;
            }
        }
    }

    public void check(){
        this.fetch();
    }
}
