/*
 * Static helpers shared by the Robolectric tests; each acts on the current test's application.
 */
package ar.com.garveto.emobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: the device's IMEI, the service's start and the main looper. */
final class TestDevice {
	/**
	 * Set on the telephony shadow before each service start and compared with what the service
	 * reports or sends.
	 */
	static final String IMEI = "356938035643809";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs only what is due on the main looper now, without moving its clock; timed tasks need
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates and starts GpsFixService as the system does, with bloqueado stored first. */
	static GpsFixService startService(String bloqueado) {
		// Stored before create so the service starts in this lock state: 0 unlocked, 1 locked.
		new MySQLiteHelper(app()).grabarconfig("bloqueado", bloqueado);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		GpsFixService service = Robolectric.buildService(GpsFixService.class, new Intent(app(), GpsFixService.class))
				.create().startCommand(0, 1).get();
		idle();
		return service;
	}

	/** Stops what a service started on its own: its timer and its crash handler. */
	static void stop(GpsFixService service) {
		if (service != null)
			service.mitimer.cancel();
		// Cleared even with no service, since a service started some other way may still have
		// installed its handler.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** The intents broadcast so far with the given action. */
	static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// Every broadcast since the test began, in sending order, filtered by action.
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found.add(i);
		return found;
	}
}
