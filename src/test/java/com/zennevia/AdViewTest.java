/*
 * Tests AdView inside an activity against the local server: the endpoint each zone asks, what the
 * view draws for text and banner ads, clicks by tap and by centre key, colours, measuring and
 * refresh timing. showAd adds a 320×48 view, requests an ad and waits for it. draw renders the
 * view onto a RecordingCanvas, whose lists let the assertions read what was drawn.
 */
package com.zennevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	@Rule
	public AdServerRule server = new AdServerRule();

	private Activity activity;
	private LinearLayout layout;

	/** A canvas that keeps what is drawn on it. */
	private static class RecordingCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<Integer> textColors = new ArrayList<>();
		final List<Rect> bitmapRects = new ArrayList<>();

		RecordingCanvas() {
			super(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			textColors.add(paint.getColor());
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// A copy is kept, so the record does not depend on whether the caller reuses its Rect.
			bitmapRects.add(new Rect(dst));
		}
	}

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET");
		layout = new LinearLayout(activity);
		activity.setContentView(layout);
	}

	private AdView showAd(int textZoneId, int bannerZoneId) throws InterruptedException {
		AdView adView = new AdView(activity);
		adView.setTextZoneId(textZoneId);
		adView.setBannerZoneId(bannerZoneId);
		layout.addView(adView, new LinearLayout.LayoutParams(320, 48));
		adView.requestFreshAd();
		// The ad arrives asynchronously: hasAd is polled up to 250 times 20 ms, five seconds in
		// all, and the main looper is then idled so posted view updates run.
		for (int i = 0; i < 250 && !adView.hasAd(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return adView;
	}

	private static RecordingCanvas draw(AdView adView) {
		RecordingCanvas canvas = new RecordingCanvas();
		adView.draw(canvas);
		return canvas;
	}

	@Test
	public void textZoneShowsUnescapedCopy() throws Exception {
		// The copy carries HTML entities; the assertion below expects them unescaped.
		server.reply("ads/android_text.php", "11||http://example.com/fish|Fish &amp; chips &#65533;3\n");

		AdView adView = showAd(5, -1);

		assertTrue(adView.hasAd());
		assertEquals(1, server.requests("ads.zennevia.com/ads/android_text.php?z=5&").size());
		assertEquals(List.of("Fish & chips \u00a33"), draw(adView).texts);
	}

	@Test
	public void bannerZoneShowsItsImageScaledToTheScreenWidth() throws Exception {
		server.reply("ads/android.php", "12|http://ads.zennevia.com/img/wide.png|http://example.com/b|\n");
		// A 640×96 image is drawn into (0,0,320,48): the width of 640 halves to 320 and the height
		// of 96 halves to 48, keeping the aspect ratio.
		server.reply("img/wide.png", AdServerRule.png(640, 96));

		AdView adView = showAd(-1, 6);

		assertEquals(1, server.requests("ads.zennevia.com/ads/android.php?z=6&").size());
		RecordingCanvas canvas = draw(adView);
		assertEquals(List.of(new Rect(0, 0, 320, 48)), canvas.bitmapRects);
		assertTrue(canvas.texts.isEmpty());
	}

	@Test
	public void pressAndReleaseOrTheCenterKeyOpensTheClickUrl() throws Exception {
		server.reply("ads/android_text.php", "11||http://example.com/fish|Fish\n");
		AdView adView = showAd(5, -1);

		long now = SystemClock.uptimeMillis();
		// Down, then up 50 ms later at the same point, make a tap; the looper is idled so work the
		// tap posted has run before the started intent is read.
		adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		adView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/fish", started.getDataString());

		// The centre key's down and up open the same URL, which is read here without idling.
		adView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		adView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals("http://example.com/fish", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void textAndBackgroundColoursAreOpaque() throws Exception {
		server.reply("ads/android_text.php", "11||http://example.com/fish|Fish\n");
		AdView adView = showAd(5, -1);

		// Colours given without an alpha byte come back with alpha 0xff; for example, 0x123456
		// becomes 0xff123456.
		adView.setTextColor(0x123456);
		adView.setBackgroundColor(0x000080);

		assertEquals(List.of(0xff123456), draw(adView).textColors);
		assertEquals(0xff000080, adView.getBackgroundColor());
	}

	@Test
	public void showsOnlyWhenGiven48Pixels() {
		AdView adView = new AdView(activity);
		// When at most 30 pixels of height are allowed, the view measures 0 high; when 100 are
		// allowed, it takes exactly 48.
		adView.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30, MeasureSpec.AT_MOST));
		assertEquals(0, adView.getMeasuredHeight());
		adView.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		assertEquals(48, adView.getMeasuredHeight());
	}

	@Test
	public void refreshIntervalRefreshesOnFocusAndZeroTurnsItOff() throws Exception {
		AdView refreshing = new AdView(activity);
		refreshing.setTextZoneId(1);
		AdView stopped = new AdView(activity);
		stopped.setTextZoneId(2);
		// An interval of 9 is refused, while 10 is accepted.
		assertThrows(IllegalStateException.class, () -> refreshing.setRefreshInterval(9));

		refreshing.setRefreshInterval(10);
		// Losing and then regaining focus starts the timer, and an interval of 10 expires once
		// within the 10.5 s sleep, giving zone 1 its one request. Setting 0 keeps zone 2 silent
		// even after it gains focus.
		refreshing.onWindowFocusChanged(false);
		refreshing.onWindowFocusChanged(true);
		stopped.setRefreshInterval(10);
		stopped.setRefreshInterval(0);
		stopped.onWindowFocusChanged(true);
		Thread.sleep(10500);

		assertEquals(1, server.requests("ads.zennevia.com/ads/android_text.php?z=1&").size());
		assertTrue(server.requests("ads.zennevia.com/ads/android_text.php?z=2&").isEmpty());
		// Focus is dropped at the end so the refreshing view's timer is not left running.
		refreshing.onWindowFocusChanged(false);
	}
}
