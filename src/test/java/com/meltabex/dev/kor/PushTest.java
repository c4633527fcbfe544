/*
 * Robolectric tests for the local and remote push paths. LocalPushNotificationManager.Register and
 * Remove are checked through the shadow AlarmManager, and the intent held by the scheduled alarm
 * is resolved and then used to start MyLocalPushMessagingService. MyFirebaseMessagingService is
 * given a RemoteMessage directly. Small helpers read alarms and posted notifications from shadows
 * of the application's system services, and set the running-process list. Each test calls Register
 * only after registerAsUnity has built the Unity activity, which the stub makes
 * UnityPlayer.currentActivity.
 */
package com.meltabex.dev.kor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        // The shadow records scheduled alarms instead of firing them, so tests read trigger time,
        // type and PendingIntent back from it.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> posted() {
        // Returns every notification posted so far in the test, so counts accumulate; the firing
        // test relies on this when a second firing must leave the count at 1.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void assertPosted(Notification notification, String title, String body) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
        // The small-icon check makes a notification with the right text but another icon fail.
        assertEquals(R.drawable.small_push, notification.getSmallIcon().getResId());
    }

    /** Sets the running processes to the given one alone, as MyLocalPushMessagingService sees them. */
    private void runningProcess(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        // Replaces the whole list, so a second call swaps the one process seen rather than adding
        // another.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** As Unity calls it: from the game's activity, Register leaves an alarm that opens the push activity; Remove cancels it. */
    private Intent registerAsUnity(int type, int uid, String title, String body, int ms) {
        // Cleared first so that currentActivity can only come from the activity built on the next
        // line, whose stub onCreate sets it.
        UnityPlayer.currentActivity = null;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Taken before Register so the trigger time is bounded on both sides; with ms 60000 and
        // Register called at 1000, the alarm must trigger between 61000 and the time after the
        // call plus 60000.
        long before = System.currentTimeMillis();
        LocalPushNotificationManager.Register(type, uid, title, body, ms);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + ms && alarm.getTriggerAtMs() <= System.currentTimeMillis() + ms);
        // The PendingIntent's saved intent is what Android would launch when the alarm fires;
        // callers resolve it or start the push activity with it.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void registerSchedulesAlarmThatResolvesToPushActivityAndRemoveCancelsIt() {
        Intent intent = registerAsUnity(1, 7, "Energy full", "Come back and play", 60000);
        assertEquals("Energy full", intent.getStringExtra("Title"));
        assertEquals("Come back and play", intent.getStringExtra("Body"));
        // Resolving against the manifest proves the alarm's intent opens
        // MyLocalPushMessagingService as an activity.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MyLocalPushMessagingService.class.getName(), target.activityInfo.name);

        LocalPushNotificationManager.Remove(1, 7);
        // Null means Remove with the same type and uid cancelled the alarm and no other alarm was
        // left.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void eachTypeAndUidPairKeepsOneAlarmWithItsLatestText() {
        registerAsUnity(1, 2, "Old title", "Old body", 60000);
        LocalPushNotificationManager.Register(1, 2, "New title", "New body", 60000);
        // Pairs (1, 2) and (2, 1) have the same sum, 3, yet count as two alarms, and registering
        // (1, 2) twice still gives one, so the total is 2.
        LocalPushNotificationManager.Register(2, 1, "Other pair", "Same sum", 60000);
        assertEquals(2, alarms().getScheduledAlarms().size());

        LocalPushNotificationManager.Remove(2, 1);
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms().getScheduledAlarms();
        assertEquals(1, left.size());
        // Only (1, 2) remains, and it carries the second Register's title, so re-registering
        // replaced the alarm's text.
        assertEquals("New title", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("Title"));
    }

    @Test
    public void firedAlarmPostsNotificationOnlyWhenGameProcessIsNotRunning() {
        // The delay only needs to be scheduled; the test starts the activity with the intent
        // directly, without advancing the clock.
        Intent intent = registerAsUnity(2, 3, "Harvest ready", "Your crops are ripe", 1000);

        // Only the ":push" process is listed, not the package's own process, so the game counts as
        // not running and a notification is expected.
        runningProcess(context.getPackageName() + ":push");
        ActivityController<MyLocalPushMessagingService> fired = Robolectric.buildActivity(MyLocalPushMessagingService.class, intent).setup();
        // The activity finishes itself in both cases, whether or not it posts.
        assertTrue(fired.get().isFinishing());
        assertEquals(1, posted().size());
        assertPosted(posted().get(0), "Harvest ready", "Your crops are ripe");

        // Now the package's own process name is listed, so the count staying at 1 shows that no
        // second notification was posted.
        runningProcess(context.getPackageName());
        fired = Robolectric.buildActivity(MyLocalPushMessagingService.class, intent).setup();
        assertTrue(fired.get().isFinishing());
        assertEquals(1, posted().size());
    }

    @Test
    public void firebaseMessagePostsNotificationWithItsData() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Checks that the manifest declares MyFirebaseMessagingService for the messaging event
        // within this package.
        assertEquals(MyFirebaseMessagingService.class.getName(), context.getPackageManager().resolveService(event, 0).serviceInfo.name);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The title and body travel as data keys, and the notification is expected to take its
        // text from them.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "Event").addData("body", "Double coins today").build());

        assertEquals(1, posted().size());
        assertPosted(posted().get(0), "Event", "Double coins today");
    }
}
