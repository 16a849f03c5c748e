/*
 * Loads lyrics on whatever thread runs it, either by song name and artist from the default source
 * or by local and online paths, then reports the result to the Handler unless cancelled.
 */
package com.dalberel.molin.e;

import android.content.Context;
import android.os.Handler;

import com.dalberel.molin.entity.LyricData;
import com.dalberel.molin.lyric.LyricParser;

public class LyricLoader implements Runnable {
    private String localPath;
    private String onlinePath;
    private Handler handler;
    /**
     * Written by cancel on another thread and read in run, so volatile makes the flag visible
     * across threads.
     */
    private volatile boolean cancelled;
    private String songName;
    private String artist;
    public LyricLoader(Context context, Handler handler, String songName, String artist) {
        this.handler = handler;
        this.songName= songName;
        this.artist= artist;
    }

    public LyricLoader(Context context, Handler handler, String localPath, String
            onlinePath, String artist) {
        this.handler = handler;
        this.localPath = localPath;
        this.onlinePath = onlinePath;
        this.artist= artist;
    }


    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        LyricData data;
        // Only the name constructor, which leaves both paths null, selects the lookup by song name.
        if(localPath==null && onlinePath==null){
            data = LyricParser.loadBySongName(LyricParser.defaultSource,songName,artist);
        }else{
            data = LyricParser.loadByPath(localPath, onlinePath, artist);
        }
        // Cancelling does not stop a load in progress; it only suppresses the message once loading
        // returns, and a cancel arriving after this check still lets the message through.
        if (!cancelled) {
            // what 1: lyric loaded, what 0: loading failed
            if (data != null) {
                handler.sendMessage(handler.obtainMessage(1, data));
            } else {
                handler.sendMessage(handler.obtainMessage(0));
            }
        }
    }

}
