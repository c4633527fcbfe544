/*
 * Shows one ad in a dialog, as either an HTML page in a WebView or a downloaded image, chosen in
 * onCreate from the ad type and its skippable flag. onCreate records the activity's requested
 * orientation, closes at once when there is no ad type, builds the close and logo buttons, runs
 * one content path, then sets the window and sends impression tracking. Both content paths reveal
 * the hidden buttons when they are ready, and the image path also resizes the container to the
 * bitmap. onDetachedFromWindow tears the WebView down on a later main-loop pass and puts the
 * recorded orientation back.
 */
package com.igaworks.displayad.part.onespot.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.igaworks.displayad.R;
import com.igaworks.displayad.common.AdNetwork;
import com.igaworks.displayad.common.AdSdk;
import com.igaworks.displayad.common.image.ImageLoadListener;
import com.igaworks.displayad.common.image.ImageLoader;
import com.igaworks.displayad.common.request.AdActions;
import com.igaworks.displayad.common.util.ActivityUtils;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.common.util.MailSender;
import com.igaworks.displayad.common.util.ScreenScaler;
import com.igaworks.displayad.common.util.StringUtils;
import com.igaworks.displayad.part.onespot.model.AdData;
import com.igaworks.displayad.part.onespot.view.FitWidthImageView;

public class InterstitialDialog extends Dialog {
    /**
     * Written in onCreate before anything else and read back in onDetachedFromWindow, so the
     * activity returns to its own orientation however the dialog ends.
     */
    private int originalOrientation;

    /**
     * Two-step logo button: the first click only expands it, and every click after that opens
     * mail. Nothing sets the state back to NonClick.
     */
    private enum ClickState {
        NonClick, FirstClick
    };

    /**
     * A null ad, or one with a null type, makes onCreate close the dialog without building any
     * layout.
     */
    private AdData adInfo = null;
    private ClickState clickState = ClickState.NonClick;

    /**
     * Only stores the ad; views, window settings and tracking all wait for onCreate.
     */
    public InterstitialDialog(Context context, int theme, AdData adInfo) {
        super(context, theme);
        this.adInfo = adInfo;
    }

