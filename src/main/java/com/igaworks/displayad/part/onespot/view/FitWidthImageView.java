/*
 * Measures an image view so its height keeps the drawable's aspect ratio at whatever width the
 * parent offers. When there is no drawable or no usable width, normal ImageView measuring applies.
 */
package com.igaworks.displayad.part.onespot.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width at the image's aspect ratio.
 */
public class FitWidthImageView extends ImageView {

    public FitWidthImageView(Context context) {
        super(context);
    }

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // A zero intrinsic width would divide by zero, and drawables without an intrinsic size
        // report -1, so both fall back to the default measure.
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: an offered width of 320 and a 300x600 image give 320*600/300 = 640 high;
            // multiplying before dividing keeps integer precision.
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
