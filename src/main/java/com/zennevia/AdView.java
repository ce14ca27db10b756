/*
 * Custom View that shows one ad, either an image or a line of text, in a strip exactly 48 pixels
 * tall. Colors, refresh interval and zone ids come from layout attributes in the app's own
 * namespace, and the constructor starts a fetch when either zone id is set. requestFreshAd runs
 * AdData.requestAd on a new thread, with the requestingFreshAd flag preventing overlapping
 * fetches. It stores the result under the view's monitor and posts clickability and a redraw to
 * the UI thread. A Timer repeats the request every refreshInterval milliseconds while the window
 * has focus, started and stopped from onWindowFocusChanged. A tap opens the ad's click URL through
 * an ACTION_VIEW intent.
 */
package com.zennevia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A placeholder for an advertisement.  After instantiated and added to a ViewGroup, this
 * View will be filled automatically with an advertisement served by Zennevia.  It's up to you
 * to place it in your layout exactly where you'd like it to be relative to everything else.
 * Once you've placed it, you should not need to interact with it further.
 * 
 */
public class AdView extends View {
	
    private static final float AD_FONT_SIZE = 13f;
    private static final Typeface AD_FONT = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    
    public static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    
    private static final int FOCUS_COLOR = 0xffee7f27;
    private static final float FOCUS_CORNER_ROUNDING = 4f;
    private static final float FOCUS_WIDTH = 3f;
    private static final int HIGHLIGHT_COLOR = 0xffffb400;
    private static final int HIGHLIGHT_TEXT_COLOR = 0xff000000;

    /**
     * Required height in pixels; measureHeight reports 0 for any other outcome.
     */
    private static final int HEIGHT = 48;
    private int bannerZoneId = -1;
    private Paint borderPaint;

    private Paint backgroundPaint;
    Path borderPath;
    Rect adRect;
    RectF adRectF;
	
    /**
     * Smallest non-zero refresh interval, in seconds, accepted by setRefreshInterval.
     */
    final int MIN_SECONDS_BETWEEN_AD_REQUESTS = 10;
    
    /**
     * Full font height (bottom minus top), used in onDraw to place the text baseline.
     */
    Float textHeight;
    
    private AdData ad;

    private Paint textPaint;
    private int textColor, backgroundColor;
    /**
     * Set by requestFreshAd and cleared by the fetch thread when it finishes, so only one fetch is
     * in flight.
     */
    private boolean requestingFreshAd = false;
    /**
     * Stored in milliseconds; setRefreshInterval converts from seconds.
     */
    private int refreshInterval=0; // 0 = no refreshing!
    private Timer refreshTimer;
    private int textZoneId = -1;

	/**
	 * EXACTLY takes the given size, AT_MOST takes min(48, size) and UNSPECIFIED takes 48. Any
	 * result other than 48 becomes 0 with a warning, e.g. AT_MOST 30 gives 30, then 0, so the view
	 * collapses instead of clipping the ad.
	 */
	private static int measureHeight(int measureSpec) {
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		int result;
		
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			result = Math.min(HEIGHT, specSize);
		} else {
			// Be whatever you want
			result = HEIGHT;
		}
		
		if (result != HEIGHT) {
			Log.w("Zennevia", "Can't show ad because the container's is currently " + result + " pixels tall but it must be " + HEIGHT + " tall to display.");
			result = 0;
		}

