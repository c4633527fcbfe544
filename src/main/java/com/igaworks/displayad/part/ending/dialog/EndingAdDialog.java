package com.igaworks.displayad.part.ending.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.igaworks.displayad.R;
import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.part.banner.view.BannerAdView;

/**
 * The ending-ad dialog: an ad area that loads until the ad arrives, with close and confirm
 * buttons below it.
 */
public class EndingAdDialog extends Dialog {

    public EndingAdDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_ending_ad);
    }

    public void setCloseListener(View.OnClickListener listener) {
        findViewById(R.id.ending_close_button).setOnClickListener(listener);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        findViewById(R.id.ending_confirm_button).setOnClickListener(listener);
    }

    /**
     * Shows the first ad item in the ad area, then ends the loading state.
     */
    public void showAd(AdData adData) {
        try {
            BannerAdView adView = new BannerAdView(getContext());
            ((FrameLayout) findViewById(R.id.ending_ad_area)).addView(adView);
            adView.showBanner(getContext(), adData.getAdList().get(0));
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }
        notifyAdShowed();
    }

    public void notifyAdShowed() {
        findViewById(R.id.ending_progress).setVisibility(View.GONE);
    }
}
