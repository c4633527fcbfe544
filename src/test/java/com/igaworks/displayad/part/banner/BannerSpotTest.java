/*
 * Runs BannerSpot end to end in a Robolectric activity against the local ad server. It covers
 * loading image and HTML banners into a BannerContainerView, impression and click tracking, timed
 * rotation, pause and stop, mediation and its fallback, and the failure codes reported to the
 * listener. One container is set as the activity content before each load, and the listener
 * records each result as a string in heard. Rotation is driven by advancing the main looper by the
 * SDK's mediation timeout, which acts as the rotation interval here.
 */
package com.igaworks.displayad.part.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.igaworks.displayad.AdServerRule;
import com.igaworks.displayad.DAErrorCode;
import com.igaworks.displayad.R;
import com.igaworks.displayad.common.AdSdk;
import com.igaworks.displayad.part.banner.listener.IBannerEventCallbackListener;
import com.igaworks.displayad.part.banner.view.BannerContainerView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BannerSpotTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    /**
     * Listener results in order; tests compare their text form.
     */
    private final List<String> heard = new ArrayList<String>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BannerContainerView container = new BannerContainerView(activity);

    private BannerSpot newSpot() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the container fills the width and wraps
        // the banner's height.
        activity.setContentView(container, new ViewGroup.LayoutParams(-1, -2));
        // Each call makes a new spot, but all of them record into the same heard list.
        BannerSpot spot = new BannerSpot();
        spot.setEventListener(new IBannerEventCallbackListener() {
            @Override
            public void OnBannerAdReceiveSuccess() {
                heard.add("success");
            }

            @Override
            public void OnBannerAdReceiveFailed(DAErrorCode errorCode) {
                heard.add("failed " + errorCode.getErrorCode());
            }
        });
        return spot;
    }

    /**
     * Counts only banner calls to the server, not image or tracking fetches, so rotation can be
     * checked exactly.
     */
    private int bannerRequests() {
        int count = 0;
        for (String url : adServer.server.requests()) {
            if (url.contains("GetBannerAdvertisingBEQ")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void imageBannerShowsTracksClicksAndRotatesUntilPausedOrStopped() throws Exception {
        BannerSpot spot = newSpot();
        spot.loadBanner(activity, "banner_image", container);
        // Waits for the image view to exist and to hold a decoded bitmap, since the image can
        // arrive after the view appears.
        AdServerRule.waitFor(() -> container.findViewById(R.id.imageView_banner) != null
                && ((ImageView) container.findViewById(R.id.imageView_banner)).getDrawable() instanceof BitmapDrawable);

        ImageView shown = container.findViewById(R.id.imageView_banner);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // 320 is the banner image's width, so the bitmap was shown at full size.
        assertEquals(320, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertEquals("[success]", heard.toString());
        assertTrue(adServer.saw("spotKey=banner_image"));
        assertTrue(adServer.saw("/img/banner.png"));
        // The impression ping may go out after the banner is shown, so it is awaited separately.
        AdServerRule.waitFor(() -> adServer.saw("/track/impression?spot=banner_image"));

        shown.performClick();
        // A click starts an ACTION_VIEW activity for the ad's click URL.
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("http://ads.example/click/banner_image", click.getDataString());

        // Advancing one mediation timeout triggers the next rotation: a second banner call and a
        // second success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdSdk.getInstance().getMediationTimeout()));
        AdServerRule.waitFor(() -> bannerRequests() == 2 && heard.size() == 2);

        // Pausing stops rotation: two more intervals pass with no new banner call.
        spot.pauseBannerAd();
        idleThroughTwoRotations();
        assertEquals(2, bannerRequests());
        // Loading again while paused adds a third listener result without a new banner request.
        spot.loadBanner(activity, "banner_image", container);
        assertEquals(3, heard.size());
        assertEquals(2, bannerRequests());

        // Stopping likewise leaves the request count at two through two more intervals.
        spot.stopBannerAd();
        idleThroughTwoRotations();
        assertEquals(2, bannerRequests());
    }

    /**
     * Advances the looper by twice the interval, sleeps so any background request could start,
     * then idles again to deliver anything it posted.
     */
    private void idleThroughTwoRotations() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdSdk.getInstance().getMediationTimeout() * 2L));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The markup the container's banner WebView was given, once its delayed load has run. */
    private String shownHtml() {
        // The WebView load is delayed; advancing 500 ms lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WebView web = container.findViewById(R.id.webView_banner);
        assertEquals(View.VISIBLE, web.getVisibility());
        ShadowWebView.LoadData loaded = shadowOf(web).getLastLoadData();
        // The markup is passed base64-encoded, so it is decoded before comparing text.
        assertEquals("base64", loaded.encoding);
        return new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void htmlBannerLoadsIntoWebView() throws Exception {
        newSpot().loadBanner(activity, "banner_html", container);
        AdServerRule.waitFor(() -> heard.size() == 1);
        // The shown markup has a script appended after the ad's own markup.
        assertTrue(shownHtml().contains("<b style=\"color:#c00\">Sample HTML banner</b></a><script>"));
        WebView web = container.findViewById(R.id.webView_banner);
        // A market link is handled by the client, which returns true and loads the URL through the
        // WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=game"));
        assertEquals("market://details?id=game", shadowOf(web).getLastLoadedUrl());
        AdServerRule.waitFor(() -> adServer.saw("/track/impression?spot=banner_html"));
    }

    @Test
    public void mediationFallsBackOnlyWhenNoNetworkCanShowTheAd() throws Exception {
        // banner_mediated is shown by its mediation network, banner_fallback shows the response's
        // fallback banner, and banner_unmediated shows its own banner; each ends in exactly one
        // success.
        newSpot().loadBanner(activity, "banner_mediated", container);
        AdServerRule.waitFor(() -> !heard.isEmpty());
        assertEquals("[success]", heard.toString());
        assertTrue(shownHtml().contains("Mediated banner"));

        heard.clear();
        newSpot().loadBanner(activity, "banner_fallback", container);
        AdServerRule.waitFor(() -> !heard.isEmpty());
        assertEquals("[success]", heard.toString());
        assertTrue(shownHtml().contains("Fallback banner"));

        heard.clear();
        newSpot().loadBanner(activity, "banner_unmediated", container);
        AdServerRule.waitFor(() -> !heard.isEmpty());
        assertEquals("[success]", heard.toString());
        assertTrue(shownHtml().contains("Own banner"));
    }

    @Test
    public void failuresReachTheListenerWithTheirCodes() throws Exception {
        BannerSpot spot = newSpot();
        // A null container fails at once, with no server wait, with code 10000.
        spot.loadBanner(activity, "banner_image", null);
        assertEquals("[failed 10000]", heard.toString());

        spot.loadBanner(activity, "no_such_spot", container);
        AdServerRule.waitFor(() -> heard.size() == 2);
        // An unknown spot gives the server's no-fill code 2100.
        assertEquals("failed 2100", heard.get(1));

        adServer.server.stop();
        spot.loadBanner(activity, "banner_image", container);
        AdServerRule.waitFor(() -> heard.size() == 3);
        // A stopped server gives code 9999.
        assertEquals("failed 9999", heard.get(2));

        // With no active network the load fails synchronously with code 100001, so no wait is
        // needed.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        spot.loadBanner(activity, "banner_image", container);
        assertEquals("failed 100001", heard.get(3));
    }
}
