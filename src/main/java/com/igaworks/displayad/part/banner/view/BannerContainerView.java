package com.igaworks.displayad.part.banner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The area the host app places for a banner spot; BannerSpot fills it with the banner.
 */
public class BannerContainerView extends LinearLayout {

    public BannerContainerView(Context context) {
        super(context);
    }

    public BannerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
