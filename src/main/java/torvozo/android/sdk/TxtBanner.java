/*
 * A text ad whose getItem returns the ad text. The five-argument constructor turns each + into a
 * space, setAd stores text unchanged, and the four-argument constructor leaves the text null.
 */
package torvozo.android.sdk;

import java.util.ArrayList;

public class TxtBanner extends Banner {
	
	private String textAd;
	private ArrayList<String> mAds = new ArrayList<String>();

	public TxtBanner(String cntr, String cid, String link, ArrayList<String> mAds)
	{
		super(cntr, cid, link);
		this.mAds = mAds;
	}


	public TxtBanner(String cntr, String cid, String link, String text, ArrayList<String> mAds)
	{
		this(cntr, cid, link, mAds);
		this.textAd= text.replace('+', ' ');
	}

	@Override
	public String getItem() 
	{
		return textAd;
	}

	public void setAd(String text)
	{
		this.textAd = text;
	}

	@Override
	public ArrayList<String> getmAds()
	{
		return mAds;
	}


}
