package com.dorsaza.mivoro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.widgets.ActionTextSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Utility class containing all methods used for many purposes but not belonging to any specific logical part, with static params
 */
public class Utils {

	private final static boolean _DEBUG=false;
	/**
	 * Each code appears in upper and lower case because the lookup in hasPlayMusicStore is
	 * case-sensitive; mixed case such as "Us" is not found.
	 */
	private final static String[] COUNTRY_CODES = {
			"AU", "au",
			"AT", "at",
			"BE", "be",
			"CZ", "cz",
			"FI", "fi",
			"FR", "fr",
			"DE", "de",
			"HU", "hu",
			"IE", "ie",
			"IT", "it",
			"LI", "li",
			"LU", "lu",
			"MX", "mx",
			"NL", "nl",
			"NZ", "nz",
			"PT", "pt",
			"RU", "ru",
			"ES", "es",
			"CH", "ch",
			"GB", "gb",
			"US", "us"};

	/**
	 * Check if the current SDK is Honeycomb or later
	 * @return
	 */
	public static boolean hasHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Check if the current SDK is Ice Cream Sandwich or later
	 * @return
	 */
	public static boolean hasICS() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * Check if the current SDK is Honeycomb MR1 or later
	 * @return
	 */
	public static boolean hasHoneycombMR1() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Check if the current SDK is Gingerbread MR1 or later
	 * @return
	 */
	public static boolean hasGingerBreadMR1() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}
	
	public static boolean hasKitkat() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasPlayMusicStore(String simCountryISO) {
		// Exact match against COUNTRY_CODES. Null returns false because the list holds no null.
		return Arrays.asList(COUNTRY_CODES).contains(simCountryISO);
	}

	/**
	 * Get the XML resource string for the specified font type and set the style to it. The new SpannableString should be used as a text in XML (or programmatically), in order the text to have the desired effect
	 * @param context
	 * @param text
	 * @param fontName
	 * @return
	 */
	public static SpannableString setFont(Context context, int text, String fontName) {
		// the string to be set
		SpannableString string = new SpannableString(context.getString(text));

		// the custom action span
		ActionTextSpan typefaceSpan = new ActionTextSpan(context, fontName);

		// set the span
		string.setSpan(typefaceSpan, 0, string.length(), Spanned.SPAN_COMPOSING);

		return string;
	}

	/**
	 * Get the  string for the specified font type and set the style to it. The new SpannableString should be used as a text in XML (or programmatically), in order the text to have the desired effect
	 * @param context
	 * @param text
	 * @param fontName
	 * @return
	 */
	public static SpannableString setFont(Context context, String text, String fontName) {
		// Null becomes an empty string so SpannableString is never built from null. The span then
		// covers 0 to 0.
		String safeText = text==null || text.length()==0? "":text;
		// the string to be set
		SpannableString string = new SpannableString(safeText);

		// the custom action span
		ActionTextSpan typefaceSpan = new ActionTextSpan(context, fontName);

		// set the span
		string.setSpan(typefaceSpan, 0, string.length(), Spanned.SPAN_COMPOSING);

		return string;
	}

	/**
	 * Get the XML resource string for the specified font type and set the style to it. The new SpannableString should be used as a text in XML (or programmatically), in order the text to have the desired effect
	 * @param context
	 * @param text
	 * @param fontName
	 * @return
	 */
	public static SpannableString setFontUnderLine(Context context, int text, String fontName) {
		// the string to be set
		SpannableString string = new SpannableString(context.getString(text));

		// the custom action span
		ActionTextSpan typefaceSpan = new ActionTextSpan(context, fontName);

		// set the span
		string.setSpan(typefaceSpan, 0, string.length(), Spanned.SPAN_COMPOSING);
		
		// The underline goes on after the font span, over the same full range, with no flags.
		string.setSpan(new UnderlineSpan(), 0, string.length(), 0);

		return string;
	}
	
	/**
	 * Get the  string for the specified font type and set the style to it. The new SpannableString should be used as a text in XML (or programmatically), in order the text to have the desired effect
	 * @param context
	 * @param text
	 * @param fontName
	 * @return
	 */
	public static SpannableString setFontUnderLine(Context context, String text, String fontName) {
		
		String safeText = text==null || text.length()==0? "": text;
		
		// the string to be set
		SpannableString string = new SpannableString(safeText);

		// the custom action span
		ActionTextSpan typefaceSpan = new ActionTextSpan(context, fontName);

		// set the span
		string.setSpan(typefaceSpan, 0, string.length(), Spanned.SPAN_COMPOSING);
		
		string.setSpan(new UnderlineSpan(), 0, string.length(), 0);

		return string;
	}
	
	/**
	 * Get the XML resource string for the specified font type and set the style to it. The new SpannableString should be used as a text in XML (or programmatically), in order the text to have the desired effect
	 * @param context
	 * @param text
	 * @param fontName
	 * @return
	 */
	public static SpannableString setFontUnderLineBold(Context context, int text, String fontName) {
		// the string to be set
		SpannableString string = new SpannableString(context.getString(text));

		// the custom action span
		ActionTextSpan typefaceSpan = new ActionTextSpan(context, fontName);

		// set the span
		string.setSpan(typefaceSpan, 0, string.length(), Spanned.SPAN_COMPOSING);
		
		// set underline
		string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
		
		// set Bold
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        // Bold covers the whole text on top of the font and underline spans; all three run from 0
        // to length.
        string.setSpan(styleSpan, 0, string.length(), 0);

		return string;
	}
	
	/**
	 * Get the  string for the specified font type and set the style to it. The new SpannableString should be used as a text in XML (or programmatically), in order the text to have the desired effect
	 * @param context
	 * @param text
	 * @param fontName
	 * @return
	 */
	public static SpannableString setFontUnderLineBold(Context context, String text, String fontName) {
		
		String safeText = text==null || text.length()==0 ? "" : text;
		
		// the string to be set
		SpannableString string = new SpannableString(safeText);

		// the custom action span
		ActionTextSpan typefaceSpan = new ActionTextSpan(context, fontName);

		// set the span
		string.setSpan(typefaceSpan, 0, string.length(), Spanned.SPAN_COMPOSING);
		
		// set underline
		string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
		
		// set Bold
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        string.setSpan(styleSpan, 0, string.length(), 0);

		return string;
	}

	/**
	 * Convert pixel units to dp units according to density of current screen
	 * @param px
	 * @param displayMetrics
	 * @return
	 */
	public static int pxToDp(int px, DisplayMetrics displayMetrics) {
		// Adding 0.5 before the int cast rounds positive values to nearest. For example, 100 px at
		// density 1.5 gives 66.7 + 0.5, so 67 dp.
		return (int) (px / displayMetrics.density + 0.5);
	}

	/**
	 * Convert dp units to pixel units according to density of current screen
	 * @param dp
	 * @param displayMetrics
	 * @return
	 */
	public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
		// Same rounding: 11 dp at density 1.5 gives 16.5 + 0.5, so 17 px.
		return (int) (dp * displayMetrics.density + 0.5);
	}
	
	public static void  deleteMP4s(File cacheDir) {
		// Does nothing for null or non-directory input.
		if (cacheDir!=null && cacheDir.isDirectory()) {
			String[] children = cacheDir.list();
			for (int i = 0; i < children.length; i++) {
				// Matches any name ending in mp4, with or without a dot. Only direct children are
				// deleted; subdirectories are not searched.
				if(children[i].endsWith("mp4")) {
					File f = new File(cacheDir.getAbsolutePath()+"/"+children[i]);
					f.delete();
				}

			}
		}
	}

	public static void toHex() {
	}
	
	/**
	 * Streams url into dest_file_path in 4 KB chunks. The file is removed on any exception, or
	 * when fewer bytes arrive than the reported length.
	 */
	public static void downloadFile(String url, String dest_file_path) {
		HttpURLConnection c = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		File dest_file = new File(dest_file_path);
				
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.connect();
            is = c.getInputStream();
            fos = new FileOutputStream(dest_file);
            int len1 = 0;
            // getContentLength returns -1 when the length is unknown, so the size check below then
            // never deletes.
            int fileSize = c.getContentLength();
            byte[] buffer = new byte[4096];
            int tot = 0;           
            while ((len1 = is.read(buffer)) != -1) {
                tot += len1;                
                fos.write(buffer, 0, len1);
            }
            // incomplete download
            if(fileSize - tot > 0)
            	dest_file.delete();
       } catch (Exception ex) {
            dest_file.delete();
            ex.printStackTrace();
            
       } finally {
           // Errors while closing are ignored, and disconnect runs regardless.
           try {
               if (fos != null) {
                   fos.flush();
                   fos.close();
               }
               if (is != null) {
                   is.close();
               }
           } catch (Exception ignored) {
           }
           if (c != null) {
               c.disconnect();
           }
        }
    }
	
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Also true while the network is still connecting, not only once connected.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}

	/**
	 * The argument is in seconds. Months count as 28 days and
	 * years as 356 days. For example, 7200 gives 2 with the plural hours string, and 3600 gives 1
	 * with the singular one.
	 */
	public static String getTimeDifference(long secondsDiff, Context ctx) {
		String timeAsString;
		//minutes = 60
		//hour = 60*60
		//days = 24*60*60 
		//weeks = 7*24*60*60 
		//month = 4*7*24*60*60 
		//year = 356*24*60*60
		if (secondsDiff<60) {
			timeAsString = ctx.getString(R.string.timeNow);
		} else	if(secondsDiff<60*60) {

			if(secondsDiff / 60 ==1 )
				timeAsString = ctx.getString(R.string.timeLongMin, secondsDiff / 60);	
			else
				timeAsString = ctx.getString(R.string.timeLongMins, secondsDiff / 60);	
		} else if(secondsDiff<24*60*60) {
			if(secondsDiff / (60 * 60) ==1 )
				timeAsString = ctx.getString(R.string.timeLongHr, secondsDiff / (60 * 60));
			else
				timeAsString = ctx.getString(R.string.timeLongHrs, secondsDiff / (60 * 60));
		} else if (secondsDiff<7*24*60*60) {
			if(secondsDiff / (24 * 60 * 60) ==1 )
				timeAsString = ctx.getString(R.string.timeLongDay, secondsDiff / (24 * 60 * 60));
			else
				timeAsString = ctx.getString(R.string.timeLongDays, secondsDiff / (24 * 60 * 60));
		} else if (secondsDiff<4*7*24*60*60){
			if(secondsDiff / (7 * 24 * 60 * 60) ==1)
				timeAsString = ctx.getString(R.string.timeLongWeek, secondsDiff / (7 * 24 * 60 * 60));
			else
				timeAsString = ctx.getString(R.string.timeLongWeeks, secondsDiff / (7 * 24 * 60 * 60));	
		} else if (secondsDiff<356*24*60*60) {
			if(secondsDiff / (4 * 7 * 24 * 60 * 60) ==1)
				timeAsString = ctx.getString(R.string.timeLongMonth, secondsDiff / (4 * 7 * 24 * 60 * 60));
			else
				timeAsString = ctx.getString(R.string.timeLongMonths, secondsDiff / (4 * 7 * 24 * 60 * 60));	
		} else {
			if(secondsDiff / (356 * 24 * 60 * 60)==1)
				timeAsString = ctx.getString(R.string.timeLongYear, secondsDiff / (356 * 24 * 60 * 60));
			else
				timeAsString = ctx.getString(R.string.timeLongYears, secondsDiff / (356 * 24 * 60 * 60));
		}
		return timeAsString;
	}

	// Return time difference calculated from time BetweenDatesInMilliseconds passed as parameter with time now as a short string
	public  static  String  getTimeDifferenceShort(long timeBetweenDatesInMilliseconds, Context ctx) {
		String timeAsString = ctx.getString(R.string.timeNow2);
		// This version divides by 1000 first: 90500 ms becomes 90 s and is formatted with
		// timeShortMin and 1. Negative input keeps the timeNow2 string.
		long timeBetweenDatesInSeconds = timeBetweenDatesInMilliseconds/1000;
		if (timeBetweenDatesInSeconds>=0) {
			if (timeBetweenDatesInSeconds<60)
				timeAsString = ctx.getString(R.string.timeShortSec, timeBetweenDatesInSeconds);
			else
				if (timeBetweenDatesInSeconds<60*60)
					timeAsString = ctx.getString(R.string.timeShortMin, timeBetweenDatesInSeconds/60);
				else
					if (timeBetweenDatesInSeconds<24*60*60)
						timeAsString = ctx.getString(R.string.timeShortHr, timeBetweenDatesInSeconds/(60*60));
					else
						if (timeBetweenDatesInSeconds<7*24*60*60)
							timeAsString = ctx.getString(R.string.timeShortDay, timeBetweenDatesInSeconds/(24*60*60));
				        else
				    		if (timeBetweenDatesInSeconds<4*7*24*60*60)
				    			timeAsString = ctx.getString(R.string.timeShortWeek, timeBetweenDatesInSeconds/(7*24*60*60));
				    		else
				    			if (timeBetweenDatesInSeconds<356*24*60*60)
				    				timeAsString = ctx.getString(R.string.timeShortMonth, timeBetweenDatesInSeconds/(4*7*24*60*60));
				    			else
				    				timeAsString = ctx.getString(R.string.timeShortYear, timeBetweenDatesInSeconds/(356*24*60*60));

		}
		return timeAsString;

	}

	public static void debug(String tag, String message) {
	}
	
	/**
	 * Writes into a Mivoro folder on external storage, replacing any existing file. The File is
	 * returned even if writing failed, so callers should check that it exists.
	 */
	public static File saveBitmap(Bitmap bitmapProfile, String fileName) {
		String path = Environment.getExternalStorageDirectory() +"/Mivoro/";
		File file = new File(path, fileName);
		if(file.exists()) {
			 file.delete();
			 file = new File(path, fileName);
		}
		try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored.
            bitmapProfile.compress(Bitmap.CompressFormat.PNG,0 , bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                fos.close();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Hashes the platform-default encoding of s. Returns an empty string only if MD5 is
	 * unavailable.
	 */
	public static String md5(String s) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	public static String getDensityName(Context context)
	{
	  float density = context.getResources().getDisplayMetrics().density;
	  // Thresholds are checked from highest down, so the first match wins. For example, density
	  // 2.625 returns xhdpi, and anything below 1.0 returns ldpi.
	  if (density >= 4.0)
	  {
	    return "xxxhdpi";
	  }
	  if (density >= 3.0)
	  {
		  return "xxhdpi";
		  }
	  if (density >= 2.0)
	  {
	    return "xhdpi";
	  }
	  if (density >= 1.5)
	  {
	    return "hdpi";
	  }
	  if (density >= 1.0)
	  {
	    return "mdpi";
	  }
	  return "ldpi";
	}
	
	public static float getDensityValue(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
}
