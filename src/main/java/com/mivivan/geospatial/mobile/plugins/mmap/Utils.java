/*
 * Static helpers that read a stream or a URL into a string and choose a cache directory path.
 * loadFromNetwork reads the whole response through convertStreamToString, and the map view passes
 * getCachePath's result to the native side as its cache path.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;

public class Utils {

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab". A failed read throws
	 * UncheckedIOException; the stream is closed even then.
	 */
	public static String convertStreamToString(InputStream is) {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		
		try {
			
			while ((line = reader.readLine()) != null) {
				
				sb.append(line);
			}
		} catch (IOException e) {
			
			throw new UncheckedIOException(e);
		} finally {
			
			try {
				is.close();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Any failure, including a malformed URL or a failed read, is printed and returns the empty
	 * string, so callers cannot tell it apart from an empty body.
	 */
	public static String loadFromNetwork(String configUrl) {
		
		String configAsJson = "";
		
		try {
	          URL url = new URL(configUrl);
	          URLConnection ucon = url.openConnection();
	          InputStream is = ucon.getInputStream();          
	          configAsJson = convertStreamToString(is);
	 	}
	    catch (Exception e) {
	           e.printStackTrace(); 
	     }
		
		return configAsJson;
	}	
	
    public static String getCachePath(Context context)
    {
  		File path = null;

  		// Uses the external storage root when it is mounted, otherwise the app's cache directory.
  		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
  			path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
  		} else {
  			path = context.getCacheDir();
  		}
  		
  		// Only the base directory is created; the "/myvr/" subdirectory added to the returned path
  		// is not created here.
  		path.mkdirs();
  		
		return path.getAbsolutePath() + "/myvr/";
    }
}
