/*
 * Tests BCAdsClientBanner against the local server. It covers connecting and keeping the client
 * ID, fetching and rotating ads, loading image ads, clicks, encrypted exposure counts, the refresh
 * and exposure timers, and failed answers. Each test starts from an activity with INTERNET and
 * READ_PHONE_STATE granted and a fixed device ID. A connect reply sets the client ID and both
 * timer periods, and the other endpoints answer 200 with an empty body. Timers are driven by
 * idling the main looper for simulated minutes.
 */
package torvozo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BCAdsClientBannerTest {

	/**
	 * Sent as duid and used as the passphrase for the stored exposure counts.
	 */
	private static final String DEVICE_ID = "490154203237518";
	/**
	 * Rich-ad fields appended to an ad line: semicolon-separated key=value pairs with URL-encoded
	 * values, which arrive decoded as the landing page's extras.
	 */
	private static final String MADS = ";mtype=landing;mtitle=Sale;mmsg=Half+price;mmtype=image%2Fpng;mmurl=http%3A%2F%2Fx.example%2Fa.png"
			+ ";murl=http%3A%2F%2Fwww.example.com%2Fsale;mcall=5550100;msmsto=5550101;msmsmsg=SALE";

	@Rule
	public AdServerRule server = new AdServerRule();

	private Activity activity;

	@Before
	public void installOnDevice() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		// refresh_min=2 and addexposure_min=3 set the periods the timer tests step through: two
		// minutes for refetching ads and three for sending exposures.
		server.reply("connect.php", "clientid=c77;refresh_min=2;addexposure_min=3\n");
		for (String path : new String[] {"fetchads.php", "click.php", "addexposures.php"}) {
			server.reply(path, "");
		}
	}

	private String storedExposures() {
		return activity.getSharedPreferences("42_exposure", Context.MODE_PRIVATE).getString("exposures", null);
	}

	@Test
	public void startConnectsKeepsClientIdAndSendsItBack() throws Exception {
		// The constructor connects and then fetches ads with the client ID from the connect reply,
		// which it also stores; a second client sends the stored ID back when it connects.
		new BCAdsClientBanner(42, 2, activity);

		assertEquals(1, server.requests("apps.adnetwork.example/connect.php?partnerid=42&v=2&duid=" + DEVICE_ID + "&step=").size());
		assertEquals("c77", activity.getSharedPreferences("42_torvozo", Context.MODE_PRIVATE).getString("clientid", null));
		assertEquals(1, server.requests("apps.adnetwork.example/fetchads.php?partnerid=42&clientid=c77&v=2&mads=1").size());

		new BCAdsClientBanner(42, 2, activity);
		assertTrue(server.requests("apps.adnetwork.example/connect.php").get(1).endsWith("&clientid=c77"));
		assertThrows(RuntimeException.class, () -> new BCAdsClientBanner(42, 2, null));
	}

	@Test
	public void textAdsComeFirstRoundRobin() throws Exception {
		// cid 9 has no text, so it is an image ad. Text ads are served first, in turn, giving 1,
		// 2, 1 over three calls, and no image is fetched.
		server.reply("fetchads.php", "cntr=us;cid=1;text=First+ad\ncntr=us;cid=9\ncntr=us;cid=2;text=Second+ad\n");
		BCAdsClientBanner client = new BCAdsClientBanner(42, 2, activity);

		List<String> items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			Banner banner = client.getBanner();
			items.add(banner.getCid() + ":" + banner.getItem());
		}

		assertEquals(List.of("1:First ad", "2:Second ad", "1:First ad"), items);
		assertTrue(server.requests("apps.adnetwork.example/showpng.php").isEmpty());
	}

	@Test
	public void imageAdFetchesItsPngOnFirstUseWithImgsizeThreeOutsideOneToFour() throws Exception {
		server.reply("fetchads.php", "cntr=us;cid=9\n");
		server.reply("showpng.php", AdServerRule.png(300, 50));
		// Version 7 lies outside 1 to 4, so the image is asked for with imgsize=3. The bitmap is
		// fetched once, and the same one is returned on the next call.
		BCAdsClientBanner client = new BCAdsClientBanner(42, 7, activity);

		Bitmap first = (Bitmap) client.getBanner().getItem();
		assertEquals(300, first.getWidth());
		assertEquals(first, client.getBanner().getItem());
		assertEquals(List.of("apps.adnetwork.example/showpng.php?cid=9&imgsize=3"), server.requests("apps.adnetwork.example/showpng.php"));
	}

	@Test
	public void noAdsGiveNoBanner() throws Exception {
		assertNull(new BCAdsClientBanner(42, 2, activity).getBanner());
	}

	@Test
	public void clickOpensThePlainLinkOrRegistersAndStartsTheLandingPage() throws Exception {
		server.reply("fetchads.php", "cntr=us;cid=1;text=Plain\ncntr=us;cid=5;text=Rich" + MADS + "\n");
		BCAdsClientBanner client = new BCAdsClientBanner(42, 2, activity);

		// The plain ad opens a click URL carrying partner, cid, country, duid and a timestamp. The
		// rich ad registers its click with the client ID and starts mAdsLandingPage with the
		// decoded MADS fields.
		client.getBanner();
		client.clickAd();
		Intent plain = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, plain.getAction());
		assertTrue(plain.getDataString().startsWith("http://click.adnetwork.example/click.php?partnerid=42&cid=1&cntr=us&duid=" + DEVICE_ID + "&browser=app_android&ts="));

		client.getBanner();
		client.clickAd();
		Intent mAds = shadowOf(activity).getNextStartedActivity();
		assertEquals(List.of("apps.adnetwork.example/click.php?partnerid=42&cid=5&clientid=c77"), server.requests("apps.adnetwork.example/click.php"));
		assertEquals(mAdsLandingPage.class.getName(), mAds.resolveActivity(activity.getPackageManager()).getClassName());
		List<String> values = new ArrayList<>();
		for (String key : new String[] {"mtype", "mtitle", "mmsg", "mmtype", "mmurl", "murl", "mcall", "msmsto", "msmsmsg"}) {
			values.add(mAds.getStringExtra(key));
		}
		assertEquals(List.of("landing", "Sale", "Half price", "image/png", "http://x.example/a.png", "http://www.example.com/sale", "5550100", "5550101", "SALE"), values);
	}

	@Test
	public void exposuresAreSavedEncryptedThenSentAndAdsRefreshedOnTheirTimers() throws Exception {
		server.reply("fetchads.php", "cntr=us;cid=1;text=One\ncntr=us;cid=2;text=Two\n");
		BCAdsClientBanner client = new BCAdsClientBanner(42, 2, activity);
		// Three calls show cid 1 twice and cid 2 once, saved as "*1:2,2:1"; the pair order is not
		// fixed, so both orders are accepted. A fourth call raises cid 2 to 2.
		for (int i = 0; i < 3; i++) {
			client.getBanner();
		}

		client.saveExposures();
		String stored = storedExposures();
		// The stored form is not the plain counts; decrypting it with the device ID gives them
		// back.
		assertFalse(stored.contains("1:2"));
		String counts = DataHelper.decrypt(stored, DEVICE_ID);
		assertTrue(counts, counts.equals("*1:2,2:1") || counts.equals("*2:1,1:2"));
		client.getBanner();
		client.saveExposures();
		counts = DataHelper.decrypt(storedExposures(), DEVICE_ID);
		assertTrue(counts, counts.equals("*1:2,2:2") || counts.equals("*2:2,1:2"));

		// Over five idle minutes, the first client makes no request beyond its first fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(1, server.requests("apps.adnetwork.example/fetchads.php").size());

		// A fresh client fetches on start and again after two minutes, for 3 fetches in all.
		// Exposures go out only at three minutes, as the decrypted counts in cidnum, and the
		// stored copy is then cleared.
		new BCAdsClientBanner(42, 2, activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(3, server.requests("apps.adnetwork.example/fetchads.php").size());
		assertTrue(server.requests("apps.adnetwork.example/addexposures.php").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		List<String> sent = server.requests("apps.adnetwork.example/addexposures.php");
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("?partnerid=42&clientid=c77&cidnum=" + counts + "&ts="));
		assertTrue(activity.getSharedPreferences("42_exposure", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void refreshReplacesTheCachedAds() throws Exception {
		server.reply("fetchads.php", "cntr=us;cid=1;text=One\n");
		BCAdsClientBanner client = new BCAdsClientBanner(42, 2, activity);
		server.reply("fetchads.php", "cntr=us;cid=2;text=Two\n");

		// After the two-minute refresh only cid 2 is returned, so the new reply replaced the
		// cached list rather than adding to it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

		assertEquals(List.of("2", "2"), List.of(client.getBanner().getCid(), client.getBanner().getCid()));
	}

	@Test
	public void answersOtherThan200AreLoggedAndStoredExposuresKept() throws Exception {
		server.reply("fetchads.php", "cntr=us;cid=5;text=Rich" + MADS + "\n");
		BCAdsClientBanner client = new BCAdsClientBanner(42, 2, activity);
		client.getBanner();
		client.saveExposures();
		String stored = storedExposures();
		// With every endpoint answering 404, the rich click still opens the landing page and a new
		// client has no banner. The exposure send is tried once at three minutes, and the stored
		// counts stay as they were.
		for (String path : new String[] {"connect.php", "fetchads.php", "click.php", "addexposures.php"}) {
			server.remove(path);
		}

		client.clickAd();
		assertEquals(mAdsLandingPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(new BCAdsClientBanner(42, 2, activity).getBanner());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));

		assertEquals(1, server.requests("apps.adnetwork.example/addexposures.php").size());
		assertEquals(stored, storedExposures());
	}
}
