/*
 * Wires an activity's playback buttons (play/pause, skip back, skip forward, share and a
 * repeat-or-now-playing button) to the service's song player and keeps their look in step with
 * player events. Each player callback posts a message to an internal Handler, whose handleMessage
 * refreshes the controls and re-enables the skip buttons on the thread that built this object. The
 * mode passed at construction decides whether the fifth button cycles repeat modes or opens the
 * controls menu.
 */
package com.yahoo.player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.yahoo.player.R;
import com.yahoo.player.service.CytevelService;

import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Song;

public class ControlsNavigation 
    implements View.OnClickListener, SongActionListener {
	
	/**
	 * In NOW_PALYING_VIEW the fifth button toggles repeat; any other mode, such as THUMB_VIEW,
	 * makes it open the controls menu.
	 */
	public static final int NOW_PALYING_VIEW = 2;
	public static final int THUMB_VIEW = 1;
	
	private static final String TAG = "ControlsNavigation";
	
	/**
	 * Created in a field initializer, so messages are handled on the Looper of the thread that
	 * constructs this object.
	 */
	private final UpdateGuiHandler mHandler = new UpdateGuiHandler();
	private final AbstractCytevelActivity mActivity;

	final private ImageView mPauseButton;
	final private ImageView mSkipbButton;
	final private ImageView mSkipfButton;
	final private ImageView mShareButton;
	final private ImageView mRepeatSimilarButton;
	final private View mLayout;
	final private CytevelService.InstinctiveSongPlayer mSongPlayer;
	final private int mViewMode;
	/**
	 * The message content is ignored; every event triggers the same full refresh.
	 */
	private class UpdateGuiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		   updateControls();
		   setNavigationButtons(true);
		}
	}
	
	/**
	 * All five buttons and the control_thumbs_layout view must exist in the activity's layout; the
	 * initial icons and visibility are set before returning.
	 */
	public ControlsNavigation(AbstractCytevelActivity activity,int mode) {
		this.mActivity = activity;
		this.mSongPlayer = activity.getSongPlayer();
		this.mViewMode = mode;
		mPauseButton = (ImageView) mActivity.findViewById(R.id.pause);
		mSkipbButton = (ImageView) mActivity.findViewById(R.id.skipb);
		mSkipfButton = (ImageView) mActivity.findViewById(R.id.skipf);
		mShareButton = (ImageView) mActivity.findViewById(R.id.timerbutton);
		mRepeatSimilarButton = (ImageView) mActivity.findViewById(R.id.repeatbutton);
	    mLayout = mActivity.findViewById(R.id.control_thumbs_layout);
		mPauseButton.setOnClickListener(this);
	    mSkipbButton.setOnClickListener(this);
	    mSkipfButton.setOnClickListener(this);
	    mShareButton.setOnClickListener(this);
	    mRepeatSimilarButton.setOnClickListener(this);
	    if(mViewMode != NOW_PALYING_VIEW) {
	    	mRepeatSimilarButton.setImageResource(R.drawable.controls_thumb_nowplaying_icon_selector);
	    } else {
	    	setRepeatIcon(mSongPlayer.getRepeatMode());
	    }
	    updateControls();
	}
	
	/**
	 * A repeat mode not listed leaves the current icon unchanged.
	 */
	private void setRepeatIcon(int state) {
		switch(state) {
			case SongPlayer.REPEAT_OFF:
				mRepeatSimilarButton.setImageResource(R.drawable.controls_repeat_icon_selector);
				break;
			case SongPlayer.REPEAT_ALL:
				mRepeatSimilarButton.setImageResource(R.drawable.controls_repeat_all_icon_selector);
				break;
			case SongPlayer.REPEAT_ONCE:
				mRepeatSimilarButton.setImageResource(R.drawable.controls_repeat_once_icon_selctor);
				break;
		
		}
	}
	/**
	 * Resumes only from the paused state; any other state, such as stopped, calls pause.
	 */
	private void pauseResume(){
	    if (mSongPlayer.getState() == SongPlayer.STATE_PAUSE) {
	        mSongPlayer.resume();
	    } else {
	        mSongPlayer.pause();
	    }
	}
	
	/**
	 * In now-playing mode the player's repeat mode is advanced and the icon redrawn from the
	 * player's new mode; otherwise the controls menu is opened with the NOW_PLAYING trail name and
	 * a play flag.
	 */
	private void clickSimilar() {
		if(this.mViewMode == NOW_PALYING_VIEW){
			mSongPlayer.changeRepeatMode();
			setRepeatIcon(mSongPlayer.getRepeatMode());
		}else {
			Intent i = new Intent("com.yahoo.player.VIEW_CONTROLS_MENU");
			final Bundle extras = new Bundle();
			extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.NOW_PLAYING.toString());
			extras.putBoolean("com.yahoo.controlmenu.PLAY", true);
			i.putExtras(extras);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(i);
		}
	}
	/**
	 * Hides the whole control row when there is no current song; the share button is enabled only
	 * when the core reports a user id.
	 */
	public void updateControls() {
		if(this.mSongPlayer.getCurrentSong() != null) {
			mLayout.setVisibility(View.VISIBLE);
		    if (this.mSongPlayer.getState() == SongPlayer.STATE_PAUSE) {
		        this.mPauseButton.setImageResource(R.drawable.controls_play_button_selector);
		    } else {
		        this.mPauseButton.setImageResource(R.drawable.controls_pause_button_selector);
		    }
		}else {
			mLayout.setVisibility(View.GONE);
		}
	    
        mShareButton.setEnabled(mActivity.getService().getJavaCore().getUserId() != null); 
	}

	/**
	 * The checks are independent. Skip buttons stay disabled after a skip until the next player
	 * event re-enables them through the handler.
	 */
	public void onClick(View v){
		if(v.equals(mSkipbButton)){
			this.setNavigationButtons(false);
            this.mSongPlayer.playPrevSong();
		}
		if(v.equals(mSkipfButton)){
			this.setNavigationButtons(false);
			mSongPlayer.playNextSong(true);
		}
		if(v.equals(mPauseButton)){
			pauseResume();
		}

		if(v.equals(mShareButton)){
		    Song song = mActivity.getSongPlayer().getCurrentSong();
		    if (song != null) {
		        final Intent share = new Intent(Intent.ACTION_SEND);
		        share.setType("text/plain");
		        share.putExtra(Intent.EXTRA_SUBJECT, "Yahoo");
		        // The share text fills in the song name, artist name and this app's package name.
		        share.putExtra(Intent.EXTRA_TEXT, String.format("Listening to %s by %s using https://market.android.com/details?id=%s", song.getName(), song.getArtistName(),mActivity.getPackageName()));
		        mActivity.startActivity(Intent.createChooser(share, "Share"));
		    }
		}
		if(v.equals(mRepeatSimilarButton)){
			clickSimilar();
		}
	}
	/**
	 * Every playback event posts the same message, so refreshes happen in the order events arrive.
	 */
	public void onSongPlayed(int status,Song song) {
		mHandler.sendEmptyMessage(1);
	}

	public void onSongLoaded(Song song){
		mHandler.sendEmptyMessage(1);
	}

	public void onSongPaused(Song song) {
		mHandler.sendEmptyMessage(1);
	}
	
	public void onSongResumed(Song song) {
	    mHandler.sendEmptyMessage(1);
	}

	public void onSongStopped(Song song) {
		mHandler.sendEmptyMessage(1);
	}

	private void setNavigationButtons(boolean enable) {
		mSkipbButton.setEnabled(enable);
	    mSkipfButton.setEnabled(enable);
	}

	@Override
	public void onSongStreamingUpdate(Song song, long currentPosition,
			long duration) {		
	}

	@Override
	public void onStreamingStatus(int status,Song song) {
	}
}
