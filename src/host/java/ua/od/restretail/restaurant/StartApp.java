/*
 * Runs the app's own classes on Robolectric's simulated Android and plays the device's part.
 * launch builds an activity through its whole start-up, keeps its controller in screens, and then
 * calls runServices. runServices drains the services that the app queued. It calls each service's
 * onHandleIntent directly on one instance per class, then idles the main looper so posted work and
 * broadcasts arrive, and closeFinished tears down the screens that called finish. start may first
 * store an ipAdr system property and bring up simulated Wi-Fi, then prints the start screen's
 * label and button texts.
 */
package ua.od.restretail.restaurant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's host, Robolectric, run as a device runs the app: `mvn -q test -Dtest=StartApp` launches
 * the manifest's launcher activity and prints what the start screen shows; -DipAdr=HOST:PORT first
 * sets that back-office address in the settings and brings Wi-Fi up. The tests start activities and
 * run the services that the app starts through the same launch and runServices.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** The screens that are open, which the device destroys once they finish. */
	static final List<ActivityController<?>> screens = new ArrayList<>();

	@Test
	public void start() throws Exception {
		// Null when no -DipAdr was given; the saved settings and the simulated network are then
		// left as they are.
		String ipAdr = System.getProperty("ipAdr");
		if (ipAdr != null) {
			// commit writes synchronously, so the address is stored before the start screen reads
			// it during launch.
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ipAdr", ipAdr).commit();
			wifi();
		}
		// The launch intent carries an explicit component naming the activity class, which launch
		// loads by reflection.
		Activity start = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		System.out.println("Start screen: " + ((TextView) start.findViewById(R.id.lblStart_st)).getText()
				+ " | OK button: " + ((TextView) start.findViewById(R.id.btn_OK_st)).getText());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void wifi() {
		// Reports an active, available, connected Wi-Fi network (subtype 0), so any
		// ConnectivityManager check in the app sees a connection.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the activity that the intent names, then runs what it starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws Exception {
		// the device's notification sound, which the settings name by default
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// The intent must name a component; for an implicit intent getComponent returns null and
		// this throws NullPointerException.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, so the returned screen is
		// already on show.
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		screens.add(screen);
		// Whatever onCreate or onResume queued runs now, so callers get a screen that already
		// shows the services' results.
		runServices();
		return screen.get();
	}

	/** A device hands each receiver a copy of the broadcast, made when it is sent. */
	static ServiceController<? extends Service> sendingCopies(ServiceController<? extends Service> service) throws Exception {
		// mBase is ContextWrapper's private delegate. Swapping in a wrapper around it sends every
		// sendBroadcast the service makes through the override below, and every other call passes
		// on to the original context.
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		base.set(service.get(), new ContextWrapper((Context) base.get(service.get())) {
			@Override
			public void sendBroadcast(Intent intent) {
				// Writing the intent to a parcel and reading it back gives a new Intent with its
				// own extras, so later changes the service makes to its intent cannot reach what
				// receivers get.
				Parcel parcel = Parcel.obtain();
				intent.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
				// The parcel goes back to the pool only after the copy has been made and sent.
				parcel.recycle();
			}
		});
		return service;
	}

	/** Destroys each screen that has finished, as a device does, so that it hears no more broadcasts. */
	static void closeFinished() {
		// Removing through the iterator lets entries go while the list is walked, with no
		// ConcurrentModificationException.
		for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
			ActivityController<?> screen = it.next();
			// screens is static and outlives a test, so a controller from an earlier Application
			// is only forgotten and never driven through its lifecycle again.
			if (screen.get().getApplication() != app()) {
				it.remove(); // a screen of an earlier run
			} else if (screen.get().isFinishing()) {
				it.remove();
				// Walks a resumed screen down in device order: pause, then stop, then destroy.
				screen.pause().stop().destroy();
			}
		}
	}

	/**
	 * Runs each service that the app has started, one intent at a time as an IntentService does:
	 * the intents queued together go through one instance of their service, which then stops. Then
	 * it delivers what they sent back to the main thread and closes the screens that finished.
	 */
	static void runServices() throws Exception {
		// Idling first runs the messages the caller posted, such as click handlers and the
		// startService calls they make, before the queue of started services is read.
		shadowOf(Looper.getMainLooper()).idle();
		closeFinished();
		// Services and the broadcasts delivered after a round can start more services, so rounds
		// repeat until the queue is empty after idling.
		while (shadowOf(app()).peekNextStartedService() != null) {
			// A new map for each round, so every round creates fresh service instances.
			Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
			for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> service = running.get(cls);
				// For example, two intents for one class in a round share one created instance,
				// and an intent for another class gets its own.
				if (service == null) running.put(cls, service = sendingCopies(Robolectric.buildService(cls, intent).create()));
				// getDeclaredMethod finds only a method declared on that class itself. It is
				// protected, so access must be opened.
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				// An exception thrown by onHandleIntent comes out wrapped in
				// InvocationTargetException, propagates, and fails the test.
				handle.invoke(service.get(), intent);
			}
			// Destroyed only after all of the round's intents ran, as an IntentService stops once
			// its queue is empty.
			for (ServiceController<? extends Service> service : running.values()) service.destroy();
			// Delivers on the main thread the broadcasts that the services just sent.
			shadowOf(Looper.getMainLooper()).idle();
			closeFinished();
		}
	}
}
