/*
 * Caches the display's pixel width, height and density in static fields, which read 0 until init
 * has run.
 */
package cn.priladex.live.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtil {
	public static int screenWidth;
	public static int screenHeight;
	public static float density;

	/**
	 * Reads the screen size and density of the activity's display.
	 */
	public static void init(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// density is the pixels-per-dp factor, so 48 dp is 48 * density pixels.
		density = dm.density;
	}
}
