/*
 * Lays out one banner ad, either as HTML in a WebView or as a bitmap in an ImageView, choosing by
 * BannerAdData.isHtml and hiding the other child. showBanner sizes the visible child, sends link
 * taps to an external ACTION_VIEW intent and fires the impression beacon through trackImpression.
 * It returns before any content arrives, since the HTML loads 500 ms later and the image loads
 * asynchronously. Both paths recolor this layout with a pixel sampled from the ad. destroyWebView
 * tears the WebView down on the main thread, after which showBanner can no longer find that child
 * and returns false.
 */
package com.igaworks.displayad.part.banner.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.igaworks.displayad.R;
import com.igaworks.displayad.common.AdSdk;
import com.igaworks.displayad.common.image.ImageLoadListener;
import com.igaworks.displayad.common.image.ImageLoader;
import com.igaworks.displayad.common.model.BannerAdData;
import com.igaworks.displayad.common.request.AdActions.AdAction;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.common.util.ScreenScaler;
import com.igaworks.displayad.common.util.StringUtils;

/**
 * Children come from the view_banner layout and are looked up by id on every call rather than kept
 * in fields.
 */
public class BannerAdView extends LinearLayout {

    public BannerAdView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot true makes the inflated views children of this layout, which is what
            // lets findViewById in showBanner and destroyWebView resolve them. If inflation
            // throws, the failure is only logged, later lookups return null, and showBanner ends
            // in its catch and returns false.
            inflater.inflate(R.layout.view_banner, this, true);

            // Layout
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(lp);

            // Transparent only until an ad is shown; both display paths later overwrite it with a
            // color sampled from the ad.
            setBackgroundColor(Color.TRANSPARENT);

