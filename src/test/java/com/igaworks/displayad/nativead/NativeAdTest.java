/*
 * Drives NativeAdNetController against the local ad server rule and checks what reaches the
 * listener, then tests NativeAdParser on its own. Callbacks are posted to the main looper, so each
 * request idles that looper until exactly one result is recorded. Success delivers raw JSON that
 * the parser turns into campaigns; failures deliver a code, 2100 for an unknown spot and 200 when
 * the server is gone or the JSON is broken.
 */
package com.igaworks.displayad.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.igaworks.displayad.AdServerRule;
import com.igaworks.displayad.common.request.AdRequestParams;
import com.igaworks.displayad.common.util.AdapterUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    /**
     * Callback results in arrival order; request() removes each one as it reads it.
     */
    private final List<String> heard = new ArrayList<String>();

    private final NativeAdListener listener = new NativeAdListener() {
        @Override
        public void nativeAdSucceededCallback(String json) {
            // Fails the test if success is delivered on any thread but the main one.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            heard.add(json);
        }

        @Override
        public void nativeAdFailedCallback(IgawNativeAdErrorCode errorCode) {
            // Failures are recorded as text with their numeric code for direct comparison.
            heard.add("failed " + errorCode.getErrorCode());
        }
    };

    private String request(String spotKey) throws Exception {
        // Uses a real AdRequestParams query with an empty network name and counting on.
        String query = new AdRequestParams().buildQueryString(RuntimeEnvironment.getApplication(), "", spotKey, true);
        new NativeAdNetController().requestNativeAd(spotKey, query, listener);
        // Idles the main looper until exactly one callback has arrived, so each call consumes one
        // result.
        AdServerRule.waitFor(() -> heard.size() == 1);
        return heard.remove(0);
    }

    @Test
    public void nativeAdArrivesAndParsesIntoCampaigns() throws Exception {
        NativeAdResponse response = NativeAdParser.parseNativeAd(request("native_one"));
        // The query is passed as the qrstr parameter of the native endpoint, with the spot key
        // second.
        assertTrue(adServer.saw("GetNativeAdvertisingBEQ?qrstr=mediaKey=&spotKey=native_one&"));
        assertTrue(response.isResult());
        assertTrue(AdapterUtil.hasNativeAdContent(response));
        Campaign first = response.getCampaignList().get(0);
        assertEquals("c1", first.getKey());
        assertEquals("First campaign", first.getName());
        assertEquals("http://ads.example/click/c1", first.getRedirectUrl());
        assertEquals("http://ads.example/track/impression?c=c1", first.getImpressionUrl());
        // A campaign's Data stays a raw JSON string rather than being parsed further.
        assertEquals("{\"title\":\"Hello\"}", first.getData());
        assertEquals(2, response.getCampaignList().size());
    }

    @Test
    public void metaRequestReachesListenerAndFailuresGiveTheirCodes() throws Exception {
        // The meta request sends only the spot key as qrstr, with no built query.
        new NativeAdNetController().requestMeta("native_two", listener);
        AdServerRule.waitFor(() -> heard.size() == 1);
        assertTrue(adServer.saw("GetNativeAdvertisingMetaBEQ?qrstr=native_two"));
        assertTrue(NativeAdParser.isSuccess(heard.remove(0)));

        assertEquals("failed 2100", request("no_such_spot"));
        // With the server stopped the connection fails, which the listener sees as code 200.
        adServer.server.stop();
        assertEquals("failed 200", request("native_one"));
    }

    @Test
    public void parserRejectsFailedResultMissingListAndBrokenJson() {
        // A false Result wins over a present CampaignList: no list is returned and there is no
        // content.
        String failed = "{\"Result\":false,\"ResultCode\":2100,\"CampaignList\":[{\"Key\":\"c1\"}]}";
        assertFalse(NativeAdParser.isSuccess(failed));
        assertNull(NativeAdParser.parseCampaignList(failed));
        assertEquals(2100, NativeAdParser.parseErrorCode(failed));
        assertFalse(AdapterUtil.hasNativeAdContent(NativeAdParser.parseNativeAd(failed)));

        // Success without a CampaignList gives a response whose list is null, not empty.
        NativeAdResponse noList = NativeAdParser.parseNativeAd("{\"Result\":true,\"ResultCode\":1}");
        assertTrue(noList.isResult());
        assertNull(noList.getCampaignList());

        String broken = "{\"Result\":true,\"CampaignList\":[";
        assertFalse(NativeAdParser.isSuccess(broken));
        assertNull(NativeAdParser.parseCampaignList(broken));
        // Unparseable JSON reports code 200, the same code as a failed connection.
        assertEquals(200, NativeAdParser.parseErrorCode(broken));
        // Empty input gives null rather than an empty response.
        assertNull(NativeAdParser.parseNativeAd(""));
    }
}
