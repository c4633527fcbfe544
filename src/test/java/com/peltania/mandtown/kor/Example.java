/*
 * Runs one long scenario: the push calls in the order PushTest checks them, then AdServerStub
 * started on an inventory folder and set as HTTP proxy before any ad call, then banner, ending,
 * interstitial and native ad flows, and finally the list of URLs the stub recorded. SDK callbacks
 * append to the shared heard list. waitForHeard waits for a count, lets the main looper run,
 * prints and empties the list, so each step starts from zero. Posted notifications are printed
 * once each through notificationsPrinted, and shows reports whether an ad view holds a bitmap or
 * HTML.
 */
package com.peltania.mandtown.kor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import adserver.AdServerStub;

import com.google.firebase.messaging.RemoteMessage;
import com.igaworks.displayad.AdServerRule;
import com.igaworks.displayad.DAErrorCode;
import com.igaworks.displayad.common.AdNetwork.AdType;
import com.igaworks.displayad.common.request.AdRequestParams;
import com.igaworks.displayad.nativead.Campaign;
import com.igaworks.displayad.nativead.IgawNativeAdErrorCode;
import com.igaworks.displayad.nativead.NativeAdListener;
import com.igaworks.displayad.nativead.NativeAdNetController;
import com.igaworks.displayad.nativead.NativeAdParser;
import com.igaworks.displayad.part.banner.BannerSpot;
import com.igaworks.displayad.part.banner.listener.IBannerEventCallbackListener;
import com.igaworks.displayad.part.banner.view.BannerContainerView;
import com.igaworks.displayad.part.ending.EndingAd;
import com.igaworks.displayad.part.ending.listener.IEndingAdEventCallbackListener;
import com.igaworks.displayad.part.ending.listener.IEndingAdResultCallbackListener;
import com.igaworks.displayad.part.onespot.interstitial.InterstitialDialog;
import com.igaworks.displayad.part.onespot.model.AdData;
import com.meltabex.dev.kor.LocalPushNotificationManager;
import com.meltabex.dev.kor.MyFirebaseMessagingService;
import com.meltabex.dev.kor.MyLocalPushMessagingService;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the hosts' part (Unity, Android, Firebase and the app) around this project's code,
 * with the stand-in ad server on an inventory folder (-Dinventory=..., default stubs/inventory), and
 * prints what comes back. Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the test thread reads it in waitFor conditions while callbacks add to
     * it, possibly from other threads.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private static void print(String line) {
        System.out.println("example: " + line);
    }

    /**
     * Remembers notifications already printed, since getAllNotifications returns every one posted
     * so far.
     */
    private final Set<Notification> notificationsPrinted = new HashSet<Notification>();

    private void printNewNotifications() {
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // add gives false for a notification printed before, so it is skipped.
            if (!notificationsPrinted.add(n)) {
                continue;
            }
            print("  notification \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\" / \"" + n.extras.getString(Notification.EXTRA_TEXT) + "\"");
        }
    }

    private void waitForHeard(int count) throws InterruptedException {
        // Waits until at least count callbacks arrived, then idles the main looper 500 ms so work
        // posted there runs before printing.
        AdServerRule.waitFor(() -> heard.size() >= count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        print("  listener: " + heard);
        // Cleared so the next step's count starts at zero; each step therefore waits for its own
        // callbacks.
        heard.clear();
    }

    private static String shows(View root, int imageId, int webId) {
        ImageView image = root.findViewById(imageId);
        WebView web = root.findViewById(webId);
        // A missing image view gives no drawable, and with no usable web view either the result
        // falls through to "nothing".
        Drawable drawable = image == null ? null : image.getDrawable();
        // A visible image holding a BitmapDrawable wins over the web view and reports its
        // intrinsic size, so a 320 by 50 bitmap gives "image 320x50".
        if (image != null && image.getVisibility() == View.VISIBLE && drawable instanceof BitmapDrawable) {
            return "image " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
        } else if (web != null && web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadData() != null) {
            // The web view's last loadData content is Base64, so it is decoded as UTF-8; the regex
            // drops everything from "<script>" to the end of that line before printing.
            return "HTML " + new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8).replaceAll("<script>.*", "");
        }
        return "nothing";
    }

    @Test
    public void run() throws Exception {
        print("Unity registers two local pushes and removes one");
        // Built first so the stub sets UnityPlayer.currentActivity before Register runs.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        LocalPushNotificationManager.Register(1, 1, "Shop refreshed", "New items in the shop", 60000);
        LocalPushNotificationManager.Register(2, 5, "Daily bonus", "Your daily bonus is waiting", 120000);
        // Removing type 1, uid 1 should leave only the type 2, uid 5 alarm, so one alarm is
        // expected.
        LocalPushNotificationManager.Remove(1, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        print("  alarms left: " + alarms.getScheduledAlarms().size());

        print("Android fires the alarm that is left, the game's process not running");
        // The one remaining alarm's saved intent is what Android would launch when it fires.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        ActivityManager.RunningAppProcessInfo push = new ActivityManager.RunningAppProcessInfo();
        push.processName = context.getPackageName() + ":push";
        // Listing only the ":push" process is the state in which PushTest expects a notification
        // to be posted.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(push));
        Robolectric.buildActivity(MyLocalPushMessagingService.class, fired).setup();
        printNewNotifications();

        print("Firebase delivers a message");
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "Guild war").addData("body", "Starts in 10 minutes").build());
        printNewNotifications();

        // The inventory path comes from the inventory system property, resolved against the
        // working directory when relative.
        File inventory = new File(System.getProperty("inventory", "stubs/inventory"));
        // Port 0 lets the system pick a free port; useAsProxy then points http.proxyHost and
        // http.proxyPort at it, so later plain-HTTP requests to ads.example reach the stub.
        AdServerStub server = AdServerStub.start(inventory, 0);
        server.useAsProxy();
        print("the stand-in ad server serves " + inventory.getAbsolutePath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        for (String spotKey : new String[] {"banner_image", "banner_html"}) {
            print("the app loads banner " + spotKey);
            BannerContainerView container = new BannerContainerView(activity);
            // A fresh container replaces the previous banner's view as content each time round the
            // loop.
            activity.setContentView(container);
            BannerSpot spot = new BannerSpot();
            spot.setEventListener(new IBannerEventCallbackListener() {
                @Override
                public void OnBannerAdReceiveSuccess() {
                    heard.add("OnBannerAdReceiveSuccess");
                }

                @Override
                public void OnBannerAdReceiveFailed(DAErrorCode errorCode) {
                    heard.add("OnBannerAdReceiveFailed " + errorCode.getErrorCode());
                }
            });
            spot.loadBanner(activity, spotKey, container);
            // Success comes when the view is set up; an image banner's bitmap arrives later from its own thread.
            AdServerRule.waitFor(() -> {
                ImageView image = container.findViewById(com.igaworks.displayad.R.id.imageView_banner);
                // The wait ends on a first callback that is a failure, or a success with the image
                // view hidden as for an HTML banner, or a visible image that already holds its
                // bitmap.
                return heard.size() > 0 && (!heard.get(0).equals("OnBannerAdReceiveSuccess")
                        || image.getVisibility() != View.VISIBLE || image.getDrawable() instanceof BitmapDrawable);
            });
            // heard is already non-empty here, so this mainly idles the looper, prints the
            // callback and clears it.
            waitForHeard(1);
            print("  the banner shows " + shows(container, com.igaworks.displayad.R.id.imageView_banner, com.igaworks.displayad.R.id.webView_banner));
            // The banner is stopped before the next spot key loads into a new container.
            spot.stopBannerAd();
        }

        print("the app shows the ending ad app_one");
        EndingAd endingAd = new EndingAd();
        endingAd.setResultCallbackListener(new IEndingAdResultCallbackListener() {
            @Override
            public void OnEndingAdShowed() {
                heard.add("OnEndingAdShowed");
            }

            @Override
            public void OnEndingAdFailedToShow() {
                heard.add("OnEndingAdFailedToShow");
            }
        });
        endingAd.setEventCallbackListener(new IEndingAdEventCallbackListener() {
            @Override
            public void OnBtnClickListener(boolean isConfirm) {
                heard.add("OnBtnClickListener " + isConfirm);
            }
        });
        endingAd.showEndingAd(activity, "app_one");
        waitForHeard(1);
        // Taken as the ending ad's dialog, being the latest one shown after the result callback.
        final Dialog ending = ShadowDialog.getLatestDialog();
        // The dialog's bitmap loads asynchronously, so the wait is for it before describing the
        // dialog.
        AdServerRule.waitFor(() -> ((ImageView) ending.findViewById(com.igaworks.displayad.R.id.imageView_banner)).getDrawable() instanceof BitmapDrawable);
        print("  the dialog shows " + shows(ending.getWindow().getDecorView(), com.igaworks.displayad.R.id.imageView_banner, com.igaworks.displayad.R.id.webView_banner));
        ending.findViewById(com.igaworks.displayad.R.id.ending_close_button).performClick();
        // The click's effect is printed straight after performClick without waiting, and heard is
        // then cleared by hand.
        print("  close tapped: " + heard + ", showing " + ending.isShowing());
        heard.clear();

        print("the app shows an image interstitial");
        AdData interstitialAd = new AdData();
        interstitialAd.setType(AdType.IMAGE_INTERSTITIAL);
        // The ad is built here rather than fetched; through the proxy the image path's last
        // segment, interstitial.png, is served from the inventory if that file exists, and the
        // impression URL gets an empty 200.
        interstitialAd.setImageUrl("http://ads.example/img/interstitial.png");
        interstitialAd.setClickUrl("http://ads.example/click/interstitial");
        interstitialAd.setImpressionUrl("http://ads.example/track/impression?spot=interstitial");
        final InterstitialDialog interstitial = new InterstitialDialog(activity, android.R.style.Theme_Translucent_NoTitleBar, interstitialAd);
        interstitial.show();
        final ImageView image = interstitial.findViewById(com.igaworks.displayad.R.id.intersititial_image);
        // Also ends when the dialog stops showing, so a dialog that closes instead of loading does
        // not hold the wait.
        AdServerRule.waitFor(() -> image.getDrawable() instanceof BitmapDrawable || !interstitial.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        print("  the dialog shows " + shows(interstitial.getWindow().getDecorView(), com.igaworks.displayad.R.id.intersititial_image, com.igaworks.displayad.R.id.interstitial_web));
        interstitial.findViewById(com.igaworks.displayad.R.id.close_button).performClick();
        print("  close tapped, showing " + interstitial.isShowing());

        NativeAdListener nativeListener = new NativeAdListener() {
            @Override
            public void nativeAdSucceededCallback(String json) {
                StringBuilder campaigns = new StringBuilder("nativeAdSucceededCallback:");
                // The campaign list may be null, which the loop guard turns into a line with no
                // campaigns.
                ArrayList<Campaign> list = NativeAdParser.parseNativeAd(json).getCampaignList();
                for (int i = 0; list != null && i < list.size(); i++) {
                    campaigns.append(" ").append(list.get(i).getKey()).append(" \"").append(list.get(i).getName()).append("\"");
                }
                heard.add(campaigns.toString());
            }

            @Override
            public void nativeAdFailedCallback(IgawNativeAdErrorCode errorCode) {
                heard.add("nativeAdFailedCallback " + errorCode.getErrorCode());
            }
        };
        for (String spotKey : new String[] {"native_one", "native_two"}) {
            print("the app requests native ads for " + spotKey);
            // The stub answers each request from its spot's JSON file in the inventory or with its
            // no-fill body, and one callback is awaited per spot.
            new NativeAdNetController().requestNativeAd(spotKey, new AdRequestParams().buildQueryString(activity, "", spotKey, true), nativeListener);
            waitForHeard(1);
        }
        print("the app requests the meta of native_one");
        new NativeAdNetController().requestMeta("native_one", nativeListener);
        // One more callback, success or failure, is awaited for the meta request.
        waitForHeard(1);

        // Gives requests sent last, such as tracking calls, time to reach the stub before its list
        // is printed.
        Thread.sleep(300);
        print("the stand-in ad server saw:");
        // requests() returns a copy, so the list printed is the set seen up to this point.
        for (String url : server.requests()) {
            print("  " + url);
        }
        server.stop();
    }
}