            setGravity(Gravity.CENTER);
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }
    }

    /**
     * Sends the IMPRESSION action for the beacon URL, and nothing when StringUtils reports the URL
     * empty. Both display paths call it right after setup, so the impression is sent before the
     * content has rendered.
     */
    private void trackImpression(final Context context, String beaconUrl) {
        if (StringUtils.isNotEmpty(beaconUrl)) {
            AdSdk.getInstance().getAdActions().sendTracking(context, AdAction.IMPRESSION, beaconUrl);
        }
    }

    // Appends a script that horizontally centers the first anchor of the ad markup
    private String appendScript(String data) {
        // The script runs once on load and again on every window resize, setting the first
        // anchor's left margin to half the free width; for example, a 360 px window and a 320 px
        // anchor give a 20 px margin.
        StringBuffer buffer = new StringBuffer(data);
        buffer.append("<script>")
                .append("(function(){function a(){var a=document.getElementsByTagName('a')[0];")
                .append("a.style.marginLeft=(window.innerWidth-a.offsetWidth)/2+'px'}a();")
                .append("window.onresize=a})();").append("</script>");

        return buffer.toString();
    }

    /**
     * The context captured here is the one passed to showBanner, and it is the context used for
     * every startActivity call below.
     */
    private WebViewClient createWebViewClient(final Context context) {
        return new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                if (view != null) {
                    try {
                        // Sampling waits 200 ms after load so the page has drawn; the drawing
                        // cache is available because showBanner enabled it on this WebView.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.buildDrawingCache();

                                    final Bitmap drawingCache = view.getDrawingCache();

                                    if (drawingCache != null) {
                                        // Pixel (1,1) sits just inside the corner, and painting
                                        // this layout with it lets the area around a fixed-width
                                        // banner match the ad's edge. A cache smaller than 2x2
                                        // makes getPixel throw, which the catch below logs.
                                        final int pixel = drawingCache.getPixel(1, 1);

                                        setBackgroundColor(pixel);
                                    }
                                } catch (Exception e) {
                                    Logger.logException(Thread.currentThread(), e);
                                }
                            }
                        }, 200);
                    } catch (Exception e) {
                        Logger.logException(Thread.currentThread(), e);
                    }
                }
            }

            // The platform calls this overload from API 24 on.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    String url = request.getUrl().toString();

                    if (url != null && (url.contains("http://") || url.contains("https://"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        context.startActivity(intent);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                } catch (Exception e) {
                    // do nothing
                }
                // Any other scheme is loaded here, and true keeps the WebView from loading it a
                // second time. Exceptions, such as no activity handling the intent, are swallowed,
                // and false lets the WebView continue.
                return false;
            }

            // The String overload used by older platform releases routes URLs the same way as the
            // request overload above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url != null && (url.contains("http://") || url.contains("https://"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        return true;

                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                } catch (Exception e) {
                    // do nothing
                }
                return false;
            }
        };
    }

    /**
     * Callable from any thread, because the teardown is posted to the main looper, where WebView
     * methods must run. The page is blanked and the view detached from its parent before destroy;
     * once it is removed it can no longer be found by id.
     */
    public void destroyWebView() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    try {
                        WebView webview_banner = (WebView) findViewById(R.id.webView_banner);
                        if (webview_banner != null) {
                            webview_banner.loadUrl("about:blank");
                            webview_banner.clearDisappearingChildren();
                            webview_banner.removeAllViews();

                            if (webview_banner.getParent() != null) {
                                ((ViewGroup) webview_banner.getParent()).removeView(webview_banner);
                            }

                            webview_banner.destroy();
                        }
                    } catch (Exception e) {
                        Logger.logException(Thread.currentThread(), e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }
    }

    /**
     * Returns false for null data or for any exception during setup, and true once the visible
     * child is set up and loading has been queued. true does not mean the ad appeared, and a
     * failed page or image load is never reported through this result.
     */
    public boolean showBanner(final Context context, final BannerAdData bannerAdData) {
        if (bannerAdData == null) {
            return false;
        }

        try {
            final ImageView imageView_banner = (ImageView) findViewById(R.id.imageView_banner);
            final WebView webView_banner = (WebView) findViewById(R.id.webView_banner);

            if (bannerAdData.isHtml()) {
                // Remote debugging of WebView content is enabled only while debug logging is on,
                // and only on KitKat or later, where the API exists.
                if (Logger.isDebugEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                imageView_banner.setVisibility(GONE);

                webView_banner.setVisibility(VISIBLE);
                WebSettings webSettings = webView_banner.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webView_banner.setVerticalScrollBarEnabled(false);
                webView_banner.setVerticalScrollbarOverlay(false);
                webView_banner.setHorizontalScrollBarEnabled(false);
                webView_banner.setHorizontalScrollbarOverlay(false);
                // Needed for the drawing-cache sample taken in onPageFinished.
                webView_banner.setDrawingCacheEnabled(true);
                webView_banner.setWebViewClient(createWebViewClient(context));

                // Fixed 320x50 dp when in landscape or when 320 dp converts to more than 480 px,
                // otherwise full width at 50 dp. For example, if 320 dp converts to 640 px the
                // banner is 640 px wide, and if it converts to exactly 480 px the width is
                // MATCH_PARENT.
                if (ScreenScaler.isLandscape(context) || ScreenScaler.dpToPx(context, 320.0F) > 480) {
                    int widthInt = (int) ScreenScaler.dpToPx(context, 320.0F);
                    int heightInt = (int) ScreenScaler.dpToPx(context, 50.0F);
                    webView_banner.setLayoutParams(new LayoutParams(widthInt, heightInt));
                } else {
                    int heightInt = (int) ScreenScaler.dpToPx(context, 50.0F);
                    webView_banner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, heightInt));
                }

                // Loading is deferred 500 ms after the layout change; showBanner has already
                // returned its result by then, so exceptions here are only logged.
                webView_banner.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Above API 10, loadData carries the charset in the MIME type and the
                            // markup in base64, since a plain data URL ends at '#' and decodes '%'.
                            // Older releases go through loadDataWithBaseURL with a null base.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                webView_banner.loadData(Base64.encodeToString(appendScript(bannerAdData.getHtml()).getBytes("UTF-8"), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
                            } else {
                                webView_banner.loadDataWithBaseURL(null, appendScript(bannerAdData.getHtml()), "text/html", "UTF-8", null);
                            }
                        } catch (Exception e) {
                            Logger.logException(Thread.currentThread(), e);
                        }
                    }
                }, 500);

                trackImpression(context, bannerAdData.getImpressionUrl());
            } else {
                webView_banner.setVisibility(GONE);

                imageView_banner.setVisibility(VISIBLE);
                imageView_banner.setScaleType(ImageView.ScaleType.FIT_XY);

                int widthInt;
                // Same sizing rule as the HTML branch, with the height always 50 dp converted to
                // pixels.
                int heightInt = (int) ScreenScaler.dpToPx(context, 50.0F);
                if (ScreenScaler.isLandscape(context) || ScreenScaler.dpToPx(context, 320.0F) > 480) {
                    widthInt = (int) ScreenScaler.dpToPx(context, 320.0F);
                    imageView_banner.setLayoutParams(new LayoutParams(widthInt, heightInt));
                } else {
                    // In the full-width case widthInt is the MATCH_PARENT constant (-1), and
                    // ImageLoader receives that value rather than a pixel width as the target
                    // width.
                    widthInt = LayoutParams.MATCH_PARENT;
                    imageView_banner.setLayoutParams(new LayoutParams(widthInt, heightInt));
                }

                // Only the first asset is used; an empty asset list throws here, and showBanner
                // returns false.
                String assetUrl = bannerAdData.getAssets().get(0).getUrl();
                final ImageLoadListener imageLoadCallback = new ImageLoadListener() {

                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            // This path samples the top-left pixel (0,0), unlike (1,1) in the HTML
                            // path; a null bitmap leaves both the background and the image
                            // unchanged.
                            final int pixel = bitmap.getPixel(0, 0);

                            setBackgroundColor(pixel);

                            imageView_banner.setImageBitmap(bitmap);
                        }
                    }
                };
                ImageLoader.loadImage(assetUrl, imageView_banner, widthInt, heightInt, imageLoadCallback);

                imageView_banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing when the click URL is empty; otherwise the URL is
                        // handed to whichever app handles ACTION_VIEW, through the context given
                        // to showBanner.
                        if (StringUtils.isNotEmpty(bannerAdData.getClickUrl())) {
                            // Move to Browser
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(bannerAdData.getClickUrl()));
                            context.startActivity(intent);
                        }
                    }
                });

                trackImpression(context, bannerAdData.getImpressionUrl());
            }

            Logger.logDebug(Thread.currentThread(), "Success loading bannerView");
            return true;
        } catch (Exception e) {
            Logger.logDebug(Thread.currentThread(), "Fail loading bannerView");
            Logger.logException(Thread.currentThread(), e);
            // Any setup exception lands here, such as a missing child view or an empty asset list.
            return false;
        }
    }

}
