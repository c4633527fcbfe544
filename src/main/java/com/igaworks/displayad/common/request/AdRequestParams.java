/*
 * Assembles the ampersand-joined query string sent with ad requests. It mixes values set on the
 * instance (media key, advertising id, vendor, location, opt-out flag) with device facts read from
 * the Context, Build and the default Locale. Setters are expected to run before buildQueryString,
 * which reads the fields but writes only two of them: it caches an advertising id found in shared
 * preferences, and it advances the call counter. The counter starts at 1, is sent and incremented
 * only for calls flagged as requests, and resetCallCount puts it back to 1.
 */
package com.igaworks.displayad.common.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.igaworks.displayad.common.AdSdk;
import com.igaworks.displayad.common.SdkConfig;

import java.net.URLEncoder;
import java.util.Locale;

public class AdRequestParams {

	/**
	 * Parameter names used in the query string; the parameter order comes from the sequence of
	 * appends in buildQueryString, not from the order of these fields.
	 */
	private final String mediaKeyName = "mediaKey";
	private final String spotKeyName = "spotKey";
	private final String adNetworkNameKey = "adNetworkName";
	private final String advertisingIdKey = "androidAdvertisingID";
	private final String sdkVersionKey = "sdkVersion";
	private final String modelKey = "model";
	private final String platformTypeKey = "platformType";
	private final String osVersionKey = "osVersion";
	private final String deviceTypeKey = "deviceType";
	private final String vendorKey = "vendor";
	private final String carrierKey = "carrier";
	private final String heightKey = "height";
	private final String widthKey = "width";
	private final String orientationKey = "orientation";
	private final String latitudeKey = "latitude";
	private final String longitudeKey = "longitude";
	private final String ageKey = "age";
	private final String genderKey = "gender";
	private final String countryKey = "country";
	private final String languageKey = "language";
	private final String callCountKey = "callCount";
	private final String optOutKey = "android_opt_out_enabled";

	private String reservedW = "";
	private String reservedX = "";
	private String mediaKey = "";
	private String vendor = "";
	private String advertisingId = "";

	/**
	 * Sent as callCount only when buildQueryString is called with isRequest true, and advanced
	 * after each such send.
	 */
	private int callCount = 1;
	/**
	 * Primitive doubles default to 0.0, so the query carries latitude=0.0 and longitude=0.0 until
	 * the setters are called.
	 */
	private double latitude;
	private double longitude;
	private boolean optOutEnabled = false;


	private Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * Converts by string concatenation, so 127.5 becomes "127.5" and an unset value becomes "0.0".
	 */
	public String getLongitude() {
		return longitude + "";
	}

	/**
	 * Builds the string by appending one key=value pair after another, starting with mediaKey and
	 * spotKey. Only the carrier value is passed through URLEncoder; every other value, spotKey and
	 * adNetworkName included, is inserted as given.
	 */
	public String buildQueryString(Context context, String adNetworkName, String spotKey, boolean isRequest) {
		String queryString = mediaKeyName + "=" + getMediaKey();
		queryString += "&" + spotKeyName + "=" + spotKey;

		// A non-empty id set through setAdvertisingId, or cached by an earlier call, is used
		// without reading preferences.
		if (advertisingId != null && advertisingId.length() > 0) {
			queryString += "&" + advertisingIdKey + "=" + advertisingId;
		} else {
			try {
				SharedPreferences sharedPreferences = context.getSharedPreferences("adpopcorn_parameter", Context.MODE_PRIVATE);

				// The value read here is stored in the field, so a non-empty id is looked up only
				// once. An empty result is looked up again on every call.
				this.advertisingId = sharedPreferences.getString("google_ad_id", "");
				if (this.advertisingId != null && this.advertisingId.length() > 0) {
					queryString += "&" + advertisingIdKey + "=" + this.advertisingId;
				} else {
					// The key is still sent with an empty value, so the parameter is present even
					// when no id is known.
					queryString += "&" + advertisingIdKey + "=";
				}
			} catch (Exception e) {
				// If reading preferences throws, the advertisingId parameter is left out of the
				// string altogether.
				e.printStackTrace();
			}
		}

		queryString += "&" + optOutKey + "=" + optOutEnabled;
		queryString += "&" + sdkVersionKey + "=" + SdkConfig.sdkVersion;

		// The model key is always appended, and its value stays empty when Build.MODEL is null or
		// empty.
		queryString += "&" + modelKey + "=";
		if (Build.MODEL != null && !Build.MODEL.equalsIgnoreCase("")) {
			queryString += Build.MODEL;
		}

		queryString += "&" + platformTypeKey;
		queryString += "=android";

		// The release string is prefixed with "a_", so release "10" is sent as osVersion=a_10, and
		// a missing release is sent as just "a_".
		queryString += "&" + osVersionKey + "=a_";
		if (Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equalsIgnoreCase("")) {
			queryString += Build.VERSION.RELEASE;
		}

		if(isTablet(context)){
            queryString += "&" + deviceTypeKey + "=tablet";
        }else{
            queryString += "&" + deviceTypeKey + "=phone";
		}
		queryString += "&" + vendorKey + "=" + getVendor();

		// Falls back to "unknown" when there is no operator name. If getSystemService itself
		// throws, the exception is swallowed and the value stays "", which encodes to an empty
		// carrier.
		String carrier = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (telephonyManager != null) {
				carrier = telephonyManager.getNetworkOperatorName();
			} else {
				carrier = "";
			}
			if (carrier == null || carrier.equalsIgnoreCase("")) {
				carrier = "unknown";
			}
		} catch (Exception E) {
		}
		queryString += "&" + carrierKey + "=" + URLEncoder.encode(carrier);

