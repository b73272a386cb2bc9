package ar.com.garveto.emobi;

import static ar.com.garveto.emobi.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import fleetserver.FleetServer;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs that reach the fleet server, each against the stand-in that the test starts. */
@RunWith(RobolectricTestRunner.class)
public class FleetServerJobsTest {
	FleetServer server;
	GpsFixService service;
	/**
	 * Created on the test application as a field, so settings written through it are in place
	 * before each test starts the service.
	 */
	MySQLiteHelper db = new MySQLiteHelper(app());

	@After
	public void stop() {
		TestDevice.stop(service);
		if (server != null)
			server.stop();
	}

	/** Runs the main looper a second at a time, and lets the app's threads work, until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of one looper second and 100 ms of real time, about ten seconds of
		// real waiting, before the assertion fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private void addRows(int count) {
		for (int i = 0; i < count; i++)
			db.addposicion(1700000000L, "-34.6", "-58.4", "25", "3", "5", "90", "", "", "0", "0");
	}

	private void upload(String cuenta) throws Exception {
		server = FleetServer.start("ana@gmail.com");
		// Two rows per post means the three rows take two posts: two rows, then one.
		db.grabarconfig("objetosPorPost", "2");
		db.grabarconfig("cuentaElegida", cuenta);
		addRows(3);
		service = TestDevice.startService("0");
		// Waiting on estoyenviando as well makes sure the last answer has been handled, not just
		// received.
		waitFor(() -> server.rows.size() == 3 && !service.estoyenviando);
		// Each answer lists the stored ids, and the service deletes those rows, so none is left.
		assertEquals(0, db.getposicionesCount());
	}

	@Test
	public void theTimerUploadsTheRowsOfAFleetAccount() throws Exception {
		upload("ana@gmail.com");
		assertEquals("0", db.gettag("bloqueado"));
		assertEquals("", db.gettag("motivoBloqueado"));
	}

	@Test
	public void anAccountOutsideTheFleetIsBlockedWithItsReason() throws Exception {
		// An account outside the fleet still has its rows taken and deleted, but the answer locks
		// the device and gives a reason that names the account.
		upload("otro@gmail.com");
		assertEquals("1", db.gettag("bloqueado"));
		assertTrue(db.gettag("motivoBloqueado").contains("otro@gmail.com"));
	}

	private void push(String tipo) {
		// Sent straight on the action GcmIntentService rebroadcasts pushes on, so GCM is skipped.
		app().sendBroadcast(new Intent("ar.com.garveto.broadcastagps").putExtra("message", "{\"tipo\":\"" + tipo + "\"}"));
		TestDevice.idle();
	}

	@Test
	public void desbloquearSendsTheUnlockRequestAndStoresTheAnswer() throws Exception {
		server = FleetServer.start("ana@gmail.com");
		db.grabarconfig("cuentaElegida", "ana@gmail.com");
		service = TestDevice.startService("1");
		push("desbloquear");
		assertEquals("Felicitaciones! este movil se agregó a una flota!.", ShadowToast.getTextOfLatestToast());
		// The unlock request reaches the server as a batch row with IX 10 and the account in via.
		waitFor(() -> server.rows.size() == 1 && service.estoyValidandoCliente == 0 && !service.estoyenviando);
		JSONObject request = server.rows.get(0);
		assertEquals("10", request.getString("IX"));
		assertEquals("ana@gmail.com", request.getString("via"));
		assertEquals("0", db.gettag("bloqueado"));
	}

	@Test
	public void forzarEnvioDeDatosUploadsUntilNoRowIsLeft() throws Exception {
		server = FleetServer.start("ana@gmail.com");
		db.grabarconfig("cuentaElegida", "ana@gmail.com");
		service = TestDevice.startService("0");
		// 250 rows need several posts; at the 60 rows a post that the launch test finds by
		// default, the 251 rows the server ends with take five posts, 4 × 60 + 11.
		addRows(250);
		push("forzarEnvioDeDatos");
		waitFor(() -> !service.forzarEnvioDeDatos && !service.estoyenviando);
		assertEquals(0, db.getposicionesCount());
		// The server gets one row more than the 250 added here.
		assertEquals(251, server.rows.size());
	}

	@Test
	public void aConnectedServiceRegistersForPushMessages() throws Exception {
		// An empty fleet: registration does not depend on it.
		server = FleetServer.start();
		db.grabarconfig("cuentaElegida", "ana@gmail.com");
		service = TestDevice.startService("1");
		SharedPreferences prefs = app().getSharedPreferences(Main.class.getSimpleName(), Context.MODE_PRIVATE);
		// The wait ends only once the service has also stored the registration id in the
		// preferences named after Main.
		waitFor(() -> server.registrations.size() == 1 && prefs.contains(GpsFixService.PROPERTY_REG_ID));
		Map<String, String> registration = server.registrations.get(0);
		assertEquals("ana@gmail.com", registration.get("cuentaGmail"));
		assertEquals(TestDevice.IMEI, registration.get("imei"));
		// The id kept on the device is the one the server received.
		assertEquals(registration.get("registrogcm"), prefs.getString(GpsFixService.PROPERTY_REG_ID, ""));
		assertEquals(1, prefs.getInt("appVersion", 0));
	}

	@Test
	public void postDataTellsTheServersAnswer() throws Exception {
		server = FleetServer.start();
		postAsync post = new postAsync();
		// postData maps the server's OK to Perfecto, and its ERROR for an empty registrogcm to
		// MAL.
		assertEquals("Perfecto", post.postData("ana@gmail.com", "1155", TestDevice.IMEI, "regid"));
		assertEquals("MAL", post.postData("ana@gmail.com", "1155", TestDevice.IMEI, ""));
		server.stop();
		server = null;
		// With the server stopped the request fails, and postData answers Error instead of
		// throwing.
		assertEquals("Error", post.postData("ana@gmail.com", "1155", TestDevice.IMEI, "regid"));
	}

	@Test
	public void theOldestRowIsSentAloneAndDeletedOnOk() throws Exception {
		server = FleetServer.start();
		service = TestDevice.startService("0");
		db.addposicion(1700000000L, "-34.6", "-58.4", "25", "3", "5", "falla de red: sin señal", "Exception", "", "1", "2");
		// Called directly with no wait, so the send and the delete happen on the calling thread.
		service.enviodeposicionesalmacenadasalservidor();
		// The row goes as a query to mox.php: lat, the seventh text argument as bea, the device
		// IMEI and the row time as mdate.
		Map<String, String> position = server.positions.get(0);
		assertEquals("-34.6", position.get("lat"));
		assertEquals("falla de red: sin señal", position.get("bea"));
		assertEquals(TestDevice.IMEI, position.get("imei"));
		assertEquals("1700000000", position.get("mdate"));
		// The server's OK answer makes the service delete the row.
		assertEquals(0, db.getposicionesCount());
	}
}
