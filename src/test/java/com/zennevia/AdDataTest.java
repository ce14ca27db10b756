/*
 * Checks AdData.requestAd against the local server: the endpoint each zone combination asks, how a
 * reply is parsed, and when the call yields null or throws.
 */
package com.zennevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdDataTest {

	@Rule
	public AdServerRule server = new AdServerRule();

	private Application app;

	@Before
	public void grantInternet() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET");
	}

	@Test
	public void bothZonesAskMultiFetchAndFallBackToTextWhenTheBannerImageCannotBeHad() throws Exception {
		// Each line is id|image|click|copy; the banner line names an image the server has no file
		// for, so fetching it answers 404.
		server.reply("ads/multi_fetch.php", "7|http://ads.zennevia.com/missing.png|http://example.com/b|\n8||http://example.com/t|Tea &amp; toast\n");

		AdData ad = AdData.requestAd(app, 5, 6);

		assertEquals(1, server.requests("ads.zennevia.com/ads/multi_fetch.php?tz=5&bz=6&").size());
		assertEquals(1, server.requests("ads.zennevia.com/missing.png").size());
		// With no bitmap, the ad falls back to the text line's copy, with its entity unescaped.
		assertNull(ad.getBitmap());
		assertEquals("Tea & toast", ad.getCopy());
	}

	@Test
	public void refusesWithoutInternetPermissionOrZoneId() {
		// Both zones at -1, or no INTERNET permission, throws before any request is sent.
		assertThrows(IllegalStateException.class, () -> AdData.requestAd(app, -1, -1));
		shadowOf(app).denyPermissions("android.permission.INTERNET");
		assertThrows(IllegalStateException.class, () -> AdData.requestAd(app, 5, -1));
		assertEquals(0, server.requests().size());
	}

	@Test
	public void adIdZeroEmptyReplyAndNoServerGiveNoAd() throws Exception {
		server.reply("ads/android_text.php", "0||http://example.com/t|Nothing\n");
		// An ad ID of 0, an empty reply and an unreachable server each give null rather than an
		// exception.
		assertNull(AdData.requestAd(app, 5, -1));

		server.reply("ads/android.php", "");
		assertNull(AdData.requestAd(app, -1, 6));

		server.stop();
		assertNull(AdData.requestAd(app, 5, -1));
	}
}
