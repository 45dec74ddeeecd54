package com.yahoo.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yahoo.player.service.CytevelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android host, on Robolectric: it does what the device would do for the app
 * and no more. It creates and binds CytevelService when the app starts or binds it, hands each
 * start command to it, and starts the activity that an intent names, resolved through the
 * manifest. Used by the start (StartApp) and by the tests.
 */
public final class Host {

	private CytevelService mService;
	private ActivityController<? extends Activity> mCurrent;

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
			shadowOf(Looper.getMainLooper()).idle();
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
}
