/*
 * Downloads every artwork image the server offers for one song, then lets a caller save the chosen
 * one. execute asks GetArtworkRequest for the song's URLs and reads each URL into memory, keeping
 * bytes and URL at matching positions in two lists. It then calls the listener once with all the
 * images. saveArtwork(id) runs a second task that writes image id to a file, records it as the
 * song's artwork in the database and sends the chosen URL back as a preference.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.ArtworkPreference;
import cytevel.javacore.requests.server.GetArtworkRequest;
import cytevel.javacore.utils.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetPreferredArtworksTask extends AbstractStoppableTask {

	public interface ArtworkListener {
		public void onArtworksDecoded(Song song, ArrayList<byte[]> data);
	}

	private static final String TAG = "GetPreferredArtworksTask";

	/**
	 * Parallel to _urls: an entry goes into both lists only after a full download, so one index
	 * selects both the image and its URL.
	 */
	private ArrayList<byte[]> downloadedArtworks = new ArrayList<byte[]>();

	private ArrayList<String> _urls = new ArrayList<String>();

	private Song _song;

	private ArtworkListener _listener;

	public GetPreferredArtworksTask(Song song, JavaCore javaCore,
			ArtworkListener listener) {
		super(javaCore);
		_song = song;
		_listener = listener;
	}

	@Override
	public void execute() {

		GetArtworkRequest request = new GetArtworkRequest(_song, getJavaCore());

		if (request.execute()) {

			HashMap<ArrayList<String>, ArrayList<String>> map = request
					.getArtworks();

			ArrayList<String> ids = new ArrayList<String>();
			ids.add(_song.getServerId());

			// The map is keyed by lists of server ids, so the lookup uses a one-element list;
			// ArrayList equality compares contents, so this finds the server's entry.
			ArrayList<String> artworks = map.get(ids);

			if (artworks != null) {

				// A failed URL is logged and skipped, so later images shift down one index
				// relative to the server's list.
				for (final String url : artworks) {

					Log.e(TAG, " url = "+url);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					InputStream inputStream = null;
					byte[] buffer = new byte[1024];
					int len;

					try {
						URL urlCon = new URL(url);
						inputStream = urlCon.openStream();
						// Copies in chunks of up to 1024 bytes until read returns -1; for example,
						// 2500 bytes could arrive as 1024, 1024 and 452.
						while ((len = inputStream.read(buffer)) != -1) {
							output.write(buffer, 0, len);
						}
						downloadedArtworks.add(output.toByteArray());
						_urls.add(url);

					} catch (IOException e) {
						Log.e(TAG, e);
					} finally {
						if (inputStream != null) {
							IOUtil.close(inputStream);
						}
					}
				}
			}
		}

		// Called even when the request fails or returns no artworks, and then receives an empty
		// list; _listener must not be null.
		_listener.onArtworksDecoded(_song, downloadedArtworks);
	}

	@Override
	public void cancel() {
	}

	/**
	 * Only submits this task; results arrive later through the listener.
	 */
	public void serach() {
		getJavaCore().getTaskManager().execute(this);
	}

	public Song getSong() {
		return _song;
	}

	/**
	 * Save local artwork
	 */

	public void saveArtwork(final int id) {
		// id must index the lists filled by execute(), so call this only after onArtworksDecoded;
		// an out-of-range id throws inside the task.
		AbstractStoppableTask task = new AbstractStoppableTask(getJavaCore()) {

			@Override
			public void execute() {
				OutputStream fos = null;

				try {
					// The name is the save directory, the server id and "_preferred", so each new
					// choice for the same song uses the same file name.
					String artworkName = JCProperties.ARTWORK_SAVE_DIR
							+ _song.getServerId() + "_preferred";

					fos = FileManager
							.openFileOutputStringOnFileSystem(artworkName);

					fos.write(downloadedArtworks.get(id));

					Artwork artwork = new Artwork(artworkName);
					// The artwork row id is whatever insertOrIgnore returns, and it is then
					// attached to the song in the database.
					artwork.setId(getDataBaseAdapter().getArtworkAdapter()
							.insertOrIgnore(artwork));
					_song.setArtwork(artwork);

					ArrayList<String> ids = new ArrayList<String>();
					ids.add(_song.getServerId());
					getDataBaseAdapter()
							.getSongAdapter()
							.updateArtworks(
									ids,
									artwork);

					HashMap<String, String> map = new HashMap<String, String>();
					// Pairs the server id with the URL at the same index as the saved bytes, so
					// the server learns which image was chosen.
					map.put(_song.getServerId(), _urls.get(id));

					ArtworkPreference pref = new ArtworkPreference(map,
							getJavaCore());
					pref.execute();

				} catch (IOException e) {
					Log.e(TAG, e);
				} catch (SQLException e) {
					Log.e(TAG, e);
				} finally {
					IOUtil.close(fos);
				}

			}

			@Override
			public void cancel() {

			}

			@Override
			protected boolean isConnectionNeeded() {
				return true;
			}
		};

		getJavaCore().getTaskManager().execute(task);
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}
}
