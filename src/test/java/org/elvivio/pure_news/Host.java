package org.elvivio.pure_news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elvivio.pure_news.Scrollable.ScrollableWidgetService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The launcher's and the OS's part of running the app under Robolectric (no app logic): place a
 * widget, open activities, run started services, fire alarms, bind the list service, apply
 * RemoteViews.
 */
public class Host {

	/** How long runServices waits for the threads a service started. */
	public static long SERVICE_THREADS_TIMEOUT_MS = 30000;

	/**
	 * Ids start at 1 and only grow, so no two widgets placed while this class is loaded share an
	 * id.
	 */
	private static int sNextWidgetId = 1;

	/** The application context. */
	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The provider receiver of a size: "4x1", "4x2", "4x3", "4x4" or "5x5". */
	public static ComponentName provider(String size) {
		return new ComponentName(context(), "org.elvivio.pure_news.widgets_sizes.NewsList" + size + "AppWidget");
	}

	/** Binds a new widget id of a size to its provider, with the info its appwidget-provider xml gives; returns the id. */
	public static int placeWidget(String size) throws Exception {
		// the phone's clock shows today, as the app's own reads do (Robolectric's framework clock starts in 1970)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ComponentName cn = provider(size);
		PackageManager pm = context().getPackageManager();
		ActivityInfo receiver = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
		XmlResourceParser parser = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skip to the first start tag, the appwidget-provider element, so the AttributeSet reads
		// that element's attributes.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		int[] attrs = { android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.configure };
		// obtainAttributes wants the ids in ascending order. Each value is then looked up by its
		// id's index in the sorted array, not by the order written above.
		Arrays.sort(attrs);
		AttributeSet set = Xml.asAttributeSet(parser);
		TypedArray a = context().getResources().obtainAttributes(set, attrs);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = cn;
		info.minWidth = a.getDimensionPixelSize(Arrays.binarySearch(attrs, android.R.attr.minWidth), 0);
		info.minHeight = a.getDimensionPixelSize(Arrays.binarySearch(attrs, android.R.attr.minHeight), 0);
		info.initialLayout = a.getResourceId(Arrays.binarySearch(attrs, android.R.attr.initialLayout), 0);
		String configure = a.getString(Arrays.binarySearch(attrs, android.R.attr.configure));
		// The xml names the configure activity by class, so it takes the provider's package. It is
		// null when the xml names none, and then openConfigure sends an intent with no component.
		info.configure = (configure != null) ? new ComponentName(cn.getPackageName(), configure) : null;
		a.recycle();
		parser.close();

		AppWidgetManager awm = AppWidgetManager.getInstance(context());
		// The provider must be installed before its id is bound, or the manager has no info to
		// return for the id.
		shadowOf(awm).addInstalledProvider(info);
		int id = sNextWidgetId++;
		shadowOf(awm).bindAppWidgetId(id, cn);
		return id;
	}

