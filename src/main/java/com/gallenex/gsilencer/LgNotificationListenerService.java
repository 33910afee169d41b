/*
 * A notification listener service that, on each start request, shows a start toast and opens the
 * system settings screen for notification-policy access. Posted and removed notifications are only
 * passed on to the base class. The static instance and main-thread handler let showToast post from
 * any thread while the service is alive.
 */
package com.gallenex.gsilencer;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

public class LgNotificationListenerService extends NotificationListenerService {

    public static LgNotificationListenerService instance;
    public static Handler mainHandler;

    @Override
    public void onCreate() {
        Log.e("LgNLService: ", "onCreate()");
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("LgNLService: ", "onStartCommand()");
        showToast("LgNotificationListenerService.onStartCommand()");
       try {
           Intent i = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
           // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to open the
           // settings screen.
           i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           startActivity(i);
       } catch (Exception e) {
           Log.e("LgNLService: ", "Exception in onStartCommand().startActivity(i)");
       }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("LgNLService: ", "onBind()");
        return null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public void onDestroy() {
        Log.e("LgNLService: ","onDestroy()");
        instance = null;
        mainHandler = null;
    }



    private static Toast toast;
    public static void showToast(final String message) {
        if (!MainActivity.enableToastNotifications) {
            return;
        }
        // Without a live service there is no context, so the message is dropped; mainHandler is
        // set and cleared together with instance.
        if(instance != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // One Toast is reused, so a new message replaces the shown text instead of
                    // queueing behind it.
                    if(toast != null) {
                        toast.setText(message);
                        toast.show();
                    }else {
                        toast = Toast.makeText(instance, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        }
    }

}
