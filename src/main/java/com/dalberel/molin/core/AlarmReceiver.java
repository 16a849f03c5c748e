/*
 * Handles each broadcast it receives by creating a NotificationHelper and calling
 * notifyRecommendedSong with the delivered context.
 */
package com.dalberel.molin.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        new NotificationHelper().notifyRecommendedSong(context);

    }
}
