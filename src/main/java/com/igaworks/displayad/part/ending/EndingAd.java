/*
 * Shows a full-screen exit dialog right away and then fills it with an ad fetched for the current
 * orientation. showEndingAd wires the dialog's buttons to the event listener: true for confirm,
 * false for close or cancel. requestEndingAd parses the server response and hands it back, and the
 * ad is then shown in the dialog or a failure is reported. The result listener hears the outcome
 * through notifyAdShowed and notifyAdFailed, and both listener fields are read only when callbacks
 * fire, so they can be set or replaced after showEndingAd.
 */
package com.igaworks.displayad.part.ending;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.igaworks.displayad.common.AdSdk;
import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.request.AdActions.AdAction;
import com.igaworks.displayad.common.request.AdParser;
import com.igaworks.displayad.common.request.AdResponseListener;
import com.igaworks.displayad.common.util.ActivityUtils;
import com.igaworks.displayad.common.util.ResultCallback;
import com.igaworks.displayad.common.util.ScreenScaler;
import com.igaworks.displayad.common.util.AdapterUtil;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.part.ending.dialog.EndingAdDialog;
import com.igaworks.displayad.part.ending.listener.IEndingAdEventCallbackListener;
import com.igaworks.displayad.part.ending.listener.IEndingAdResultCallbackListener;

public class EndingAd {
    /**
     * Receives button outcomes: true when confirm is pressed, false for close or cancel.
     */
    private IEndingAdEventCallbackListener eventCallbackListener;
    /**
     * Receives whether the ad content was shown; while it is null, results are dropped.
     */
    private IEndingAdResultCallbackListener resultCallbackListener;

    public void setEventCallbackListener(IEndingAdEventCallbackListener listener) {
        this.eventCallbackListener = listener;
    }

    public void setResultCallbackListener(IEndingAdResultCallbackListener listener) {
        this.resultCallbackListener = listener;
    }

    public void showEndingAd(Context context, String appKey) {
        try {
            final Context eContext = context;
            // Built and shown before the request is sent, so the dialog appears while the ad is
            // still loading, and stays up even if no response ever arrives.
            final EndingAdDialog dialog = new EndingAdDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventCallbackListener != null) {
                        eventCallbackListener.OnBtnClickListener(false);
                    }

                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        Logger.logException(Thread.currentThread(), e);
                    }
                }
            });

            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventCallbackListener != null) {
                        eventCallbackListener.OnBtnClickListener(true);
                    }

                    try {
                        // Confirm finishes the calling activity instead of dismissing the dialog;
                        // a context that is not an Activity throws ClassCastException, which is
                        // only logged.
                        Activity activity = (Activity) eContext;

                        if (activity != null) {
                            activity.finish();
                        }
                    } catch (Exception e) {
                        Logger.logException(Thread.currentThread(), e);
                    }
                }
            });

            // Cancellation, such as by the back key, reports false just like the close button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (eventCallbackListener != null) {
                        eventCallbackListener.OnBtnClickListener(false);
                    }
                }
            });

            // context is checked first, so a null never reaches getActivity. The dialog is shown
            // and the request sent only when the host activity is not finishing and the dialog is
            // not already showing; otherwise neither result callback fires.
            boolean isAbleToShown = context != null && !ActivityUtils.getActivity(context).isFinishing() && dialog != null && !dialog.isShowing();
            if (isAbleToShown) {
                dialog.show();

                requestEndingAd(context, appKey, new ResultCallback() {

                    @Override
                    public void onResult(Object obj) {
                        try {
                            // A null result (nothing could be parsed) fails below; other results
                            // that are not an AdData are ignored without notifying the listener.
                            if (obj == null || obj instanceof AdData) {
                                AdData endingResponseData = (AdData) obj;

                                // Success needs parsed data, a result code of exactly 1, and
                                // content as judged by AdapterUtil. For example, result code 0
                                // fails even when content is present.
                                boolean isShowFailResult = (endingResponseData == null || endingResponseData.getResultCode() != 1 || AdapterUtil.hasNoAdContent(endingResponseData));

                                if(isShowFailResult) {
                                    // On failure the dialog still gets notifyAdShowed, and then
                                    // the result listener is told the show failed.
                                    dialog.notifyAdShowed();
                                    notifyAdFailed();
                                } else {
                                    dialog.showAd(endingResponseData);
                                    notifyAdShowed();
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(Thread.currentThread(), e);
                            notifyAdFailed();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions while building or showing the dialog are reported as a failed show.
            Logger.logException(Thread.currentThread(), e);
            notifyAdFailed();
        }
    }

    private void requestEndingAd(Context context, String appKey, final ResultCallback resultCallback) {
        // Orientation is read once, at request time: landscape asks for the landscape ending ad,
        // and anything else asks for the portrait one.
        AdAction action = ScreenScaler.isLandscape(context) ? AdAction.GET_LANDSCAPE_ENDING_AD : AdAction.GET_PORTRAIT_ENDING_AD;

        AdSdk.getInstance().getAdActions().send(context, action, "", appKey, new AdResponseListener() {

            @Override
            public void onAdResponse(AdAction requestAction, String responseString, String spotKey, boolean timedOut) {
                try {
                    // If parsing throws, the exception is only logged and resultCallback is never
                    // called, so the result listener hears nothing.
                    AdData endingResponseData = AdParser.parse(responseString);
                    if (resultCallback != null) {
                        resultCallback.onResult(endingResponseData);
                    }
                } catch (Exception e) {
                    Logger.logException(Thread.currentThread(), e);
                }
            }
        });
    }

    private void notifyAdShowed() {
        if (resultCallbackListener != null) {
            resultCallbackListener.OnEndingAdShowed();
        }
    }

    private void notifyAdFailed() {
        if (resultCallbackListener != null) {
            resultCallbackListener.OnEndingAdFailedToShow();
        }
    }
}
