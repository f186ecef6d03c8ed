/*
 * Clears every notification this app has posted as soon as the service is created; START_STICKY
 * asks the system to restart it after it is killed, and incoming intents do nothing.
 */
package net.talvalor.android.lifovebible.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.annotation.Nullable;

public class KillNotificationService extends IntentService {
    NotificationManager mNM;
    public KillNotificationService() {
        super("KillNotificationService");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    @Override
    public void onCreate(){
        mNM=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancelAll();
    }

}
