/*
 * Pauses the song player when a call rings or is answered, and resumes it when the phone returns
 * to idle, but only if this listener did the pausing. It also records in a static flag whether a
 * call is active, which any code can read through isCallActive() without a listener instance.
 */
package com.yahoo.media;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.yahoo.player.service.CytevelService;

import cytevel.javacore.media.SongPlayer;

public class PhoneCallListener extends PhoneStateListener
{
	private final CytevelService.InstinctiveSongPlayer m_player;
	
	/**
	 * True only while a pause caused by a call is outstanding, which stops an idle state from
	 * resuming a song the user paused.
	 */
	private boolean mPausedDueToCall;
	public PhoneCallListener(final CytevelService.InstinctiveSongPlayer player)
	{
		m_player = player;
	}
	
	public static boolean isCallActive()
	{
		return callActive;
	}


	@Override
	public void onCallStateChanged(final int state, final String incomingNumber)
	{
		switch (state)
		{
			case TelephonyManager.CALL_STATE_IDLE:
				if (mPausedDueToCall)
				{
					// Resumes only when paused. The flag is cleared either way, so a later idle
					// does nothing.
					if (m_player.getState() == SongPlayer.STATE_PAUSE)
					{
						m_player.resume();
					}
					mPausedDueToCall = false;
				}
				setCallActive(false);
				break;

			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Ringing followed by off-hook arrives here twice. The second time the player is
				// already paused, so the flag keeps its value from the first.
				if (m_player.getState() == SongPlayer.STATE_PLAY)
				{
					m_player.pause();
					mPausedDueToCall = true;
				}
				setCallActive(true);
				break;
			default:
				break;
		}
	}

	private static boolean callActive;

	private static void setCallActive(final boolean active)
	{
		callActive = active;
	}

	

}
