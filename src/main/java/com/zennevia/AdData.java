/*
 * Fetches one ad from a remote HTTP endpoint and turns the plain-text reply into an ad record.
 * requestAd chooses an endpoint and query string based on which zone ids are positive. It sends a
 * GET with a browser-style User-Agent, reads the whole body as newline-terminated lines and hands
 * it to the private constructor. The constructor scans pipe-separated lines for the first one
 * whose image downloads and decodes into a bitmap, falling back to the first line with non-empty
 * copy when imageURL ends up null or empty. The locale code and User-Agent are built once and
 * cached in static fields. Every network call here blocks, so callers run it on a worker thread.
 */
package com.zennevia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Data and methods related to a particular ad.
 *
 */
class AdData {
    
    /**
     * Milliseconds, applied as both connect and read timeout to the ad request and to each image
     * download.
     */
    private static final int timeout = 5000;
    private static final String LIBRARY_VERSION = "1.2";
    private static final String BANNER_REQUEST_URL = "http://ads.zennevia.com/ads/android.php";
    private static final String TEXT_REQUEST_URL = "http://ads.zennevia.com/ads/android_text.php";
    private static final String BOTH_REQUEST_URL = "http://ads.zennevia.com/ads/multi_fetch.php";
    public static final int MIN_SCREEN_WIDTH_FOR_IMAGE_ADS = 300;
    
    private Bitmap bitmap;
    private String imageURL;
    private String adId;
    private String copy;
    private String clickURL;
    /**
     * Static cache filled on first use by getLanguageCountryString, so the locale is read once per
     * process.
     */
    private static String languageCountryCode;
    private static String userAgent;
    private Context context;
    
