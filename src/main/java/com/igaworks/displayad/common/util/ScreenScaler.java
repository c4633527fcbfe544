/*
 * Scales sizes, paddings, margins and text sizes designed for a 720 by 1280 reference screen to
 * the current display, using static ratios shared across the process. initScale measures the
 * default display and computes widthScale and heightScale, pairing the design edges with the
 * screen edges according to the current orientation. Each setter calls initScale lazily while it
 * has not yet succeeded. The separate scale field, applied when a setter's scale flag is true, is
 * chosen only by setOrientation, so it stays 1.0 until setOrientation runs after initScale.
 */
package com.igaworks.displayad.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class ScreenScaler {


    /**
     * Ratio of the screen edges to the design edges; each is 1.0 until initScale succeeds.
     */
    private static double widthScale = 1.0;
    private static double heightScale = 1.0;
    private static double designWidth = 720.0;
    private static double designHeight = 1280.0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static boolean initialized = false;
    /**
     * Shared factor for flagged dimensions. setOrientation copies it from heightScale or
     * widthScale at call time, so a later initScale does not update it.
     */
    private static double scale = 1.0;


    public static double getWidthScale(){
        return widthScale;
    }

    /**
     * Does not trigger initScale; with widthScale 1.5, an input of 100 returns 150.0, but before
     * initialization the input is returned unchanged.
     */
    public static double scaleWidth(float width){
    	return widthScale * width;
    }

    /**
     * The Float is auto-unboxed, so passing null throws a NullPointerException.
     */
    public static float dpToPx(Context context, Float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static double getHeightScale(){
        return heightScale;
    }

    public static void setOrientation( int orientation){
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            scale = heightScale;
        }else{
            scale = widthScale;
        }
    }

    public static void initScale(Context ctx) {

        try {

            WindowManager wm = (WindowManager) ctx
                    .getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();

            // On API 13 and later, getSize fills a Point; older releases fall back to the
            // deprecated getWidth and getHeight.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            try{
                Configuration conf = ctx.getResources().getConfiguration();
                if(conf != null){
                    // In portrait, 1080 by 1920 gives 1080/720 = 1.5 and 1920/1280 = 1.5. In
                    // landscape, 1920 by 1080 gives 1920/1280 = 1.5 and 1080/720 = 1.5.
                    if(conf.orientation == Configuration.ORIENTATION_PORTRAIT){
                        widthScale = screenWidth / designWidth;
                        heightScale = screenHeight / designHeight;
                    }else{
                        widthScale = screenWidth / designHeight;
                        heightScale = screenHeight / designWidth;
                    }
                }else{
                    // A null configuration is treated like landscape, dividing the width by the
                    // design height.
                    widthScale = screenWidth / designHeight;
                    heightScale = screenHeight / designWidth;
                }
            }catch(Exception e){
                // If reading the configuration throws, the portrait pairing is used.
                widthScale = screenWidth / designWidth;
                heightScale = screenHeight / designHeight;
            }

            // Set only after the measurement succeeds, so a failed attempt leaves it false and the
            // next setter retries.
            initialized = true;

        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }

    }

    public static void setSize(View view, float width, float height) {
        setLayoutSize(view, width, height, true, true);
    }

    public static void setPadding(View view, float left, float top, float right, float bottom) {
        setPadding(view, left, top, right, bottom, true, true);
    }

    public static void setPadding(View view, float left, float top, float right, float bottom, boolean scaleWidth, boolean scaleHeight) {

        if (!initialized) {
            initScale(view.getContext());
        }

        // A flagged axis uses the shared scale, and an unflagged axis uses its own ratio. For
        // example, with scale 1.5 and heightScale 1.2, a top of 10 with scaleHeight false becomes
        // 12.
        double vscale = scale;
        double hscale = scale;

        if(!scaleHeight){
            vscale = ScreenScaler.getHeightScale();
        }

        if(!scaleWidth){
            hscale = ScreenScaler.getWidthScale();
        }
        // Each int cast truncates, so 10.9 becomes 10.
        view.setPadding((int)(left * hscale), (int)(top * vscale), (int)(right * hscale), (int)(bottom * vscale));

    }

    public static void setLayoutSize(View view, float width, float height, boolean scaleWidth, boolean scaleHeight) {

        if (!initialized) {
            initScale(view.getContext());
        }

        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through unscaled, and all other values are
        // multiplied. The view must already have layout params, since getLayoutParams is
        // dereferenced directly.
        if(height == LinearLayout.LayoutParams.MATCH_PARENT || height == LinearLayout.LayoutParams.WRAP_CONTENT){
            view.getLayoutParams().height = (int)(height);
        }else{
        	if(scaleHeight){
        		view.getLayoutParams().height = (int)(height * scale);
        	}else{
        		view.getLayoutParams().height = (int)(height * ScreenScaler.getHeightScale());
        	}

        }

        if(width == LinearLayout.LayoutParams.MATCH_PARENT || width == LinearLayout.LayoutParams.WRAP_CONTENT){
            view.getLayoutParams().width = (int)(width);
        }else{
        	if(scaleWidth){
        		view.getLayoutParams().width = (int)(width * scale);
        	}else{
        		view.getLayoutParams().width = (int)(width * ScreenScaler.getWidthScale()); 
        	}
        }
    }


    public static void setTextSize(TextView tv, float textSize) {
        // Portrait, so text is scaled by widthScale.
        setTextSizeScaled(tv, textSize, Configuration.ORIENTATION_PORTRAIT);
    }

    public static void setTextSizeScaled(TextView tv, float textSize, int orientation){
        if (!initialized) {
            initScale(tv.getContext());
        }

        // Uses heightScale for landscape and widthScale otherwise, independent of the scale field.
        // With a ratio of 1.5, a size of 20 becomes 30 px, truncated to an int.
        double scaledSize = (orientation == Configuration.ORIENTATION_LANDSCAPE ? ScreenScaler.getHeightScale() : ScreenScaler.getWidthScale()) * textSize;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)scaledSize);

    }
    
    public static void setMargin(View view, float left, float top, float right, float bottom) {
        setMargin(view, left, top, right, bottom, true, true);
    }
    
    public static void setMargin(View view, float left, float top, float right, float bottom, boolean scaleWidth, boolean scaleHeight){

        try{
            if (!initialized) {
                initScale(view.getContext());
            }

            double vscale = scale;
            double hscale = scale;

            if(!scaleHeight){
                vscale = ScreenScaler.getHeightScale();
            }

            if(!scaleWidth){
                hscale = ScreenScaler.getWidthScale();
            }

            // Requires LinearLayout.LayoutParams; any other params type throws ClassCastException,
            // which is logged, and the margins are left unchanged.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.setMargins((int)(left * hscale), (int)(top * vscale), (int)(right * hscale), (int)(bottom * vscale));
            
            view.setLayoutParams(lp);
        }catch(Exception e){
        	Logger.logException(Thread.currentThread(), e);
        }        

    }

    /**
     * Decides from the display rotation alone and leaves the static state untouched; a rotation of
     * 90 or 270 returns true.
     */
    public static boolean isLandscape(Context context){
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        int rotation = display.getRotation();

        return (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180);
    }

}
