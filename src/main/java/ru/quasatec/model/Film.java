/*
 * Holds one film or series record: id, name, storage path, torrent and target file names, episode
 * strings, three JSON objects, a creation date and three flags. Every field is read and written
 * through plain getters and setters. The constructor fills only some fields; the rest stay null or
 * false until set.
 */
package ru.quasatec.model;

import java.util.Date;

import org.json.JSONObject;

public class Film {
	private Long id;
	private String name;
	private String path;
	private String torrentFile;
	private String targetFile;
	private String episodes;
	private String currentEpisode;
	private JSONObject filmData;
	private JSONObject torrentData;
	private JSONObject pathData;
	private Date creationDate;

	/**
	 * persistent, downloaded and serial all start out false unless a setter changes them.
	 */
	private boolean persistent;
	private boolean downloaded = false;
	private boolean serial = false;
	
	/**
	 * Leaves every reference field null.
	 */
	public Film() {}
	
	/**
	 * Does not set targetFile, episodes, currentEpisode, pathData or any of the flags.
	 */
	public Film(Long id, String name, String path, JSONObject filmData,
			JSONObject torrentData, Date creationDate, String torrentFile) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.filmData = filmData;
		this.torrentData = torrentData;
		this.creationDate = creationDate;
		this.torrentFile = torrentFile;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JSONObject getFilmData() {
		return filmData;
	}

	public void setFilmData(JSONObject filmData) {
		this.filmData = filmData;
	}

	public JSONObject getTorrentData() {
		return torrentData;
	}

	public void setTorrentData(JSONObject torrentData) {
		this.torrentData = torrentData;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTorrentFile() {
		return torrentFile;
	}

	public void setTorrentFile(String torrentFile) {
		this.torrentFile = torrentFile;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getEpisodes() {
		return episodes;
	}

	public void setEpisodes(String episodes) {
		this.episodes = episodes;
	}

	public JSONObject getPathData() {
		return pathData;
	}

	public void setPathData(JSONObject pathData) {
		this.pathData = pathData;
	}

	public boolean isSerial() {
		return serial;
	}

	public void setSerial(boolean serial) {
		this.serial = serial;
	}

	public String getTargetFile() {
		return targetFile;
	}

	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}

	public String getCurrentEpisode() {
		return currentEpisode;
	}

	public void setCurrentEpisode(String currentEpisode) {
		this.currentEpisode = currentEpisode;
	}

	/**
	 * Prints the key count from length() for each JSON object instead of its content, and "null"
	 * when unset, so the output stays short.
	 */
	@Override
	public String toString() {
		return "Film [id=" + id + ", name=" + name + ", path=" + path + ", torrentFile=" + torrentFile
				+ ", targetFile=" + targetFile + ", episodes=" + episodes + ", currentEpisode=" + currentEpisode
				+ ", filmData=" + (filmData != null ? filmData.length() : "null") + ", torrentData="
				+ (torrentData != null ? torrentData.length() : "null") + ", pathData="
				+ (pathData != null ? pathData.length() : "null") + ", creationDate=" + creationDate
				+ ", persistent=" + persistent + ", downloaded=" + downloaded + ", serial=" + serial + "]";
	}
}
