/*
 * Drives both ad SDKs the way a host app would, under Robolectric, and prints what they show and
 * send. An activity gets the INTERNET and READ_PHONE_STATE permissions and a device ID, and an
 * AdServerStub serves replies from stubs/example. Two AdViews are then loaded, drawn and tapped,
 * and the network client fetches two banners and clicks each. The landing page one click opened is
 * built and printed. The run ends with the saved exposures and the server's logged requests. The
 * server must be running before any ad is requested, and it is stopped in finally so port 80 is
 * freed even when a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennevia.AdView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torvozo.android.sdk.BCAdsClientBanner;
import torvozo.android.sdk.Banner;
import torvozo.android.sdk.mAdsLandingPage;

/**
 * The library's example: a host app's part, under Robolectric, against the ad servers' stand-in
 * serving stubs/example. Run it with: mvn -q test -Dtest=AdExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

	@Test
	public void run() throws Exception {
		// 1. What installing the app and the device give
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.READ_PHONE_STATE");
		// BCAdsClientBanner sends this ID with its requests and uses it as the key for the
		// exposures it saves, as its own tests check.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		AdServerStub server = AdServerStub.start(new File("stubs/example"));
		try {
			// 2. AdView: a text ad, then a banner ad; tap the first
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			activity.setContentView(layout);
			// A zone ID of -1 leaves that zone out, so the first view asks only for a text ad and
			// the second only for a banner.
			AdView textAd = showAd(activity, layout, 5, -1);
			AdView bannerAd = showAd(activity, layout, -1, 7);
			System.out.println("AdView text ad shown: " + textAd.hasAd() + ", AdView banner ad shown: " + bannerAd.hasAd());
			long now = SystemClock.uptimeMillis();
			// A down and an up 50 ms apart at one point make a tap; the main looper is idled so
			// work the tap posted has run before the started intent is read.
			textAd.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			textAd.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Tapping the text ad opens: " + shadowOf(activity).getNextStartedActivity().getData());

			// 3. The ad network client: two banners, a click on each, the mAds landing page
			BCAdsClientBanner client = new BCAdsClientBanner(1234, 2, activity);
			Intent mAdsIntent = null;
			for (int i = 0; i < 2; i++) {
				Banner banner = client.getBanner();
				System.out.println("Network banner: cid " + banner.getCid() + ", item \"" + banner.getItem() + "\"");
				client.clickAd();
				// clickAd starts either a view intent with a URL or an explicit intent to
				// mAdsLandingPage carrying the ad's fields as extras; only the second has a
				// component, so that is the one kept.
				Intent started = shadowOf(activity).getNextStartedActivity();
				System.out.println("  clickAd starts: " + started + (started.getData() != null ? " " + started.getData() : " " + started.getExtras()));
				if (started.getComponent() != null) {
					mAdsIntent = started;
				}
			}
			Activity landing = Robolectric.buildActivity(mAdsLandingPage.class, mAdsIntent).setup().get();
			System.out.println("mAdsLandingPage shows:");
			printViews(landing.getWindow().getDecorView());

			// 4. Exposures, and what the stand-in was asked
			client.saveExposures();
			System.out.println("Saved exposures: " + activity.getSharedPreferences("1234_exposure", Context.MODE_PRIVATE).getAll());
			System.out.println("The stand-in's requests:");
			for (String request : server.requests()) {
				System.out.println("  " + request);
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * The request finishes asynchronously, so hasAd is polled up to 100 times 50 ms, five seconds
	 * in all, and the looper is then idled so updates posted to the view have run before it is
	 * drawn.
	 */
	private static AdView showAd(Activity activity, ViewGroup layout, int textZoneId, int bannerZoneId) throws InterruptedException {
		AdView adView = new AdView(activity);
		adView.setTextZoneId(textZoneId);
		adView.setBannerZoneId(bannerZoneId);
		layout.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
		adView.requestFreshAd();
		for (int i = 0; i < 100 && !adView.hasAd(); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Draw it on a canvas that says what is drawn
		adView.draw(new Canvas(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				System.out.println("AdView draws the text ad: \"" + text + "\"");
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				System.out.println("AdView draws a " + bitmap.getWidth() + "x" + bitmap.getHeight() + " banner into " + dst.toShortString());
			}
		});
		return adView;
	}

	/**
	 * Walks the tree depth first and prints each leaf: non-empty text, labelled as a button when
	 * the TextView is a Button, or an image's intrinsic size. Other views and empty texts print
	 * nothing.
	 */
	private static void printViews(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + (view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText());
		} else if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable();
			System.out.println("  image: " + (image == null ? "none" : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()));
		}
	}
}
