/*
 * Robolectric tests of MySQLiteHelper on a fresh database per test: settings read and written by
 * tag, the positions table with its newest-first and oldest-first reads, the JSON batch pruebaok
 * builds, and the separate posicionesLocal table.
 */
package ar.com.garveto.emobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteHelperTest {
	MySQLiteHelper db = new MySQLiteHelper(TestDevice.app());

	private void add(String lng, String viaje) {
		// Rows differ only in the second and eighth arguments, which the tests read back to tell
		// them apart.
		db.addposicion(1700000000L, lng, "-58.4", "25", "3", "5", "90", viaje, "fecha", "0", "0");
	}

	@Test
	public void settingsAreReadAndWrittenByTag() {
		// A fresh database already holds defaults: tbaliza 300 and bloqueado 1.
		assertEquals("300", db.gettag("tbaliza"));
		assertEquals("1", db.gettag("bloqueado"));
		db.grabarconfig("tbaliza", "60");
		assertEquals("60", db.gettag("tbaliza"));
		db.grabarconfig("motivoBloqueado", "Cuenta fuera de flota");
		assertEquals("Cuenta fuera de flota", db.gettag("motivoBloqueado"));
		// Writing an unknown tag adds nothing, and gettag then answers an empty string.
		db.grabarconfig("noExiste", "x");
		assertEquals("", db.gettag("noExiste"));
		// Two increments show as 2 at the end of the first config line.
		db.sumarpaqueteenviado();
		db.sumarpaqueteenviado();
		assertTrue(db.getAllConfig().startsWith("[1]paquetesenviados->0->2\n"));
	}

	@Test
	public void positionsAreAddedCountedReadAndDeleted() {
		add("-34.1", "a");
		add("-34.2", "b");
		add("-34.3", "c");
		assertEquals(3, db.getposicionesCount());
		// leoultimo gives the oldest row, id 1, with the time in column 8; leoprimero gives the
		// newest, id 3.
		List<String> oldest = db.leoultimo();
		assertEquals("1", oldest.get(0));
		assertEquals("-34.1", oldest.get(1));
		assertEquals("1700000000", oldest.get(8));
		assertEquals("3", db.leoprimero().get(0));
		// getAllData also lists the newest row first.
		assertTrue(db.getAllData().startsWith("[3]-lng>-34.3"));
		db.delete("2");
		assertEquals(2, db.getposicionesCount());
		// deletemuchos takes its WHERE condition as raw text.
		db.deletemuchos(" id=1 OR  id=3 ");
		assertEquals(0, db.getposicionesCount());
		// With no rows, leoultimo answers an empty list, not null.
		assertEquals(0, db.leoultimo().size());
	}

	@Test
	public void pruebaokBatchesTheRowsWithTheDevicesState() throws Exception {
		add("-34.1", "a");
		add("-34.2", "b");
		// The result is a two-element array: the rows, each with its id, then one object with the
		// device state.
		JSONArray batch = new JSONArray(db.pruebaok("imei1", "-34.6", "-58.4", "2", "ana@gmail.com"));
		assertEquals(2, batch.length());
		JSONArray rows = batch.getJSONArray(0);
		assertEquals(2, rows.length());
		assertEquals("1", rows.getJSONObject(0).getString("id"));
		assertEquals("-34.1", rows.getJSONObject(0).getString("lat"));
		assertEquals("-34.2", rows.getJSONObject(1).getString("lat"));
		JSONObject state = batch.getJSONObject(1);
		assertEquals("imei1", state.getString("imei"));
		assertEquals("2", state.getString("Almacenadas"));
		assertEquals("ana@gmail.com", state.getString("Cuenta"));
	}

	@Test
	public void addposicionLocalStoresItsRowInPosicionesLocal() {
		db.addposicionLocal("-34.6", "-58.4", "25", "3", "5", "90", "v", "fecha", "7", "1");
		// posicionesLocal rows are not counted with the upload rows.
		assertEquals(0, db.getposicionesCount());
		Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM posicionesLocal", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("-34.6", c.getString(1));
		assertEquals("v", c.getString(7));
		assertEquals("7", c.getString(9));
		assertEquals("1", c.getString(10));
		c.close();
	}
}
