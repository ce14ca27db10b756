/*
 * Tests mAdsLandingPage built from an intent carrying the ad's extras: which views it shows for
 * image and link media, and what its call and SMS buttons start. Views are looked up by the
 * numeric IDs 1 to 5 the page gives them. The SMS button, which has no checked ID, is found as its
 * layout's last child.
 */
package torvozo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class mAdsLandingPageTest {

	@Rule
	public AdServerRule server = new AdServerRule();

	/**
	 * Only the media type, media URL and call number vary between tests; the other extras are
	 * fixed.
	 */
	private static mAdsLandingPage open(String mmtype, String mmurl, String mcall) {
		Intent intent = new Intent()
				.putExtra("mtype", "landing").putExtra("mtitle", "Sale").putExtra("mmsg", "Half price")
				.putExtra("mmtype", mmtype).putExtra("mmurl", mmurl).putExtra("murl", "http://www.example.com/sale")
				.putExtra("mcall", mcall).putExtra("msmsto", "5550101").putExtra("msmsmsg", "SALE");
		return Robolectric.buildActivity(mAdsLandingPage.class, intent).setup().get();
	}

	private static String text(mAdsLandingPage page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheAdWithItsImageAndDialsOrTexts() throws Exception {
		// The page loads the image from this URL itself, so the server must serve a real PNG; its
		// width of 200 is read back from the drawable.
		server.reply("media/sale.png", AdServerRule.png(200, 120));

		mAdsLandingPage page = open("image/png", "http://apps.adnetwork.example/media/sale.png", "5550100");

		assertEquals("Sale", text(page, 1));
		assertEquals("Half price", text(page, 2));
		assertEquals(200, ((ImageView) page.findViewById(3)).getDrawable().getIntrinsicWidth());
		assertEquals("http://www.example.com/sale", text(page, 4));

		page.findViewById(5).performClick();
		Intent dial = shadowOf(page).getNextStartedActivity();
		// The call button opens the dialler without placing the call, with the number given as a
		// tel: URI.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		RelativeLayout layout = (RelativeLayout) page.findViewById(1).getParent();
		Button sms = (Button) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals("Click to SMS", sms.getText().toString());
		sms.performClick();
		Intent message = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, message.getAction());
		// The SMS intent uses the messaging MIME type and carries the number and text as the
		// address and sms_body extras.
		assertEquals("vnd.android-dir/mms-sms", message.getType());
		assertEquals("5550101", message.getStringExtra("address"));
		assertEquals("SALE", message.getStringExtra("sms_body"));
	}

	@Test
	public void linkMediaIsShownAsTextAndNoNumberLeavesTheCallButtonOut() {
		mAdsLandingPage page = open("link", "http://www.example.com/video", "");

		assertEquals("http://www.example.com/video", text(page, 3));
		// An empty call number leaves view 5 out, and the SMS button is then placed below view 4,
		// the link.
		assertNull(page.findViewById(5));
		RelativeLayout layout = (RelativeLayout) page.findViewById(1).getParent();
		RelativeLayout.LayoutParams smsLayout = (RelativeLayout.LayoutParams) layout.getChildAt(layout.getChildCount() - 1).getLayoutParams();
		assertEquals(4, smsLayout.getRules()[RelativeLayout.BELOW]);
	}
}
