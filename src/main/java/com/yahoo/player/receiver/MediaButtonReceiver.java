package com.yahoo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.yahoo.media.PhoneCallListener;
import com.yahoo.player.service.CytevelService;

/*
 * The broadcast receiver that receives and controls player from hardware media buttons.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
				
		if (PhoneCallListener.isCallActive()) {
		}
		
		// The intent must carry a key event, because key is used without a null check.
		KeyEvent key = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Intent i = null; 	
		int code = key.getKeyCode();
		boolean down = key.getAction() == KeyEvent.ACTION_DOWN;
		
		// A command is sent only on ACTION_DOWN. This way each press starts the service once, not
		// once for the press and again for the release.
		switch (code) {
					
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				i = new Intent(context, CytevelService.class);
				i.setAction("com.yahoo.player.service.previous");
				if (down)
					context.startService(i);				
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				i = new Intent(context, CytevelService.class);
				i.setAction("com.yahoo.player.service.next");
				if (down)
					context.startService(i);
				break;
			// The headset hook button maps to the play action.
			case KeyEvent.KEYCODE_HEADSETHOOK:		
				if (down) {
					i = new Intent(context, CytevelService.class);
					i.setAction("com.yahoo.player.service.play");
					context.startService(i);
				}
				break;
		}
		//the key press is not passed on to other receivers.
		abortBroadcast();		
	}
}
