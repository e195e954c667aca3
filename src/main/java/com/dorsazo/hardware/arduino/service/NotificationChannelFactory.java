/*
 * Wraps the NotificationChannel constructor in a static method, returning a new channel built from
 * the given id, name and importance.
 */
package com.dorsazo.hardware.arduino.service;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
