/*
 * Runs a single banner slot through a cycle of requesting, showing and refreshing. loadBanner
 * waits for SDK initialization and a network connection; in the idle state it asks the server for
 * banner data and passes the parsed AdData to startMediation. startMediation walks the mediation
 * networks in order from mediationIndex, and each adapter reports back through a
 * MediationListener. A success arms mediationTimer so that the next network follows after the
 * mediation timeout, or a new server request follows the last one. A failure moves on, switches to
 * the fallback ad data, or reports an error code. The state field decides whether loadBanner sends
 * a request, resumes the stored adData or does nothing. pauseBannerAd and stopBannerAd cancel
 * every timer, which breaks these callback loops.
 */
package com.igaworks.displayad.part.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;

import com.igaworks.displayad.DAErrorCode;
import com.igaworks.displayad.common.AdNetwork.AdNetworkType;
import com.igaworks.displayad.common.AdSdk;
import com.igaworks.displayad.common.TimeoutTimer;
import com.igaworks.displayad.common.adapter.AdapterFactory;
import com.igaworks.displayad.common.adapter.AdapterInterface;
import com.igaworks.displayad.common.adapter.MediationListener;
import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.model.AdItem2;
import com.igaworks.displayad.common.model.BannerAdData;
import com.igaworks.displayad.common.model.MediationData;
import com.igaworks.displayad.common.request.AdParser;
import com.igaworks.displayad.common.request.AdActions.AdAction;
import com.igaworks.displayad.common.request.AdResponseListener;
import com.igaworks.displayad.common.util.AdapterUtil;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.common.util.NetworkUtil;
import com.igaworks.displayad.common.util.ResultCallback;
import com.igaworks.displayad.common.util.StringUtils;
import com.igaworks.displayad.part.banner.listener.IBannerEventCallbackListener;
import com.igaworks.displayad.part.banner.view.BannerContainerView;

import java.util.ArrayList;

public class BannerSpot {

	private final int stateIdle;
	private final int stateRequesting;
	private final int statePaused;
	private final int stateShowing;

	/**
	 * Rearmed after each mediation success to rotate to the next network. It is created in
	 * loadBanner and released on pause or stop.
	 */
	TimeoutTimer mediationTimer;
	/**
	 * Used only by retryBanner; loadBanner cancels any pending retry.
	 */
	TimeoutTimer retryTimer;
	/**
	 * Refresh timer for the ad data's own items, created lazily in startIgawFallback and released
	 * on pause or stop.
	 */
	TimeoutTimer igawTimer;

	/**
	 * Idle lets loadBanner send a server request, requesting and showing make it only log, and
	 * paused makes it resume the stored adData.
	 */
	private int state;
	/**
	 * Index into the mediation item list of the network now being shown. It is reset to 0 when a
	 * pass ends, on fallback and on stop, but kept on pause.
	 */
	private int mediationIndex;
	/**
	 * Count of network successes since the last server response. When the last network fails, it
	 * decides between a fresh request and the fallback data.
	 */
	private int successCount;
	private AdData adData;
	private AdapterInterface currentAdapter;

	private IBannerEventCallbackListener eventListener;

	public BannerSpot() {
		successCount = 0;
		mediationIndex = 0;
		stateIdle = 0;
		stateRequesting = 1;
		statePaused = 2;
		stateShowing = 3;
		state = stateIdle;
	}

