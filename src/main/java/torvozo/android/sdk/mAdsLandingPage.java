/*
 * Activity that builds a scrolling landing page in code from the string extras of the intent that
 * launched it. Views are stacked in a RelativeLayout through BELOW rules that point at fixed ids:
 * title, message, media, click-through URL, then optional call and SMS buttons. The media is an
 * image fetched from mmurl when mmtype contains "image", otherwise mmurl shown as linked text.
 * Title, message, media and URL views are added even when their extras are empty, so the BELOW
 * chain always has its anchors. The buttons hand off to the dialer or the messaging app through
 * intents.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class mAdsLandingPage extends Activity
{
	Bundle mAdsData;
	/**
	 * Positive view ids that the BELOW rules refer to; each must be unique in this layout.
	 */
	private static final int MTITLE=1, MMSG=2, MMEDIA=3, MURL=4, CLICKTOCALL=5;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get mAds data from the intent extras
		mAdsData = this.getIntent().getExtras();

		ScrollView sv = new ScrollView(this);
		sv.setBackgroundColor(Color.LTGRAY);
		
		RelativeLayout rl = new RelativeLayout(this);
		rl.setBackgroundColor(Color.LTGRAY);
		sv.addView(rl);

		// Add Title
		TextView mTitle = new TextView(this);
		mTitle.setId(MTITLE);
		// An empty title still adds a blank TextView, so the message can anchor below MTITLE.
		if(!mAdsData.getString("mtitle").equals(""))
		{
			mTitle.setText(mAdsData.getString("mtitle"));
			mTitle.setTextSize(25);
			mTitle.setTypeface(Typeface.DEFAULT_BOLD);
			mTitle.setTextColor(Color.BLACK);
			mTitle.setPadding(0, 0, 0, 5);
			mTitle.setShadowLayer(3, 3, 3, Color.DKGRAY);
			mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// Specify layout parameters
		RelativeLayout.LayoutParams mtitleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mtitleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.addView(mTitle, mtitleLayout);

		// Add Message
		TextView mMsg = new TextView(this);
		mMsg.setId(MMSG);
		if(!mAdsData.getString("mmsg").equals(""))
		{
			mMsg.setText(mAdsData.getString("mmsg"));
			mMsg.setPadding(0, 0, 0, 20);			
			mMsg.setTextColor(Color.BLACK);
			mMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// Specify layout parameters
		RelativeLayout.LayoutParams mMsgLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mMsgLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mMsgLayout.addRule(RelativeLayout.BELOW, MTITLE);
		rl.addView(mMsg, mMsgLayout);

		// Check if media is an image
		if(mAdsData.getString("mmtype").indexOf("image") != -1 )
		{
			// Add Image
			ImageView mMedia = new ImageView(this);
			mMedia.setId(MMEDIA);
			mMedia.setPadding(0, 0, 0, 5);

			// Get the image and display it
			Drawable img = getImage();
			mMedia.setImageDrawable(img);

			// Specify layout parameters
			RelativeLayout.LayoutParams mMediaLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mMediaLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mMediaLayout.addRule(RelativeLayout.BELOW, MMSG);
			rl.addView(mMedia, mMediaLayout);
		}
		else
		{
			// Add the media URL as linkified text
			TextView mMedia = new TextView(this);
			mMedia.setId(MMEDIA);
			// The link text is mmurl, but it is shown only when mmtype is non-empty.
			if(!mAdsData.getString("mmtype").equals(""))
			{
				// Get the text and display it
				mMedia.setText(mAdsData.getString("mmurl"));
				Linkify.addLinks(mMedia, Linkify.WEB_URLS);
				mMedia.setPadding(0, 0, 0, 5);
				mMedia.setTextColor(Color.BLACK);
				mMedia.setGravity(Gravity.CENTER_HORIZONTAL);
			}

			// Specify layout parameters
			RelativeLayout.LayoutParams mMediaLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mMediaLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mMediaLayout.addRule(RelativeLayout.BELOW, MMSG);
			rl.addView(mMedia, mMediaLayout);
		}

		// Add Click-Through-URL
		TextView mURL = new TextView(this);
		mURL.setId(MURL);
		if(!mAdsData.getString("murl").equals(""))
		{
			mURL.setText(mAdsData.getString("murl"));
			Linkify.addLinks(mURL, Linkify.WEB_URLS);
			mURL.setPadding(0, 0, 0, 20);			
			mURL.setTextColor(Color.BLACK);
			mURL.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// Specify layout parameters
		RelativeLayout.LayoutParams mURLLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mURLLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// MMEDIA exists in both branches above, so the URL always has an anchor.
		mURLLayout.addRule(RelativeLayout.BELOW, MMEDIA);
		rl.addView(mURL, mURLLayout);

		// Add Click-To-Call Button
		if(!mAdsData.getString("mcall").equals(""))
		{
			Button click2call = new Button(this);
			click2call.setId(CLICKTOCALL);
			click2call.setText("Click to Call");

			// Add onclick handler
			click2call.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Intent to call a contact
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mAdsData.getString("mcall"), null));
					startActivity(callIntent);
				}
			});

			// Specify layout parameters
			RelativeLayout.LayoutParams click2callLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			click2callLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			click2callLayout.addRule(RelativeLayout.BELOW, MURL);
			rl.addView(click2call, click2callLayout);
		}

		// Add Click-To-SMS Button
		if(!mAdsData.getString("msmsto").equals(""))
		{
			// The SMS button gets no id, so nothing below it is anchored to it.
			Button click2sms = new Button(this);
			click2sms.setText("Click to SMS");

			// Add onclick handler
			click2sms.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Intent to send SMS
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("address", mAdsData.getString("msmsto"));
					sendIntent.putExtra("sms_body", mAdsData.getString("msmsmsg"));
					// The address and sms_body extras prefill the recipient and text in the
					// messaging app that handles this type.
					sendIntent.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent);
				}
			});

			// Specify layout parameters
			RelativeLayout.LayoutParams click2smsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			click2smsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// Placed below the call button when one was added, otherwise directly below the URL.
			if(!mAdsData.getString("mcall").equals(""))
				click2smsLayout.addRule(RelativeLayout.BELOW, CLICKTOCALL);
			else
				click2smsLayout.addRule(RelativeLayout.BELOW, MURL);

			rl.addView(click2sms, click2smsLayout);
		}

		setContentView(sv);
	}

	/**
	 * Opens mmurl, reads its content as a stream and decodes a Drawable, on the calling thread.
	 * Any exception is logged and null is returned, leaving the ImageView empty.
	 */
	private Drawable getImage()
	{
		URL url;
		Drawable img = null;
		try
		{
			url = new URL(mAdsData.getString("mmurl"));
			InputStream in = (InputStream)url.getContent();
			img = Drawable.createFromStream(in, "src");
			in.close();
		}
		catch(Exception e)
		{
			Log.e("TorvoZo Android SDK", "Unable to fetch image for mAds.");
		}
		return img;
	}
}
