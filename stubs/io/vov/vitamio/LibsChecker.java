package io.vov.vitamio;

import android.app.Activity;

/**
 * Stand-in for Vitamio's native-library check (Vitamio is a native video renderer that no
 * registry here serves). The stand-in player needs no native libraries, so they are always ready.
 */
public class LibsChecker {
	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