		return result;
	}

	public AdView(Context context) {
		this(context, null, 0);
	}
	
	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		int bgColor = DEFAULT_BACKGROUND_COLOR;
		int textColor = DEFAULT_TEXT_COLOR;
		
		// Attributes are looked up in a namespace built from the app's package name, so the layout
		// must declare that namespace for them to be found.
		String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
		if (attrs != null) {
			textColor = attrs.getAttributeUnsignedIntValue(namespace, "text_color", DEFAULT_TEXT_COLOR);
			bgColor = attrs.getAttributeUnsignedIntValue(namespace, "background_color", DEFAULT_BACKGROUND_COLOR);
			// Goes through setRefreshInterval, so a layout value from 1 to 9 throws during
			// inflation.
			setRefreshInterval(attrs.getAttributeIntValue(namespace, "refresh_interval", 0));
			textZoneId = attrs.getAttributeIntValue(namespace, "textzoneid", -1);
			bannerZoneId = attrs.getAttributeIntValue(namespace, "bannerzoneid", -1);
		}
		setTextColor(textColor);
		setBackgroundColor(bgColor);
		
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(AD_FONT);
		textPaint.setTextSize(AD_FONT_SIZE);
		
		backgroundPaint = new Paint();
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(FOCUS_WIDTH);
		borderPaint.setPathEffect(new CornerPathEffect(FOCUS_CORNER_ROUNDING));
		borderPaint.setAntiAlias(true);
		borderPath = new Path();
		adRect = new Rect();
		adRectF = new RectF();
		Paint.FontMetrics fm = textPaint.getFontMetrics();

		textHeight = fm.bottom - fm.top;

		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tapped();
			}
		});
		
		// Without a zone id no fetch starts; a caller can set ids later and call requestFreshAd.
		if (textZoneId != -1 || bannerZoneId != -1) {
			requestFreshAd();
		}
	}
	
	/**
	 * Does nothing when refreshing is disabled or a timer already exists. The first request fires
	 * one interval after scheduling and then repeats; the timer thread only spawns a fetch thread
	 * through requestFreshAd.
	 */
	private void startRefreshTimer() {
		synchronized (this) {
			if (refreshInterval > 0 && refreshTimer == null) {
				refreshTimer = new Timer();
				refreshTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						
						requestFreshAd();
					}
				}, refreshInterval, refreshInterval);
			}
		}
	}
	
	/**
	 * Clears the field after cancelling because a cancelled Timer cannot be rescheduled;
	 * startRefreshTimer then creates a new one.
	 */
	synchronized private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}


	/**
	 * A tap without a loaded ad does nothing. A failure to start the browser, such as no activity
	 * handling the URI, is logged, and setPressed(false) clears the highlight either way.
	 */
	private void tapped() {
		if (ad != null) {
			if (ad.getClickURL() != null) {
			    try {
				    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickURL()));
				    getContext().startActivity(i);
			    } catch (Exception e) {
			    	Log.e("Zennevia", "Couldn't get browser to open " + ad.getClickURL(), e);
			    }
			}
			setPressed(false);
		}
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * @return The refresh interval for this AdView, in seconds.
	 */
	public int getRefreshInterval() {
		// Converts the stored milliseconds back to seconds, e.g. 15000 returns 15.
		return refreshInterval / 1000;
	}

	public int getTextColor() {
		return textColor;
	}
	
	/**
	 * @return True if this AdView's background is currently displaying an advertisement.
	 * Else, returns false.
	 */
	public boolean hasAd() {
		return ad != null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// A bitmap takes priority; copy is drawn only when the ad has no image.
		if (ad != null) {
			
			if (ad.getBitmap() != null) {		
				
				Display display = ((WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE  )).getDefaultDisplay(); 
				int deviceWidth = display.getWidth();

				int imageWidth = ad.getBitmap().getWidth();
				int imageHeight = ad.getBitmap().getHeight();
				int left = 0;
				int top = 0;
				
				// Images wider than the screen are scaled down; narrower ones are only centered.
				// For example, a 240 px screen and a 320x50 image give a ratio of 0.75, so 240x37,
				// left 0 and top (48-37)/2 = 5.
				double ratio = (double) deviceWidth / imageWidth;

				// Scale the image down to the screen width if it is wider
				if(ratio < 1){
					imageWidth = deviceWidth;
					imageHeight = (int)(imageHeight * ratio);
				}

				left = (deviceWidth - imageWidth)/2;

				// Centers vertically within the fixed height; an image taller than 48 px gets a
				// negative top.
				top = (HEIGHT - imageHeight)/2;
				
				Rect imageRect = new Rect(left,top,left + imageWidth,top + imageHeight);

				canvas.drawBitmap(ad.getBitmap(), null, imageRect, null);
				
			} else if (ad.getCopy() != null) {
				
		        int w = getWidth();
		        int h = getHeight();
		        adRect.set(0, 0, w, h);
		        adRectF.set(0f, 0f, w, h);

		        
				// The pressed state swaps in the highlight background and black text for that
				// frame.
				if (isPressed()) {
					backgroundPaint.setColor(HIGHLIGHT_COLOR);
					textPaint.setColor(HIGHLIGHT_TEXT_COLOR);
				} else {
					backgroundPaint.setColor(backgroundColor);
					textPaint.setColor(textColor);
				}
				
				// The border turns orange when focused and otherwise uses the default text color,
				// not the configured one.
				borderPaint.setColor(hasFocus() ? FOCUS_COLOR : DEFAULT_TEXT_COLOR);
				
				canvas.drawRect(adRect, backgroundPaint);
				
				borderPath.reset();
				borderPath.addRoundRect(adRectF, FOCUS_CORNER_ROUNDING, FOCUS_CORNER_ROUNDING, Path.Direction.CW);
				
				canvas.drawPath(borderPath, borderPaint);


		        String content;
		        char[] contentChar;
		        
                content = ad.getCopy();        	
		        
				// Baseline position: with h 48 and textHeight 15 it is (48 - 6 + 15) / 2 = 28.5.
				float y = (h - 6 + textHeight) / 2;
				
				try {
					contentChar = content.toCharArray();
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
					contentChar = null;
				}
				
				// Center the text horizontally
				float x = (w - textPaint.measureText(contentChar, 0, contentChar.length)) / 2;
				canvas.drawText(content, x, y, textPaint);
			}
			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is whatever size is offered, whatever the mode; only the height is
		// constrained.
		int measuredHeight = measureHeight(heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, measuredHeight);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Refreshing runs only while the window has focus, so no periodic requests are made while
		// it is hidden.
		if (hasWindowFocus) {
			startRefreshTimer();
		} else {
			stopRefreshTimer();
		}
	}
	
	/**
	 * Request a fresh advertisement for this placeholder.  This request will be made in
	 * a background thread, and will not interrupt the user.  When/if the ad is received
	 * successfully, it will appear.
	 */
	synchronized public void requestFreshAd() {
		// Calls made while a fetch is already running are ignored rather than queued.
		if (!requestingFreshAd) {
			requestingFreshAd = true;
			new Thread() {
				@Override
				public void run() {
					// Blocking network call, kept off the UI thread by running it inside this
					// worker thread.
					final AdData data = AdData.requestAd(getContext(), textZoneId, bannerZoneId);
					if (data != null) {
						synchronized (AdView.this) {
							// A failed fetch leaves the previous ad in place, since ad is assigned
							// only for a non-null result.
							ad = data;

							setVisibility(AdView.super.getVisibility());
							// View state changes and invalidate are posted so they run on the UI
							// thread.
							post(new Runnable() {
								@Override
								public void run() {
									setClickable(ad != null);
									setFocusable(ad != null);
									invalidate();
								}
							});
							requestingFreshAd = false;
						}
					} else { 
						requestingFreshAd = false;
					}
				}
			}.start();
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// ORing in 0xff000000 forces full opacity, e.g. 0x00ff00 becomes 0xff00ff00. The value is
		// not passed to View, so it only colors the text-ad background in onDraw.
		backgroundColor = 0xff000000 | color;
		invalidate();
	}
	
	/**
	 * Changing a zone id does not trigger a fetch by itself.
	 */
	public void setBannerZoneId(int bannerZoneId) {
		this.bannerZoneId = bannerZoneId;
	}
	
	/**
	 * @param seconds Number of seconds between auto ad refreshes.
	 * Use a number less than or equal to zero for no auto ad refreshing.
	 * Minimum value of 10.
	 */
	public void setRefreshInterval(int seconds) {

		// Values of zero or below disable refreshing, 1 to 9 throw, and larger values are stored
		// in ms, e.g. 30 becomes 30000.
		if (seconds <= 0) { seconds = 0; }

		else if (seconds < MIN_SECONDS_BETWEEN_AD_REQUESTS) { 
			throw new IllegalStateException("AdView.setRefreshInterval(" + seconds + ") seconds must be >= " + MIN_SECONDS_BETWEEN_AD_REQUESTS);
		}

 		refreshInterval = seconds * 1000;
 		if (seconds == 0) {
 			stopRefreshTimer();
 		} else { 
			// Stops before starting because startRefreshTimer does nothing while a timer exists,
			// and the new interval would otherwise never apply.
			stopRefreshTimer();
			startRefreshTimer();
 		}
	}
	
	public void setTextColor(int color) {
		textColor = 0xff000000 | color;
		invalidate();
	}

	public void setTextZoneId(int textZoneId) {
		this.textZoneId = textZoneId;
	}
}
