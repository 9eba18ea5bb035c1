/*
 * Builds and posts a minimum-importance notification on one fixed channel, wrapping a Context to
 * reach system services. sendNotification first registers the channel, then builds through
 * getChannelNotification, with either fixed "Service" text or caller-supplied text. It posts the
 * result under Notification_ID and returns the built object. Every public method requires API 26,
 * and the NotificationManager is fetched once and cached.
 */
package com.dravanex.qnble.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationBuild extends ContextWrapper {

    public static final int Notification_ID = 1;
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_DESC = "notification_desc";
    public static final String id = "channel_1";
    public static final String name = "channel_name_1";
    /**
     * Null until getManager first runs, then reused for every later call.
     */
    private NotificationManager manager;

    public NotificationBuild(Context base) {
        super(base);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification() {
        // The builder uses the same channel id that createNotificationChannel registers, and on
        // API 26 and later a notification is shown only once its channel exists. Only-alert-once
        // silences updates that reuse the same notification.
        return new Notification.Builder(getApplicationContext(), id)
                .setContentTitle("Service")
                .setContentText("Service")
                .setTicker("Service")
                .setSmallIcon(getApplicationInfo().icon)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String notificationTitle, String notificationDesc) {
        return new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(notificationTitle)
                .setContentText(notificationDesc)
                .setTicker(notificationDesc)
                .setSmallIcon(getApplicationInfo().icon)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        // IMPORTANCE_MIN keeps the notification quiet. Creating a channel whose id already exists
        // keeps its importance setting, so calling this before every send adds no second channel.
        NotificationChannel channel = new NotificationChannel(NotificationBuild.id, NotificationBuild.name, NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Service");
        channel.enableVibration(false);
        getManager().createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification sendNotification() {
        createNotificationChannel();
        Notification notification = getChannelNotification().build();
        // The fixed ID means each new post replaces the previous notification instead of adding
        // another.
        getManager().notify(Notification_ID, notification);
        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification sendNotification(String notificationTitle, String notificationDesc) {
        createNotificationChannel();
        Notification notification = getChannelNotification(notificationTitle, notificationDesc).build();
        getManager().notify(Notification_ID, notification);
        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void cancelNotification() {

    }
}
