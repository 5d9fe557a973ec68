/*
 * Queries a remote Solr search service and a torrent endpoint over HTTP and hands the parsed JSON
 * back to callers. Each public method builds its own Apache HttpClient, assembles the URL with
 * Android's Uri.Builder, reads the body as UTF-8 and parses it as JSON. All methods except
 * getTorrentList pass the client through getSSLClient so that https URLs can be fetched. The list
 * methods page through results 100 rows at a time, sorted by seed count, and run the user's search
 * text through escapeQueryChars before placing it in the query. On JSON, I/O or state errors a
 * method prints the stack trace and returns an empty JSONObject instead of throwing.
 */
package ru.quasatec.data;

import android.net.Uri;

import java.io.IOException;
import java.io.StringWriter;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.util.EncryptHelper;
import ru.quasatec.util.ZonaCategory;

public class RequestManager {

	public static final String GET_FILM_LIST_BASE_URL = "https://search.moviefinder.example/solr/select/";
	public static final String GET_TORRENT_LIST_BASE_URL = "http://search.moviefinder.example/content/torrents";
	/**
	 * This is the same select endpoint as the list queries; only the id query built in getFilmInfo
	 * makes the request different.
	 */
	public static final String GET_FILM_INFO_BASE_URL = "https://search.moviefinder.example/solr/select/";
	public static final String FILM_THUMBNAIL_BASE_URL = "http://st.kinopoisk.ru/images/film/";
	
