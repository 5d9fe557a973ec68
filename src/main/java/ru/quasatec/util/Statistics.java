/*
 * Sends a statistics hit by loading a URL, with JavaScript enabled, in a WebView with the id
 * web_counter found in an activity or a view hierarchy. Both overloads return false only when an
 * exception is thrown. When no such WebView exists, nothing is loaded and the result is still
 * true.
 */
package ru.quasatec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import ru.quasatec.R;

@SuppressLint("SetJavaScriptEnabled")
public class Statistics {

	public final static String APPLICATION_LAUNCH_URL = "http://stat.example/android/application/launch";
	public final static String VIEW_VIDEO_URL = "http://stat.example/android/video/view";
	public final static String VIEW_MOVIE_DETAILS_URL = "http://stat.example/android/movie_details/view";

	public static boolean trySendStatistic(Activity activity, String url) {
		boolean success = true;
		try {
			// The cast throws if web_counter is not a WebView, which makes the result false.
			WebView counter = (WebView) activity.findViewById(R.id.web_counter);
			if (counter != null) {
				counter.getSettings().setJavaScriptEnabled(true);
				counter.loadUrl(url);
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	public static boolean trySendStatistic(View view, String url) {
		boolean success = true;
		try {
			WebView counter = (WebView) view.findViewById(R.id.web_counter);
			if (counter != null) {
				counter.getSettings().setJavaScriptEnabled(true);
				counter.loadUrl(url);
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
}
