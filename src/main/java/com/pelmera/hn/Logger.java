/*
 * Writes a debug message to the Android log under the tag "hn".
 */
package com.pelmera.hn;

import android.util.Log;

public class Logger {

	public static void l(String msg) {
		Log.d("hn", msg);
	}
}