	/**
	 * Searches non-serial entries with genreId 1 by Russian or original title, or lists all of
	 * them when filmName is null or blank. offset is the zero-based start row, so offset 200 asks
	 * for rows 200 to 299 of the seed-sorted results.
	 */
	public JSONObject getFilmList(String filmName, int offset) {
		
		String apiurl = GET_FILM_LIST_BASE_URL;
		JSONObject result = new JSONObject();
		
		HttpParams httpParameters = new BasicHttpParams();
		// These are 10-second connect and read timeouts. A stalled server ends in an IOException,
		// which is caught below and yields the empty result.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		// The rebuilt client shares this client's connection manager and params, so these timeouts
		// still apply to it.
		client = getSSLClient(client);
				
		try {
			Uri.Builder uriBuilder = Uri.parse(apiurl)
					.buildUpon()
					.appendQueryParameter("version", "2.2")
					.appendQueryParameter("rows", "100")
					.appendQueryParameter("indent", "on")
					.appendQueryParameter("wt", "json")
					.appendQueryParameter("start", offset + "")
					.appendQueryParameter("sort", "seeds desc")
					.appendQueryParameter("fl", "$/Movie/id,name_rus,year,playable,trailer,quality");
			
			// Both title fields get the same trimmed and escaped text. For example, Star Wars
			// becomes Star\ Wars, so the space is not read as a term separator.
			if(filmName != null && filmName.trim().length() > 0)
				uriBuilder.appendQueryParameter("q", "((genreId:1) AND (name_rus:"+escapeQueryChars(filmName.trim())+" OR name_original:"+escapeQueryChars(filmName.trim())+"))-serial:true");
			else
				uriBuilder.appendQueryParameter("q", "(genreId:1)-serial:true");
			
			String uri = uriBuilder.build().toString();
			System.out.println("Request: " + uri);
			HttpGet get = new HttpGet(uri);
			HttpResponse response = client.execute(get);
			StringWriter sw = new StringWriter();
			// The body is decoded as UTF-8 whatever charset the response declares.
			IOUtils.copy(response.getEntity().getContent(), sw, "UTF-8");
			result = new JSONObject(sw.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If any step above failed, this is still the empty object created at the start.
		return result;
	}

	/**
	 * Uses the same paging, sorting and escaping as getFilmList, but only keeps serial:true
	 * entries, optionally narrowed by a category clause. fl also returns the serial flag.
	 */
	public JSONObject getSerialList(String name, int startFrom, ZonaCategory code) {
		String apiurl = GET_FILM_LIST_BASE_URL;
		JSONObject result = new JSONObject();
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		client = getSSLClient(client);
		
		// A null category counts as ALL, so code.getClause() below is never called on null.
		if(code == null)
			code = ZonaCategory.ALL;
		
		try {
			Uri.Builder uriBuilder = Uri.parse(apiurl)
					.buildUpon()
					.appendQueryParameter("version", "2.2")
					.appendQueryParameter("rows", "100")
					.appendQueryParameter("indent", "on")
					.appendQueryParameter("wt", "json")
					.appendQueryParameter("start", startFrom + "")
					.appendQueryParameter("sort", "seeds desc")
					.appendQueryParameter("fl", "$/Movie/id,name_rus,year,playable,trailer,quality,serial");
			
			// With a name, the category clause (unless it is ALL) is ANDed before the title match
			// and is appended again after the serial filter. Without a name, ALL becomes the
			// match-everything query (*:*).
			if(name != null && name.trim().length() > 0)
				uriBuilder.appendQueryParameter("q", "("
						+ (code != ZonaCategory.ALL ? code.getClause() + " AND " : "")
						+ " name_rus:"+escapeQueryChars(name.trim())+" OR "
						+ "name_original:"+escapeQueryChars(name.trim())+") AND serial:true"
						+ "+"+code.getClause());
			else
				uriBuilder.appendQueryParameter("q", (code != ZonaCategory.ALL ? code.getClause() : "(*:*)") + "AND serial:true");
			
			String uri = uriBuilder.build().toString();
			System.out.println("Request: " + uri);
			HttpGet get = new HttpGet(uri);
			HttpResponse response = client.execute(get);
			StringWriter sw = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), sw, "UTF-8");
			result = new JSONObject(sw.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Overload that takes a category and builds the same query shapes as getSerialList, but
	 * excludes serials with -serial:true instead of requiring them. code must not be null here,
	 * because nothing defaults it and getClause() is called on any value other than ALL.
	 */
	public JSONObject getFilmList(String name, int startFrom, ZonaCategory code) {
		String apiurl = GET_FILM_LIST_BASE_URL;
		JSONObject result = new JSONObject();
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		client = getSSLClient(client);
		
		
		try {
			Uri.Builder uriBuilder = Uri.parse(apiurl)
					.buildUpon()
					.appendQueryParameter("version", "2.2")
					.appendQueryParameter("rows", "100")
					.appendQueryParameter("indent", "on")
					.appendQueryParameter("wt", "json")
					.appendQueryParameter("start", startFrom + "")
					.appendQueryParameter("sort", "seeds desc")
					.appendQueryParameter("fl", "$/Movie/id,name_rus,year,playable,trailer,quality,serial");
			
			if(name != null && name.trim().length() > 0)
				uriBuilder.appendQueryParameter("q", "("
						+ (code != ZonaCategory.ALL ? code.getClause() + " AND " : "")
						+ " name_rus:"+escapeQueryChars(name.trim())+" OR "
						+ "name_original:"+escapeQueryChars(name.trim())+")-serial:true"
						+ "+"+code.getClause());
			else
				uriBuilder.appendQueryParameter("q", (code != ZonaCategory.ALL ? code.getClause() : "(*:*)") + "-serial:true" + "+");
			
			String uri = uriBuilder.build().toString();
			System.out.println("Request: " + uri);
			HttpGet get = new HttpGet(uri);
			HttpResponse response = client.execute(get);
			StringWriter sw = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), sw, "UTF-8");
			result = new JSONObject(sw.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches the torrents for one movie id. The request parameters are built as JSON, passed
	 * through EncryptHelper.encrypt and sent as the single query parameter param. The reply is a
	 * JSON array, which is filtered and wrapped as {"torrents": [...]} so callers get an object
	 * like the other methods return.
	 */
	public JSONObject getTorrentList(Long filmId) {
		String apiurl = GET_TORRENT_LIST_BASE_URL;
		JSONObject result = new JSONObject();
		// Uses a plain client with default params: no explicit timeouts and no https registration,
		// which matches the http base URL.
		HttpClient client = new DefaultHttpClient();
		
		
		try {
			String params = new JSONObject()
				.put("secret_indexed", 2)
				.put("entityId", filmId + "")
				.toString();
			String paramsEncr = EncryptHelper.encrypt(params);
			String uri = Uri.parse(apiurl)
					.buildUpon()
					.appendQueryParameter("param", paramsEncr)
					.build()
					.toString();
			HttpGet get = new HttpGet(uri);
			HttpResponse response = client.execute(get);
			StringWriter sw = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), sw, "UTF-8");
			
			JSONArray torrents = new JSONArray(sw.toString());
			System.out.println(uri);
			// Keep only torrents in Russian; entries without a language count as Russian
			JSONArray filteredTorrents = new JSONArray();
			for(int i = 0; i < torrents.length(); i++) {
				JSONObject torrent = (JSONObject)torrents.get(i);
				if(torrent.optString("language", "ru").equals("ru"))
					filteredTorrents.put(torrent);
			}
			result = new JSONObject().put("torrents", filteredTorrents);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetches every stored field (fl=*) of the document whose $/Movie/id equals filmId. No rows or
	 * start parameter is sent, so the service's default row count applies.
	 */
	public JSONObject getFilmInfo(Long filmId) {
		String apiurl = GET_FILM_INFO_BASE_URL;
		JSONObject result = new JSONObject();
		HttpClient client = new DefaultHttpClient();
		client = getSSLClient(client);
		
		
		try {
			String uri = Uri.parse(apiurl)
					.buildUpon()
					.appendQueryParameter("q", "$/Movie/id:"+filmId)
					.appendQueryParameter("version", "2.2")
					.appendQueryParameter("wt", "json")
					.appendQueryParameter("fl", "*")
					.build()
					.toString();
			System.out.println("Request: " + uri);
			HttpGet get = new HttpGet(uri);
			HttpResponse response = client.execute(get);
			StringWriter sw = new StringWriter();
			IOUtils.copy(response.getEntity().getContent(), sw, "UTF-8");
			result = new JSONObject(sw.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// Escapes characters with special meaning in the Solr query syntax so the text is matched literally
	private static String escapeQueryChars(String s) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For example, Star Wars: 1 becomes Star\ Wars\:\ 1. The backslash is in the set too,
			// so an input backslash is doubled rather than escaping the character after it.
			if("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
	
	// Returns a client sharing the given client's connection manager and params, with https registered; null on failure
	private HttpClient getSSLClient(HttpClient client) {
		DefaultHttpClient ret = null;
		try{
		        SSLContext ctx = SSLContext.getInstance("TLS");
		        // Passing null managers makes init use the platform's default key managers, trust
		        // managers and random source.
		        ctx.init(null, null, null);
		        SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
		        // Strict verification rejects certificates whose names do not match the requested
		        // host.
		        ssf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		        ClientConnectionManager ccm = client.getConnectionManager();
		        SchemeRegistry sr = ccm.getSchemeRegistry();
		        // This registers https on the scheme registry of the passed client's connection
		        // manager. The returned client shares that manager, so the original client gains
		        // https as well.
		        sr.register(new Scheme("https", ssf, 443));
		        ret = new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception ex) {
		        ret = null;
		}
		return ret;
}
}