	/** Opens the configure activity the widget's provider names, with EXTRA_APPWIDGET_ID, as the launcher does. */
	public static <T extends Activity> ActivityController<T> openConfigure(int appWidgetId) throws Exception {
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context()).getAppWidgetInfo(appWidgetId);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// Explicit, so openActivity can load the class straight from the component.
		intent.setComponent(info.configure);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return openActivity(intent);
	}

	/** Creates, starts and shows the activity an explicit intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> openActivity(Intent intent) throws Exception {
		// Unchecked: the caller's T must be the class the intent names, or the cast fails where
		// the result is used.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and makes the window visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	/** Opens the next activity the app asked to start (null when none). */
	public static <T extends Activity> ActivityController<T> openStartedActivity() throws Exception {
		// Each started intent is returned once. Calling this takes it out of the queue.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return (intent == null) ? null : Host.<T>openActivity(intent);
	}

	/** Hands a finished activity's result to the activity that started it for result, as the OS does. */
	public static void returnResult(Activity caller, Activity finished) {
		// The finished activity's own intent is the request, so the caller gets the result for the
		// startActivityForResult that launched it.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Runs what was posted to the main looper (broadcasts, handlers). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services the app started until none is left, waiting (bounded) for the threads each one starts. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		// Providers first, so a service's first query finds them already created, as in a running
		// process.
		startProviders();
		// Start ids count from 1 in starting order across all services run by this call.
		int startId = 1;
		idle();
		Intent intent;
		// The queue is read again after each service, so services started by a service also run
		// here.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Snapshot before the service starts, so only threads it starts keep the wait going.
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
			// 30000 ms is 3·10^10 ns. It is past int range, so the product is taken in long.
			long deadline = System.nanoTime() + SERVICE_THREADS_TIMEOUT_MS * 1000000L;
			// Idling inside the wait runs what the threads post to the main looper, since they may
			// block until it runs. The wait ends when the service stops itself, when none of its
			// unnamed threads is alive, or at the deadline.
			while (System.nanoTime() < deadline && !shadowOf(service.get()).isStoppedBySelf() && hasNewThreads(before)) {
				Thread.sleep(20);
				idle();
			}
			// Runs what the last thread posted just before it ended.
			idle();
		}
	}

	/**
	 * Delivers the app's broadcasts that carry data and name no receiver to the manifest receivers
	 * whose intent-filter matches them, data type included, as the OS does (Robolectric registers
	 * manifest receivers with their actions only, so such a broadcast reaches none of them).
	 */
	public static void deliverBroadcasts() throws Exception {
		// A copy, because receivers may broadcast while the list is walked.
		for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
			if (intent.getComponent() == null && intent.getData() != null) {
				for (ResolveInfo info : context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
					((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context(), intent);
				}
			}
		}
		// Clears every recorded broadcast, also those the receivers just sent, so a second call
		// never delivers one twice.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
	}

	/** Creates the app's content providers, as its process start does (Robolectric makes them on first use). */
	public static void startProviders() throws Exception {
		for (ProviderInfo provider : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			// Acquiring a client makes Robolectric create the provider. Closing the client leaves
			// the provider created.
			context().getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
	}

	/** The app's own threads are unnamed ("Thread-N"); the framework's (prefs, RemoteViews cache) are named and long-lived. */
	private static boolean hasNewThreads(Set<Thread> before) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only unnamed threads count, so the framework's long-lived named threads never hold a
			// wait until its deadline.
			if (!before.contains(t) && t.isAlive() && t.getName().startsWith("Thread-")) {
				return true;
			}
		}
		return false;
	}

	/** Fires the alarms due within laterMs from now (the app reads the real clock: time passing is this wait). */
	public static void fireDueAlarms(long laterMs) {
		ShadowAlarmManager am = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		// A copy, because firing an alarm may schedule or cancel alarms.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(am.getScheduledAlarms())) {
			// RTC alarms are set in wall-clock time, the others in elapsed time since boot. Each
			// is compared to its own clock.
			boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			// With laterMs 0, only alarms already due fire. With 3600000, those due within the
			// next hour also fire.
			if (alarm.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime()) + laterMs) {
				am.fireAlarm(alarm);
			}
		}
		idle();
	}

	/** Binds ScrollableWidgetService for a widget and returns the rows its factory gives. */
	public static List<RemoteViews> listRows(int appWidgetId) throws Exception {
		// The factory reads the app's data through its providers.
		startProviders();
		Intent intent = new Intent(context(), ScrollableWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		ScrollableWidgetService service = Robolectric.buildService(ScrollableWidgetService.class, intent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		// onCreate, onDataSetChanged, then getViewAt per row, then onDestroy: the order the
		// launcher calls a factory in.
		factory.onCreate();
		factory.onDataSetChanged();
		List<RemoteViews> rows = new ArrayList<RemoteViews>();
		for (int i = 0; i < factory.getCount(); i++) {
			rows.add(factory.getViewAt(i));
		}
		factory.onDestroy();
		return rows;
	}

	/** The widget as the launcher shows it: its last RemoteViews applied (null before any update). */
	public static View widgetView(int appWidgetId) {
		return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(appWidgetId);
	}

	/** Clicks a view as the user does, then lets the phone run what follows. */
	public static void click(View view) throws Exception {
		act(view::performClick);
	}

	/** Does what the user does, then lets the phone run what follows (the app's threads, broadcasts, services). */
	public static void act(Runnable userAction) throws Exception {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		userAction.run();
		idle();
		long deadline = System.nanoTime() + SERVICE_THREADS_TIMEOUT_MS * 1000000L;
		while (System.nanoTime() < deadline && hasNewThreads(before)) {
			Thread.sleep(20);
			idle();
		}
		// Services the action or its threads started run last, with their own waits.
		runServices();
	}

	/** The windows on the screen, last added last (activities, toast-like windows). */
	public static List<View> screen() {
		return Shadow.<ShadowWindowManagerImpl>extract(context().getSystemService(WindowManager.class)).getViews();
	}

	/** Applies RemoteViews into a new parent, as a launcher does. */
	public static View apply(RemoteViews views) {
		// A parent lets the root's layout params resolve. The parent is never attached or laid
		// out.
		return views.apply(context(), new FrameLayout(context()));
	}

	/**
	 * Taps a view of a list row as the launcher does: the row, shown as a collection item in the
	 * widget's list, sends the list's PendingIntent template filled in with the row's intent.
	 */
	public static void tapRow(int appWidgetId, int listId, RemoteViews row, int viewId) {
		ListView list = (ListView) widgetView(appWidgetId).findViewById(listId);
		// With this flag, the row's click fill-in intents send the list's PendingIntent template
		// instead of being plain click handlers.
		row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		// Applied with the list as parent, as the launcher inflates a collection item.
		final View item = row.apply(context(), list);
		// A one-row adapter puts the item inside the list, which is where the click looks for the
		// list's template.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return 1; }
			public Object getItem(int position) { return item; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) { return item; }
		});
		// Without a measure and layout, the list has no children and the item is never attached to
		// it. 480x800 is any exact size that fits one row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		item.findViewById(viewId).performClick();
		idle();
	}

	/** The phone's own TabHost (robolectric.properties names it): Robolectric's stand-in lists tabs and shows none. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The phone's own TabSpec, for RealTabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The launcher applies a widget's RemoteViews on its own UI thread (Robolectric's does it on the caller's). */
	@Implements(AppWidgetManager.class)
	public static class LauncherAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		@Override
		protected void updateAppWidget(final int appWidgetId, final RemoteViews views) {
			// Posted, not run, so widgetView shows the new views only after idle(), as a launcher
			// draws them later.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					LauncherAppWidgetManager.super.updateAppWidget(appWidgetId, views);
				}
			});
		}
	}
}
