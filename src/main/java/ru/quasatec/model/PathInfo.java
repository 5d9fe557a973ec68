/*
 * Pairs the JSON map from "SxxEyy" strings to chosen torrent files with the sorted episode set
 * built by Episode.buildPath.
 */
package ru.quasatec.model;

import java.util.Set;

import org.json.JSONObject;

public class PathInfo {
	private JSONObject pathData;
	private Set<Episode> allEpisodes;

	public PathInfo(JSONObject pathData, Set<Episode> allEpisodes) {
		this.pathData = pathData;
		this.allEpisodes = allEpisodes;
	}

	public JSONObject getPathData() {
		return pathData;
	}

	public Set<Episode> getAllEpisodes() {
		return allEpisodes;
	}

}