    /**
     * A null or empty reply returns with every field null, and requestAd then treats the result as
     * "no ad" because adId is null.
     */
    private AdData(Context context, String replyLines) {
    	
    	if (replyLines == null || "".equals(replyLines)) {
    		return;
    	}
    	
    	this.context = context;
    	// Each line is one candidate ad in the form id|imageURL|clickURL|copy.
    	String[] lines = replyLines.split("\\n");
    	
	    // Look for the first line whose image can be downloaded
	    for (String line : lines) {

	        String[] props = line.split("\\|");
	        // Only clickURL and copy are reset per line; adId and imageURL are not, so a line with
	        // fewer than two fields keeps the previous line's values.
	        clickURL = null;
	        copy = null;
	
	        // Fields are assigned in order until the array runs out. For example, "7|a.png" sets
	        // adId and imageURL, then throws on props[2], leaving clickURL and copy null.
	        try {
	        	adId = props[0];
	            imageURL = props[1];
	            clickURL = props[2];
	            // The replacement-character entity is turned into the pound-sign entity before
	            // HTML unescaping, so the copy shows a pound sign where the reply had that entity.
	            copy = StringEscapeUtils.unescapeHtml(props[3].replace("&#65533;", "&#163;"));
	        } catch (ArrayIndexOutOfBoundsException e) {
	        	// ignore
	        }

	        // Only lines with an image URL trigger a download, each with a fresh client using the
	        // same timeout.
	        if (imageURL != null && !"".equals(imageURL)) {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                    
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout);
                HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);
                HttpGet httpget = new HttpGet(imageURL);

    	        // HttpResponse is the entire reply from the server, including
    	        // status code, headers etc.
                try {
                    HttpResponse httpresponse = httpclient.execute(httpget);
    		    	
                    // decodeStream yields null for data it cannot decode, which lets the loop move
                    // on to the next line.
                    bitmap = BitmapFactory.decodeStream(httpresponse.getEntity().getContent());
                    
                } catch (IOException e) {
                    // ignore
                }
                // The connection manager is shut down after every attempt, successful or not, so
                // no connections are held between lines.
                httpclient.getConnectionManager().shutdown();
                
                // The first successful decode wins and stops the scan, leaving the fields from
                // that line in place.
                if (bitmap != null) {
                	break;
                }
            }
	        
	    }
	        
	        // No image ad: fall back to the first line with text copy
	        if (imageURL == null || "".equals(imageURL)) {
		    	
		    	// Text fallback: adId and clickURL are overwritten on each line, and the scan
		    	// stops at the first line whose unescaped copy is non-empty.
		    	for (String line : lines) {
	
			        String[] props = line.split("\\|");
			        copy = null;
			
			        try {
			        	adId = props[0];
			            clickURL = props[2];
			            copy = StringEscapeUtils.unescapeHtml(props[3].replace("&#65533;", "&#163;"));
			        } catch (ArrayIndexOutOfBoundsException e) {
			        	// ignore
			        }
	    		
			        if (copy != null && !"".equals(copy)){
			        	break;
			        }
		    	}
		     }
        
    }
    
    
    /**
     * Builds "language-country" from the default locale, e.g. "en-US", or an empty string when
     * there is no default locale; the result is cached.
     */
    private static String getLanguageCountryString() {
    	if (languageCountryCode == null) {
    		Locale locale = Locale.getDefault();
    		if (locale != null) {
    			languageCountryCode = locale.getLanguage() + "-" + locale.getCountry();
    		} else {
    			languageCountryCode = "";
    		}
    	}
    	return languageCountryCode;
    }
    
    
    /**
     * Built once, e.g. release "2.2", locale "en-US" and model "X" give "Mozilla/5.0 (Linux; U;
     * Android 2.2; en-US; X)". An empty release string is replaced by "1.0".
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            String androidVersion = Build.VERSION.RELEASE;
            if (androidVersion.length() == 0)
                androidVersion = "1.0";
            userAgent = "Mozilla/5.0 (Linux; U; Android " + androidVersion + "; " + getLanguageCountryString() + "; " + Build.MODEL + ")";
        }
    	return userAgent;
    }
    
    
    /**
     * Retrieves an ad id, image url, and click url from the Zennevia ad server.
     * This call blocks while the request is made.  If the ad can successfully
     * be retrieved, an AdData describing it is returned.  Otherwise, null is returned.
     * 
     * @param context
     * @param textZoneId
     * @param bannerZoneId
     * @return
     */
    public static AdData requestAd(Context context, int textZoneId, int bannerZoneId) {
    	// Checks the INTERNET permission before any network work, so a missing manifest entry
    	// fails loudly here instead of inside I/O.
    	if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
    		throw new IllegalStateException("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
    	}
    	
    	StringBuilder reply = new StringBuilder();
    	
    	String query = "";
    	String request_url = "";
    	
    	// Zone ids default to -1 in AdView, so both negative means nothing was configured.
    	if(bannerZoneId < 0 && textZoneId < 0){
    		throw new IllegalStateException("Zone IDs not set.  You need to set a text zone id, banner zone id, or both in your layout xml, with the attribute zennevia:textzoneid=\"xxxx\" or zennevia:bannerzoneid=\"xxxx\" (remember to define the namespace too.  See the documentation for details.)");
    	}
    	// With both zones positive, the combined endpoint is used. For example, tz 5 and bz 9 give
    	// "?tz=5&bz=9&nb=1&nt=1&l=android&v=1.2".
    	if(bannerZoneId > 0 && textZoneId > 0){

    		query += "?tz=" + textZoneId;
    		query += "&bz=" + bannerZoneId;
    		query += "&nb=1";
    		query += "&nt=1";
    		query += "&l=android";
    		query += "&v=" + AdData.LIBRARY_VERSION;

    		request_url = BOTH_REQUEST_URL; 

    	}else if(bannerZoneId > 0 ){

    		// A single zone uses the plain z parameter on the banner or text endpoint.
    		query = "?z=" + bannerZoneId;
    		query += "&l=android";
    		query += "&v=" + AdData.LIBRARY_VERSION;
    		
    		request_url = BANNER_REQUEST_URL;
    		
    	}else if(textZoneId > 0 ){
    		
    		query = "?z=" + textZoneId;
    		query += "&l=android";
    		query += "&v=" + AdData.LIBRARY_VERSION;
    		
    		request_url = TEXT_REQUEST_URL;
    	}else{
    		// Reached when neither id is positive but they are not both negative, e.g. one is 0
    		// and the other -1.
    		Log.e("Zennevia", "Logic error in requestAd.  Please report this to Zennevia along with what you were up to that made this happen.");
    		
    		return null;
    	}
    	
    	String urlStr = request_url + query;
    	
    	URL url;
        try {
        	
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
        	Log.e("Zennevia", "Malformed URL exception on " + urlStr);
        	return null;
        }
        
        HttpURLConnection connection;
        BufferedReader in;
        InputStreamReader isr;
        InputStream is;
        try {
        	connection = (HttpURLConnection) url.openConnection();
        	
        } catch (IOException e) {
        	Log.e("Zennevia", "IOException opening connection to " + url + " (probably don't have an active/stable internet connection)");
        	
        	return null;
        }
        // We must pretend to be from an Android device
        
        connection.addRequestProperty("User-Agent", AdData.getUserAgent());
        // The same 5000 ms limit applies to connecting and to each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        
        try {
        	is = connection.getInputStream();
        	isr = new InputStreamReader(is);
        	in = new BufferedReader(isr);
        	
	        String line;
	        
	        // readLine strips line terminators, so each line is re-terminated with \n for the
	        // constructor's split.
	        while ((line = in.readLine()) != null) {
	            reply.append(line + "\n");
	        }
	
	        is.close();
	    } catch (IOException e) {
	    	// Any read failure discards the partial reply, drops the connection and returns null.
	    	connection.disconnect();
	    	Log.e("Zennevia", "IOException opening/writing/closing the input (reply from server) stream (probably don't have an active/stable internet connection)", e);
	    	return null;
	    }
        
        AdData addata = null;
                
        if (reply != null && reply.toString() != null) 
        {
        	addata = new AdData(context, reply.toString());
            
        }
        
        // a response without an ad id, or with ad id zero, means no ad
        if (addata == null || addata.getAdId() == null || addata.getAdId().equals("0")) {
			addata = null;
		}
		
 		return addata;
 		
    }
    
    
    public String getImageURL() {
    	return imageURL;
    }
    
   
    public Bitmap getBitmap() {
    	return bitmap;
    }

    public String getClickURL() {
        return clickURL;
    }
    
    public String getAdId() {
        return adId;
    }
    
 	public Context getContext() {
 		return context;
 	}

	/**
	 * Copy is already HTML-unescaped, ready to draw as plain text.
	 */
	public String getCopy() {
		return copy;
	}
}
