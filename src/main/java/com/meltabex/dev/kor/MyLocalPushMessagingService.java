/*
 * An activity without its own layout that reads Title and Body extras from its launching intent.
 * When no running process has exactly the package name, it posts them as a notification that opens
 * the Unity player activity and wakes the screen for up to five seconds. It finishes right away in
 * both branches.
 */
package com.meltabex.dev.kor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Random;

public class MyLocalPushMessagingService extends Activity {
	private static KeyguardManager.KeyguardLock mKeyguardLock;
	private static boolean isScreenLock;
	private static PowerManager.WakeLock sCpuWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A matching running process means no notification is posted and the activity just closes.
		if(isAppRunning(getApplicationContext())) {
			finish();
		}
		else {
			Intent intent = new Intent(this, UnityPlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A random request code with FLAG_ONE_SHOT gives each notification its own tap intent
			// that works once.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.small_push)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.large_push))
					.setContentTitle(getIntent().getStringExtra("Title"))
					.setContentText(getIntent().getStringExtra("Body"))
					.setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setLights(173, 500, 2000)
					.setContentIntent(pendingIntent)
					.setColor(0xFF7ACB)
					;

			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			// The timed acquire turns the screen on and releases the lock after 5000 ms without a
			// release call.
			wakeLock.acquire(5000);

			Random rnd = new Random();
			notificationManager.notify(rnd.nextInt() /* ID of notification */, notificationBuilder.build());

			// Finishing right after posting keeps this activity from staying on screen.
			finish();
		}
	}

	/**
	 * Walks the running process list and returns true on the first process name equal to the
	 * package name; only an exact match counts.
	 */
	private boolean isAppRunning(Context context) {

		Log.d("CD_LOG", context.getPackageName());
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {

			if (procInfos.get(i).processName.equals(context.getPackageName()))
			{
				return true;
			}
		}

		return false;
	}
}
