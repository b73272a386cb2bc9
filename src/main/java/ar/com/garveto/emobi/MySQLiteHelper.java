/*
 * Keeps the app's local SQLite store. It holds a config table of tagged settings, read with gettag
 * and written with grabarconfig, plus two position tables of the same layout, posiciones and
 * posicionesLocal. Positions are added, then read back singly, as a debug listing, or as a JSON
 * batch of the oldest 200 rows through pruebaok, and are removed by id or by a WHERE clause. Every
 * value is stored and returned as text, numbers included, except config.valor2, which is a
 * counter. Raising DATABASE_VERSION wipes every table and reseeds config with its defaults.
 */
package ar.com.garveto.emobi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySQLiteHelper extends SQLiteOpenHelper {
	// Database Version
	private static final int DATABASE_VERSION = 2;
	// Database Name
	private static final String DATABASE_NAME = "BookDB";

	public MySQLiteHelper(Context context) {
		// Raising DATABASE_VERSION above the version stored on the device makes SQLiteOpenHelper
		// call onUpgrade on the next open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// valor1 is TEXT, so numeric settings such as Interval 1000 come back as strings the
		// caller has to parse.
		String CREATE_CONFIG_TABLE = "CREATE TABLE config ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tag TEXT, " 
				+ "valor1 TEXT," + "valor2 INTEGER);";

		// create config table with default values
		db.execSQL(CREATE_CONFIG_TABLE);
		// Rows have fixed ids 1 to 36. Lookups go by tag, so the order only matters for
		// getAllConfig output. valor1 holds the setting as text; valor2 is changed only by
		// sumarpaqueteenviado.
		db.execSQL("INSERT INTO config VALUES (1,'paquetesenviados','0', 0);");
		db.execSQL("INSERT INTO config VALUES (2,'imei','0', 0);");
		db.execSQL("INSERT INTO config VALUES (3,'ultimopaquete','0', 0);");
		db.execSQL("INSERT INTO config VALUES (4,'isGPSEnabled','0', 0);");
		db.execSQL("INSERT INTO config VALUES (5,'isNetworkEnabled','0', 0);");
		db.execSQL("INSERT INTO config VALUES (6,'posicion','0', 0);");
		db.execSQL("INSERT INTO config VALUES (7,'onCreate','0', 0);");
		db.execSQL("INSERT INTO config VALUES (8,'viaje','0', 0);");
		db.execSQL("INSERT INTO config VALUES (9,'tablero','0', 0);");
		db.execSQL("INSERT INTO config VALUES (10,'almacenadas','0', 0);");
		db.execSQL("INSERT INTO config VALUES (11,'mviaje','0', 0);");
		db.execSQL("INSERT INTO config VALUES (12,'pviaje','0', 0);");
		db.execSQL("INSERT INTO config VALUES (13,'ultimoguardado','0', 0);");
		db.execSQL("INSERT INTO config VALUES (14,'estado','0', 0);");
		db.execSQL("INSERT INTO config VALUES (15,'estado_ant','0', 0);");		
		db.execSQL("INSERT INTO config VALUES (16,'ultimalat','0', 0);");
		db.execSQL("INSERT INTO config VALUES (17,'ultimalong','0', 0);");
		db.execSQL("INSERT INTO config VALUES (18,'ultimocambio','0', 0);");
		db.execSQL("INSERT INTO config VALUES (19,'detenidohace','0', 0);");
		db.execSQL("INSERT INTO config VALUES (20,'ultimomovimiento','0', 0);");
		db.execSQL("INSERT INTO config VALUES (21,'situacion','0', 0);");		
		// Rows 1 to 21 start at '0', rows 22 to 28 hold non-zero defaults, row 29 holds
		// recieninstalado and rows 30 to 36 start empty.
		db.execSQL("INSERT INTO config VALUES (22,'Interval','1000', 0);");
		db.execSQL("INSERT INTO config VALUES (23,'SmallestDisplacement','100', 0);");
		db.execSQL("INSERT INTO config VALUES (24,'tbaliza','300', 0);");		
		db.execSQL("INSERT INTO config VALUES (25,'modo','1', 0);");
		db.execSQL("INSERT INTO config VALUES (26,'eventos','1', 0);");
		db.execSQL("INSERT INTO config VALUES (27,'objetosPorPost','60', 0);");
		db.execSQL("INSERT INTO config VALUES (28,'bloqueado','1', 0);");
		db.execSQL("INSERT INTO config VALUES (29,'cuentaElegida','recieninstalado', 0);");
		db.execSQL("INSERT INTO config VALUES (30,'tokenCuentaElegida','', 0);");
		db.execSQL("INSERT INTO config VALUES (31,'nombreRemitenteInvitacion','', 0);");
		db.execSQL("INSERT INTO config VALUES (32,'cuentaRemitenteInvitacion','', 0);");
		db.execSQL("INSERT INTO config VALUES (33,'idRemitenteInvitacion','', 0);");
		db.execSQL("INSERT INTO config VALUES (34,'idInvitacion','', 0);");
		db.execSQL("INSERT INTO config VALUES (35,'hayInvitacion','', 0);");
		db.execSQL("INSERT INTO config VALUES (36,'motivoBloqueado','', 0);");
		
		// Column indexes are id 0, lng 1, lat 2, alt 3, vel 4, acu 5, bea 6, viaje 7, fecha 8,
		// sumam 9, tipo 10; the cursor readers below depend on these positions.
		String CREATE_POSICIONES_TABLE = "CREATE TABLE posiciones( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "lng TEXT," + "lat TEXT," 
				+ "alt TEXT," + "vel TEXT,"
                + "acu TEXT,"
                + "bea TEXT,"
                + "viaje TEXT,"
                + "fecha TEXT,"
				+ "sumam TEXT,"
                + "tipo TEXT);";
		db.execSQL(CREATE_POSICIONES_TABLE);

		// posicionesLocal copies the posiciones layout; every reader in this class queries
		// posiciones only.
		String CREATE_POSICIONES_LOCAL_TABLE = "CREATE TABLE posicionesLocal( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "lng TEXT," + "lat TEXT," 
				+ "alt TEXT," + "vel TEXT,"
                + "acu TEXT,"
                + "bea TEXT,"
                + "viaje TEXT,"
                + "fecha TEXT,"
				+ "sumam TEXT,"
                + "tipo TEXT);";
		db.execSQL(CREATE_POSICIONES_LOCAL_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop all tables and recreate them
		db.execSQL("DROP TABLE IF EXISTS " + "posicionesLocal");
		db.execSQL("DROP TABLE IF EXISTS " + "posiciones");
		db.execSQL("DROP TABLE IF EXISTS " + "config");

		// The drops must come first because onCreate uses plain CREATE TABLE and inserts fixed
		// config ids, both of which fail on existing tables; all stored positions and settings are
		// lost.
		this.onCreate(db);
	}

	// Adding new position; the stored date is the given timestamp, not the fecha argument
	public void addposicion(long date,String lng,String lat,String alt,String vel,String acu,String bea,String viaje,String fecha,String smv,String tipo) {
		SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf on a String argument resolves to valueOf(Object), so a null argument is
		// stored as the text null; date goes into fecha and smv into sumam.
		db.execSQL("INSERT INTO posiciones (lng,lat,alt,vel,acu,bea,viaje,fecha,sumam,tipo) VALUES (?,?,?,?,?,?,?,?,?,?)",
				new Object[] { String.valueOf(lng), String.valueOf(lat), String.valueOf(alt), String.valueOf(vel), String.valueOf(acu), String.valueOf(bea), String.valueOf(viaje), String.valueOf(date), String.valueOf(smv), String.valueOf(tipo) });
	}
	
	public void addposicionLocal(String lng,String lat,String alt,String vel,String acu,String bea,String viaje,String fecha,String smv,String tipo) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Unix seconds, truncated: 1,500,999 ms gives 1500; this value replaces the fecha
		// argument, which is never used.
		long date = System.currentTimeMillis() / 1000L; 
		db.execSQL("INSERT INTO posicionesLocal (lng,lat,alt,vel,acu,bea,viaje,fecha,sumam,tipo) VALUES (?,?,?,?,?,?,?,?,?,?)",
				new Object[] { String.valueOf(lng), String.valueOf(lat), String.valueOf(alt), String.valueOf(vel), String.valueOf(acu), String.valueOf(bea), String.valueOf(viaje), String.valueOf(date), String.valueOf(smv), String.valueOf(tipo) });
	}		

	public void getAllBooks2() {}

	// Delete position by id
	public void delete(String id) {
		// get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is bound as a parameter; an id that has no row deletes nothing.
		db.execSQL("delete from posiciones where id=?", new Object[] { String.valueOf(id) });
	}
	
	// id is a raw WHERE clause
	public void deletemuchos(String id) {
		// get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();
		// Example: passing id<=40 runs delete from posiciones where id<=40.
		db.execSQL("delete from posiciones where " + id);
	}
	
	public int getposicionesCount() {
		// Counts by loading every row into a cursor and taking getCount, so the cost grows with
		// the table.
		String countQuery = "SELECT  * FROM posiciones";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	
	/**
	 * Returns all 11 columns of the first row the unordered query yields, id first, as strings; an
	 * empty table gives an empty list.
	 */
	public ArrayList<String> leoultimo() {
		
		ArrayList<String> ro = new ArrayList<String>();			
		String query = "SELECT  * FROM posiciones";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		        
        if (cursor.moveToFirst()) {
        	ro.add(cursor.getString(0));
        	ro.add(cursor.getString(1));
        	ro.add(cursor.getString(2));
        	ro.add(cursor.getString(3));
        	ro.add(cursor.getString(4));
        	ro.add(cursor.getString(5));
        	ro.add(cursor.getString(6));
        	ro.add(cursor.getString(7));
        	ro.add(cursor.getString(8));
        	ro.add(cursor.getString(9));
        	ro.add(cursor.getString(10));
        }
		cursor.close();
		return ro;
	}

	
	/**
	 * Same as leoultimo, but takes the last row the unordered query yields.
	 */
	public ArrayList<String> leoprimero() {
		
		ArrayList<String> ro = new ArrayList<String>();			
		String query = "SELECT  * FROM posiciones";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		        
        if (cursor.moveToLast()) {
        	ro.add(cursor.getString(0));
        	ro.add(cursor.getString(1));
        	ro.add(cursor.getString(2));
        	ro.add(cursor.getString(3));
        	ro.add(cursor.getString(4));
        	ro.add(cursor.getString(5));
        	ro.add(cursor.getString(6));
        	ro.add(cursor.getString(7));
        	ro.add(cursor.getString(8));
        	ro.add(cursor.getString(9));
        	ro.add(cursor.getString(10));
        }

		cursor.close();
		return ro;
	}
	/**
	 * Returns valor1 of the last row whose tag matches, or an empty string when none does; the
	 * seeded tags are unique, so at most one row normally matches.
	 */
	public String gettag(String eltag) {
		
		 String query = "SELECT  * FROM config WHERE tag=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(eltag) });
		String cadena = "";
		    
        if (cursor.moveToFirst()) {
            do {
            	cadena = cursor.getString(2);
            } while (cursor.moveToNext());
        }
		cursor.close();
		return cadena;
	}
	
	/**
	 * Builds a two-element JSON array from the oldest 200 rows by id. Element 0 is an array with
	 * one object per row. Element 1 is a summary object with imei, the current Unix seconds as
	 * fecha, lat, lng, Almacenadas and Cuenta. Example: three stored rows give
	 * [[{..},{..},{..}],{..}], and an empty table gives [[],{..}]. A row whose object fails to
	 * build is logged and left out.
	 */
	public String pruebaok(String imei,String lat, String lng, String Cantidad, String Cuenta ) {

		 String query = "SELECT  * FROM posiciones order by id ASC LIMIT 0,200";
		 SQLiteDatabase db = this.getWritableDatabase();
	     Cursor cursor = db.rawQuery(query, null);
	       
	     JSONArray jsonArrayBase = new JSONArray();
	     JSONArray jsonArray = new JSONArray();
	     if (cursor.moveToFirst()) {
	          do {
		            try {
		            	JSONObject jsonObject = new JSONObject();
		            	// accumulate on a fresh object stores the value directly, as put would.
		            	jsonObject.accumulate("id", cursor.getString(0)); 	
		            	jsonObject.accumulate("lng", cursor.getString(2));
		            	jsonObject.accumulate("lat", cursor.getString(1));
		            	jsonObject.accumulate("alt", cursor.getString(3));
		            	jsonObject.accumulate("vel", cursor.getString(4));
	                    jsonObject.accumulate("acu", cursor.getString(5));
	                    jsonObject.accumulate("via", cursor.getString(6));
	                    jsonObject.accumulate("tip", cursor.getString(7));
	                    jsonObject.accumulate("fec", cursor.getString(8));
		            	jsonObject.accumulate("IX", cursor.getString(9));
		            	jsonObject.accumulate("X", cursor.getString(10));
		            	jsonArray.put(jsonObject);	            	
		            } catch (Exception e) {
		                Log.d("InputStream", e.getLocalizedMessage());
		            }
	          } while (cursor.moveToNext());
	     }

        try {
        	JSONObject jsonObject = new JSONObject();
        	jsonObject.accumulate("imei", imei); 
        	jsonObject.accumulate("fecha", String.valueOf(System.currentTimeMillis() / 1000L));	            	
        	jsonObject.accumulate("lat", lat);
        	jsonObject.accumulate("lng", lng);
        	jsonObject.accumulate("Almacenadas", Cantidad);
	      	jsonObject.accumulate("Cuenta", Cuenta);
        	// The row array is added before the summary, so readers find the rows at index 0 and
        	// the summary at index 1.
        	jsonArrayBase.put(jsonArray);
        	jsonArrayBase.put(jsonObject);
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }

		return jsonArrayBase.toString();
	}	
	
	public String getAllData() {
		// The newest 30 rows by id, one text line each, for display; the bea and sumam columns are
		// not shown.
		String query = "SELECT  * FROM posiciones order by id DESC LIMIT 0,30";
	    String cadena = "";
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
       
          if (cursor.moveToFirst()) {
            do {

            	// A row with id 7 renders as [7]-lng>..-lat>..-alt>.., followed by the -vel>,
            	// -acu>, -via>, -fec> and -tip> values and a newline.
            	cadena = cadena + "[" + cursor.getString(0) + "]-lng>" + cursor.getString(1) + "-lat>" + cursor.getString(2) + "-alt>" + cursor.getString(3);
            	cadena = cadena + "-vel>" + cursor.getString(4) + "-acu>" + cursor.getString(5) + "-via>" + cursor.getString(7);
            	cadena = cadena + "-fec>" + cursor.getString(8) + "-tip>" + cursor.getString(10) + "\n";

            } while (cursor.moveToNext());
            
        }
		cursor.close();
		return cadena;
	}	

	public String getAllConfig() {
		// Lists every config row as [id]tag->valor1->valor2, one per line.
		String query = "SELECT  * FROM config";
	    String cadena = "";
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
       
          if (cursor.moveToFirst()) {
            do {
            	cadena = cadena + "[" + cursor.getString(0) + "]" + cursor.getString(1) + "->" + cursor.getString(2) + "->" + cursor.getString(3)+ "\n";
            } while (cursor.moveToNext());
            
        }
		cursor.close();
		return cadena;
	}			
	
	public void sumarpaqueteenviado() {

		SQLiteDatabase db = this.getWritableDatabase();
		// Only valor2 changes and valor1 keeps its seeded '0', so this counter must be read from
		// valor2, which gettag does not return.
		db.execSQL("UPDATE config SET valor2=valor2+1 WHERE tag='paquetesenviados'");
	}	
	
	public void grabarconfig(String tag,String valor1)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Only a tag that already exists is updated; an unseeded tag matches no row, nothing is
		// written, and gettag keeps returning an empty string for it. A null valor1 is stored as
		// the text null.
		db.execSQL("UPDATE config SET valor1=? WHERE tag=?", new Object[] { String.valueOf(valor1), String.valueOf(tag) });

	}
	
}
