/*
 * Wraps the Android Notification.Builder constructor that takes a channel id, returning a new
 * builder on every call.
 */
package com.dorsazo.hardware.arduino.service;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
