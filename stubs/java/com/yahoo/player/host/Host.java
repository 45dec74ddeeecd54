package com.yahoo.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yahoo.player.service.CytevelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android host, on Robolectric: it does what the device would do for the app
 * and no more. It creates and binds CytevelService when the app starts or binds it, hands each
 * start command to it, starts the activity that an intent names, resolved through the
 * manifest, keeps the back stack and hands results back, opens web pages as the browser would,
 * serves the media store (MediaStoreProvider) and points the web at the service's stand-in
 * (ServiceStandIn). The main looper's clock moves with the real one. Used by the start (StartApp) and by the tests.
 */
public final class Host {

	private CytevelService mService;
	private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
	private final Map<ActivityController<? extends Activity>, Integer> mRequests = new HashMap<>();
	private final List<Intent> mElsewhere = new ArrayList<Intent>();
	private final Deque<Intent> mPending = new ArrayDeque<Intent>();
	private final MediaStoreProvider mMediaStore =
			Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();

	private static ServiceStandIn sWeb;

	/**
	 * The device's memory card is in place, AsyncTasks run side by side, and the web reaches the
	 * service's stand-in.
	 */
	public Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As Android does for an app that targets SDK 12 or lower, as this one does.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		try {
			if (sWeb != null)
				sWeb.stop();
			sWeb = ServiceStandIn.start().useAsProxy();
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The service's stand-in that this device reaches. */
	public ServiceStandIn web() {
		return sWeb;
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

	/**
	 * Starts the activity the intent names, as the system would: on top of the back stack, or,
	 * with FLAG_ACTIVITY_CLEAR_TOP, back at the instance of it that the stack holds.
	 */
	public Activity start(final Intent intent) {
		service();
		final Class<? extends Activity> type = resolve(intent);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			for (final ActivityController<? extends Activity> below : mStack)
				if (below.get().getClass() == type && !below.get().isFinishing()) {
					while (mStack.peek() != below)
						close(mStack.pop());
					below.newIntent(intent);
					if (!below.get().isResumed())
						below.resume();
					return below.get();
				}
		while (mStack.size() > 1 && current().isFinishing())
			back(false);
		if (current() != null && current().isResumed())
			mStack.peek().pause();
		mStack.push(Robolectric.buildActivity(type, intent).setup());
		return current();
	}

	private static void close(final ActivityController<? extends Activity> controller) {
		if (controller.get().isResumed())
			controller.pause();
		controller.stop().destroy();
	}

	/** The finished activity leaves the stack; the one below gets its result and may come back. */
	private void back(final boolean resume) {
		final ActivityController<? extends Activity> done = mStack.pop();
		close(done);
		final Integer request = mRequests.remove(done);
		if (request != null)
			shadowOf(current()).callOnActivityResult(request, shadowOf(done.get()).getResultCode(),
					shadowOf(done.get()).getResultIntent());
		if (resume)
			mStack.peek().resume();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(final Intent intent) {
		try {
			if (intent.getComponent() != null)
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0);
			return found.isEmpty() ? null : (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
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
	 * Lets the app run, starts each activity it asks for and takes finished ones off the stack,
	 * until nothing happens within a second and a half. Returns the activity on screen.
	 */
	public Activity settle() {
		for (int quiet = 0; quiet < 3;) {
			idle(500);
			final Intent next = oldestStarted();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction()) && next.getData() != null
					&& next.getData().getScheme().startsWith("http")) {
				browse(next.getData());
				mElsewhere.add(next);
				quiet = 0;
			} else if (next != null && resolve(next) == null) {
				mElsewhere.add(next);
				quiet = 0;
			} else if (next != null) {
				final ShadowActivity.IntentForResult forResult = current() == null ? null
						: shadowOf(current()).peekNextStartedActivityForResult();
				final boolean forMe = forResult != null && forResult.intent.filterEquals(next);
				if (forMe)
					shadowOf(current()).getNextStartedActivityForResult();
				start(next);
				if (forMe)
					mRequests.put(mStack.peek(), forResult.requestCode);
				quiet = 0;
			} else if (mStack.size() > 1 && current().isFinishing()) {
				back(true);
				quiet = 0;
			} else {
				quiet++;
			}
		}
		return current();
	}

	/** Robolectric hands out the newest start first; the device starts them in order. */
	private Intent oldestStarted() {
		final Deque<Intent> batch = new ArrayDeque<Intent>();
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			batch.push(next);
		mPending.addAll(batch);
		return mPending.poll();
	}

	/** The device's browser: it opens the page, and the user comes back to the app. */
	private static void browse(final Uri page) {
		try (InputStream in = new URL(page.toString()).openStream()) {
			in.readAllBytes();
		} catch (final IOException e) {
			// the page does not open; the user comes back all the same
		}
	}

	/** What the app asked the system to show that is not its own, such as the share chooser or a web page. */
	public List<Intent> elsewhere() {
		return mElsewhere;
	}

	public Activity current() {
		return mStack.isEmpty() ? null : mStack.peek().get();
	}

	/** The texts a user sees on the activity, in screen order. */
	public static List<String> texts(final Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts a user sees on the view, such as a widget on the home screen, in screen order. */
	public static List<String> texts(final View root) {
		final List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(final View view, final List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/**
	 * Taps the visible text (or the picture so described) as a user would: the clickable view
	 * holding it is clicked, or, in a list, its row; a word that only lies over a button lets the
	 * touch through to it. It looks in the views given, such as the widgets on the home screen, or
	 * else in a dialog on screen, or else in the activity. Returns the activity on screen afterwards.
	 */
	public Activity tap(final String text, final View... within) {
		final View view = beneath(find(text, within.length > 0 ? within : new View[] { root() }));
		for (View child = view, parent = view; parent != null; child = parent, parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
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

	/** The button that a word in a FrameLayout lies over, or else the view itself. */
	private static View beneath(final View view) {
		if (!view.isClickable() && view.getParent() instanceof FrameLayout) {
			final FrameLayout frame = (FrameLayout) view.getParent();
			for (int i = frame.indexOfChild(view) - 1; i >= 0; i--)
				if (frame.getChildAt(i).isClickable() && frame.getChildAt(i).getVisibility() == View.VISIBLE)
					return frame.getChildAt(i);
		}
		return view;
	}

	/** Opens the options menu and picks the item of that title. */
	public Activity menu(final String title) {
		final RoboMenu menu = new RoboMenu(current());
		current().onCreateOptionsMenu(menu);
		current().onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				current().onOptionsItemSelected(menu.getItem(i));
				return settle();
			}
		throw new IllegalStateException("no menu item " + title);
	}

	/** The Back key. */
	public Activity pressBack() {
		current().onBackPressed();
		return settle();
	}

	/** Holds a finger on the text or picture: a list row opens its context menu. */
	public Activity longTap(final String text) {
		View view = find(text, root());
		while (!view.isLongClickable() && !(view.getParent() instanceof AbsListView))
			view = (View) view.getParent();
		if (view.isLongClickable())
			view.performLongClick();
		else
			((AbsListView) view.getParent()).showContextMenuForChild(view);
		return settle();
	}

	/** Drags a list row with a finger and lets it go on another row. */
	public Activity drag(final String from, final String to) {
		final View start = row(from);
		final View end = row(to);
		final AbsListView list = (AbsListView) start.getParent();
		final float x = start.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, (start.getTop() + start.getBottom()) / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, (end.getTop() + end.getBottom()) / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, (end.getTop() + end.getBottom()) / 2f, 0));
		return settle();
	}

	private View row(final String text) {
		View row = find(text, root());
		while (!(row.getParent() instanceof AbsListView))
			row = (View) row.getParent();
		return row;
	}

	/** Types into the field of that id name, replacing what it holds. */
	public void enter(final String field, final String text) {
		final int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(field, "id",
				RuntimeEnvironment.getApplication().getPackageName());
		((TextView) root().findViewById(id)).setText(text);
		idle(300);
	}

	/** What a user sees: a dialog's texts over the activity's, and the latest toast. */
	public List<String> screen() {
		final List<String> texts = new ArrayList<String>();
		collect(root(), texts);
		if (root() != current().getWindow().getDecorView())
			collect(current().getWindow().getDecorView(), texts);
		if (ShadowToast.getTextOfLatestToast() != null)
			texts.add("Toast: " + ShadowToast.getTextOfLatestToast());
		return texts;
	}

	private View root() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			return dialog.getWindow().getDecorView();
		return current().getWindow().getDecorView();
	}

	private static View find(final String text, final View... roots) {
		for (final View root : roots) {
			final View found = search(root, text);
			if (found != null)
				return found;
		}
		throw new IllegalStateException("\"" + text + "\" is not on screen");
	}

	private static View search(final View view, final String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
				|| text.equals(String.valueOf(view.getContentDescription())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = search(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
