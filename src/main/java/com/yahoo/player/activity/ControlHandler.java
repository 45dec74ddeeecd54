/*
 * Shows the current song's name, album and artist in the ControlsMenu views and maps recognised
 * gestures to track changes. Player events reach updateControls through onSongLoaded. On layouts
 * without the separate album and artist views, timer ticks rotate the single text view and its
 * icon through song, artist and album. The gesture library is loaded from a raw resource in the
 * constructor, and the overlay then calls back onGesturePerformed; the other listener callbacks do
 * nothing.
 */
package com.yahoo.player.activity;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.guiutil.TimerListener;
import com.yahoo.player.R;

import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Song;

import java.util.ArrayList;

public class ControlHandler implements  SongActionListener, GestureOverlayView.OnGesturePerformedListener,TimerListener{

		final private TextView mMetaInfoText;
		final private TextView mArtistText;
		final private TextView mAlbumText;
		final private ImageView mMetaInfoImage;
		private final GestureLibrary mLibrary;
		final private ControlsMenu mControlsMenu;
		
		/**
		 * Needs the song title view, the icon view and the gestures overlay in controlsMenu's
		 * layout; the album and artist views may be absent.
		 */
		public ControlHandler(ControlsMenu controlsMenu) {
			mControlsMenu = controlsMenu;
			mMetaInfoText = (TextView)controlsMenu.findViewById(R.id.metainfo_song);
			mArtistText = (TextView)controlsMenu.findViewById(R.id.metainfo_artist);
			mAlbumText = (TextView)controlsMenu.findViewById(R.id.metainfo_album);
			mMetaInfoImage = (ImageView)controlsMenu.findViewById(R.id.song_metadata_icon);
			mLibrary = GestureLibraries.fromRawResource(mControlsMenu, R.raw.gestures);
			mLibrary.load();
			GestureOverlayView gestureView = (GestureOverlayView) mControlsMenu.findViewById(R.id.gestures);
			gestureView.addOnGesturePerformedListener(this);
		}
		/**
		 * Last song passed to updateControls, read by onTick to pick the rotating text.
		 */
		private Song mSong;
		
		/**
		 * A null song is recorded but leaves the texts unchanged; a missing album or artist is
		 * shown as an empty string.
		 */
		public void updateControls(Song song){
			mSong = song;
			if(song != null ) {
				mMetaInfoText.setText(song.getName());
				if(mAlbumText != null){
					String name = null;
					if(song.getAlbum() != null ) {
						name = song.getAlbum().getName();
					}
					else {
						name = "";
					}
					
					mAlbumText.setText(name);
				}
				if(mArtistText != null) {
	                String displayName = null;
					if(song.getArtist() != null) {
						displayName =   song.getArtist().getName();
					} else {
						
						displayName = "";
					}
	
	                mArtistText.setText(displayName);					
				}
			}
		}
		
		@Override
		public void onSongLoaded(Song song) {
			updateControls(song);
		}

		@Override
		public void onStreamingStatus(int status,Song song) {
		}

		@Override
		public void onSongStopped(Song song) {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Rotates only on the single-line layout and only on ticks whose remaining
			// milliseconds are even, e.g. 5000 advances and 4999 does not.
			if (mAlbumText == null && mArtistText == null && mSong != null && millisUntilFinished % 2 == 0 ) {
				// Cycles SONG to ARTIST to ALBUM and back to SONG, setting matching text and icon
				// at each step.
				switch(state){
					case SONG:	
						mMetaInfoText.setText(mSong.getArtist() != null?mSong.getArtist().getName(): "");
						mMetaInfoImage.setBackgroundResource(R.drawable.song_metainfo_artist);
						state = ARTIST;
						break;
					case ARTIST:	
						state = ALBUM;
						mMetaInfoImage.setBackgroundResource(R.drawable.song_metainfo_album);
						mMetaInfoText.setText(mSong.getAlbum() != null ? mSong.getAlbum().getName(): "");
						break;
					case ALBUM:	
						state = SONG;
						mMetaInfoImage.setBackgroundResource(R.drawable.song_metainfo_song);
						mMetaInfoText.setText(mSong.getName());
						break;
				}
			}
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onSongResumed(Song song) {
		}

		@Override
		public void onSongPaused(Song song) {
		}

		/**
		 * Rotation states; state starts at SONG, matching the song name that updateControls writes
		 * first.
		 */
		private static final int  SONG = 1;
		private static final int  ARTIST = 2;
		private static final int  ALBUM = 3;
		private int state = SONG ;
		@Override
		public void onSongPlayed(int state,Song song) {
		}

		@Override
		public void onSongStreamingUpdate(Song song, long currentPosition,
				long duration) {

		}

		@Override
		public void onGesturePerformed(GestureOverlayView overlay,
				Gesture gesture) {
			// Only the best prediction is examined and acted on when its score is above 1.0:
			// "forward" calls playPrevSong and "backward" calls playNextSong(true); other names
			// are ignored.
			ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

	        // We want at least one prediction
	        if (predictions.size() > 0) {
	            Prediction prediction = predictions.get(0);
	            // We want at least some confidence in the result
	            if (prediction.score > 1.0) {
	                if(prediction.name.equals("forward")){
	                	mControlsMenu.getService().getSongPlayer().playPrevSong();
	                }
	                else if(prediction.name.equals("backward")) {
	                	mControlsMenu.getService().getSongPlayer().playNextSong(true);
	                }
	            }
	        }
			
		}

}
