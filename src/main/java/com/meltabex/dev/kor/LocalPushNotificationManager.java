package com.meltabex.dev.kor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class LocalPushNotificationManager {

	private static final String INTENT_ACTION = "push.example.alarmmanager";

	public static void Register(int arg_Type, int arg_UID, String arg_Title, String arg_Body, int arg_MilliSeconds){
		AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("Title", arg_Title);
		intent.putExtra("Body", arg_Body);
		// The request code is arg_UID * 1000 + arg_Type, distinct for each pair with a type from 0 to
		// 999 and a UID below two million, so only the same pair replaces an alarm, and then with the
		// new title and body.
		PendingIntent pIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, arg_UID * 1000 + arg_Type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The delay counts from the current wall-clock time, and RTC_WAKEUP wakes the device when
		// it is due.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + arg_MilliSeconds, pIntent);
	}

	public static void Remove(int arg_Type, int arg_UID){
		AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(INTENT_ACTION);
		// Remove must rebuild the same action and request code as Register, or cancel matches
		// nothing. Extras are not part of the match.
		PendingIntent pIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, arg_UID * 1000 + arg_Type, intent, 0);
		am.cancel(pIntent);
	}
}
