package com.yahoo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.player.service.CytevelService;

import cytevel.javacore.media.SongPlayer;

public class HeadsetReceier extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only state 0 is acted on. The context is cast to CytevelService, so this receiver
		// works only when that service registers it.
		switch (intent.getExtras().getInt("state")) {
		case 0:
			// headset unplugged: pause if currently playing
			CytevelService service = (CytevelService) context;
			SongPlayer player = service.getSongPlayer();
			if (player != null && player.getState()==SongPlayer.STATE_PLAY) {
				player.pause();
			}
			break;
		}
	}
}
