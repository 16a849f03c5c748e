package com.dalberel.molin.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalberel.molin.LoginActivity;
import com.dalberel.molin.entity.MusicConfig;
import com.dalberel.molin.entity.Song;
import com.nicesongs.fanchangyueyu.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Posts a notification that recommends a song of the playlist. Its tap opens the app with that
 * song's App, FileName, Title and LRC as extras.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "recommend";

    public void notifyRecommendedSong(Context context) {
        ArrayList<Song> songs = MusicAppState.Companion.getInstance().getPlaylist();
        // A process started by the alarm has no playlist yet: recommend from the bundled one.
        if (songs.isEmpty()) {
            ArrayList<Song> bundled = AppHelper.Companion.parseSongs(MusicConfig.INSTANCE.getLocalPlaylistJson());
            if (bundled == null || bundled.isEmpty()) {
                return;
            }
            songs = bundled;
        }
        // While ads are on only the first songLimit songs may play: recommend one of those.
        MusicAppState state = MusicAppState.Companion.getInstance();
        int count = state.getAdsDisabled() ? songs.size() : Math.min(songs.size(), state.getSongLimit());
        Song song = songs.get(new Random().nextInt(count));

        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("App", song.getApp());
        intent.putExtra("FileName", song.getFileName());
        intent.putExtra("Title", song.getTitle());
        intent.putExtra("LRC", song.getLrc());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 700, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(song.getTitle())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(1, builder.build());
    }
}
