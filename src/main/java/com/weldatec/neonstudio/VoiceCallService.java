package com.weldatec.neonstudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Servicio en primer plano que mantiene viva la app en segundo plano (pantalla apagada)
 * mientras dura una llamada de voz.
 */
public class VoiceCallService extends Service {

    private static final String CHANNEL_ID = "voice_call";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26. Creating a channel with an existing ID does not
        // duplicate it, so doing this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Llamada de voz", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Neon Studio")
                .setContentText("Llamada de voz en curso")
                .setOngoing(true)
                .build();
        // Android exige pasar a primer plano en cuanto arranca con startForegroundService
        startForeground(NOTIFICATION_ID, notification);
        // The system will not recreate the service after killing it, so it runs only while it is
        // explicitly started.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service, so binding is refused.
        return null;
    }
}
