/*
 * Exercises how ad request queries are built and how ad responses are parsed. The query test seeds
 * the stored advertising ID in shared preferences, then builds three query strings from one
 * AdRequestParams to show that a call counter advances only when counting is requested. The parser
 * test feeds AdParser a full response with mediation and a fallback, a no-fill response, and
 * malformed input.
 */
package com.igaworks.displayad.common.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.model.BannerAdData;
import com.igaworks.displayad.common.util.AdapterUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Splits on & so each parameter can be checked on its own; values are not decoded.
     */
    private static List<String> params(String query) {
        return Arrays.asList(query.split("&"));
    }

    @Test
    public void queryStringCarriesStoredAdIdAndCountsOnlyRequests() {
        // commit() writes synchronously, so the advertising ID is stored before the query is
        // built.
        context.getSharedPreferences("adpopcorn_parameter", Context.MODE_PRIVATE).edit().putString("google_ad_id", "ad-id-1").commit();
        AdRequestParams requestParams = new AdRequestParams();

        List<String> first = params(requestParams.buildQueryString(context, "IGAW", "spot1", true));
        // The first two parameters come in a fixed order: mediaKey, then spotKey.
        assertEquals("mediaKey=", first.get(0));
        assertEquals("spotKey=spot1", first.get(1));
        assertTrue(first.contains("androidAdvertisingID=ad-id-1"));
        assertTrue(first.contains("platformType=android"));
        // In the test environment the carrier resolves to unknown and the orientation to portrait.
        assertTrue(first.contains("carrier=unknown"));
        assertTrue(first.contains("orientation=portrait"));
        assertTrue(first.contains("adNetworkName=IGAW"));
        // callCount is appended last and reads 1 on the first counted request.
        assertEquals("callCount=1", first.get(first.size() - 1));

        // With counting off and an empty network name, neither callCount nor adNetworkName appears
        // in the query.
        List<String> notCounted = params(requestParams.buildQueryString(context, "", "spot1", false));
        assertFalse(notCounted.toString().contains("callCount"));
        assertFalse(notCounted.toString().contains("adNetworkName"));

        List<String> second = params(requestParams.buildQueryString(context, "", "spot2", true));
        // The uncounted call left the counter alone, so the second counted call reads 2.
        assertEquals("callCount=2", second.get(second.size() - 1));
    }

    @Test
    public void parserReadsBannersAndMediationAndRejectsBrokenJson() {
        // One response with a non-HTML image banner plus a mediation block whose fallback holds an
        // HTML banner; the fallback is parsed into a nested AdData.
        AdData adData = AdParser.parse("{\"Result\":true,\"ResultCode\":1,\"AdList\":[{\"IsHtml\":false,\"ImpressionURL\":\"http://i\",\"ClickURL\":\"http://c\","
                + "\"Assets\":[{\"URL\":\"http://a.png\"}]}],\"Mediation\":{\"HasMediation\":true,\"MediationItems\":[{\"NetworkName\":\"IGAW\"}],"
                + "\"FallbackAdData\":{\"ResultCode\":1,\"AdList\":[{\"IsHtml\":true,\"Html\":\"<b>x</b>\"}]}}}");
        assertEquals(1, adData.getResultCode());
        BannerAdData banner = adData.getAdList().get(0);
        assertFalse(banner.isHtml());
        assertEquals("http://i", banner.getImpressionUrl());
        assertEquals("http://c", banner.getClickUrl());
        assertEquals("http://a.png", banner.getAssets().get(0).getUrl());
        assertTrue(adData.getMediation().hasMediation());
        assertEquals("IGAW", adData.getMediation().getMediationItems().get(0).getNetworkName());
        assertEquals("<b>x</b>", adData.getMediation().getFallbackAdData().getAdList().get(0).getHtml());

        // A failed result with no ad list still parses, keeps its code 2100, and counts as having
        // no ad content.
        AdData noFill = AdParser.parse("{\"Result\":false,\"ResultCode\":2100}");
        assertEquals(2100, noFill.getResultCode());
        assertTrue(AdapterUtil.hasNoAdContent(noFill));

        // Truncated JSON, an empty string and non-JSON each give null instead of throwing.
        assertNull(AdParser.parse("{\"Result\":true,\"AdList\":[{"));
        assertNull(AdParser.parse(""));
        assertNull(AdParser.parseMediation("not json"));
    }
}
