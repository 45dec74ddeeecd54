/*
 * Shows an artist's biography, its author and a picture. onCreate reads the artist object and an
 * optional numeric id from the launch extras. Once the service connects, a background task gets
 * the id by name when none was passed, then fetches the full biography JSON and a bitmap sized to
 * the image view. The views are then filled on the UI thread. When no id is found or a lookup
 * throws, the activity shows a toast and finishes.
 */
package com.yahoo.player.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.handler.StatusHandler;
import com.yahoo.player.R;
import com.yahoo.player.service.CytevelService;
import com.yahoo.yahoo.ArtistInfo;

import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.Artist;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class ArtistInfoActivity extends AbstractCytevelActivity {
    
	private TextView mArtistTitle;
	private Artist mArtist;
	private Integer mArtistId;
	private TextView mArticleAuthor;
	private WebView mArticle;
	private ImageView mImageView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate because the base onCreate looks up the list view
        // by id and would find nothing without it.
        setContentView(R.layout.artist_info);
        mArtistTitle = (TextView) findViewById(R.id.ArtistInfo_artist);
        mArticleAuthor = (TextView) findViewById(R.id.ArtistInfo_author);
        mImageView = (ImageView) findViewById(R.id.ArtistInfo_icon);
        mArticle = (WebView) findViewById(R.id.ArtistInfo_article);
        mArtist = (Artist) getIntent().getExtras().getSerializable("artist");
        // Stays null when "artist_id" is absent, so the id is looked up by the artist's name.
        mArtistId = (Integer) getIntent().getExtras().get("artist_id");
		super.onCreate(savedInstanceState);

    }
    
    @Override
    public void onServiceConnect(CytevelService service) {
    	// The base call stores the service and runs its own init task before this fetch starts.
    	super.onServiceConnect(service);
    	FetchDataTask t = new FetchDataTask();
    	t.execute(mArtist);
    }
    
    /**
     * doInBackground returns a five-slot array addressed by the INDEX_ constants, or null when
     * nothing could be loaded, and onPostExecute reads the slots back by the same constants.
     */
    private class FetchDataTask extends AsyncTask<Artist, Void, Object[]> {
    	ProgressDialog mProgressDialog;
    	public static final int INDEX_ARTIST_NAME = 0;
    	public static final int INDEX_AUTHOR = 1;
    	public static final int INDEX_ARTICLE = 2;
    	public static final int INDEX_IMAGE = 3;
    	public static final int INDEX_SOURCE = 4;

		@Override
		public void onPreExecute () {
			// This indeterminate dialog stays up until onPostExecute dismisses it, whether or not
			// the fetch succeeded.
			mProgressDialog = ProgressDialog.show(ArtistInfoActivity.this, "",
                 "Loading. Please wait...", true);
		}
    	@Override
    	protected Object[] doInBackground(Artist... params) {
    		Artist artist = params[0];
    		ArtistInfo artistInfo = new ArtistInfo();
			try {
				// A passed id takes precedence; if the name lookup yields null, the task skips to
				// returning null.
				Integer artistId = (mArtistId != null) ? mArtistId : artistInfo.getArtistId(artist.getName());
				if (artistId != null) {
					JSONObject result = artistInfo.getArtistInfo(artistId, "fullbio");
					// The JSON must hold "name" and a "FullBio" object with "writer", "source" and
					// "content"; a missing key throws JSONException, and the task then returns
					// null.
					Object[] list = new Object[5];
					list[INDEX_ARTIST_NAME] = result.getString("name");
					JSONObject fullbio = result.getJSONObject("FullBio");
					list[INDEX_AUTHOR] = fullbio.getString("writer");
					list[INDEX_SOURCE] = fullbio.getString("source");
					list[INDEX_ARTICLE] = fullbio.getString("content");
					// The image is requested at the view's current pixel width and height.
					list[INDEX_IMAGE] = artistInfo.getArtisImage(artistId, mImageView.getWidth(), mImageView.getHeight());			
					return list;
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached after any caught exception or when no artist id was found.
			return null;
    	}
		@Override
		public void onPostExecute (Object[] result) {
			if (result != null) {
				mArticleAuthor.setText(result[INDEX_AUTHOR].toString());
				mArticle.loadData(result[INDEX_ARTICLE].toString(), "text/html", "utf-8");
				mArtistTitle.setText(result[INDEX_ARTIST_NAME].toString());
				Bitmap bmp = (Bitmap) result[INDEX_IMAGE];
				// A null bitmap leaves the image view's background unchanged while the text is
				// still shown.
				if (bmp != null) {
				    mImageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
				}
			} else {
				StatusHandler.showToast("Sorry, there is no info available for this artist.", ArtistInfoActivity.this);
				// The base class's finish() also removes this activity's entry from the bread
				// crumb trail.
				finish();
			}
			mProgressDialog.dismiss();
		}
    	
    }
    
	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_artist_info_icon_selector;
	}

}