		Display display = getDisplay(context);

		// Raw pixel height and width of the default display, taken as reported for the current
		// rotation.
		queryString += "&" + heightKey + "=" + display.getHeight();
		queryString += "&" + widthKey + "=" + display.getWidth();

		// Only ORIENTATION_PORTRAIT maps to portrait; a null configuration or any other value is
		// reported as landscape. The rotation check below runs only if reading the configuration
		// throws.
		try {
			Configuration configuration = context.getResources().getConfiguration();
			if (configuration != null && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				queryString += "&" + orientationKey + "=portrait";
			} else {
				queryString += "&" + orientationKey + "=landscape";
			}
		} catch (Exception e) {

			int rotation = display.getRotation();

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				queryString += "&" + orientationKey + "=portrait";
			} else {
				queryString += "&" + orientationKey + "=landscape";
			}

		}


		queryString += "&" + latitudeKey + "=" + getLatitude();
		queryString += "&" + longitudeKey + "=" + getLongitude();

		// Age and gender come from the AdSdk singleton for this context rather than from fields of
		// this class.
		queryString += "&" + ageKey + "=" + AdSdk.getInstance().getAge(context);
		queryString += "&" + genderKey + "=" + AdSdk.getInstance().getGender(context);

		Locale locale = Locale.getDefault();
		queryString += "&" + countryKey + "=" + locale.getCountry();
		queryString += "&" + languageKey + "=" + locale.getLanguage();

		// adNetworkName is appended only when it is non-null and non-empty.
		if (adNetworkName != null && adNetworkName.length() > 0) {
			queryString += "&" + adNetworkNameKey + "=" + adNetworkName;
		}

		// The current count is sent first and then incremented: the first request carries
		// callCount=1 and leaves the counter at 2.
		if (isRequest) {
			queryString += "&" + callCountKey + "=" + getCallCount();
			incrementCallCount();
		}

		return queryString;

	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMediaKey(String mediaKey) {
		this.mediaKey = mediaKey;
	}

	public void setOptOutEnabled(boolean _optOutEnabled) {
		optOutEnabled = _optOutEnabled;
	}

    /**
     * Reports a tablet only when the shorter edge measures at least 3 whole inches. For example,
     * 1080 px at 480 dpi gives 2 (a phone), while 1200 px at 320 dpi gives 3 (a tablet).
     */
    protected boolean isTablet(Context context) {
        // Shorter screen edge in whole inches (integer division)
        int minEdgeSize = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        int smallestWidth = minEdgeSize / context.getResources().getDisplayMetrics().densityDpi;

        return (smallestWidth > 2.0f);
    }

	public String getLatitude() {
		return latitude + "";
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getMediaKey() {
		return mediaKey;
	}

	public void setAdvertisingId(String advertisingId){
		this.advertisingId = advertisingId;
	}

	public String getVendor() {
		return vendor;
	}

	public String getAdvertisingId(){
		return advertisingId;
	}


	public int getCallCount() {
		return callCount;
	}

	/**
	 * Puts the counter back to its starting value, so the next request sends callCount=1 again.
	 */
	public void resetCallCount() {
		callCount = 1;
	}

	public void incrementCallCount() {
		callCount++;
	}


}
