/*
 * Turns each incoming Firebase message into a system notification with title and body from the
 * data payload, and a tap opens the Unity player activity. It also wakes the screen for up to five
 * seconds. Each notification gets a random ID, so separate messages normally appear as separate
 * notifications.
 */
package com.meltabex.dev.kor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, UnityPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT with a random request code: each notification's tap intent is its own,
        // opens the Unity activity, reusing it if it is already on the stack, and works once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.small_push)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.large_push))
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(173, 500, 2000)
                .setContentIntent(pendingIntent)
                .setColor(0xFF7ACB)
                ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The timed acquire
        // releases it after 5000 ms with no explicit release call.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                , "TAG");
        wakeLock.acquire(5000);

        Random rnd = new Random();
        // Only an equal ID would replace an earlier notification, and with a random int that is
        // rare.
        notificationManager.notify(rnd.nextInt() /* ID of notification */, notificationBuilder.build());
    }
}
