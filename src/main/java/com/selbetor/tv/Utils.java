package com.selbetor.tv;

import android.content.Context;
import android.content.res.Resources;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Small helpers shared by the screens and adapters.
 */
public class Utils {
	/**
	 * Converts density-independent pixels to pixels of this device, rounded: 60 dp at density 1.5
	 * gives 90.
	 */
	public static int dpToPx(int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel instead of cutting off the
		// fraction.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The folder the image loader keeps its disc cache in.
	 */
	public static File getCacheDirectory(Context context) {
		return StorageUtils.getCacheDirectory(context);
	}
}
