/*
 * Changes its background and shows its image while a film is held over it, and undoes both on
 * exit. On a drop it reads the film's JSON from the dragged view's tag and runs a background task.
 * The task fetches the film's info and torrent list, lets the application choose a torrent and
 * saves the film in the application's database. Back on the UI thread it starts the torrent.
 */
package ru.quasatec.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.R;
import ru.quasatec.ZonaApplication;
import ru.quasatec.data.RequestManager;
import ru.quasatec.dnd.DragSource;
import ru.quasatec.dnd.DropTarget;
import ru.quasatec.model.Film;
import ru.quasatec.util.TorrentHelper;

/**
 * The panel that slides in while a film of the catalogue is dragged. It expands while the film is
 * over it; a film dropped on it joins my films with its best torrent, which starts downloading.
 */
public class DropFilmPanel extends FrameLayout implements DropTarget {

    public DropFilmPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetPanel() {
        // Only hides the image; onDragExit sets the collapsed background before calling this.
        findViewById(R.id.drop_film_panel_image).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDragEnter(DragSource source, Object dragInfo) {
        setBackgroundResource(R.drawable.drop_film_expanded);
        findViewById(R.id.drop_film_panel_image).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDragExit(DragSource source, Object dragInfo) {
        setBackgroundResource(R.drawable.drop_film_collapsed);
        resetPanel();
    }

    @Override
    public boolean onDrop(DragSource source, Object dragInfo) {
        // dragInfo must be a view whose tag is the film's JSON object; a tag without the id gives
        // -1, which is still passed to the task.
        JSONObject data = (JSONObject) ((View) dragInfo).getTag();
        new AddFilmTask().execute(data.optLong("$/Movie/id", -1));
        // The drop counts as taken once the task is queued, before anything is fetched.
        return true;
    }

    class AddFilmTask extends AsyncTask<Long, Void, Film> {

        @Override
        protected Film doInBackground(Long... params) {
            Long movieId = params[0];
            RequestManager manager = new RequestManager();
            ZonaApplication application = (ZonaApplication) getContext().getApplicationContext();
            Film film = null;
            try {
                // An empty docs array makes getJSONObject(0) throw, which the catch below turns
                // into a null film.
                JSONObject filmInfo = manager.getFilmInfo(movieId).getJSONObject("response")
                        .getJSONArray("docs").getJSONObject(0);
                JSONArray torrents = manager.getTorrentList(movieId).getJSONArray("torrents");
                JSONObject torrent = application.detectAppropriateTorrent(torrents);
                // Without a suitable torrent, nothing is saved and null is returned.
                if (torrent != null) {
                    film = new Film(movieId, filmInfo.optString("name_rus"), null, filmInfo, torrent, new Date(), null);
                    application.getZonaDatabase().addFilm(film);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return film;
        }

        @Override
        protected void onPostExecute(Film film) {
            // Runs on the UI thread; a null film, from a failed lookup or no torrent, starts
            // nothing.
            if (film != null) {
                TorrentHelper.wrap(getContext(), film).start();
            }
        }
    }
}
