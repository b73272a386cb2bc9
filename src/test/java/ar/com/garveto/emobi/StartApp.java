/*
 * Asserts nothing: it passes unless setup throws, and what it gives is the app's log and the
 * foreground notification's id, title and text on standard output.
 */
package ar.com.garveto.emobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in its host (README: mvn test -Dtest=StartApp). Robolectric plays the phone: it
 * gives the device an IMEI, opens Main as the launcher does and creates the service that Main
 * started; then a few seconds pass, both in the main looper and in real time for the
 * app's own threads, and what the app logged is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(TestDevice.IMEI);
		Robolectric.buildActivity(Main.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		GpsFixService service = Robolectric.buildService(GpsFixService.class, started).create().startCommand(0, 1).get();
		// Looper time and real time advance together, one second of each per round, so both
		// main-thread callbacks and the timer's own thread get to run.
		for (int second = 0; second < 5; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(1000);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.tag + ": " + item.msg);
		// A null notification here would end the test with an exception on n.extras.
		Notification n = shadowOf(service).getLastForegroundNotification();
		System.out.println("Foreground notification " + shadowOf(service).getLastForegroundNotificationId() + ": "
				+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// Cancelling the timer stops its thread from running on after the test; unlike
		// TestDevice.stop, the crash handler is left in place.
		service.mitimer.cancel();
	}
}
