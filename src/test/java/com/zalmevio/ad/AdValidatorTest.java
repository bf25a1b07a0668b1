/*
 * Tests AdValidator.validateAdParams, which takes each value followed by its name: with every
 * argument set it passes, while nulls for the ad type and the names throw NullPointerException.
 */
package com.zalmevio.ad;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AdValidatorTest {
    @Test
    public void aNullForARequiredParameterThrows() {
        AdValidator.validateAdParams("ad-1", "adId", AdType.BANNER, "adType", AdPlatform.ADMOB, "adPlatform",
                "placement-1", "placementId", "key-1", "appKey");
        assertThrows(NullPointerException.class, () -> AdValidator.validateAdParams("ad-1", null, null, null,
                AdPlatform.ADMOB, null, "placement-1", null, "key-1", null));
    }
}
