/*
 * An image ad whose getItem returns a Bitmap. The Bitmap is null when the ad is built from a
 * server row and setAd fills it later; getmAds returns the list passed in, which is either empty
 * or nine decoded values.
 */
package torvozo.android.sdk;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ImgBanner extends Banner {
	
	private Bitmap img;
	private ArrayList<String> mAds = new ArrayList<String>();

	public ImgBanner(String cntr, String cid, String link, ArrayList<String> mAds)
	{
		super(cntr, cid, link);
		this.mAds = mAds;
	}

	public ImgBanner(String cntr, String cid, String link, ArrayList<String> mAds, Bitmap img) 
	{
		this(cntr, cid, link, mAds);
		setAd(img);
	}

	@Override
	public Bitmap getItem() 
	{
		return img;
	}

	public void setAd(Bitmap img)
	{
		this.img = img;
	}

	@Override
	public ArrayList<String> getmAds()
	{
		return mAds;
	}

}
