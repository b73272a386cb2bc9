/*
 * Robolectric tests, run with no network, of the app's entry points and the service's reactions:
 * launch, boot, location fixes, device events, push messages, the UI broadcast channel, crashes
 * and token refresh. Most tests start GpsFixService through TestDevice with a stored bloqueado
 * value. They drive it with broadcasts or simulated fixes, run the main looper, then read rows
 * back through service.db, where leoprimero gives the newest row. The service field holds whatever
 * a test started so the @After method can cancel its timer and drop its crash handler; tests that
 * start nothing leave it null.
 */
package ar.com.garveto.emobi;

import static ar.com.garveto.emobi.TestDevice.app;
import static ar.com.garveto.emobi.TestDevice.broadcasts;
import static ar.com.garveto.emobi.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	GpsFixService service;

	@After
	public void stopService() {
		// Runs even when the test left service null, because TestDevice.stop still resets the
		// default uncaught exception handler.
		TestDevice.stop(service);
	}

	@Test
	public void launchStartsTheServiceInTheForeground() {
		// The IMEI has to be set before the service is created, since the test then expects it in
		// miimei.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(TestDevice.IMEI);
		// setup drives the activity through create, start and resume; its onCreate queues the
		// service start that is read next.
		Robolectric.buildActivity(Main.class).setup();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(GpsFixService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services on its own, so the recorded intent is used to
		// build and start one by hand.
		service = Robolectric.buildService(GpsFixService.class, started).create().startCommand(0, 1).get();
		idle();
		// By now the service must have called startForeground with id 1234.
		assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(TestDevice.IMEI, service.miimei);
		// 60 is the objetosPorPost value the service takes from a fresh database.
		assertEquals(60, service.objetosPorPost);
		assertEquals(true, service.estaconectado);
	}

	@Test
	public void aDeviceWithoutAPhoneIsIdentifiedByItsAndroidId() {
		// With no phone there is no IMEI, so the service has to fall back to the ANDROID_ID stored
		// just below.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// Only create runs here, so the identifier is chosen in onCreate, not on the start
		// command.
		service = Robolectric.buildService(GpsFixService.class).create().get();
		assertEquals("a1b2c3d4", service.miimei);
	}

	@Test
	public void bootStartsTheService() {
		// Nothing but the boot broadcast starts the service here, so a receiver for BOOT_COMPLETED
		// must issue the start.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(GpsFixService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * A gps fix with 5 m accuracy, stamped with both the wall clock and the elapsed-realtime clock
	 * of now, so it is current by either clock.
	 */
	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void fixesAreRecordedWhileUnlockedAndBeaconsWithoutAFix() throws InterruptedException {
		// Stored before the service starts so it runs with a 2-second beacon period; the 3.2 s
		// sleep below lies between 2 and 4 seconds.
		new MySQLiteHelper(app()).grabarconfig("tbaliza", "2");
		service = TestDevice.startService("0");
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(-34.6, -58.4));
		idle();
		assertEquals(1, service.db.getposicionesCount());
		// Column 1 holds the latitude and column 10 the kind of row: 0 for a fix here, 1 for a
		// beacon and 2 for a device event in the tests below.
		assertEquals("-34.6", service.db.leoprimero().get(1));
		assertEquals("0", service.db.leoprimero().get(10));

		Thread.sleep(3200); // more than tbaliza, less than twice it: a beacon, not a reconnection
		// Called directly, at a known moment after the sleep, rather than waiting on the service's
		// own timer.
		service.cadaxtiempo();
		assertEquals(2, service.db.getposicionesCount());
		assertEquals("1", service.db.leoprimero().get(10));

		// Setting the field, not the stored config, locks the running service at once.
		service.bloqueado = "1";
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		shadowOf(lm).simulateLocation(fix(-31.4, -64.2));
		idle();
		// A locked service still follows the fix in lat_ant but stores no row, so the count stays
		// at 2.
		assertEquals(-31.4, service.lat_ant, 0);
		assertEquals(2, service.db.getposicionesCount());
	}

	@Test
	public void deviceEventsAreRebroadcastAsCodes() {
		// Every action goes out before the looper runs, and the codes must come back in sending
		// order: 100 for power connected through 105 for battery okay.
		for (String action : new String[] { Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
				Intent.ACTION_SHUTDOWN, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_BATTERY_LOW,
				Intent.ACTION_BATTERY_OKAY })
			app().sendBroadcast(new Intent(action));
		idle();
		List<String> codes = new ArrayList<String>();
		// No service was started in this test, so the rebroadcast comes from receivers that exist
		// without it.
		for (Intent i : broadcasts("ar.com.garveto.MyReceiverEventos2GpsFixService"))
			codes.add(i.getStringExtra("evento"));
		assertEquals(Arrays.asList("100", "101", "102", "103", "104", "105"), codes);
	}

	@Test
	public void theServiceRecordsDeviceEventsOnlyWhileUnlocked() {
		service = TestDevice.startService("0");
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
		assertEquals(1, service.db.getposicionesCount());
		// A power-connected event is stored with code 100 in column 9 and kind 2 in column 10.
		assertEquals("100", service.db.leoprimero().get(9));
		assertEquals("2", service.db.leoprimero().get(10));

		// Once locked, the same event adds no row.
		service.bloqueado = "1";
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
		assertEquals(1, service.db.getposicionesCount());
	}

	@Test
	public void anInvitationIsShownAndItsMessageRebroadcast() {
		// An invitacion push names the sender's account and name, and both end up in the
		// notification title.
		String message = "{\"tipo\":\"invitacion\",\"cuentaRemitenteInvitacion\":\"jefe@gmail.com\","
				+ "\"nombreRemitenteInvitacion\":\"Ana\"}";
		// This is the action GcmBroadcastReceiver answers; it starts GcmIntentService under a wake
		// lock.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Only create runs here, so onHandleIntent is called by hand with the intent the receiver
		// started.
		GcmIntentService gcm = Robolectric.buildService(GcmIntentService.class, started).create().get();
		gcm.onHandleIntent(started);

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The invitation is shown under notification id 2.
		Notification shown = shadowOf(nm).getNotification(2);
		assertEquals("Invitación de jefe@gmail.com Ana para unirse a flota",
				shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The raw JSON message is rebroadcast unchanged on the app's internal action.
		assertEquals(message, broadcasts("ar.com.garveto.broadcastagps").get(0).getStringExtra("message"));
		// The wake lock that startWakefulService took must be released by the end of
		// onHandleIntent.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Clearing notifications first lets the check below tell that desbloquear shows none of
		// its own.
		nm.cancelAll();
		gcm.onHandleIntent(new Intent().putExtra("message", "{\"tipo\":\"desbloquear\"}"));
		assertNull(shadowOf(nm).getNotification(2));
		// Every message type is rebroadcast, hence the count of 2, but only the invitation is
		// shown.
		assertEquals(2, broadcasts("ar.com.garveto.broadcastagps").size());
	}

	/** A context of another app on the device, which holds none of this app's permissions. */
	private static Context otherApp() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.otra.app";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The package has to be installed first, or createPackageContext cannot find it.
		shadowOf(app().getPackageManager()).installPackage(info);
		return app().createPackageContext(info.packageName, 0);
	}

	@Test
	public void anotherAppCanNeitherCommandTheServiceNorReadItsPushMessages() throws Exception {
		// The service starts locked, so any unlock the other app managed would show in bloqueado.
		service = TestDevice.startService("1");
		Context other = otherApp();
		String desbloquear = "{\"tipo\":\"desbloquear\"}";
		// Three attempts from outside: a push-style unlock, a UI unlock request and a UI account
		// change.
		other.sendBroadcast(new Intent("ar.com.garveto.broadcastagps").putExtra("message", desbloquear));
		other.sendBroadcast(new Intent("ar.com.garveto.operacionUI2S").putExtra("operacion", "solicitudDeDesbloqueo"));
		other.sendBroadcast(new Intent("ar.com.garveto.UImain").putExtra("cuentaElegida", "otro@gmail.com")
				.putExtra("tokenCuentaElegida", "tok").putExtra("solicitudDeDesbloqueo", "0"));
		idle();
		// None took effect: still locked, the account still at its default recieninstalado, and no
		// request row written.
		assertEquals("1", service.bloqueado);
		assertEquals("recieninstalado", service.db.gettag("cuentaElegida"));
		assertEquals(0, service.db.getposicionesCount());

		List<Intent> read = new ArrayList<Intent>();
		// The other app listens on the action that pushes are rebroadcast on.
		other.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				read.add(intent);
			}
		}, new IntentFilter("ar.com.garveto.broadcastagps"));
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", desbloquear);
		// A real push handled by GcmIntentService does unlock the service, so the channel works
		// for the app itself while the other app's receiver gets nothing.
		Robolectric.buildService(GcmIntentService.class, push).create().get().onHandleIntent(push);
		idle();
		assertEquals("0", service.bloqueado);
		assertTrue(read.isEmpty());
	}

	@Test
	public void aDestroyedServiceLetsGoOfItsReceiversTimerLocationAndCallbacks() {
		service = TestDevice.startService("0");
		// A forced send is set going before destruction, so onDestroy meets a service with work
		// under way.
		app().sendBroadcast(new Intent("ar.com.garveto.broadcastagps").putExtra("message", "{\"tipo\":\"forzarEnvioDeDatos\"}"));
		idle();
		// onDestroy is called directly; the service object stays readable for the checks below.
		service.onDestroy();
		synchronized (service) { // after a timer run that may be under way
			// Clearing micadena makes any later write to it by the service show up below.
			service.micadena = null;
		}
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Neither this fix nor the power event may reach the destroyed service, whose row count
		// must stay at 1.
		shadowOf(lm).simulateLocation(fix(-34.6, -58.4));
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Five looper seconds give any callback still queued the time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, service.db.getposicionesCount());
		assertNull(service.micadena);
		// java.util.Timer throws IllegalStateException from schedule once it is cancelled, so this
		// shows onDestroy cancelled mitimer.
		assertThrows(IllegalStateException.class, () -> service.mitimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void theUiChannelStoresTheAccountAndAnswersWithTheStatus() {
		// Locked start, with one stored row so the status reports almacenadas as 1.
		service = TestDevice.startService("1");
		service.db.addposicion(1L, "1", "2", "3", "4", "5", "6", "", "", "0", "0");
		// The UI sends the chosen account and its token; with solicitudDeDesbloqueo at 0 the
		// status still reports the service locked.
		app().sendBroadcast(new Intent("ar.com.garveto.UImain").putExtra("cuentaElegida", "ana@gmail.com")
				.putExtra("tokenCuentaElegida", "tok").putExtra("solicitudDeDesbloqueo", "0"));
		idle();
		assertEquals("ana@gmail.com", service.db.gettag("cuentaElegida"));
		assertEquals("tok", service.db.gettag("tokenCuentaElegida"));
		// The service answers on BROADCAST_ACTION with the stored account, the lock state and the
		// stored row count.
		Intent status = broadcasts(GpsFixService.BROADCAST_ACTION).get(0);
		assertEquals("ana@gmail.com", status.getStringExtra("cuentaElegida"));
		assertEquals("1", status.getStringExtra("bloqueado"));
		assertEquals("1", status.getStringExtra("almacenadas"));

		// An unlock request from the UI writes a row with the account in column 6 and code 10 in
		// column 9, and unlocks the service at once.
		app().sendBroadcast(new Intent("ar.com.garveto.operacionUI2S").putExtra("operacion", "solicitudDeDesbloqueo"));
		idle();
		List<String> request = service.db.leoprimero();
		assertEquals("ana@gmail.com", request.get(6));
		assertEquals("10", request.get(9));
		assertEquals("0", service.bloqueado);
	}

	@Test
	public void anUncaughtExceptionIsRecordedAndTheServiceRestarted() {
		service = TestDevice.startService("0");
		// Clearing the record of started services makes the next one read the restart, not the
		// first start.
		shadowOf(app()).clearStartedServices();
		// The handler the service installed as default is called directly with a made-up failure.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException("falla"));
		// The failure is stored as a row with Exception in column 7.
		assertEquals("Exception", service.db.leoprimero().get(7));
		assertEquals(GpsFixService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aTokenRefreshIsIgnored() {
		// The manifest must route the InstanceID action for this package to
		// MyInstanceIDListenerService.
		Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app().getPackageName());
		assertEquals(MyInstanceIDListenerService.class.getName(),
				app().getPackageManager().resolveService(refresh, 0).serviceInfo.name);
		// A refresh starts no service and writes nothing to the preferences named after Main,
		// where the registration id is kept.
		Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(0, app().getSharedPreferences(Main.class.getSimpleName(), Context.MODE_PRIVATE).getAll().size());
	}
}
