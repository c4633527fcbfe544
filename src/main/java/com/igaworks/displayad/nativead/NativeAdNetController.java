/*
 * Fetches native ad JSON over HTTP on a background thread and hands the outcome to a
 * NativeAdListener on the main thread. Each request starts a new NativeAdHttpThread. Its run
 * method opens a GET connection with 5-second timeouts, reads the body through followRedirects,
 * and then calls notifyResult. notifyResult posts to the shared main-looper Handler, which logs
 * the exchange and checks the body with NativeAdParser to pick the success or failure callback.
 * The spotKey field is shared by every thread of one controller and is read only for logging.
 */
package com.igaworks.displayad.nativead;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.displayad.common.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class NativeAdNetController {
	
	public final String logTag = "IgawNativeAdNetController";
	/**
	 * Used as both the connect and the read timeout, in milliseconds, on the first connection and
	 * on every redirected one.
	 */
	public final int timeoutMillis = 5000;
	
	private final String nativeAdUrl = "http://ads.example/DA/AdsCenter/AdsCenterService.svc/GetNativeAdvertisingBEQ?qrstr=";
	private final String nativeAdMetaUrl = "http://ads.example/DA/AdsCenter/AdsCenterService.svc/GetNativeAdvertisingMetaBEQ?qrstr=";
	/**
	 * Set by requestNativeAd and read only by the log lines in notifyResult.
	 */
	private String spotKey;
	/**
	 * Static, so every controller posts its results to the same main-looper Handler, and listener
	 * callbacks run on the UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Returns at once and the listener is called later on the main thread. qrString is appended to
	 * the ad URL exactly as given, with no encoding.
	 */
	public void requestNativeAd(String spotKey, String qrString, NativeAdListener adListener) {
		this.spotKey = spotKey;
		(new NativeAdHttpThread(0, nativeAdUrl + qrString, adListener)).start();
	}
	
	/**
	 * Creates request type 1, and the spotKey itself forms the query string. The spotKey field is
	 * left unchanged.
	 */
	public void requestMeta(String spotKey, NativeAdListener adListener) {
		(new NativeAdHttpThread(1, nativeAdMetaUrl + spotKey, adListener)).start();
	}
	
	private class NativeAdHttpThread extends Thread {
		
		private final String threadTag = "GetHttpThread";
		/**
		 * Stays empty when nothing is read, and notifyResult treats that as a failure: code 5000
		 * if timedOut, otherwise 200.
		 */
		private String responseBody = "";
		private int requestType;
		private NativeAdListener listener;
		/**
		 * Set by the redirect loop or by run when a SocketTimeoutException escapes. It is read
		 * only after run finishes, inside the posted Runnable.
		 */
		private boolean timedOut;
		private String url = "";
		
		private NativeAdHttpThread(int requestType, String url, NativeAdListener listener) {
			this.requestType = requestType;
			this.url = url;
			this.listener = listener;
			timedOut = false;
		}
		
		/**
		 * Returns the stream of the final non-redirect response. It returns null when a redirect
		 * has no Location, points to a scheme other than http or https, or would be the sixth hop.
		 * Example: a 301 with an https Location on hop 0 opens a new connection, sets both
		 * timeouts and loops again; after five hops redirects is 5, and the next redirect returns
		 * null. If any other exception occurs, whatever stream was held at that moment is
		 * returned.
		 */
		private InputStream followRedirects(URLConnection conn) {
			InputStream inputStream = null;
			boolean redirect = false;
			int redirects = 0;
			try {
				do {
					redirect = false;
					if (conn instanceof HttpURLConnection) {
						((HttpURLConnection)conn).setInstanceFollowRedirects(false);
					}
					
					// getInputStream sends the request and throws on error statuses, which ends
					// the loop through the catch blocks below.
					inputStream = conn.getInputStream();
					if (conn instanceof HttpURLConnection) {
						HttpURLConnection http = (HttpURLConnection)conn;
						int stat = http.getResponseCode();
						Logger.logDebug(Thread.currentThread(), "URL status: " + stat);
						// Treats 300-303, 305 and 307 as redirects. 304 and 306 are excluded, and
						// 308 is outside the range, so it is read as a normal body.
						if ( stat >= 300 && stat <= 307 && stat !=306 && stat !=304) {
							URL base = http.getURL();
							String loc = http.getHeaderField("Location");
							URL target = null;
							if ( loc != null) {
								// A relative Location is resolved against the URL of the response
								// that sent it.
								target = new URL(base, loc);
							}
							// The redirect response is released before the next hop is opened.
							http.disconnect();
							// Redirection should be allowed only for HTTP and HTTPS
							// and should be limited to 5 redirections at most.
							if ((target == null) 
									|| !(target.getProtocol().equals("http") 
											|| target.getProtocol().equals("https")) 
											|| (redirects >= 5)) {
								Logger.logDebug(Thread.currentThread(), "illegal URL redirect");
								return null;
							}
							redirect = true;
							conn = target.openConnection();
							conn.setReadTimeout(timeoutMillis);
							conn.setConnectTimeout(timeoutMillis);
							redirects++;
						}
					}
				} while (redirect);
			} catch (SocketTimeoutException ste) {
				timedOut = true;
			} catch(Exception e) {}
			return inputStream;
		}
		
		private void notifyResult() {
			try {
				if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper()); 
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							// Both request types the controller creates, 0 and 1, take this same
							// branch, so ad and meta requests share the same logging and callback
							// choice.
							switch (requestType) {
							case 0:
							case 1:
							case 2:
								Logger.logInfo(Thread.currentThread(), "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
								Logger.logInfo(Thread.currentThread(), "GET_NATIVE_AD");
								Logger.logInfo(Thread.currentThread(), "SpotKey : " + spotKey);
								Logger.logInfo(Thread.currentThread(), "url = " + url);
								Logger.logInfo(Thread.currentThread(), "timeout = " + timedOut);
								Logger.logInfo(Thread.currentThread(), "httpResponseString = " + responseBody);
								Logger.logInfo(Thread.currentThread(), "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
								try {
									// Parsed only to pretty-print it in the log. An empty or
									// non-JSON body just logs the exception, and processing
									// continues below.
									JSONObject cJson = new JSONObject(responseBody);
									Logger.logInfo(Thread.currentThread(), "JsonFormat : " + cJson.toString(2));
								} catch (Exception e) {
									Logger.logException(Thread.currentThread(), e);
								}
								
								// A non-empty body is judged by its Result flag. On failure, the
								// error code comes from ResultCode and defaults to 200 when that
								// key is absent.
								if(responseBody != null && responseBody.length() > 0)
								{
									if(NativeAdParser.isSuccess(responseBody)) {
										listener.nativeAdSucceededCallback(responseBody);
									} else {										
										int errorCode = NativeAdParser.parseErrorCode(responseBody);
										listener.nativeAdFailedCallback(new IgawNativeAdErrorCode(errorCode));
									}
								}
								else
								{   
									if(timedOut)
									{
										listener.nativeAdFailedCallback(new IgawNativeAdErrorCode(5000));
									}
									else 
									{
										listener.nativeAdFailedCallback(new IgawNativeAdErrorCode(200));
									}
								}
								
								break;
							}


						} catch (Exception e) {
							// Any exception in the branch, including one thrown from a listener
							// callback, is reported as code 200.
							listener.nativeAdFailedCallback(new IgawNativeAdErrorCode(200));
						}
						
					}
				});
				
			} catch (Exception e) {}
		}
		
		
		/**
		 * Reads the whole body and always closes the stream and disconnects before notifyResult
		 * runs, so the posted Runnable sees final values of responseBody and timedOut.
		 */
		public void run() {
			super.run();
			
			InputStream inputStream = null;
			HttpURLConnection conn = null;

			try {
				Logger.logInfo(Thread.currentThread(), "url = " + url);
				
				conn = (HttpURLConnection) (new URL(url).openConnection());
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setReadTimeout(timeoutMillis);
				conn.setConnectTimeout(timeoutMillis);
				conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
				inputStream = followRedirects(conn);
				if(inputStream != null) {
					StringBuilder buffer = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
					String bufferData = null;
					// readLine strips line terminators, so the stored body is the lines joined
					// with nothing between them; JSON parsing is not affected.
					while ((bufferData = br.readLine()) != null) {
						buffer.append(bufferData);
					}
					
					responseBody = buffer.toString();
				}
			} catch (SocketTimeoutException ste) {
				timedOut=true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// On platform versions below Froyo, HTTP keep-alive is switched off for the whole
				// process after each request.
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
					System.setProperty("http.keepAlive", "false");
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Runs after the finally block whether the request succeeded, timed out or failed.
			notifyResult();
		}
	}

}
