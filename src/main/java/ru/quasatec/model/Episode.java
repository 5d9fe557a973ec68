/*
 * Represents a season/episode pair with value equality, an ordering by season then episode, and an
 * "SxxEyy" text form that parseEpisode reads back. Static helpers turn ";"-joined text into a
 * sorted list and back, and collect episodes from the keys of a JSON object. buildPath reads a
 * JSON "torrents" array, splits each torrent's size evenly among the files in its episodes_map,
 * gathers candidate files per episode, and keeps the one with the most seeds for each episode,
 * returning the picks together with the sorted episode set.
 */
package ru.quasatec.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Episode implements Comparable<Episode> {
	private int season;
	private int episode;

	public Episode(int season, int episode) {
		this.season = season;
		this.episode = episode;
	}

	public int getEpisode() {
		return episode;
	}

	public int getSeason() {
		return season;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Pads each number to at least two digits: season 3, episode 7 gives "S03E07", and episode
		// 123 stays "E123".
		sb.append("S").append(String.format("%02d", season)).append("E")
				.append(String.format("%02d", episode));
		return sb.toString();
	}

	/**
	 * Built from the same two fields as equals, so equal episodes hash alike in HashMap keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + episode;
		result = prime * result + season;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Episode other = (Episode) obj;
		if (episode != other.episode)
			return false;
		if (season != other.season)
			return false;
		return true;
	}

	@Override
	public int compareTo(Episode another) {
		// Puts season in the high 32 bits and episode in the low bits, so season decides first:
		// S01E10 is (1<<32)|10, which is below S02E01, (2<<32)|1.
		long thisEvaluated = (long) season << 32 | episode;
		long anotherEvaluated = (long) another.season << 32 | another.episode;
		return (thisEvaluated > anotherEvaluated ? 1 : (thisEvaluated == anotherEvaluated ? 0 : -1));
	}

	/**
	 * Splits on ";", parses each piece and sorts: "S02E01;S01E03" becomes [S01E03, S02E01].
	 */
	public static List<Episode> parseEpisodes(String episodesStr) {
		String[] epsStrings = episodesStr.split(";");
		List<Episode> episodes = new ArrayList<Episode>();
		for (String epString: epsStrings) {
			episodes.add(parseEpisode(epString));
		}
		Collections.sort(episodes);
		return episodes;
	}
	
	public static Episode parseEpisode(String episodeStr) {
		// find() matches anywhere in the string, so "Show.S01E02.mkv" yields season 1, episode 2,
		// and leading zeros are dropped. Returns null when there is no match; digit runs too large
		// for an int throw NumberFormatException.
		Pattern pattern = Pattern.compile("S([0-9]+)E([0-9]+)");
		Matcher matcher = pattern.matcher(episodeStr);
		if (matcher.find()) {
			String season = matcher.group(1);
			String episode = matcher.group(2);
			return new Episode(Integer.valueOf(season), Integer.valueOf(episode));
		} else {
			return null;
		}
	}

	/**
	 * Joins in the collection's iteration order with ";" and removes the trailing separator; an
	 * empty collection gives "".
	 */
	public static String convert(Collection<Episode> episodes) {
		StringBuilder sb = new StringBuilder();
		for (Episode episode: episodes) {
			sb.append(episode.toString()).append(";");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	/**
	 * The TreeSet keeps the episodes sorted and merges keys that parse to the same episode.
	 */
	public static Set<Episode> buildAllEpisodes(JSONObject episodesMap) {
		TreeSet<Episode> episodeSet = new TreeSet<Episode>();
		@SuppressWarnings("unchecked")
		Iterator<String> iter = episodesMap.keys();
		while(iter.hasNext()) {
			String episode = iter.next();
			Episode ep = Episode.parseEpisode(episode);
			episodeSet.add(ep);
		}
		return episodeSet;
	}

	public static PathInfo buildPath(JSONObject torrentsJson) 
			throws JSONException {
		JSONObject path = new JSONObject();
		TreeSet<Episode> episodeSet = new TreeSet<Episode>();
		JSONArray torrents = torrentsJson.getJSONArray("torrents");
		Map<Episode, List<JSONObject>> pathTestMap = 
				new HashMap<Episode, List<JSONObject>>();
		for (int i = 0; i < torrents.length(); i++) {
			JSONObject torrent = torrents.getJSONObject(i);
			// A missing value, an empty string, or the literal text "null" all mean the torrent
			// adds no candidates.
			String episodesMapStr = torrent.optString("episodes_map", "");
			JSONObject episodesMap = new JSONObject();
			if (episodesMapStr.length() > 0 && !episodesMapStr.equals("null")) {
				episodesMap = new JSONObject(episodesMapStr);
				int seeds = torrent.optInt("seeds", 0);
				int qualityId = torrent.optInt("quality_id", 0);
				String resolution = torrent.optString("resolution", "");
				// Unlike the opt* reads above, these throw JSONException when the field is
				// missing, and it propagates to the caller.
				long sizeBytes = torrent.getLong("size_bytes");
				String magnetLink = torrent.getString("torrent_download_link");
				// Размер торрента делится поровну между эпизодами
				@SuppressWarnings("unchecked")
				Iterator<String> iter = episodesMap.keys();
				// Example: 10,000,000,000 bytes over 4 episodes gives 2,500,000,000 each; Math.max
				// avoids dividing by zero for an empty map.
				long episodeSizeBytes = sizeBytes / Math.max(1, episodesMap.length());
				while(iter.hasNext()) {
					String episodeFile = iter.next();
					// The key is the file name, stored below as "filename"; the first string in
					// its JSON array value names the episode.
					String episodeString = episodesMap.getJSONArray(episodeFile).getString(0);
					Episode episode = Episode.parseEpisode(episodeString);
					episodeSet.add(episode);
					// Candidates for one episode accumulate across every torrent in the array.
					if (!pathTestMap.containsKey(episode)) {
						pathTestMap.put(episode, new ArrayList<JSONObject>());
					}
					List<JSONObject> possibleTorrents = pathTestMap.get(episode);
					JSONObject possibleTorrentFile = new JSONObject()
						.put("seeds", seeds)
						.put("quality_id", qualityId)
						.put("resolution", resolution)
						.put("size_bytes", episodeSizeBytes)
						.put("torrent_download_link", magnetLink)
						.put("filename", episodeFile);
					possibleTorrents.add(possibleTorrentFile);
				}
			}
		}
		Map<Episode, JSONObject> pathMap = new TreeMap<Episode, JSONObject>();
		for (Episode ep: episodeSet) {
			List<JSONObject> possibleTorrents = pathTestMap.get(ep);
			int maxSeeds = -1;
			JSONObject bestTorrentData = null;
			// The strict comparison keeps the earliest candidate on ties: seeds 5, 8, 8 picks the
			// first 8. Starting from -1 means even a 0-seed candidate is chosen.
			for (JSONObject possibleTorrent: possibleTorrents) {
				int seeds = possibleTorrent.getInt("seeds");
				if (seeds > maxSeeds) {
					maxSeeds = seeds;
					bestTorrentData = possibleTorrent;
				}
			}
			// Keys are "SxxEyy" strings, so the mapping can be matched against toString output.
			path.put(ep.toString(), bestTorrentData);
			pathMap.put(ep, bestTorrentData);
		}
		System.out.println(path);
		return new PathInfo(path, episodeSet);
	}
}
