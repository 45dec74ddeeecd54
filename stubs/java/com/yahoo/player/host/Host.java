package com.yahoo.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.yahoo.player.service.CytevelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android host, on Robolectric: it does what the device would do for the app
 * and no more. It creates and binds CytevelService when the app starts or binds it, hands each
 * start command to it, starts the activity that an intent names, resolved through the
 * manifest, and serves the media store (MediaStoreProvider). The main looper's clock moves with
 * the real one. Used by the start (StartApp) and by the tests.
 */
public final class Host {

	private CytevelService mService;
	private ActivityController<? extends Activity> mCurrent;
	private final MediaStoreProvider mMediaStore =
			Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();

	public MediaStoreProvider mediaStore() {
		return mMediaStore;
	}

	/** Creates the service as Android does after the application's startService. */
	public CytevelService service() {
		if (mService == null) {
			mService = Robolectric.buildService(CytevelService.class).create().get();
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), CytevelService.class),
					mService.onBind(new Intent()));
		}
		return mService;
	}

	/** The device's media scanner reads the song folder again, as after a change to it. */
	public void rescan() {
		final Uri volume = Uri.fromFile(MediaStoreProvider.folder());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, volume));
		mMediaStore.scan();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, volume));
		settle();
	}

	/**
	 * Sends a broadcast of the system's, such as a headset unplug. Each receiver gets the context
	 * that registered it, as on a device (Robolectric would hand a service's receiver the
	 * service's base context).
	 */
	public void broadcast(final Intent intent) {
		for (final ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (registered.intentFilter.matchAction(intent.getAction()))
				registered.broadcastReceiver.onReceive(mService != null && registered.context == mService.getBaseContext()
						? mService : registered.context, intent);
		idle(100);
	}

	/** Starts the launcher activity and follows the app from there. */
	public Activity launch() {
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		start(main);
		return settle();
	}

	/** Starts the activity the intent names, as the system would. */
	public Activity start(final Intent intent) {
		service();
		final Class<? extends Activity> type = resolve(intent);
		if (mCurrent != null && !mCurrent.get().isFinishing())
			mCurrent.pause().stop();
		mCurrent = Robolectric.buildActivity(type, intent).setup();
		return mCurrent.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(final Intent intent) {
		try {
			if (intent.getComponent() != null)
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0);
			if (found.isEmpty())
				throw new IllegalStateException("no activity for " + intent);
			return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper and background work for a while. */
	public void idle(final long millis) {
		final long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pendingServiceStarts();
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands each recorded startService to the service, as its onStartCommand. */
	private void pendingServiceStarts() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			final ComponentName component = started.getComponent();
			if (component == null || component.getClassName().equals(CytevelService.class.getName()))
				service().onStartCommand(started, 0, 0);
		}
	}

	/**
	 * Lets the app run and starts each activity it asks for, until it asks for none within a
	 * second and a half. Returns the activity on screen.
	 */
	public Activity settle() {
		for (int quiet = 0; quiet < 3;) {
			idle(500);
			final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				quiet++;
			} else {
				start(next);
				quiet = 0;
			}
		}
		return current();
	}

	public Activity current() {
		return mCurrent == null ? null : mCurrent.get();
	}

	/** The texts a user sees on the activity, in screen order. */
	public static List<String> texts(final Activity activity) {
		final List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(final View view, final List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/**
	 * Taps the visible text (or the picture so described) as a user would: the clickable view
	 * holding it is clicked, or, in a list, its row. Returns the activity on screen afterwards.
	 */
	public Activity tap(final String text) {
		final View view = find(current().getWindow().getDecorView(), text);
		if (view == null)
			throw new IllegalStateException("\"" + text + "\" is not on screen: " + texts(current()));
		View child = view;
		for (View parent = view; parent != null; child = parent, parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
			if (parent instanceof AdapterView) {
				final AdapterView<?> list = (AdapterView<?>) parent;
				final int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				break;
			}
			if (parent.isClickable()) {
				parent.performClick();
				break;
			}
		}
		return settle();
	}

	private static View find(final View view, final String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
				|| text.equals(String.valueOf(view.getContentDescription())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
