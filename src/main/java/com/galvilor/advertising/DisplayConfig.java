/*
 * Provides static display helpers and a shared key-value configuration. initDensity reads the
 * default display's metrics once, choosing a font size and storing the density that pxToDp divides
 * by, so pxToDp needs initDensity to have run first. getProperty loads the configuration lazily on
 * first use, and loadProperties can be called to reload it with an extra resource layered over the
 * bundled defaults. The screen-size and orientation methods query the given WindowManager on every
 * call and keep no state.
 */
package com.galvilor.advertising;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DisplayConfig {
	
	/**
	 * Holds -1 until initDensity has run, and initDensity uses that value as its run-once guard.
	 */
	private static int fontSize = -1;

	/**
	 * Stays 0 until initDensity sets it.
	 */
	private static int densityDpi;
	private static String propertiesPath = "/psm.properties";
	private static Properties properties = null;

	public static int getFontSize () {
		return fontSize;
	}
	
	/**
	 * Scales by densityDpi/160, so at 240 dpi a px of 300 gives 300 / 1.5 = 200, with the fraction
	 * truncated toward zero.
	 */
	public static int pxToDp(int px) {
		return (int)(px / (densityDpi / 160f));
	}
	
	//------------------------------------------------------------------
	// Properties
	//------------------------------------------------------------------

	public static String getProperty(String key) {
		// The first lookup loads the bundled defaults through loadProperties.
		if (properties == null)
			loadProperties("");
		
		String value = properties.getProperty(key);
		// A missing key yields an empty string rather than null.
		return (value == null) ? "" :  value;
	}
	
	public static void initDensity (WindowManager wm) {
		// Later calls do nothing, so the density is fixed by the first WindowManager given.
		if (fontSize == -1) {
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			switch (metrics.densityDpi) {
				case 120:
					fontSize = 19; 
					break;
				case 160:
					fontSize = 25; 
					break;
				case 240:
					fontSize = 38; 
					break;
				// Any density other than 120, 160 or 240 gets the 160-dpi font size.
				default:
					fontSize = 25;
			}

			densityDpi = metrics.densityDpi;
		}
	}
	
	public static int getScreenWidth(WindowManager wm) {
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	
	public static void loadProperties(String fileName) {
		// Each call discards earlier values, so the result holds only what this call loads.
		properties = new Properties();
		try {
			// Default values from the bundled resource
			InputStream is = DisplayConfig.class.getResourceAsStream(propertiesPath);
			if (is == null)
				System.out.println("Default properties file: " + propertiesPath + " not found.");
			else {
				properties.load(is);
				is.close();
				// Values from the given class path resource
				is = DisplayConfig.class.getResourceAsStream(fileName);
				if (is == null)
					System.out.println("Please add " + fileName + " to the class path");
				else {
					properties.load(is);
					is.close();
					System.out.println("The properties are now loaded from default and: " + fileName);
					System.out.println("properties: " + properties);
				}
			}
		} catch (IOException e) {
			System.err.println("Failed to open property file: fileName");
			e.printStackTrace();
		}
	}
	
	public static int getScreenHeight(WindowManager wm) {
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	/**
	 * Rotation alone is ambiguous, so the rotation is combined with the current width and height
	 * to infer the natural orientation before mapping it.
	 */
	public static int getOrientation(WindowManager wm) {
		int result = 0;
		int rotation = wm.getDefaultDisplay().getRotation();

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

	    int width = dm.widthPixels;
		int height = dm.heightPixels;
	 
	    // if the device's natural orientation is portrait:
	    if ((rotation == Surface.ROTATION_0
	            || rotation == Surface.ROTATION_180) && height > width ||
	        (rotation == Surface.ROTATION_90
	                || rotation == Surface.ROTATION_270) && width > height) {
	        switch(rotation) {
	            case Surface.ROTATION_0:
	                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;                
	            case Surface.ROTATION_90:
	                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;                
	            case Surface.ROTATION_180:
	                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;                                    
	                break; 
	            case Surface.ROTATION_270:
	                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                break; 
	            default:
	                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;
	        }
	    } 
	    // if the device's natural orientation is landscape or if the device
	    // is square:
	    else {
	        // This branch has no default case, so an unlisted rotation leaves result at 0.
	        switch(rotation) {
	            case Surface.ROTATION_0:
	                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;                
	            case Surface.ROTATION_90:
	                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;                
	            case Surface.ROTATION_180:
	                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; 
	                break; 
	            case Surface.ROTATION_270:
	                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; 
	                break; 
	        }
	    }
	    
	    // Logging only; the returned value is unaffected.
	    switch (result) {
	    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	    	Log.d("ORIENTATION", "Portrait");
	    	break;
	    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
	    	Log.d("ORIENTATION", "Reverse Portrait");
	    	break;    	
	    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	    	Log.d("ORIENTATION", "Landscape");
	    	break;    	
	    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
	    	Log.d("ORIENTATION", "Reverse Landscape");
	    	break;
	    }
		
		return result;
	}
	
	
}
