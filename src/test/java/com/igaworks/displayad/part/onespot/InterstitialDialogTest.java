/*
 * Tests InterstitialDialog with hand-built AdData against the local ad server. Image ads download
 * their picture, size the container to the image, show the close and logo buttons, track the
 * impression, open the click URL on tap, and put back the activity's orientation on close. Web
 * popups load the markup into a WebView with a script appended, handle non-http links through the
 * WebView, and have a logo that widens on the first tap and sends mail on the second. A null type,
 * or an image that cannot be fetched, dismisses the dialog.
 */
package com.igaworks.displayad.part.onespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.igaworks.displayad.AdServerRule;
import com.igaworks.displayad.R;
import com.igaworks.displayad.common.AdNetwork.AdType;
import com.igaworks.displayad.part.onespot.interstitial.InterstitialDialog;
import com.igaworks.displayad.part.onespot.model.AdData;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialDialogTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Fills every field from the given name so the same data works for any type; skippable stays
     * false.
     */
    private static AdData ad(AdType type, String name) {
        AdData adData = new AdData();
        adData.setType(type);
        adData.setImageUrl("http://ads.example/img/" + name + ".png");
        adData.setHtml("<a href=\"http://ads.example/click/" + name + "\"><img src=\"x.png\" style=\"background:#000\"></a>");
        adData.setClickUrl("http://ads.example/click/" + name);
        adData.setImpressionUrl("http://ads.example/track/impression?spot=" + name);
        return adData;
    }

    private InterstitialDialog show(AdData adData) {
        InterstitialDialog dialog = new InterstitialDialog(activity, android.R.style.Theme_Translucent_NoTitleBar, adData);
        dialog.show();
        return dialog;
    }

    /**
     * Advances the paused main looper's clock so delayed posts run.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void imageInterstitialShowsDownloadedImageOpensClickAndCloses() throws Exception {
        // Portrait is requested first so the test can check the dialog restores it on close.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        InterstitialDialog dialog = show(ad(AdType.IMAGE_INTERSTITIAL, "interstitial"));
        final ImageView image = dialog.findViewById(R.id.intersititial_image);
        AdServerRule.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // Gives posted layout work 100 ms to run before sizes are checked.
        idleFor(100);

        assertEquals(View.VISIBLE, image.getVisibility());
        // 300 is the interstitial image's width.
        assertEquals(300, image.getDrawable().getIntrinsicWidth());
        FrameLayout container = dialog.findViewById(R.id.interstitial_container);
        assertTrue(image.getWidth() > 0);
        // The container takes the image view's laid-out width and height exactly.
        assertEquals(image.getWidth(), container.getLayoutParams().width);
        assertEquals(image.getHeight(), container.getLayoutParams().height);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.close_button).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.logo_button).getVisibility());
        assertTrue(adServer.saw("/img/interstitial.png"));
        AdServerRule.waitFor(() -> adServer.saw("/track/impression?spot=interstitial"));

        image.performClick();
        assertEquals("http://ads.example/click/interstitial", shadowOf(activity).getNextStartedActivity().getDataString());

        // The orientation is changed while the dialog is open, so the check below shows closing
        // puts portrait back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        dialog.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void webPopupLoadsHtmlAndLogoWidensThenSendsMail() throws Exception {
        InterstitialDialog dialog = show(ad(AdType.WEB_POPUP, "popup"));
        // The HTML load is delayed; 200 ms lets it run.
        idleFor(200);
        WebView web = dialog.findViewById(R.id.interstitial_web);
        assertEquals(View.VISIBLE, web.getVisibility());
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // The ad markup comes first, unchanged, with a script appended after it.
        assertTrue(html.startsWith("<a href=\"http://ads.example/click/popup\"><img src=\"x.png\" style=\"background:#000\"></a><script>"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.close_button).getVisibility());
        AdServerRule.waitFor(() -> adServer.saw("/track/impression?spot=popup"));
        // A tel link is kept from normal navigation: the client returns true and loads it through
        // the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0123"));
        assertEquals("tel:0123", shadowOf(web).getLastLoadedUrl());

        ImageView logo = dialog.findViewById(R.id.logo_button);
        // The logo starts at its collapsed width.
        int collapsed = logo.getLayoutParams().width;
        logo.performClick();
        assertTrue(logo.getLayoutParams().width > collapsed);
        assertEquals(R.mipmap.side_btn_on, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The first tap only widens the logo and switches it to the on image; no activity starts
        // yet.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        logo.performClick();
        // The second tap starts an ACTION_SENDTO mail intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
    }

    @Test
    public void missingTypeOrMissingImageDismisses() throws Exception {
        // A null type dismisses the dialog as soon as the looper runs.
        InterstitialDialog dialog = show(ad(null, "interstitial"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Stopping the server makes the image download fail.
        adServer.server.stop();
        final InterstitialDialog noImage = show(ad(AdType.IMAGE_POPUP, "missing"));
        // The dialog opens first and dismisses itself only once the download has failed.
        assertTrue(noImage.isShowing());
        AdServerRule.waitFor(() -> !noImage.isShowing());
    }
}