    /**
     * http and https links open in an outside ACTION_VIEW activity and return true. Any other
     * scheme is loaded in the same view and returns true too, so the view does not load it a
     * second time. Exceptions are swallowed and fall through to false. Both
     * overloads share this logic so that the old and new WebView callback signatures behave alike.
     */
    private WebViewClient createWebViewClient(final Context context) {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    String url = request.getUrl().toString();
                    if (url != null
                            && (url.contains("http://") || url
                            .contains("https://"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        context.startActivity(intent);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url != null
                            && (url.contains("http://") || url
                            .contains("https://"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        context.startActivity(intent);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }
        };
    }

    /**
     * The script is appended after the ad body, so it runs once the body is parsed and can read
     * its size. A null body throws here, and the posted loader that calls this catches and logs
     * it.
     */
    private String buildHtml(String body) {
        StringBuffer htmlBuf = new StringBuffer(body);
        // stretches the linked ad image to the size of the page body
        htmlBuf.append("<script>");
        htmlBuf.append("(function(){var b=document.body.clientWidth,c=document.body.clientHeight,a=document.querySelector('a img');a.style.width=b;a.style.height=c})();");
        htmlBuf.append("</script>");
        return htmlBuf.toString();
    }

    /**
     * Assigning flags replaces every earlier window flag with dim-behind alone. A dimAmount of 0.7
     * darkens the screen behind the dialog by 70 percent.
     */
    private void configureWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7f;
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // This setAttributes also applies the window animation that applyWindowAnimation set
        // earlier on the same attributes object.
        getWindow().setAttributes(params);
    }

    /**
     * Tracking is sent only when StringUtils.isNotEmpty accepts the URL; otherwise nothing
     * happens.
     */
    private void trackImpression(Context context, String impUrl) {
        if (StringUtils.isNotEmpty(impUrl)) {
            AdSdk.getInstance().getAdActions().sendTracking(context, AdActions.AdAction.IMPRESSION, impUrl);
        }
    }

    /**
     * This changes the attributes object without calling setAttributes, so it takes effect only
     * because onCreate calls configureWindow afterwards.
     */
    private void applyWindowAnimation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.windowAnimations = R.style.IntegrationDialogAnimation;
    }

    /**
     * A 56 by 56 scaled button in the top-right corner. Both margins scale by width, so it sits
     * the same distance from the top and right edges.
     */
    private void setupCloseButton() {
        final ImageView close = (ImageView) findViewById(R.id.close_button);
        close.setImageResource(R.mipmap.ic_close_btn);
        close.setScaleType(ImageView.ScaleType.FIT_XY);
        ScreenScaler.setLayoutSize(close, 56.0F, 56.0F, true, true);
        ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
        ((FrameLayout.LayoutParams) close.getLayoutParams()).rightMargin = (int)ScreenScaler.scaleWidth(20.0F);
        ((FrameLayout.LayoutParams) close.getLayoutParams()).topMargin = (int)ScreenScaler.scaleWidth(20.0F);
        // Stays hidden until setupWebContent or a loaded bitmap reveals it; if the image fails to
        // load it is never shown.
        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (InterstitialDialog.this.isShowing()) {
                        InterstitialDialog.this.dismiss();
                    }
                } catch (Exception ex) {
                    Logger.logException(Thread.currentThread(), ex);
                }
            }
        });
    }

    /**
     * A 33 by 31 scaled button at the bottom left, hidden until content is ready like the close
     * button.
     */
    private void setupLogoButton() {
        final ImageView logo = (ImageView) findViewById(R.id.logo_button);
        ScreenScaler.setLayoutSize(logo, 33.0F, 31.0F, true, true);
        logo.setVisibility(View.GONE);
        ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity = Gravity.LEFT | Gravity.BOTTOM;
        logo.setImageResource(R.mipmap.side_btn_off);
        logo.setScaleType(ImageView.ScaleType.FIT_XY);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (clickState == ClickState.NonClick) {
                        // Widens to 125 scaled units at the same height so the "on" image has
                        // room.
                        ScreenScaler.setLayoutSize(logo, 125.0F, 31.0F, true, true);
                        logo.setImageResource(R.mipmap.side_btn_on);
                        clickState = ClickState.FirstClick;
                    } else {
                        // The address comes from the help_mail_address string resource, and the
                        // mail is sent through the dialog's activity.
                        MailSender.sendMail(ActivityUtils.getActivity(InterstitialDialog.this.getContext()), InterstitialDialog.this.getContext().getResources().getString(R.string.help_mail_address));
                    }
                } catch (Exception e) {
                    Logger.logException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Shows the buttons and a loading spinner at once, without waiting for the page, then loads
     * the ad HTML after a short delay.
     */
    private void setupWebContent() {
        if (adInfo.getType() == AdNetwork.AdType.WEB_POPUP) {
            final FrameLayout container = (FrameLayout) findViewById(R.id.interstitial_container);
            // Posted so it runs after the container has been laid out; before that getHeight and
            // getWidth return 0. For example, 1080 by 1920 becomes 864 by 1536, centred.
            container.post(new Runnable() {
                public void run() {
                    int h = container.getHeight();
                    int w = container.getWidth();
                    container.getLayoutParams().height = (int)(h * 0.8);
                    container.getLayoutParams().width = (int)(w * 0.8);
                    ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity = Gravity.CENTER;
                }
            });
        }
        ((ImageView) findViewById(R.id.logo_button)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.close_button)).setVisibility(View.VISIBLE);

        final ProgressBar loading = (ProgressBar) findViewById(R.id.progressBar);
        ScreenScaler.setLayoutSize(loading, 100.0F, 100.0F, true, true);
        loading.setVisibility(View.VISIBLE);

        final WebView webView = (WebView) findViewById(R.id.interstitial_web);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            // Any progress callback hides the spinner, even the first low value, so it goes away
            // once loading starts rather than at 100.
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                try {
                    // The callback can arrive after the dialog is dismissed, so the spinner is
                    // only touched while it is showing.
                    if (InterstitialDialog.this.isShowing()) {
                        loading.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    Logger.logException(Thread.currentThread(), ex);
                }
            }
        });

        // Passing the activity lets the client start outside viewers from an activity context,
        // which needs no new-task flag.
        webView.setWebViewClient(createWebViewClient(ActivityUtils.getActivity(getContext())));
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        // Any area the page does not cover shows black.
        webView.setBackgroundColor(Color.BLACK);


        // The HTML loads 200 ms after setup, not at once. Platform levels above 10 put the charset
        // in the MIME type and the markup in base64, since a plain data URL ends at '#' and decodes
        // '%'; older ones use loadDataWithBaseURL with a null base.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        // The bytes are encoded as UTF-8 to match the charset declared in the MIME
                        // type.
                        webView.loadData(Base64.encodeToString(InterstitialDialog.this.buildHtml(InterstitialDialog.this.adInfo.getHtml()).getBytes("UTF-8"), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
                    } else {
                        webView.loadDataWithBaseURL(null,
                                InterstitialDialog.this.buildHtml(InterstitialDialog.this.adInfo.getHtml()), "text/html", "UTF-8", null);
                    }
                } catch (Exception e) {
                    Logger.logException(Thread.currentThread(), e);
                }
            }
        }, 200L);
    }

    /**
     * The image stays invisible until its bitmap is set and the container resized, so no
     * half-sized image is seen.
     */
    private void setupImageContent() {
        final FitWidthImageView image = (FitWidthImageView) findViewById(R.id.intersititial_image);
        image.setVisibility(View.INVISIBLE);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A null or empty click URL makes taps on the image do nothing.
                    if (InterstitialDialog.this.adInfo.getClickUrl() != null && InterstitialDialog.this.adInfo.getClickUrl().length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(InterstitialDialog.this.adInfo.getClickUrl()));
                        InterstitialDialog.this.getContext().startActivity(intent);
                    }
                } catch (Exception ex) {
                    Logger.logException(Thread.currentThread(), ex);
                }
            }
        });

        ImageLoader.loadInterstitial(adInfo.getImageUrl(), image, 0, 0, new ImageLoadListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);

                    // Delayed 100 ms so the image can lay out with the new bitmap before its size
                    // is read; read too early, it could be the size from before the bitmap.
                    image.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FrameLayout container = (FrameLayout) findViewById(R.id.interstitial_container);
                                int h = image.getHeight();
                                int w = image.getWidth();
                                // Only IMAGE_POPUP shrinks to 80 percent, so a 1000 by 1500 image
                                // gives an 800 by 1200 container; other image types keep the
                                // image's own size.
                                if (adInfo.getType() == AdNetwork.AdType.IMAGE_POPUP) {
                                    h = (int) (h * 0.8);
                                    w = (int) (w * 0.8);
                                }
                                container.getLayoutParams().height = h;
                                container.getLayoutParams().width = w;
                                ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity = Gravity.CENTER;
                                ((ImageView) findViewById(R.id.logo_button)).setVisibility(View.VISIBLE);
                                ((ImageView) findViewById(R.id.close_button)).setVisibility(View.VISIBLE);
                                image.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                Logger.logException(Thread.currentThread(), ex);
                            }

                        }
                    }, 100L);

                } else {
                    // Without a bitmap there is nothing to show, and the close button was never
                    // revealed, so the dialog closes itself.
                    try {
                        if (InterstitialDialog.this.isShowing()) {
                            InterstitialDialog.this.dismiss();
                        }
                    } catch (Exception ex) {
                        Logger.logException(Thread.currentThread(), ex);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Read before any setup, and before the early close below, so that the restore at
            // detach returns to the activity's own setting.
            originalOrientation = ActivityUtils.getActivity(getContext()).getRequestedOrientation();
            // Without an ad or an ad type there is nothing to show, so the dialog closes before
            // any layout is set. The dismiss is posted: during show() the dialog is not yet
            // showing, and a direct dismiss() would do nothing.
            if (adInfo == null || adInfo.getType() == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                return;
            }
            // Touches outside the dialog do not close it, so the close button is the visible way
            // out.
            setCanceledOnTouchOutside(false);
            setContentView(R.layout.dialog_integration);

            setupCloseButton();
            setupLogoButton();

            boolean debugMode = AdSdk.getInstance().isDebugEnabled();
            // Passes the SDK's debug flag to the host activity.
            ActivityUtils.setDebugMode(ActivityUtils.getActivity(getContext()), debugMode);

            AdNetwork.AdType adType = adInfo.getType();
            // A skippable ad takes the web path even when its type is an image type.
            boolean isExternalLink = adType == AdNetwork.AdType.WEB_INTERSTITIAL || adType == AdNetwork.AdType.WEB_POPUP || adInfo.isSkippable();

            if (isExternalLink) {
                setupWebContent();
            } else {
                setupImageContent();
            }

            // Only the full-screen interstitial types animate; popups appear without a window
            // animation.
            boolean isInterstitial = adType == AdNetwork.AdType.IMAGE_INTERSTITIAL || adType == AdNetwork.AdType.WEB_INTERSTITIAL;
            if (isInterstitial) {
                applyWindowAnimation();
            }

            // Runs after applyWindowAnimation so that its setAttributes also applies the
            // animation.
            configureWindow();
            // The impression is sent when the dialog is created, before the image or page finishes
            // loading, so an ad whose image then fails is still counted.
            trackImpression(getContext(), adInfo.getImpressionUrl());


        } catch (Exception ex) {
            // A failure anywhere above is logged and the dialog stays as far as it was built.
            Logger.logException(Thread.currentThread(), ex);
        }
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // The teardown is posted, so it runs on a later main-loop pass after detaching is
            // done, while the orientation below is restored at once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = (WebView) InterstitialDialog.this.findViewById(R.id.interstitial_web);
                        // Null when no layout was set, as after the early close in onCreate.
                        if (webView != null) {
                            webView.loadUrl("about:blank");  //webview 종료 전 리소스 해제를 위해 빈 페이지 로드
                            webView.clearDisappearingChildren();
                            webView.removeAllViews();
                            if (webView.getParent() != null) {
                                ((ViewGroup) webView.getParent()).removeView(webView); //webview 를 상위 뷰에서 삭제 필요
                            }
                            // Destroyed only after it has been removed from its parent, because a
                            // destroyed WebView must not be used again.
                            webView.destroy();
                        }
                    } catch (Exception ex) {
                        Logger.logException(Thread.currentThread(), ex);
                    }
                }
            });

            ActivityUtils.getActivity(getContext()).setRequestedOrientation(originalOrientation);
        } catch (Exception ex) {
            Logger.logException(Thread.currentThread(), ex);
        }
    }
}
