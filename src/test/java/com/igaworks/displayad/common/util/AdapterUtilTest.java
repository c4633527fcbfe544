/*
 * Checks how AdapterUtil prunes mediation entries down to the networks the app can serve, and how
 * the content checks respond once nothing is left. Only IGAW entries survive, matched in either
 * case.
 */
package com.igaworks.displayad.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.request.AdParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterUtilTest {

    @Test
    public void removeUnavailableAdaptersKeepsOnlyNetworksTheAppHolds() {
        // Five entries, two of them the same network written in different case.
        AdData adData = AdParser.parse("{\"ResultCode\":1,\"Mediation\":{\"MediationItems\":[{\"NetworkName\":\"ADMOB\"},"
                + "{\"NetworkName\":\"IGAW\"},{\"NetworkName\":\"FAN\"},{\"NetworkName\":\"igaw\"},{\"NetworkName\":\"FACEBOOK_AD\"}]}}");
        // Mediation entries count as detail items even though the response has no ad list.
        assertTrue(AdapterUtil.hasAdDetailItems(adData));
        assertFalse(AdapterUtil.hasAdItems(adData));

        // Filters the parsed data in place.
        AdapterUtil.removeUnavailableAdapters(adData);
        assertEquals(2, adData.getMediation().getMediationItems().size());
        assertEquals("IGAW", adData.getMediation().getMediationItems().get(0).getNetworkName());
        // Surviving names keep their original case and order.
        assertEquals("igaw", adData.getMediation().getMediationItems().get(1).getNetworkName());

        AdData onlyOthers = AdParser.parse("{\"ResultCode\":1,\"Mediation\":{\"MediationItems\":[{\"NetworkName\":\"ADMOB\"}]}}");
        AdapterUtil.removeUnavailableAdapters(onlyOthers);
        // Once every entry is removed, the response has neither detail items nor ad content.
        assertFalse(AdapterUtil.hasAdDetailItems(onlyOthers));
        assertTrue(AdapterUtil.hasNoAdContent(onlyOthers));
    }
}
