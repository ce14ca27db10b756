/*
 * Fetches ads from an HTTP ad server, hands them out one at a time, counts how often each ad is
 * shown and reports those counts back. The constructor gets a client id, fills the text and image
 * caches, and starts two Handler timers: one refetches the caches, the other sends stored exposure
 * counts. getBanner picks the next cached ad and raises its in-memory count, and clickAd acts on
 * the ad that getBanner last returned. saveExposures merges the counts, encrypts them into
 * SharedPreferences and stops both timers. Every network call goes through httpCall and blocks the
 * calling thread.
 */
package torvozo.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BCAdsClientBanner
{
	private final static String BROWSER_NAME = "app_android";
	private final static int HTTP_STATUS_OK = 200;
	private final static int VERSION = 2;
	private final static String step = "0.9.3";
	private Context context;
	/**
	 * Both intervals are in minutes and static, so a value that any instance receives from the
	 * server changes the interval for every instance.
	 */
	private static int refreshMin = 10;
	private static int addexposureMin = 17;
	/**
	 * When true, the constructor switches to the test endpoints and log writes to Logcat.
	 */
	private static boolean debug = false;
	/**
	 * Static, so each constructor call overwrites it; it is the key for DataHelper encryption and
	 * is sent with connect and click requests.
	 */
	private static String deviceid;
	private SharedPreferences sharedPrefs=null;
	/**
	 * The constructor prefixes partnerid to this name; for example, partnerid 42 gives the
	 * preferences file name 42_torvozo.
	 */
	private String sharedPrefKeyClientId = "_torvozo";
	private String sharedPrefKeyExposures = "_exposure";

	private StringBuffer mAdsClickUrl = new StringBuffer("http://apps.adnetwork.example/click.php");

	private String addExposuresUrl = "http://apps.adnetwork.example/addexposures.php";
	private String clickUrl = "http://click.adnetwork.example/click.php";
	private String showPngUrl = "http://apps.adnetwork.example/showpng.php";
	private StringBuffer connectUrl;
	private StringBuffer fetchAdsUrl;

	private ArrayList<ImgBanner> imgAdsCache;
	private ArrayList<TxtBanner> txtAdsCache;

	/**
	 * Show counts per cid since the last successful save; the keys are cid strings taken from
	 * server rows.
	 */
	private HashMap<String, Integer> cidExposures;

	private String clientid;

	private int partnerid;
	private int imgsize;

	private Handler timerRefreshHandler;
	private Handler timerExposureHandler;

	/**
	 * Refetches both caches and reschedules itself even after a failure, reading refreshMin each
	 * time; 10 minutes gives a delay of 600000 ms.
	 */
	private Runnable RefreshTask = new Runnable()
	{
		public final void run()
		{
			try
			{
				fetchAdsToCache(fetchAdsUrl.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			timerRefreshHandler.postDelayed(this, refreshMin * 60 * 1000); 
		}
	};   

	/**
	 * Sends stored counts and reschedules itself; with the default of 17 minutes the delay is
	 * 1020000 ms.
	 */
	private Runnable ExposureTask = new Runnable()
	{
		public void run()
		{
			sendExposures();
			timerExposureHandler.postDelayed(this, addexposureMin * 60 * 1000); 
		}
	};   

	/**
	 * Counts getBanner calls and drives the round-robin index.
	 */
	private int requestNumber = 0;
	/**
	 * clickAd reads this field, so getBanner must have returned an ad before clickAd is called.
	 */
	private Banner banner;


	/**
	 * Makes the connect and fetch requests on the calling thread before returning. The no-argument
	 * Handler constructor binds to the current thread's Looper, so the constructing thread needs
	 * one, and the timers then run on that thread.
	 */
	public BCAdsClientBanner(int partnerid, int imgsize, Context context)
	{
		if(debug)
		{
			connectUrl = new StringBuffer("http://apps.adnetwork.example/connect_test.php");
			fetchAdsUrl = new StringBuffer("http://apps.adnetwork.example/fetchads_mads.php");
			addExposuresUrl= "http://apps.adnetwork.example/addexposures_test.php" ;
		}
		else
		{
			connectUrl = new StringBuffer("http://apps.adnetwork.example/connect.php");
			fetchAdsUrl = new StringBuffer("http://apps.adnetwork.example/fetchads.php");
		}

		if(context == null)
		{	
			throw new RuntimeException("Context is missing");
		}
		else
		{
			this.context = context;
		}

		this.partnerid = partnerid;

		// An imgsize outside 1 to 4, such as 0 or 5, falls back to 3; the value is passed to the
		// image request.
		if(imgsize <= 4 && imgsize >= 1)
		{
			this.imgsize = imgsize;
		}
		else
		{
			this.imgsize = 3;
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceid = tm.getDeviceId();

		sharedPrefKeyClientId = partnerid + sharedPrefKeyClientId;
		sharedPrefKeyExposures = partnerid + sharedPrefKeyExposures;

		imgAdsCache = new ArrayList<ImgBanner>();
		txtAdsCache = new ArrayList<TxtBanner>();

		cidExposures = new HashMap<String, Integer>();

		// Must run after deviceid and the prefixed key are set and before the fetch URL is built,
		// because it fills clientid.
		initClientId();

		fetchAdsUrl.append("?partnerid=");
		fetchAdsUrl.append(partnerid);
		fetchAdsUrl.append("&clientid=");
		fetchAdsUrl.append(clientid);
		fetchAdsUrl.append("&v=");
		fetchAdsUrl.append(VERSION);
		fetchAdsUrl.append("&mads=1");

		fetchAdsToCache(fetchAdsUrl.toString());

		timerRefreshHandler = new Handler();
		timerExposureHandler = new Handler();

		// The first timed refresh comes refreshMin minutes after the fetch above, using whatever
		// value the connect reply set.
		timerRefreshHandler.postDelayed(RefreshTask, refreshMin * 60 * 1000);
		timerExposureHandler.postDelayed(ExposureTask, addexposureMin * 60 * 1000);
	}

	/**
	 * Sends partnerid, version, device id, step and any stored clientid to the connect endpoint,
	 * then parses a semicolon-separated reply. For example, clientid=abc;refresh_min=5 sets
	 * clientid to abc and refreshMin to 5. A clientid in the reply replaces the stored one and is
	 * saved; on IOException the stored value, or null, is kept.
	 */
	private void initClientId()
	{
		connectUrl.append("?partnerid="); 
		connectUrl.append(partnerid);
		connectUrl.append("&v=");
		connectUrl.append(VERSION);
		connectUrl.append("&duid=");
		connectUrl.append(deviceid);
		connectUrl.append("&step=");
		connectUrl.append(step);

		sharedPrefs = context.getSharedPreferences(sharedPrefKeyClientId, Context.MODE_PRIVATE);

		if(sharedPrefs.contains("clientid"))
		{
			clientid = sharedPrefs.getString("clientid", null);
			connectUrl.append("&clientid=");
			connectUrl.append(clientid);
		}
		try
		{
			InputStream in = httpCall(connectUrl.toString());
			String response = getTextFromInputStream(in);
			in.close();

			StringTokenizer st = new StringTokenizer(response, ";", false);

			while(st.hasMoreTokens())
			{
				String token = st.nextToken().trim();
				if(token.indexOf("clientid=") >= 0)
				{
					clientid = token.replace("clientid=", "");
				}
				if(token.indexOf("refresh_min=") >= 0)
				{
					refreshMin = Integer.parseInt(token.replace("refresh_min=", ""));				
				}
				if(token.indexOf("addexposure_min=") >= 0)
				{
					addexposureMin = Integer.parseInt(token.replace("addexposure_min=", ""));				
				}
			}
			if(clientid != null)
			{
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putString("clientid", clientid);
				prefsEditor.commit();
			}
		} 
		catch (IOException e)
		{
			Log.e("AdsClient Android SDK", "Unable to fetch client id from server.");
		}
	}

	/**
	 * Each line of the reply is one ad: cntr and cid come first, a text field follows for text
	 * ads, and the nine extra fields may follow. Lines without text= become image ads that have no
	 * bitmap yet.
	 */
	private void fetchAdsToCache(String url)
	{

		try
		{
			InputStream in = httpCall(url);
			String response = getTextFromInputStream(in);
			in.close();
			log(response);
			// The caches are cleared only after the reply has been read, so a failed request
			// leaves the previous ads in place.
			imgAdsCache.clear();
			txtAdsCache.clear();
			StringTokenizer rows = new StringTokenizer(response, "\n", false);


			while(rows.hasMoreTokens())
			{

				String row = rows.nextToken();
				ArrayList<String> mAds = new ArrayList<String>();
				if(row.indexOf("text=") == -1)
				{

					StringTokenizer st = new StringTokenizer(row, ";", false);

					// Fields are read by position; replace only strips the label.
					String cntr = st.nextToken().replace("cntr=", "");
					String cid = st.nextToken().replace("cid=", "");
					if(st.hasMoreTokens())
					{
						mAds = getmAdsData(st);

					}

					ImgBanner imgAd = new ImgBanner(cntr, cid, getClickUrl(cntr, cid), mAds);

					imgAdsCache.add(imgAd);

				}
				else
				{

					StringTokenizer st = new StringTokenizer(row, ";", false);

					String cntr = st.nextToken().replace("cntr=", "");
					String cid = st.nextToken().replace("cid=", "");
					String text = st.nextToken().replace("text=", "");
					if(st.hasMoreTokens())
					{
						mAds = getmAdsData(st);
					}

					TxtBanner textAd = new TxtBanner(cntr, cid, getClickUrl(cntr, cid), text, mAds);
					txtAdsCache.add(textAd);
				}

			}

		} 
		catch (IOException e)
		{
			Log.e("AdsClient Android SDK", "Unable to fetch ads from server.");
		}
	}

	/**
	 * Consumes exactly nine more tokens in a fixed order; clickAd reads them back by index 0 to 8,
	 * so the order here and there must match.
	 */
	private ArrayList<String> getmAdsData(StringTokenizer st)
	{
		ArrayList<String> mAds = new ArrayList<String>();

		mAds.add(URLDecoder.decode((st.nextToken().replace("mtype=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("mtitle=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("mmsg=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("mmtype=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("mmurl=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("murl=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("mcall=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("msmsto=", ""))));
		mAds.add(URLDecoder.decode((st.nextToken().replace("msmsmsg=", ""))));

		return mAds;
	}

	/**
	 * Builds the click link for one ad; createTs rounds the ts value down to the hour.
	 */
	private String getClickUrl(String cntr, String cid)
	{
		StringBuffer clickURL = new StringBuffer(clickUrl);
		clickURL.append("?partnerid=");
		clickURL.append(partnerid);
		clickURL.append("&cid=");
		clickURL.append(cid);
		clickURL.append("&cntr=");
		clickURL.append(cntr);
		clickURL.append("&duid=");
		clickURL.append(deviceid);
		clickURL.append("&browser=");
		clickURL.append(BROWSER_NAME);
		clickURL.append("&ts=");
		clickURL.append(createTs());

		return clickURL.toString();
	}


	public Banner getBanner()
	{

		requestNumber ++;

		// text ads take precedence; the cache is walked round-robin per request
		if(!txtAdsCache.isEmpty())
		{
			// This equals (requestNumber - 1) % size. With three ads, requests 1 to 4 give min
			// values 1, 2, 3, 3 and indexes 0, 1, 2, 0.
			int index = (requestNumber - 1) % Math.min(txtAdsCache.size(), requestNumber);
			banner = txtAdsCache.get(index);
		}
		else if(imgAdsCache.isEmpty())
		{
			return null;
		}
		else
		{

			int index = ((requestNumber - 1) % Math.min((imgAdsCache.size()), requestNumber));

			// Images load the first time their ad is picked. A failed download leaves the bitmap
			// null, so the download is tried again the next time that index comes up.
			if(imgAdsCache.get(index).getItem() == null)
			{
				getImage(index);
			}

			banner = imgAdsCache.get(index);

		}

		String cid = banner.getCid();

		// Counts build up here until saveExposures writes them.
		if(cidExposures.containsKey(cid))
		{
			cidExposures.put(cid, cidExposures.get(cid) + 1);
		}
		else
		{
			cidExposures.put(cid, 1);
		}

		return banner;
	}

	/**
	 * An ad with no extra data opens its link in a viewer. An ad with extra data first reports the
	 * click, ignoring any failure, then starts mAdsLandingPage with the nine values as extras.
	 */
	public void clickAd()
	{
		Intent viewIntent;

		if(banner.getmAds().isEmpty())
		{
			viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLink()));
		}
		else 
		{	
			StringBuffer registerClickUrl = new StringBuffer(mAdsClickUrl);
			registerClickUrl.append("?partnerid=");
			registerClickUrl.append(partnerid);
			registerClickUrl.append("&cid=");
			registerClickUrl.append(banner.getCid());
			registerClickUrl.append("&clientid=");
			registerClickUrl.append(clientid);

			try
			{
				InputStream in = httpCall(registerClickUrl.toString());
				in.close();
			} 
			catch (IOException e)
			{
				Log.e("AdsClient Android SDK", "mAds Clicks register failed.");
			}

			viewIntent = new Intent();

			Bundle mAdsData = new Bundle(); 


			mAdsData.putString("mtype", banner.getmAds().get(0));
			mAdsData.putString("mtitle", banner.getmAds().get(1));
			mAdsData.putString("mmsg", banner.getmAds().get(2));
			mAdsData.putString("mmtype", banner.getmAds().get(3));
			mAdsData.putString("mmurl", banner.getmAds().get(4));
			mAdsData.putString("murl", banner.getmAds().get(5));
			mAdsData.putString("mcall", banner.getmAds().get(6));
			mAdsData.putString("msmsto", banner.getmAds().get(7));
			mAdsData.putString("msmsmsg", banner.getmAds().get(8));


			viewIntent.setClassName(context, mAdsLandingPage.class.getName());


			viewIntent.putExtras(mAdsData);

		}

		context.startActivity(viewIntent);
	}

	private void getImage(int index)
	{
		ImgBanner imgAd= imgAdsCache.get(index);

		if(imgAd != null)
		{
			Bitmap img = imgAd.getItem();
			if(img == null)
			{
				try
				{
					// The imgsize set in the constructor chooses the image size on the server.
					InputStream in = httpCall(showPngUrl + "?cid=" + imgAd.getCid() +
							"&imgsize=" + imgsize);

					img = BitmapFactory.decodeStream(in);
					in.close();
				}
				catch (IOException e)
				{
					Log.e("AdsClient Android SDK", "Unable to fetch image for ad from server.");
				}
				imgAdsCache.get(index).setAd(img);
			}
		}
	}

	/**
	 * Also stops both timers, so it acts as the shutdown call. Counts stored earlier are added to
	 * the in-memory ones, written as cid:count pairs joined by commas, prefixed with * and
	 * encrypted with deviceid.
	 */
	public void saveExposures()
	{
		// Must come before getExposuresFromFile, which reads the sharedPrefs field that this line
		// points at the exposures file.
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyExposures, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		String cidnum = "";

		HashMap<String, Integer> exposuresFromFile = getExposuresFromFile();

		if(exposuresFromFile != null)
		{
			for(String key : exposuresFromFile.keySet())
			{
				Integer count = cidExposures.get(key);
				cidExposures.put(key, exposuresFromFile.get(key) + (count == null ? 0 : count));
			}
		}

		Set<String> keySet = cidExposures.keySet();
		if(!keySet.isEmpty())
		{
			for(String key : keySet)
			{
				Integer value = cidExposures.get(key);

				cidnum += (key + ":" + value + ",");
			}
		}
		// An empty map gives an empty string and skips the write; a single pair such as 7:1, is
		// already four characters long.
		if(cidnum.length()>3)
		{
			cidnum = cidnum.substring(0, cidnum.length()-1);
			try
			{
				String save = DataHelper.encrypt("*" + cidnum, deviceid);
				prefsEditor.putString("exposures", save);
				prefsEditor.commit();
				// Cleared only after the write, so the counts survive if encryption fails.
				cidExposures.clear();
			} 
			catch (Exception e)
			{
				Log.e("AdsClient Android SDK", "Unable to save exposures.");
			}

		}

		timerRefreshHandler.removeCallbacks(RefreshTask);
		timerExposureHandler.removeCallbacks(ExposureTask);
	}

	/**
	 * Decrypts the stored string, drops every *, and splits 12:3,15:1 into {12=3, 15=1}; entries
	 * not of the form a:b are skipped. Any exception, such as a decrypt failure, returns null, and
	 * saveExposures then writes only its in-memory counts.
	 */
	private HashMap<String, Integer> getExposuresFromFile()
	{
		HashMap<String, Integer> exposuresFromFile = new HashMap<String, Integer>();

		String cidnum = sharedPrefs.getString("exposures", null);
		try
		{
			if(cidnum != null)
			{
				cidnum = DataHelper.decrypt(cidnum, deviceid).replace("*", "");


				StringTokenizer cidnumTokenizer = new StringTokenizer(cidnum, ",", false);

				while(cidnumTokenizer.hasMoreTokens())
				{
					StringTokenizer st = new StringTokenizer(cidnumTokenizer.nextToken(), ":", false);
					// Runs at most once per entry, because two nextToken calls leave no tokens.
					while(st.countTokens() == 2)
					{
						exposuresFromFile.put(st.nextToken(), Integer.parseInt(st.nextToken()));
					}
				}
			}
		} 
		catch (Exception e)
		{
			exposuresFromFile = null;
		}

		return exposuresFromFile;
	}

	/**
	 * Sends the decrypted stored string as cidnum, keeping its leading * because it is not
	 * stripped here. After a successful request the stored counts are cleared; on failure commit
	 * writes nothing new, so the counts are kept for the next run.
	 */
	private void sendExposures()
	{
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyExposures, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

		String cidnum = sharedPrefs.getString("exposures", null);
		if(cidnum != null)
		{
			try
			{
				cidnum = DataHelper.decrypt(cidnum, deviceid);

				try
				{
					httpCall(addExposuresUrl +
							"?partnerid=" + partnerid +
							"&clientid=" + clientid +
							"&cidnum=" + cidnum +
							"&ts=" + createTs()).close();
					prefsEditor.clear();
				} 
				catch (IOException e)
				{
					Log.e("AdsClient Android SDK", "Unable to send exposures to server.");
				}

			} 
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			prefsEditor.commit();
		}
	}

	/**
	 * Minutes and seconds are fixed at 00. For example, 14:37 gives 14:00:00, which URLEncoder
	 * turns into 14%3A00%3A00, with the space before it becoming +.
	 */
	private String createTs()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
		String timeStamp = dateFormat.format(new Date());
		timeStamp = URLEncoder.encode(timeStamp);
		return timeStamp;
	}

	/**
	 * Uses a 1 s connect timeout and a 3 s read timeout. Any status other than 200 becomes an
	 * IOException, so callers handle it the same way as network errors. The caller must close the
	 * returned stream.
	 */
	private InputStream httpCall(String url) throws IOException
	{
		log("httpCall to url : " + url);

		HttpGet request = new HttpGet(url);

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 1000);
		HttpConnectionParams.setSoTimeout(params, 3000);

		HttpClient client = new DefaultHttpClient(params);
		request.setHeader("User-Agent", "Android/" + Build.MODEL + " Android_SDK");

		InputStream content = null;

		HttpResponse response = client.execute(request);
		if(response.getStatusLine().getStatusCode() == HTTP_STATUS_OK)
		{
			content = response.getEntity().getContent();
		}
		else
		{
			throw new IOException("Server answered " + response.getStatusLine());
		}

		return content;
	}

	/**
	 * Reads UTF-8 until the end of the stream and leaves closing the stream to the caller.
	 */
	private String getTextFromInputStream(InputStream in) throws IOException
	{
		StringBuffer stringBuffer = new StringBuffer();
		InputStreamReader r = new InputStreamReader(in, "UTF-8");
		int ch;
		while((ch = r.read()) >= 0)
		{
			stringBuffer.append((char) ch);
		}

		return stringBuffer.toString();
	}

	private void log(String message)
	{
		if(debug)
			Log.i("AdsClient Android SDK", message);
	}
}
