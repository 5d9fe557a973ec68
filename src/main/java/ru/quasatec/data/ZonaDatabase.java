/*
 * Stores Film records in a SQLite table named movie; the schema is created and upgraded from SQL
 * scripts kept as raw resources. addFilm and updateFilm write Film objects, and getFilmFromCursor
 * and getAllFilms rebuild them from rows by column position, parsing the JSON columns back into
 * JSONObjects. A row id combines a movie id with its torrent's hash through MOVIE_ID_OFFSET, so
 * one movie can have several rows. getMovieIdByFilmId recovers the movie id from such a row id.
 */
package ru.quasatec.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.R;
import ru.quasatec.model.Film;

public class ZonaDatabase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Zona";
    /**
     * Multiplier that places the torrent-hash part of a row id above the movie id. Movie ids below
     * this value survive intact as the remainder.
     */
    public static final long MOVIE_ID_OFFSET = 1000000000L;
    private static final String TAG = ZonaDatabase.class.getSimpleName();

    /**
     * Kept so the raw SQL resources can be opened when the helper creates or upgrades the
     * database.
     */
    private Context mContext;
    
    public ZonaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	InputStream is = mContext.getResources().openRawResource(R.raw.create);
    	db.beginTransaction();
    	try {
			// The create script is split on every semicolon, so a statement in it must not contain
			// a semicolon of its own, such as one inside a string literal.
			String[] sqls = IOUtils.toString(is, "UTF-8").split(";");
			execMultipleSQL(db, sqls);
			// The transaction is marked successful only after all statements ran. On an
			// IOException or SQLiteException, endTransaction rolls everything back and the error
			// is only logged.
			db.setTransactionSuccessful();
		} catch(IOException ioe) {
    		Log.e(TAG, "Error during reading sql file", ioe);
    	} catch (SQLiteException sqle) {
			Log.e(TAG, "Error during database creation", sqle);
		} finally {
			db.endTransaction();
			IOUtils.closeQuietly(is);
		}
    }

	@SuppressWarnings("resource")
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		InputStream is = null;
		// Only the step from version 1 to 2 has a script; for any other version pair, is stays
		// null.
		if(oldVersion == 1 && newVersion == 2)
			is = mContext.getResources().openRawResource(R.raw.upgrade_1_to_2);

    	db.beginTransaction();
    	try {
    		String[] sqls = IOUtils.toString(is, "UTF-8").split(";");
    		execMultipleSQL(db, sqls);
    		db.setTransactionSuccessful();
    	} catch(IOException ioe) {
    		Log.e(TAG, "Error during reading sql file", ioe);
    	} catch (SQLiteException sqle) {
    		Log.e(TAG, "Error during database creation", sqle);
    	} finally {
    		db.endTransaction();
    		IOUtils.closeQuietly(is);
    	}
    }
    
    /**
     * Skips blank fragments, such as the text after the final semicolon.
     */
    private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
        for(String s : sql)
            if (s.trim().length() > 0)
                db.execSQL(s);
    }
	
    /**
     * Inserts a new row. An id below MOVIE_ID_OFFSET is treated as a plain movie id and replaced
     * on the Film itself by the combined id from parseFilmId, so the caller's Film carries the
     * stored id afterwards. Returns the new row id, or -1 when the insert fails or throws.
     */
    public Long addFilm(Film film) {
    	// Keeps movie_torrent from being null and gives parseFilmId an object to read the hash
    	// from.
    	if(film.getTorrentData() == null)
    		film.setTorrentData(new JSONObject());
    	if(film.getId() < MOVIE_ID_OFFSET) {
    		film.setId(parseFilmId(film.getId(), film.getTorrentData()));
    	}
    	ContentValues values = new ContentValues();
    	values.put("_id", film.getId());
    	values.put("name", film.getName());
    	values.put("path", film.getPath());
    	values.put("movie_data", film.getFilmData().toString());
    	values.put("movie_torrent", film.getTorrentData().toString());
    	// creation_date is written only here, as epoch milliseconds; updateFilm leaves it as it
    	// was.
    	values.put("creation_date", new Date().getTime());
    	values.put("torrent_file", film.getTorrentFile());
    	values.put("is_persistent", film.isPersistent());
    	values.put("is_downloaded", film.isDownloaded());
    	values.put("is_serial", film.isSerial());
    	values.put("target_file", film.getTargetFile());
    	values.put("episodes", film.getEpisodes());
    	values.put("current_episode", film.getCurrentEpisode());
    	// path_data is optional and is stored as SQL NULL when absent.
    	values.put("path_data", film.getPathData() != null ? film.getPathData().toString() : null);
    	long id = -1L;
    	try {
    		id = this.getWritableDatabase().insert("movie", null, values);
    	} catch (SQLException sqle) {
    		Log.e(TAG, "Error during insert operation", sqle);
    	}
    	return id;	
    }

	/**
	 * Overwrites every column except _id and creation_date in the row matching the film's id; if
	 * no row matches, nothing changes. Unlike addFilm, it does not default the torrent data, so
	 * that must be set on the film first.
	 */
	public void updateFilm(Film film) {
		ContentValues values = new ContentValues();
    	values.put("name", film.getName());
    	values.put("path", film.getPath());
    	values.put("movie_data", film.getFilmData().toString());
    	values.put("movie_torrent", film.getTorrentData().toString());
    	values.put("torrent_file", film.getTorrentFile());
    	values.put("is_persistent", film.isPersistent());
    	values.put("is_downloaded", film.isDownloaded());
    	values.put("is_serial", film.isSerial());
    	values.put("target_file", film.getTargetFile());
    	values.put("episodes", film.getEpisodes());
    	values.put("current_episode", film.getCurrentEpisode());
    	values.put("path_data", film.getPathData() != null ? film.getPathData().toString() : null);
    	try {
    		this.getWritableDatabase().update("movie", values, "_id = ?", new String[] {film.getId().toString()});
    	} catch (SQLException sqle) {
    		Log.e(TAG, "Error during update operation", sqle);
    	}
	}

	public Film getFilmByPath(String path) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from movie where path = ?", new String[] { path });
		return getFilmFromCursor(cursor);
	}

	public Film getFilm(Long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from movie where _id = ?", new String[] { id.toString() });		
		return getFilmFromCursor(cursor);
	}
	
	/**
	 * Reads only the first row and maps columns by index, following the table's column order: _id,
	 * name, path, creation_date, movie_data, movie_torrent, torrent_file, is_persistent,
	 * is_downloaded, episodes, is_serial, path_data, current_episode, target_file. Returns null
	 * when there is no row or the stored JSON cannot be parsed.
	 */
	private Film getFilmFromCursor(Cursor cursor) {
		Film ret = null;
		
		if(!cursor.moveToFirst()) {
			cursor.close();
			ret = null;
		} else {
			Long id = cursor.getLong(0);
			String name = cursor.getString(1);
			String path = cursor.getString(2);
			Long creationDate = cursor.getLong(3);
			String movieData = cursor.getString(4);
			String movieTorrent = cursor.getString(5);
			String torrentFile = cursor.getString(6);
			// Booleans are stored as integers, and only 1 reads as true.
			boolean isPersistent = cursor.getInt(7) == 1;
			boolean isDownloaded = cursor.getInt(8) == 1;
			String episodes = cursor.getString(9);
			boolean isSerial = cursor.getInt(10) == 1;
			String pathData = cursor.getString(11);
			String currentEpisode = cursor.getString(12);
			String targetFile = cursor.getString(13);
			try {
				// Every column has already been copied into locals, so the cursor can be closed
				// before the JSON is parsed.
				cursor.close();
				ret = new Film(
						id,
						name,
						path,
						new JSONObject(movieData),
						new JSONObject(movieTorrent),
						new Date(creationDate),
						torrentFile);
				ret.setPersistent(isPersistent);
				ret.setDownloaded(isDownloaded);
				ret.setCurrentEpisode(currentEpisode);
				ret.setSerial(isSerial);
				ret.setPathData(pathData != null ? new JSONObject(pathData) : null);
				ret.setTargetFile(targetFile);
				ret.setEpisodes(episodes);
				
			} catch (JSONException e) {
				e.printStackTrace();
				cursor.close();
				ret = null;
			}					
		}
		return ret;
	}

    /**
     * Returns false only when execSQL throws; deleting an id that has no row still returns true.
     */
    public boolean deleteFilm(Long id) {
    	boolean ret = true;
    	String sql = "delete from movie where _id = ?";
    	try {
    		this.getWritableDatabase().execSQL(sql, new Object[] { id });
    	} catch(SQLException sqle) {
    		Log.e(TAG, "Error during delete operation", sqle);
    		ret = false;
    	}
    	return ret;
	}

	/**
	 * Returns the combined row ids, not plain movie ids; an empty table gives an empty list.
	 */
	public List<Long> getAllFilmIds() {
		List<Long> list = new ArrayList<Long>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select _id from movie", new String[] { });
		if (!cursor.moveToFirst()) {
			cursor.close();
		} else {

			do {
				Long id = cursor.getLong(0);
				list.add(id);

			} while (cursor.moveToNext());
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Uses the same column mapping as getFilmFromCursor. A row whose JSON fails to parse is
	 * skipped, so the list can be shorter than the table.
	 */
	public List<Film> getAllFilms() {
		List<Film> list = new ArrayList<Film>();

		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "select * from movie"; 
		Cursor cursor = db.rawQuery(selectQuery, new String[] { });		
		if (!cursor.moveToFirst()) {
			cursor.close();
		} else {

			do {
				Long id = cursor.getLong(0);
				String name = cursor.getString(1);
				String path = cursor.getString(2);
				Long creationDate = cursor.getLong(3);
				String movieData = cursor.getString(4);
				String movieTorrent = cursor.getString(5);
				String torrentFile = cursor.getString(6);
				boolean isPersistent = cursor.getInt(7) == 1;
				boolean isDownloaded = cursor.getInt(8) == 1;
				String episodes = cursor.getString(9);
				boolean isSerial = cursor.getInt(10) == 1;
				String pathData = cursor.getString(11);
				String currentEpisode = cursor.getString(12);
				String targetFile = cursor.getString(13);
				try {
					Film film = new Film(
																	id,
							name,
							path,
							new JSONObject(movieData),
							new JSONObject(movieTorrent),
							new Date(creationDate),
																	torrentFile);
					film.setPersistent(isPersistent);
					film.setDownloaded(isDownloaded);
					film.setCurrentEpisode(currentEpisode);
					film.setSerial(isSerial);
					film.setPathData(pathData != null ? new JSONObject(pathData) : null);
					film.setTargetFile(targetFile);
					film.setEpisodes(episodes);
					list.add(film);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
		return list;
	}

	// Combines the torrent hash with the movie id so each torrent of a movie gets its own id
	public static Long parseFilmId(Long filmId, JSONObject jsonObject) {
		// Example: a hash whose hashCode has magnitude 7 and movie id 42 give 7 * 1000000000 + 42
		// = 7000000042. Even a hash magnitude near 2^31 gives about 2.1e18, which is still inside
		// the long range.
		long hashcode = Math.abs(jsonObject.optString("hash", "").hashCode());
		long id = MOVIE_ID_OFFSET*hashcode+filmId;
		return id;
	}
	
	public static Long getMovieIdByFilmId(Long id) {
		// Example: 7000000042 is above the offset, so it returns 7000000042 % 1000000000 = 42. An
		// id of at most MOVIE_ID_OFFSET comes back unchanged.
		return id > MOVIE_ID_OFFSET ? id%MOVIE_ID_OFFSET : id;
	}

}
