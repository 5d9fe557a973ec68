/*
 * Lists every stored film whose file exists, with its size on disk, and adds two summary rows for
 * space used by everything else and free space on external storage. The rows go to a list adapter
 * that tracks which ones the user selected. The delete button hands that selection to a background
 * task, which removes each film's download, closes the progress dialog and ends the screen. The
 * cancel button only ends the screen.
 */
package ru.quasatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.quasatec.adapter.FilmSpaceListAdapter;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.model.Film;
import ru.quasatec.model.FilmSpaceInfo;
import ru.quasatec.util.TorrentHelper;

/**
 * Screen showing how storage is split between downloaded films, other data and free space, with
 * bulk deletion of films.
 */
public class FilmSpaceActivity extends Activity {
	private ListView mFilmSpaceList;
	/**
	 * Created in the task's onPreExecute and dismissed in its onPostExecute, so it exists only
	 * while a deletion runs.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.film_space);

		mFilmSpaceList = (ListView) findViewById(R.id.film_space_list);

		Button btnCanncel = (Button) findViewById(R.id.film_space_btn_cancel);
		btnCanncel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnDelete = (Button) findViewById(R.id.film_space_btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZonaApplication app = (ZonaApplication) getApplication();
				ZonaDatabase db = app.getZonaDatabase();
				FilmSpaceListAdapter adapter = (FilmSpaceListAdapter) mFilmSpaceList.getAdapter();
				Set<FilmSpaceInfo> selected = adapter.getSelected();
				System.out.println("Files to delete: " + selected);
				// The whole selected set arrives in doInBackground as params[0].
				new DeletMoviesTask(FilmSpaceActivity.this, db).execute(selected);
			}
		});

		ZonaApplication app = (ZonaApplication) getApplication();
		ZonaDatabase db = app.getZonaDatabase();
		List<Film> films = db.getAllFilms();
		List<FilmSpaceInfo> infos = new ArrayList<FilmSpaceInfo>();

		long totalSize = 0;
		for (Film film : films) {
			// A null path is replaced so the File constructor does not throw. Only films whose
			// file really exists are listed and added to totalSize.
			File file = new File(film.getPath() != null ? film.getPath() : "");
			if (file.exists()) { // real file exists
				long size = file.length();
				totalSize += size;
				infos.add(new FilmSpaceInfo(film.getId(), film.getName(), size, size, film.isPersistent(), film.getPath()));
			}
		}

		// Non-persistent films are sorted after the persistent ones
		Collections.sort(infos, new Comparator<FilmSpaceInfo>() {

			// Sorts ascending by occupied bytes after adding 4,000,000,000 to each non-persistent
			// film. For example, a persistent 1 GB film scores 1,000,000,000 and a non-persistent
			// 100 MB film scores 4,100,000,000, so it comes later. Equal scores return 0, and
			// Collections.sort is stable, so ties keep their order.
			public int compare(FilmSpaceInfo lhs, FilmSpaceInfo rhs) {
				long n1 = lhs.getOccupied() + (lhs.isPersist() ? 0 : 4000L * 1000 * 1000);
				long n2 = rhs.getOccupied() + (rhs.isPersist() ? 0 : 4000L * 1000 * 1000);
				if (n1 != n2) {
					return n1 < n2 ? -1 : 1;
				} else {
					return 0;
				}
			}
		});

		// StatFs measures the external storage volume. Free space is available blocks times block
		// size, and total space is block count times block size.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long totalBlocks = stat.getBlockCount();
		long freeSize = availableBlocks * blockSize;
		long totalDiskSpace = blockSize * totalBlocks;
		System.out.println("Free size: " + freeSize);
		System.out.println("Total size: " + totalDiskSpace);
		System.out.println("Occupied: " + totalSize);

		// Другие приложения
		infos.add(new FilmSpaceInfo(-1L, getString(R.string.film_space_other), totalDiskSpace - freeSize - totalSize, 0, false, ""));

		// Свободно
		infos.add(new FilmSpaceInfo(-2L, getString(R.string.film_space_free), freeSize, 0, false, ""));

		FilmSpaceListAdapter adapter = new FilmSpaceListAdapter(this, infos);
		mFilmSpaceList.setAdapter(adapter);
	}

	/**
	 * Deletes the downloads of the chosen films off the UI thread, showing a blocking progress
	 * dialog meanwhile.
	 */
	class DeletMoviesTask extends AsyncTask<Set<FilmSpaceInfo>, Void, Void> {
		private Context mContext;
		private ZonaDatabase mDatabase;

		public DeletMoviesTask(Context context, ZonaDatabase database) {
			mContext = context;
			mDatabase = database;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable, and it is stored in the activity field
			// so onPostExecute can dismiss it.
			mProgressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.film_space_progress), true, true);
		}

		@Override
		protected Void doInBackground(Set<FilmSpaceInfo>... params) {
			Set<FilmSpaceInfo> set = params[0];
			for (FilmSpaceInfo item : set) {
				try {
					// Each row is looked up again by id. A row with no matching film, where
					// getFilm returns null, is skipped.
					Film film = mDatabase.getFilm(item.getId());
					if (film != null) {
						TorrentHelper helper = TorrentHelper.wrap(FilmSpaceActivity.this, film);
						helper.delete();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after all items are done, then closes the screen.
			mProgressDialog.dismiss();
			finish();
		}
	}

	class EstimateDiskSpaceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
}
