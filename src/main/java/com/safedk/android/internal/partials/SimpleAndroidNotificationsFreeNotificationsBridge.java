/*
 * Wraps NotificationManager calls (cancel, cancel all, listing active notifications, and both
 * notify forms) so each runs only when NotificationsBridge.isNotificationsEnabled approves one
 * fixed package-name key. Every method first writes a debug log line naming the wrapped call's
 * signature, then asks the gate. When the gate refuses, the void methods do nothing and the
 * listing method returns an empty array. No state is kept here, so each call checks the gate
 * afresh.
 */
package com.safedk.android.internal.partials;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.safedk.android.utils.Logger;

public class SimpleAndroidNotificationsFreeNotificationsBridge {

    public static void notificationManagerCancel(final NotificationManager notificationManager,
                                                  final int id) {
        // All five methods pass this same literal to the gate, so changing the key means changing
        // it in every method.
        String TAG = "com.hippogames.simpleandroidnotifications";
        Logger.d("SimpleAndroidNotificationsFreeNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/SimpleAndroidNotificationsFreeNotificationsBridge;->notificationManagerCancel(Landroid/app/NotificationManager;I)V");
        // When the gate refuses, the cancel is dropped silently, and the caller gets no sign that
        // the notification is still showing.
        if(NotificationsBridge.isNotificationsEnabled(TAG)){
            notificationManager.cancel(id);
        }
    }

    public static void notificationManagerCancelAll(final NotificationManager notificationManager) {
        String TAG = "com.hippogames.simpleandroidnotifications";
        Logger.d("SimpleAndroidNotificationsFreeNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/SimpleAndroidNotificationsFreeNotificationsBridge;->notificationManagerCancelAll(Landroid/app/NotificationManager;)V");
        if(NotificationsBridge.isNotificationsEnabled(TAG)){
            notificationManager.cancelAll();
        }
    }

    /**
     * getActiveNotifications exists only from API level 23; the annotation quiets lint but adds no
     * runtime check, so callers on older platforms must not reach this method.
     */
    @TargetApi(23)
    public static StatusBarNotification[] notificationManagerGetActiveNotifications(final NotificationManager notificationManager)  {
        String TAG = "com.hippogames.simpleandroidnotifications";
        Logger.d("SimpleAndroidNotificationsFreeNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/SimpleAndroidNotificationsFreeNotificationsBridge;->notificationManagerGetActiveNotifications(Landroid/app/NotificationManager;)[Landroid/service/notification/StatusBarNotification;");
        if(NotificationsBridge.isNotificationsEnabled(TAG)){
            return notificationManager.getActiveNotifications();
        }
        else {
            // An empty array rather than null lets callers loop over the result unchecked; a loop
            // over length 0 simply runs zero times.
            return new StatusBarNotification[0];
        }
    }

    public static void notificationManagerNotify(final NotificationManager notificationManager, final int id,
                                                 final Notification notification) {
        String TAG = "com.hippogames.simpleandroidnotifications";
        Logger.d("SimpleAndroidNotificationsFreeNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/SimpleAndroidNotificationsFreeNotificationsBridge;->notificationManagerNotify(Landroid/app/NotificationManager;ILandroid/app/Notification;)V");
        if(NotificationsBridge.isNotificationsEnabled(TAG)){
            // A refused post leaves no trace beyond the log line, so a later cancel of this id
            // finds nothing to remove.
            notificationManager.notify(id, notification);
        }
    }

    public static void notificationManagerNotify(final NotificationManager notificationManager,
                                                 final String tag, final int id,
                                                 final Notification notification) {
        String TAG = "com.hippogames.simpleandroidnotifications";
        Logger.d("SimpleAndroidNotificationsFreeNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/SimpleAndroidNotificationsFreeNotificationsBridge;->notificationManagerNotify(Landroid/app/NotificationManager;Ljava/lang/String;ILandroid/app/Notification;)V");
        if(NotificationsBridge.isNotificationsEnabled(TAG)){
            // The tag and id together identify this notification, so removing it needs the same
            // pair; the id-only cancel above matches notifications posted with no tag.
            notificationManager.notify(tag, id, notification);
        }
    }
}