	public void setEventListener(IBannerEventCallbackListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Stops the slot before returning to idle, so the next loadBanner starts with a fresh server
	 * request.
	 */
	private void notifyFailure(int errorCode) {
		if (eventListener != null) {
			eventListener.OnBannerAdReceiveFailed(new DAErrorCode(errorCode));
		}

		stopBannerAd();

		// reset state to idle
		state = stateIdle;
	}

	private void notifySuccess() {
		if (eventListener != null) {
			eventListener.OnBannerAdReceiveSuccess();
		}
	}

	/**
	 * Needs the view's layout params to be set already; any exception here is only logged.
	 */
	private void setContainerLayout(final BannerContainerView containerView) {
		try {

			if (containerView != null) {
				containerView.setGravity(Gravity.CENTER);

				containerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				containerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			}

		} catch (Exception e) {
			Logger.logException(Thread.currentThread(), e);
		}
	}

	/**
	 * Shows the ad data's own items through the IGAW adapter
	 */

	private void startIgawFallback(final Context context, final String spotKey, final BannerContainerView containerView, final AdData adData) {
		// An empty or missing list reports 2100. Otherwise one adapter shows the list from index
		// 0, and each success schedules a fresh loadBanner after the mediation timeout.
		ArrayList<BannerAdData> adList = adData.getAdList();

		if (adList != null && adList.size() > 0) {
			setContainerLayout(containerView);

			if (igawTimer == null) {
				igawTimer = new TimeoutTimer();
			}

			currentAdapter = AdapterFactory.create(AdNetworkType.IGAW);
			currentAdapter.setBannerMediationSuccessListener(new MediationListener() {

				@Override
				public void onMediationSuccess(int networkIndex) {
					notifySuccess();
					
					// Cancelled before rescheduling, so only one refresh is pending even if the
					// adapter reports success more than once.
					igawTimer.cancel();
					igawTimer.schedule(AdSdk.getInstance().getMediationTimeout(), new ResultCallback() {

						@Override
						public void onComplete() {
							// Moves back to idle first; otherwise loadBanner would only log that
							// the banner is still busy.
							state = stateIdle;
							
							// S2S를 다시 요청
							loadBanner(context, spotKey, containerView);
						}
					});
				}

				@Override
				public void onMediationFail(int networkIndex) {
					igawTimer.cancel();

					notifyFailure(5002);
				}
			});
			currentAdapter.startBannerAd(context, containerView, adData, 0);
		} else {
			notifyFailure(2100);
		}
	}

	/**
	 * Sets the showing state, clears the container, and then takes one of three paths: the
	 * mediation networks when detail items remain, the ad's own items, or failure 5002. Any
	 * exception is reported as 200.
	 */
	private void startMediation(final Context context, final String spotKey, final BannerContainerView containerView, final AdData adData) {
		try {
			state = stateShowing;

			if (containerView != null) {
				containerView.removeAllViews();
				containerView.removeAllViewsInLayout();
			}

			// Pruned first, so that a list left empty falls through to the ad's own items
			AdapterUtil.removeUnavailableAdapters(adData);
			if (AdapterUtil.hasAdDetailItems(adData)) {
				// 미디에이션
				Logger.logDebug(Thread.currentThread(), "미디에이션 포함 캠패인 시작");

				final MediationData mediationData = adData.getMediation();
				// Used only to start the first adapter. Later callbacks use the index they are
				// given or the mediationIndex field.
				final int networkIndex = mediationIndex;
				currentAdapter = AdapterFactory.create(AdNetworkType.fromName((mediationData.getMediationItems().get(networkIndex)).getNetworkName()));
				currentAdapter.setBannerMediationSuccessListener(new MediationListener() {

					@Override
					public void onMediationSuccess(int networkIndex) {
						try {
							setContainerLayout(containerView);
							
							// mediationTimer exists here because loadBanner creates it before both
							// paths into startMediation, including the resume after a pause.
							mediationTimer.cancel();
							mediationTimer.setCallback(null);
							Logger.logDebug(Thread.currentThread(), "disabledThread in success");
							
							// Counts successes across passes until the next server response resets
							// it.
							successCount++;
							notifySuccess();
							// Kept so the next adapter reports to this same listener and the
							// rotation continues.
							final MediationListener listener = this;
							mediationTimer.schedule(AdSdk.getInstance().getMediationTimeout(), new ResultCallback() {
								
								@Override
								public void onComplete() {

									try {
										Logger.logInfo(Thread.currentThread(), "mediation Timer handler call");
										
										mediationTimer.cancel();
										mediationTimer.setCallback(null);
										Logger.logDebug(Thread.currentThread(), "disabledThread in openTimeThread");
										
										if (currentAdapter != null) {
											Logger.logDebug(Thread.currentThread(), currentAdapter.getNetworkName() + " 어뎁터 에서 광고 호출 성공");
											currentAdapter.setBannerMediationSuccessListener(null);
											currentAdapter.stopBannerAd();
										}									
										
										ArrayList<AdItem2> list = adData.getMediation().getMediationItems();
										// Example with 3 items: a success at index 2 ends the pass
										// and requests fresh data, while a success at index 0 or 1
										// starts the next network with the stored adData.
										if (mediationIndex >= list.size() - 1) {
											state = stateIdle;
											mediationIndex = 0;
											
											
											// Network Dispatch를 다시 요청
											loadBanner(context, spotKey, containerView);

										} else {
											mediationIndex++;
											currentAdapter = AdapterFactory.create(AdNetworkType.fromName((list.get(mediationIndex)).getNetworkName()));
											currentAdapter.setBannerMediationSuccessListener(listener);
											currentAdapter.startBannerAd(context, containerView, adData, mediationIndex);
										}
									} catch (Exception e) { 
										Logger.logException(Thread.currentThread(), e);
									}

								}
							});

						} catch (Exception e) {
							notifyFailure(200);
							Logger.logException(Thread.currentThread(), e);
						} 

					}

					@Override
					public void onMediationFail(int networkIndex) {
						try {
							mediationTimer.cancel();
							Logger.logDebug(Thread.currentThread(), "disabledThread in onFail");
							mediationTimer.setCallback(null);
							if (currentAdapter != null) {
								Logger.logDebug(Thread.currentThread(), currentAdapter.getNetworkName() + " 어뎁터 에서 광고 호출 실패");
								currentAdapter.setBannerMediationSuccessListener(null);
								currentAdapter.stopBannerAd();
							}

							ArrayList<AdItem2> list = adData.getMediation().getMediationItems();
							// Checks the reported networkIndex, not the field. With 3 items, a
							// failure at index 2 ends the pass.
							if (networkIndex >= list.size() - 1) {

								// A pass with at least one success just requests fresh data; the
								// fallback is considered only when nothing has succeeded.
								if (successCount < 1) {
									if (mediationData.hasMediation()) {
										// Every network failed: the fallback ad data takes over
										mediationIndex = 0;
										// Runs startMediation again on the fallback data, which
										// may have its own mediation items or only its own ad
										// items.
										startMediation(context, spotKey, containerView, mediationData.getFallbackAdData());
									} else {
										notifyFailure(5002);
									}

								} else {
									// Network Dispatch를 다시 요청
									state = stateIdle;
									mediationIndex = 0;
									
									
									loadBanner(context, spotKey, containerView);		
								}

							} else {
								// Derived from the failing index, so the field and the adapter
								// being started stay in step.
								mediationIndex = networkIndex + 1;
								currentAdapter = AdapterFactory.create(AdNetworkType.fromName((list.get(mediationIndex)).getNetworkName()));
								currentAdapter.setBannerMediationSuccessListener(this);
								currentAdapter.startBannerAd(context, containerView, adData, mediationIndex);
							}

						} catch (Exception e) {
							Logger.logException(Thread.currentThread(), e);
							notifyFailure(200);
						}

					}
				});
				currentAdapter.startBannerAd(context, containerView, adData, networkIndex);

			} else if (AdapterUtil.hasAdItems(adData)) {
				Logger.logDebug(Thread.currentThread(), "미디에이션이 없음 캠패인 시작");
				startIgawFallback(context, spotKey, containerView, adData);

			} else {
				notifyFailure(5002);
			}

		} catch (Exception e) {
			Logger.logException(Thread.currentThread(), e);
			notifyFailure(200);
		}

	}

	/**
	 * Needs retryTimer to exist, which loadBanner ensures. When the timer fires after interval,
	 * the slot is stopped and loaded again from scratch.
	 */
	private void retryBanner(final Context context, final String spotKey, final BannerContainerView containerView, int interval) {
		retryTimer.schedule(interval, new ResultCallback() {

			@Override
			public void onComplete() {
				
				try {
					stopBannerAd();
					loadBanner(context, spotKey, containerView);
				} catch (Exception e) {
					Logger.logException(Thread.currentThread(), e);
					notifyFailure(200);
				}				
			}
		});
	}

	/**
	 * Entry point for callers and the target of every refresh. Checks run in this order: container
	 * present (else 10000), SDK initialized (else start init and retry afterwards), network
	 * available (else 100001); then the timers are reset and the state decides what happens.
	 */
	public void loadBanner(final Context context, final String spotKey, final BannerContainerView containerView) {
		if (containerView == null) {
			notifyFailure(10000);

		} else if (!AdSdk.getInstance().isInitialized()) {
			// The callback reposts to the main looper, so the retried load runs on the UI thread
			// whichever thread finishes init.
			AdSdk.getInstance().addInitCallback(new ResultCallback() {

				@Override
				public void onComplete() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							loadBanner(context, spotKey, containerView);
						}
					});
				}
			});

			AdSdk.getInstance().new InitTask(context).start();

		} else if (!NetworkUtil.isNetworkAvailable(context)) {
			notifyFailure(100001);
			stopBannerAd();

		} else {

			if (mediationTimer == null) {
				mediationTimer = new TimeoutTimer();

			} else {
				// A pending rotation or retry is cancelled so it cannot start a second load on top
				// of this one.
				mediationTimer.cancel();
				mediationTimer.setCallback(null);
			}

			if (retryTimer == null) {
				retryTimer = new TimeoutTimer();

			} else {
				retryTimer.cancel();
				retryTimer.setCallback(null);
			}

			if (state == stateIdle) {
				AdSdk.getInstance().getAdActions().send(context, AdAction.GET_BANNER, "", spotKey, new AdResponseListener() {

					@Override
					public void onAdResponse(AdAction action, String response, String spotKey, boolean timedOut) {
						try {
							if (timedOut) {
								notifyFailure(5000);

							} else if (StringUtils.isEmpty(response)) {
								notifyFailure(9999);

							} else {
								AdData adData = AdParser.parse(response);
								// Any result code other than 1 is reported as the error code, and
								// a null adData is not treated as an error at this point.
								if (adData != null && adData.getResultCode() != 1) {
									notifyFailure(adData.getResultCode());

								} else {
									successCount = 0;
									BannerSpot.this.adData = adData;
									// The data is stored so that a later resume after pause can
									// reuse it without a request.
									startMediation(context, spotKey, containerView, BannerSpot.this.adData);
								}
							}

						} catch (Exception e) {
							Logger.logException(Thread.currentThread(), e);
							notifyFailure(200);
						}
					}
				});

				// Blocks further loadBanner calls until the response moves the state on: failure
				// sets idle and startMediation sets showing.
				state = stateRequesting;

			} else if (state == statePaused) {
				// Resumes the stored data at the saved mediationIndex without a new request.
				if (adData != null) {
					startMediation(context, spotKey, containerView, adData);

				} else {
					state = stateIdle;
					// With nothing stored, the pause is dropped and a normal request is made.
					loadBanner(context, spotKey, containerView);
				}

			} else {
				Logger.logInfo(Thread.currentThread(), "베너가 아직 프로세스 중에 있습니다.");
			}
		}
	}

	/**
	 * Detaches the adapter without stopping it and keeps adData, mediationIndex and successCount,
	 * so the next loadBanner resumes where the rotation stopped.
	 */
	public void pauseBannerAd() {
		try {
			Logger.logWarning(Thread.currentThread(), "bannerSpot.pauseBannerAd Call ");

			if (currentAdapter != null) {
				currentAdapter.setBannerMediationSuccessListener(null);
				currentAdapter = null;
			}

			if (mediationTimer != null) {
				mediationTimer.cancel();
				mediationTimer.setCallback(null);
				mediationTimer = null;
			}

			if (retryTimer != null) {
				retryTimer.cancel();
				retryTimer.setCallback(null);
				retryTimer = null;
			}

			if (igawTimer != null) {
				igawTimer.cancel();
				igawTimer.setCallback(null);
				igawTimer = null;
			}

			state = statePaused;

		} catch (Exception e) {
			Logger.logException(Thread.currentThread(), e);
		}
	}

	/**
	 * Unlike pause, this stops the adapter and clears the stored data and counters, so the next
	 * loadBanner sends a new request.
	 */
	public void stopBannerAd() {
		try {
			Logger.logWarning(Thread.currentThread(), "bannerSpot.stopBannerAd Call ");

			if (currentAdapter != null) {
				currentAdapter.stopBannerAd();
				currentAdapter.setBannerMediationSuccessListener(null);
				currentAdapter = null;
			}

			mediationIndex = 0;
			if (mediationTimer != null) {
				mediationTimer.cancel();
				mediationTimer.setCallback(null);
				mediationTimer = null;
			}

			if (retryTimer != null) {
				retryTimer.cancel();
				retryTimer.setCallback(null);
				retryTimer = null;
			}

			if (adData != null) {
				adData = null;
			}

			if (igawTimer != null) {
				igawTimer.cancel();
				igawTimer.setCallback(null);
				igawTimer = null;
			}

			successCount = 0;
			state = stateIdle;

		} catch (Exception e) {
			Logger.logException(Thread.currentThread(), e);
		}
	}
}
