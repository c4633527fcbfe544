/*
 * Tests EndingAd showing its dialog over an activity against the local ad server. The show helper
 * wires both listeners to record into heard, opens the dialog, checks the progress indicator
 * starts visible, and waits for exactly one more result. Confirm reports true and finishes the
 * activity, while close and back report false and only dismiss. The display's rotation picks the
 * portrait or landscape endpoint, and a finishing activity gets no new dialog.
 */
package com.igaworks.displayad.part.ending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.igaworks.displayad.AdServerRule;
import com.igaworks.displayad.R;
import com.igaworks.displayad.part.ending.listener.IEndingAdEventCallbackListener;
import com.igaworks.displayad.part.ending.listener.IEndingAdResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class EndingAdTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    private final List<String> heard = new ArrayList<String>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Dialog show(String appKey) throws Exception {
        EndingAd endingAd = new EndingAd();
        endingAd.setEventCallbackListener(new IEndingAdEventCallbackListener() {
            @Override
            public void OnBtnClickListener(boolean isConfirm) {
                heard.add("button " + isConfirm);
            }
        });
        endingAd.setResultCallbackListener(new IEndingAdResultCallbackListener() {
            @Override
            public void OnEndingAdShowed() {
                heard.add("showed");
            }

            @Override
            public void OnEndingAdFailedToShow() {
                heard.add("failed");
            }
        });
        // Counts results before showing, so the wait still works when heard already holds earlier
        // ones.
        int before = heard.size();
        endingAd.showEndingAd(activity, appKey);
        // The dialog is taken from Robolectric's record of the latest shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The progress indicator stays visible until the ad result arrives.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ending_progress).getVisibility());
        AdServerRule.waitFor(() -> heard.size() == before + 1);
        return dialog;
    }

    @Test
    public void endingAdShowsInDialogAndConfirmFinishesActivity() throws Exception {
        Dialog dialog = show("app_one");
        assertEquals("[showed]", heard.toString());
        // A portrait display uses the portrait endpoint, with the app key sent as spotKey.
        assertTrue(adServer.saw("GetEndingAdvertisingPortraitBEQ?qrstr=mediaKey=&spotKey=app_one"));
        assertEquals(View.GONE, dialog.findViewById(R.id.ending_progress).getVisibility());
        // The image may arrive after the showed result, so it is awaited on its own.
        AdServerRule.waitFor(() -> ((ImageView) dialog.findViewById(R.id.imageView_banner)).getDrawable() instanceof BitmapDrawable);
        AdServerRule.waitFor(() -> adServer.saw("/track/impression?spot=app_one"));

        Button confirm = dialog.findViewById(R.id.ending_confirm_button);
        assertEquals("Exit", confirm.getText().toString());
        // Confirm reports true and finishes the host activity.
        confirm.performClick();
        assertEquals("[showed, button true]", heard.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFillKeepsDialogOpenAndCloseOrBackDismissWithFalse() throws Exception {
        Dialog dialog = show("no_such_app");
        // No fill reports failure but leaves the dialog open with the progress indicator hidden.
        assertEquals("[failed]", heard.toString());
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.ending_progress).getVisibility());

        Button close = dialog.findViewById(R.id.ending_close_button);
        assertEquals("Close", close.getText().toString());
        // Close reports false and dismisses without finishing the activity.
        close.performClick();
        assertEquals("[failed, button false]", heard.toString());
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Rotating the display by 90 degrees makes the next request use the landscape endpoint.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        dialog = show("app_two");
        assertTrue(adServer.saw("GetEndingAdvertisingLandscapeBEQ?qrstr=mediaKey=&spotKey=app_two"));
        // Back is handled like close and reports false; the looper is idled so the dismissal has
        // run before the check.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("[failed, button false, showed, button false]", heard.toString());

        // Once the activity is finishing, showEndingAd opens no dialog, so the latest dialog is
        // still the earlier one.
        activity.finish();
        new EndingAd().showEndingAd(activity, "app_one");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
