/*
 * Checks a server for a newer build of the installed app and offers to install it. checkUpdates
 * fetches a JSON description in a background task. When its versionCode is greater than the
 * installed one, showDialog lists the version name, description and features. The update button
 * starts a second task that downloads the APK to the public Downloads directory, compares its
 * signatures with the installed package, and opens the system installer only when they match.
 * mLastVersion carries the fetched info from the first task to the dialog and the second task.
 */
package ru.quasatec.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	
	private String mUpdateInfoUrl;
	private Context mContext;
	/**
	 * Stays 0 when the package lookup fails, so any published version code above 0 counts as
	 * newer.
	 */
	private int mCurrentVersionCode = 0;
	private ApplicationVersionInfo mLastVersion;
	
	
	/**
	 * Network work runs in doInBackground. onPostExecute runs on the main thread, where the dialog
	 * can be shown.
	 */
	class RequestVersionChangesTask extends AsyncTask<String, Void, ApplicationVersionInfo[]>{

		@Override
		protected ApplicationVersionInfo[] doInBackground(String... params) {
			return requestVersionUpdates(params[0]);
		}
		
		@Override
		protected void onPostExecute(ApplicationVersionInfo[] result) {
			// requestVersionUpdates always returns a one-element array whose element is null after
			// a network or JSON error, hence the null check. Example: with 12 installed, a server
			// value of 13 shows the dialog and a value of 12 does not.
			mLastVersion = result[0];
			if(mLastVersion != null && mCurrentVersionCode < mLastVersion.getVersionCode()){
				showDialog();
			}
		}
	}
	
	/**
	 * Runs the download, the signature check and the installer launch off the main thread.
	 */
	class UpdateApplicationTask extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			update(params[0]);
			return null;
		}
	}
	
	/**
	 * Holds values parsed from the last object of the JSON response, set once in the constructor.
	 */
	class ApplicationVersionInfo {
		private String versionName;
		private int versionCode;
		private String[] features;
		private String description;
		private String updateUrl;
		
		public ApplicationVersionInfo(String versionName, int versionCode,
				String[] features, String description, String updateUrl) {
			this.versionName = versionName;
			this.versionCode = versionCode;
			this.features = features;
			this.description = description;
			this.updateUrl = updateUrl;
		}

		public String getVersionName() {
			return versionName;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public String[] getFeatures() {
			return features;
		}

		public String getDescription() {
			return description;
		}

		public String getUpdateUrl() {
			return updateUrl;
		}

		@Override
		public String toString() {
			return "ApplicationVersionInfo [versionName=" + versionName
					+ ", versionCode=" + versionCode + ", features="
					+ Arrays.toString(features) + ", description="
					+ description + ", updateUrl=" + updateUrl + "]";
		}
	}
	
	/**
	 * Reads the installed versionCode once. showDialog later builds an AlertDialog with this
	 * context, which therefore has to be one that can show windows, such as an activity.
	 */
	public UpdateManager(Context context, String url){
		mContext = context;
		mUpdateInfoUrl = url;
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mCurrentVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Checks INTERNET first and then WRITE_EXTERNAL_STORAGE, throwing for the first one that is
	 * missing. The second is needed because the APK is saved to shared external storage.
	 */
	public void checkRequiredPermissions() throws SecurityException{
		if (mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
			throw new SecurityException("UpdateManager required permission: " + Manifest.permission.INTERNET);
		}
		if (mContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			throw new SecurityException("UpdateManager required permission: " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
	
	/**
	 * Returns at once. The result arrives later through onPostExecute.
	 */
	public void checkUpdates(){
		new RequestVersionChangesTask().execute(mUpdateInfoUrl);
	}

	protected void showDialog() {
		FrameLayout layout = new FrameLayout(mContext);
		// The same params, with margins of 20 raw pixels, serve as layout params for both the
		// frame and the scroll view inside it.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(20, 20, 20, 20);
		layout.setLayoutParams(params);
		ScrollView scroll = new ScrollView(mContext);
		TextView text = new TextView(mContext);
		String description = mLastVersion.getDescription();
		String[] features = mLastVersion.getFeatures();
		StringBuilder sb = new StringBuilder();
		// Each part becomes an HTML paragraph, with features prefixed by a dash, and is rendered
		// through Html.fromHtml.
		sb.append("<p>Доступна новая версия: " +mLastVersion.getVersionName() + "</p>");
		sb.append("<p>" +description + "</p>");
		if(features != null && features.length > 0){
			sb.append("<p>Основные изменения:</p>");
			for(String feature : features){
				sb.append("<p> - " +feature + "</p>");
			}
		}
		text.setText(Html.fromHtml(sb.toString()));
		scroll.addView(text);
		layout.addView(scroll, params);
		Dialog dialog = new AlertDialog.Builder(mContext).setTitle("Доступно обновление").setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads mLastVersion when the button is tapped, so it uses the info from the
				// latest finished check.
				new UpdateApplicationTask().execute(mLastVersion.getUpdateUrl());
			}
		}).setNegativeButton("Отмена", null).setView(layout).create();
		
		dialog.show();
	}
	
	/**
	 * Saves the APK to Downloads under the last segment of the URL, so a URL ending in /app-13.apk
	 * gives app-13.apk. An existing file of that name is overwritten. Any IOException is printed,
	 * and the update stops without a message to the user.
	 */
	protected void update(String apkUrl) {
		try {
			String[] tokens = apkUrl.split("/");
			String apkFilename = tokens[tokens.length - 1];
			File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if(!downloadDir.exists()){
				downloadDir.mkdirs();
			}
			File outputFile = new File(downloadDir, apkFilename);
			FileOutputStream fos = new FileOutputStream(outputFile);
			InputStream is = null;
			try {
				is = fetch(apkUrl);
				byte[] buffer = new byte[1024];
				while(true){
					int len = is.read(buffer);
					if(len == -1){
						break;
					}
					fos.write(buffer, 0, len);
				}
			} finally {
				// Both streams are closed before the signature check reads the file.
				fos.close();
				if (is != null)
					is.close();
			}
			// A package that is signed differently from the installed app, or that cannot be
			// parsed, is deleted and never offered for install.
			if (!hasSameSignatures(outputFile)) {
				outputFile.delete();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
			mContext.startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the signatures of the archive and of the installed package and requires equal arrays,
	 * compared element by element in the same order. An archive with no signatures, or an unknown
	 * installed package, gives false.
	 */
	private boolean hasSameSignatures(File apkFile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Uses fixed timeouts of 1000 ms to connect and 2000 ms to read. Timeouts are printed and
	 * rethrown, so update ends in its IOException handler.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		InputStream stream = null;
		HttpGet request = new HttpGet(urlString);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 1000);
		HttpConnectionParams.setSoTimeout(params, 2000);
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			HttpResponse response = httpClient.execute(request);
			stream = response.getEntity().getContent();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw e;
		} catch (SocketTimeoutException et) {
			et.printStackTrace();
			throw et;
		}
		return stream;
	}
	
	/**
	 * Expects a JSON object whose key last holds versionName, versionCode, a features array and
	 * updateUrl, all required, plus an optional description that defaults to empty, e.g. {last:
	 * {versionName: 1.3, versionCode: 13, features: [x], updateUrl: ...}}. A missing key or
	 * malformed JSON leaves result[0] null.
	 */
	protected ApplicationVersionInfo[] requestVersionUpdates(String updateInfoUrl) {
	    ApplicationVersionInfo[] result = new ApplicationVersionInfo[1];
	    try {
	        HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = 10000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 10000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	        HttpClient client = new DefaultHttpClient(httpParameters);
	        HttpGet get = new HttpGet(updateInfoUrl);
	        HttpResponse response = client.execute(get);
	        StringWriter sw = new StringWriter();
	        // The body is decoded as UTF-8, whatever charset the response declares, and is read in
	        // full in 512-character chunks.
	        Reader is = new InputStreamReader(response.getEntity().getContent(), "UTF-8");

	        char[] buffer = new char[512];
	        try {
	            while(true) {
	                int len = is.read(buffer);
	                if(len == -1) {
	                    break;
	                }
	                sw.write(buffer, 0, len);
	            }
	        } finally {
	            is.close();
	        }
	        sw.close();

	        JSONObject data = new JSONObject(sw.toString());
	        JSONObject lastUpdate = data.getJSONObject("last");
	        // Logs the parsed object and each feature to standard output.
	        System.out.println(lastUpdate.toString(2));

	        JSONArray features = lastUpdate.getJSONArray("features");
	        System.out.println(features);
	        String[] loaded = new String[features.length()];
	        for(int i = 0; i < loaded.length; i++) {
	            loaded[i] = features.getString(i);
	            System.out.println(loaded[i]);
	        }

	        result[0] = new ApplicationVersionInfo(lastUpdate.getString("versionName"),
	                lastUpdate.getInt("versionCode"),
	                loaded,
	                lastUpdate.optString("description", ""),
	                lastUpdate.getString("updateUrl"));
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return result;
	}
	
	/**
	 * Adds nothing to the default dialog of DialogFragment.
	 */
	public static class UpdateDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return super.onCreateDialog(savedInstanceState);
		}
	}
}
