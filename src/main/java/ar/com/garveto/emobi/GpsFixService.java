package ar.com.garveto.emobi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsFixService extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	Context context;
	GoogleCloudMessaging gcm;
	String regid;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public Double lat_ant;
	public Double long_ant;
	public Float acu_ant;
	private static final String TAG = "LocationService";
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	public long ultimocambioposicion;
	public long ultimocambioposicionB;
	public long ultimolocch;
	public long ultimallamadaast;
	public long ultimaLlamadaACadaxtiempo;
	public String ssid = "";
	public boolean estaconectado = false;
	private boolean currentlyProcessingLocation = false;
	private final Handler handler = new Handler();
	int counter = 0;
	int estoyValidandoCliente = 0;
	int tiempoDeBaliza = 300;
	int objetosPorPost = 30;
	boolean estoyenviando = false;
	private String PushUri = "https://www.fleet-server.example/mox/mox.php?lat=%s&lng=%s&alt=%s&vel=%s&acu=%s&bea=%s&viaje=%s&imei=%s&mdate=%s&sumam=%s&type=%s&masvieja=%s&almacenadas=%s&";
	public MySQLiteHelper db = new MySQLiteHelper(this);
	public Boolean forzarEnvioDeDatos = false;
	public String tokenCuentaElegida = "ND";
	public String cuentaElegida = "ND";
	public String solicitudDeDesbloqueo = "0";

	public String bloqueado = "0";
	public String motivoBloqueado = "0";
	public String micadena;
	public String miimei = "";
	public String minumero = "";
	public String reportealmacenadas = "*";
	public double distance = 0;
	Timer mitimer = new Timer();

	Timer timer = new Timer();
	public static final String BROADCAST_ACTION = "com.websmithing.broadcasttest.displayevent";
	Intent i;
	public long tiempoDeLlamadaACadaxtiempo = 15000;
	public boolean yaEnvieRegid = false;
	public long ultimoEnvioRegid = -1L;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private boolean tengoRegid = false;
	private boolean tengoCuentaGmail = false;
	private boolean tengoFlotaAsignada = false;
	public long ultimoRefrescoRegid = -1L;
	public long verificoEstadoRegid = -1L;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Intent resultIntent = new Intent(this, Main.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, 0);
		Notification notification = new Notification(R.drawable.ic_launcher,
				"Bienvenido a eMobi", System.currentTimeMillis());
		notification.setLatestEventInfo(this, "fleet-app.example",
				"Registrando posición y trayectorias", resultPendingIntent);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(1234, notification);
		Log.d(TAG, "onStartCommand");
		if (!currentlyProcessingLocation) {
			currentlyProcessingLocation = true;
			startTracking();
		}

		return START_STICKY;
	}

	public Handler handler3 = new Handler();
	private Runnable runnable3 = new Runnable() {
		public void run() {
			cadaxtiempo();
			if (estoyValidandoCliente == 0) {
				Log.d(TAG, "runnable3!!!!! TERMINE CHAU");
			} else {
				Log.d(TAG,
						"runnable3!!!!! vuelvo a llamar a cadaxtiempo todavía no terminé");
				handler3.postDelayed(this, 4000);
			}
		}
	};

	public Handler handler2 = new Handler();
	private Runnable runnable2 = new Runnable() {
		public void run() {
			cadaxtiempo();
			if (forzarEnvioDeDatos == false) {
				Log.d(TAG, "runnable!!!!! TERMINE CHAU");
			} else {
				Log.d(TAG,
						"runnable!!!!! vuelvo a llamar a cadaxtiempo todavía no terminé");
				handler2.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	private boolean hayConexion() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}

	public void processFinish(String output) {

		Log.d(TAG, "processFinish:" + output);

	}

	public Boolean debug = false;
	public String version = "ND";

	@Override
	public void onCreate() {
		super.onCreate();

		// obtengo la version de codigo y version de app
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		this.version = pInfo.versionName;
		Log.d(TAG, "Holaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa" + pInfo.packageName
				+ "-" + pInfo.versionCode + "-" + pInfo.versionName);

		this.version = String.valueOf(pInfo.versionCode);
		if (this.version == null)
			this.version = "ND";

		motivoBloqueado = db.gettag("motivoBloqueado");
		bloqueado = db.gettag("bloqueado");
		cuentaElegida = db.gettag("cuentaElegida");
		if (cuentaElegida.contains("@gmail.com")) {
			tengoCuentaGmail = true;
			Log.d(TAG, "tengo cuenta gmail:" + cuentaElegida);
		} else {
			tengoCuentaGmail = false;
			Log.d(TAG, "NO tengo cuenta gmail:" + cuentaElegida);
		}
		tokenCuentaElegida = db.gettag("tokenCuentaElegida");
		try {
			this.tiempoDeBaliza = Integer.parseInt(db.gettag("tbaliza"));
		} catch (NumberFormatException nfe) {
			System.out.println("Could not parse " + nfe);

		}
		try {
			this.objetosPorPost = Integer
					.parseInt(db.gettag("objetosPorPost"));
		} catch (NumberFormatException nfe) {
			System.out.println("Could not parse " + nfe);

		}
		registerReceiver(broadcastReceiverMyReceiverEventos2GpsFixService,
				new IntentFilter(
						"ar.com.garveto.MyReceiverEventos2GpsFixService"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(broadcastReceiver, new IntentFilter(
				"ar.com.garveto.broadcastagps"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(broadcastReceiverUImain, new IntentFilter(
				"ar.com.garveto.UImain"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(broadcastOperacionUI2S, new IntentFilter(
				"ar.com.garveto.operacionUI2S"), Manifest.permission.C2D_MESSAGE, null);

		Log.d(TAG, "OnCreate");
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(thread, e);
			}
		});
		Log.d(TAG, "onCreate");
		intentUIservice = new Intent(BROADCAST_ACTION);

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			miimei = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} else {
			miimei = tm.getDeviceId().toString();
			minumero = tm.getLine1Number();
		}
		Log.d(TAG, "NUMERO:" + minumero);
		ultimocambioposicion = System.currentTimeMillis() / 1000;
		ultimolocch = System.currentTimeMillis() / 1000;
		ultimallamadaast = System.currentTimeMillis() / 1000 + 10;

		lat_ant = 0.0;
		long_ant = 0.0;

		mitimer.schedule(new TimerTask() {
			@Override
			public void run() {
				cadaxtiempo();
			}
		}, 0, tiempoDeLlamadaACadaxtiempo);

		if (bloqueado.equalsIgnoreCase("0") && debug)
			guardarPosicion("0", "0", "0", "0", "0", version, "0",
					String.valueOf(System.currentTimeMillis() / 1000), "0", "2");

	}

	public void handleUncaughtException(Thread thread, Throwable e) {
		e.printStackTrace();

		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));

		if (bloqueado.equalsIgnoreCase("0"))
			guardarPosicion("0", "0", "0", "0", "0", e.getMessage() + "-"
					+ e.getCause() + "-" + e.getStackTrace() + "-"
					+ e.getLocalizedMessage() + "-" + e.getClass(),
					"Exception",
					String.valueOf(System.currentTimeMillis() / 1000), "1", "2");
		stopService(new Intent(this, GpsFixService.class));
		startService(new Intent(this, GpsFixService.class));

	}

	public synchronized void cadaxtiempo() {
		if (System.currentTimeMillis() / 1000 - ultimaLlamadaACadaxtiempo > (tiempoDeLlamadaACadaxtiempo * 2)) {
			ultimaLlamadaACadaxtiempo = System.currentTimeMillis() / 1000;

			if (bloqueado.equalsIgnoreCase("0") && debug)
				guardarPosicion("0", "0", "0", "0", "0", String
						.valueOf(System.currentTimeMillis() / 1000
								- ultimaLlamadaACadaxtiempo), "0", String
						.valueOf(System.currentTimeMillis() / 1000), "13", "2");
		}
		Log.d(TAG, "cadaxtiempo");
		if (estoyValidandoCliente == 1) {
			bloqueado = "0";
			objetosPorPost = 0;
		}
		if (forzarEnvioDeDatos == true) {
			if (db.getposicionesCount() > 0) {
				// seguirá ejecutando el runnable.
				objetosPorPost = 0;
			} else {
				forzarEnvioDeDatos = false;
				Log.d(TAG, "Cancelo forzarEnvioDeDatos y mitimer2");
			}
			Log.d(TAG, "db.getposicionesCount():"
					+ String.valueOf(db.getposicionesCount()) + " estoyenviando:"
					+ String.valueOf(estoyenviando)+ " objetosPorPost:"
					+ String.valueOf(objetosPorPost)+ " forzarEnvioDeDatos:"
					+ forzarEnvioDeDatos);
		}
		if (db.getposicionesCount() > this.objetosPorPost && estoyenviando == false && bloqueado.equalsIgnoreCase("0")) {

			// SI tengo datos para enviar se envian al service
			Log.d(TAG, "Trato de enviar" + String.valueOf(db.getposicionesCount())
					+ " estoyenviando:" + String.valueOf(estoyenviando));
			estoyenviando = true;

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						POST(
								"https://www.fleet-server.example/app/usuarios/apiclientes/recibirJsonDeCliente/",
								"");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			thread.start();
			try {
				this.objetosPorPost = Integer.parseInt(db
						.gettag("objetosPorPost"));
			} catch (NumberFormatException nfe) {
				System.out.println("Could not parse " + nfe);

			}
		}
		this.micadena = "IMEI:" + miimei + "\n" + (new Date()).toLocaleString()
				+ "Envio hace:"
				+ String.valueOf(System.currentTimeMillis() / 1000 - ultimocambioposicion)
				+ " " + String.valueOf(this.distance) + "m\nimei:" + miimei
				+ "\nLocCh hace:"
				+ String.valueOf(System.currentTimeMillis() / 1000 - ultimolocch)
				+ " Acu:" + String.valueOf(acu_ant) + " Alm:"
				+ String.valueOf(db.getposicionesCount()) + "  ";
		if (estaconectado) {
			if (googleApiClient.isConnected()) {
				this.micadena = this.micadena + " GPlayS OK";

				if (System.currentTimeMillis() / 1000 - ultimocambioposicion > tiempoDeBaliza * 2) {

					ultimocambioposicion = System.currentTimeMillis() / 1000;
					if (bloqueado.equalsIgnoreCase("0") && debug)
						guardarPosicion("0", "0", "0", "0", "0", "0", "0",
								String.valueOf(System.currentTimeMillis() / 1000), "7", "2");

					googleApiClient.disconnect();
					estaconectado = false;
				} else if (System.currentTimeMillis() / 1000 - ultimocambioposicionB > tiempoDeBaliza) {
					// lo dejó en la base de datos para enviarla en el UPDATE

					ultimocambioposicionB = System.currentTimeMillis() / 1000;
					ultimocambioposicion = ultimocambioposicionB;

					Location mLastLocation = LocationServices.FusedLocationApi
							.getLastLocation(googleApiClient);

					if (mLastLocation != null) {
						this.micadena = this.micadena + " LL:";
						this.micadena = this.micadena
								+ String.valueOf(mLastLocation.getLatitude());
						this.micadena = this.micadena
								+ String.valueOf(mLastLocation.getLongitude());

						if (bloqueado.equalsIgnoreCase("0"))
							guardarPosicion(
									String.valueOf(mLastLocation.getLatitude()),
									String.valueOf(mLastLocation
											.getLongitude()),
									String.valueOf(mLastLocation.getAltitude()),
									String.valueOf(mLastLocation.getSpeed()),
									String.valueOf(mLastLocation.getAccuracy()),
									String.valueOf(mLastLocation.getBearing()),
									"0",
									String.valueOf(System.currentTimeMillis() / 1000), "0",
									"1");
					} else {

						if (bloqueado.equalsIgnoreCase("0") && debug)
							guardarPosicion("0", "0", "0", "0", "0", version,
									"0", String
											.valueOf(System.currentTimeMillis() / 1000), "3", "2");
						this.micadena = this.micadena + " LL null ";
					}
				}
			} else {
				this.micadena = this.micadena + "GPlayS ERROR";
				estaconectado = false;
				if (bloqueado.equalsIgnoreCase("0") && debug)
					guardarPosicion("0", "0", "0", "0", "0", version, "0",
							String.valueOf(System.currentTimeMillis() / 1000), "5", "2");
			}
		} else {
			this.micadena = this.micadena + "estaconectado==false     "
					+ (System.currentTimeMillis() / 1000 - ultimallamadaast)
					+ " ";
			if (System.currentTimeMillis() / 1000 - ultimallamadaast > 60) {
				if (bloqueado.equalsIgnoreCase("0") && debug)
					guardarPosicion("0", "0", "0", "0", "0", version, "0",
							String.valueOf(System.currentTimeMillis() / 1000), "11", "2");
				this.micadena = this.micadena
						+ "llamo startTracking x estaconectado==false";
				ultimallamadaast = System.currentTimeMillis() / 1000;
				startTracking();
			}

		}
		this.micadena = this.micadena + reportealmacenadas;
	}

	public void enviodeposicionesalmacenadasalservidor() {
		ArrayList dato = db.leoultimo();
		ArrayList datou = db.leoultimo();

		if (dato.size() > 0) {
			reportealmacenadas = " Almacenadas:"
					+ String.valueOf(db.getposicionesCount()) + "Mas viejo:"
					+ datou.get(8).toString() + "(id:" + datou.get(0).toString()
					+ ")";

			Log.d(TAG, "Saco de BD p enviar SRV->" + dato.get(10).toString()
					+ "id:" + dato.get(0).toString() + "Actual:"
					+ dato.get(8).toString() + reportealmacenadas);
			enviarservidor(dato.get(0).toString(), dato.get(1).toString(), dato
					.get(2).toString(), dato.get(3).toString(), dato.get(4)
					.toString(), dato.get(5).toString(), dato.get(6).toString(),
					dato.get(7).toString(), this.miimei, dato.get(8).toString(),
					dato.get(9).toString(), dato.get(10).toString(), datou.get(
							8).toString(), String.valueOf(db
							.getposicionesCount()));

		} else
			reportealmacenadas = ".";

	}

	private void startTracking() {
		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			Log.d(TAG, "ConnectionResult.SUCCESS");
			stopLocationUpdates();
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();

			if (!googleApiClient.isConnected()
					|| !googleApiClient.isConnecting()) {
				googleApiClient.connect();
				Log.d(TAG, "googleApiClient.connect()");
			}
		} else {

			Log.d(TAG, "unable to connect to google play services");
			if (bloqueado.equalsIgnoreCase("0") && debug)
				guardarPosicion("0", "0", "0", "0", "0", version, "0",
						String.valueOf(System.currentTimeMillis() / 1000), "12", "2");
		}
	}

	private void POSTgcm(String cuentaGmail, String celular, String imei,
			String registrogcm) {
		String url = "https://www.fleet-server.example/mox/gcmpost.php";

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("cuentaGmail", cuentaGmail));
		params.add(new BasicNameValuePair("celular", celular));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("registrogcm", registrogcm));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Making HTTP Request
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// receiving the response from server
			InputStream inputStream = httpResponse.getEntity().getContent();
			if (inputStream != null) {
				// convert inputstream to string
				String result = convertInputStreamToString(inputStream);
				Log.d(TAG, "POST: Respuesta POSTgcm.:" + result);
			}

		} catch (ClientProtocolException e) {
			// writing exception to log
			e.printStackTrace();

		} catch (IOException e) {
			// writing exception to log
			e.printStackTrace();

		}

	}

	// ------------------------------------------------------------------------
	// APIcliente POST
	// ------------------------------------------------------------------------
	public String POST(String url, String jsonatx) {

		Log.d(TAG, "POST: Entro a ");

		InputStream inputStream = null;
		String result = "";
		Boolean tengoRespuesta = false;
		System.setProperty("http.keepAlive", "false");
		// 1. create HttpClient
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// 2. make POST request to the given URL
			HttpPost httpPost = new HttpPost(url);

			// 3. build jsonObject
			// falta timeout de toda la operacion, sino si tarda mucho tendriamos muchos
			String vb = db.pruebaok(miimei, // imei
					String.valueOf(lat_ant), // LAT
					String.valueOf(long_ant), // LON
					String.valueOf(db.getposicionesCount()), // vb
					this.cuentaElegida); // gmail
			StringEntity se = new StringEntity(vb, "UTF-8");
			se.setContentType("application/json");
			httpPost.setEntity(se);

			// 4. Set some headers to inform server about the type of the
			// content
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			// 5. Execute POST request to the given URL
			HttpResponse httpResponse = httpclient.execute(httpPost);

			// 6. receive response as inputStream
			inputStream = httpResponse.getEntity().getContent();
			if (inputStream != null) {
				if (estoyValidandoCliente == 1) {
					estoyValidandoCliente = 0;

				}
				Log.d(TAG, "POST: inputStream != null");
				// convert inputstream to string
				result = convertInputStreamToString(inputStream);
				Log.d(TAG, "POST: Resp.:" + result);
				tengoRespuesta = true;
			} else {
				Log.d(TAG, "POST: inputStream == null");
			}

		} catch (Exception e) {

			Log.d(TAG, "POST: Excep:" + e.getMessage() + "-" + e.getCause()
					+ "-" + e.getStackTrace() + "-" + e.getLocalizedMessage()
					+ "-" + String.valueOf(e.getClass()));

		}
		httpclient.getConnectionManager().shutdown();

		if (tengoRespuesta) {
			try {
				JSONArray jsa = new JSONArray(result);
				if (jsa.getJSONArray(0).length() > 0) {
					String miwhere = "";

					for (int i = 0; i < jsa.getJSONArray(0).length(); i++) {
						if (i == jsa.getJSONArray(0).length() - 1)
							miwhere = miwhere + " id="
									+ jsa.getJSONArray(0).getLong(i) + " ";
						else
							miwhere = miwhere + " id="
									+ jsa.getJSONArray(0).getLong(i) + " OR ";

					}
					Log.d(TAG, "miwhere =>" + miwhere);
					db.deletemuchos(miwhere);
					db.getAllData();

					for (int i = 0; i < jsa.getJSONArray(1).length(); i++) {

						Log.d(TAG, "JSON 1 =>" + i + "  "
								+ jsa.getJSONArray(1).getString(i));
						if (i == 0) {
							bloqueado = jsa.getJSONArray(1).getString(i);
							db.grabarconfig("bloqueado", this.bloqueado);
							Log.d("MAIN", "bloqueado:" + this.bloqueado);
						}
						if (i == 1) {
							motivoBloqueado = jsa.getJSONArray(1).getString(i);
							db.grabarconfig("motivoBloqueado",
									this.motivoBloqueado);
							Log.d("MAIN", "motivoBloqueado:" + this.motivoBloqueado);
						}

					}
				}
			} catch (JSONException e) {

				Log.d(TAG, "POST: catch(JSONException e):"
						+ e.getLocalizedMessage());
			}
		}

		estoyenviando = false;
		return result;
	}

	// ------------------------------------------------------------------------
	// convertInputStreamToString
	// ------------------------------------------------------------------------

	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

	private void enviarservidor(String id, String lng, String lat, String alt,
			String vel, String acu, String bea, String viaje, String imei,
			String fecha, String smv, String tipo, String masvieja,
			String almacenadas) {
		HttpClient httpclient = new DefaultHttpClient();
		final HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000); // Timeout
		HttpConnectionParams.setSoTimeout(params, 15000); // Socket Timeout
		HttpGet httpget = new HttpGet(String.format(PushUri, Uri.encode(lng), Uri.encode(lat), Uri.encode(alt),
				Uri.encode(vel), Uri.encode(acu), Uri.encode(bea), Uri.encode(viaje), Uri.encode(imei), Uri.encode(fecha),
				Uri.encode(smv), Uri.encode(tipo), Uri.encode(masvieja), Uri.encode(almacenadas)));

		Log.d(TAG, "trato envio id:" + id + " Almacenadas:"
				+ String.valueOf(db.getposicionesCount()) + " masvieja:"
				+ masvieja + " almacenadas:" + almacenadas);
		try {

			HttpResponse httpResponse = httpclient.execute(httpget);
			InputStream inputStream = httpResponse.getEntity().getContent();
			InputStreamReader inputstream = new InputStreamReader(inputStream,
					"UTF-8");
			BufferedReader reader = new BufferedReader(inputstream);

			String linearx = reader.readLine();
			String s = "";

			Log.d(TAG, "RX SRV:" + linearx);

			try {

				JSONObject jso = new JSONObject(linearx);
				s = jso.get("1").toString();
				Log.d(TAG, "JSON 1=>" + jso.get("1"));
				Log.d(TAG, "JSON 2=>" + jso.get("2"));

			} catch (JSONException e) {

			}
			if (s != null) {

				if (s.equalsIgnoreCase("OK")) {
					db.delete(id);
					Log.d(TAG, "RECIBI OK=>borro envio id:" + id + " Almacenadas:"
							+ String.valueOf(db.getposicionesCount()));
				} else
					Log.d(TAG, "NO RECIBI OK=> NO borro envio id:" + id
							+ " Almacenadas:"
							+ String.valueOf(db.getposicionesCount()));
			} else
				Log.d(TAG, "RECIBI NULL=> NO borro envio id:" + id
						+ " Almacenadas:"
						+ String.valueOf(db.getposicionesCount()));

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiverMyReceiverEventos2GpsFixService);
		unregisterReceiver(broadcastReceiver);
		unregisterReceiver(broadcastReceiverUImain);
		unregisterReceiver(broadcastOperacionUI2S);
		mitimer.cancel();
		timer.cancel();
		stopLocationUpdates();
		handler2.removeCallbacks(runnable2);
		handler3.removeCallbacks(runnable3);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location posicion) {
		if (posicion != null) {
			Location locationA = new Location("point A");
			// si es el 1ro se seteaA en L1

			if (lat_ant != 0) {
				locationA.setLatitude(lat_ant);
				locationA.setLongitude(long_ant);
			}

			if (lat_ant != 0) {
				distance = posicion.distanceTo(locationA);

			}

			ultimolocch = System.currentTimeMillis() / 1000;
			if (bloqueado.equalsIgnoreCase("0"))
				guardarPosicion(String.valueOf(posicion.getLatitude()),
						String.valueOf(posicion.getLongitude()),
						String.valueOf(posicion.getAltitude()),
						String.valueOf(posicion.getSpeed()),
						String.valueOf(posicion.getAccuracy()),
						String.valueOf(posicion.getBearing()),
						"", String.valueOf(System.currentTimeMillis() / 1000),
						"0",
						"0");
			ultimocambioposicion = System.currentTimeMillis() / 1000;
			ultimocambioposicionB = System.currentTimeMillis() / 1000;
			lat_ant = posicion.getLatitude();
			long_ant = posicion.getLongitude();
			acu_ant = posicion.getAccuracy();
		} else {
			Log.d(TAG, "posicion==null");
			Log.e(TAG, "Location=NULL");
		}
	}

	private void stopLocationUpdates() {
		if (googleApiClient != null) {
			googleApiClient.disconnect();

		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		context = getApplicationContext();
		if (getRegistrationId(context).isEmpty())
			new RegisterBackground().execute();
		if (bloqueado.equalsIgnoreCase("0")) {
		}
		Log.d(TAG, "onConnected");
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(10000);
		locationRequest.setSmallestDisplacement(75);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Request location updates

		if (googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					googleApiClient, locationRequest, this);
			estaconectado = true;
		} else {
			this.micadena = this.micadena + "GPlayS ERROR";
			estaconectado = false;
			if (bloqueado.equalsIgnoreCase("0") && debug)
				guardarPosicion("0", "0", "0", "0", "0", version, "0",
						String.valueOf(System.currentTimeMillis() / 1000), "5", "2");
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		stopLocationUpdates();
		stopSelf();

	}

	@Override
	public void onConnectionSuspended(int i) {

		Log.e(TAG, "GoogleApiClient connection has been suspend");
		googleApiClient.reconnect();
	}

	public void guardarPosicion(String lng, String lat, String alt, String vel,
			String acu, String bea, String viaje, String fecha, String smv,
			String tipo) {
		long id = System.currentTimeMillis() / 1000;
		db.addposicion(id, lng, lat, alt, vel, acu, bea, viaje, fecha, smv,
				tipo);

	}

	public void milog(String archivo, String cadena) {

		SimpleDateFormat sdff = new SimpleDateFormat("MMdd", Locale
				.getDefault());
		String currentDateandTimef = sdff.format(new Date());

		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale
				.getDefault());
		String currentDateandTime = sdf.format(new Date());
		String content = currentDateandTime + ">" + cadena + "\n";
		Log.d(TAG, content);

		try {

			File file = new File(Environment.getExternalStorageDirectory(),
					currentDateandTimef + archivo + ".txt");
			FileOutputStream outputStream = new FileOutputStream(file, true);
			outputStream.write(content.getBytes());
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(Main.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	// =================================================================================
	// APPVERSION
	// =================================================================================
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	// ====================================================================================
	// GET_REGISTRATION_ID
	// ====================================================================================
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration id
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private BroadcastReceiver broadcastOperacionUI2S = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String operacion = intent.getStringExtra("operacion");
			if (operacion.equalsIgnoreCase("solicitudDeDesbloqueo"))
				ejecutarSolicitudDeDesbloqueo();

			if (operacion.equalsIgnoreCase("desactivarTodo")) {

			}
			if (operacion.equalsIgnoreCase("ninguna")) {
				Log.i(TAG, "Operacion:Ninguna");

			}

		}
	};
	private BroadcastReceiver broadcastReceiverMyReceiverEventos2GpsFixService = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (bloqueado.equalsIgnoreCase("0")) {
				guardarPosicion("0", "0", "0", "0", "0", version, "0",
						String.valueOf(System.currentTimeMillis() / 1000), intent.getStringExtra("evento"), "2");
			}

		}
	};
	private BroadcastReceiver broadcastReceiverUImain = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String aux;
			aux = intent.getStringExtra("cuentaElegida");
			if (!aux.equalsIgnoreCase("ND")
					&& !aux.equalsIgnoreCase("recieninstalado")) {
				tengoCuentaGmail = true;
				if (cuentaElegida.equalsIgnoreCase(aux) == false) {
					cuentaElegida = intent.getStringExtra("cuentaElegida");
					db.grabarconfig("cuentaElegida",
							cuentaElegida);
				}
				if (tokenCuentaElegida.equalsIgnoreCase(intent
						.getStringExtra("tokenCuentaElegida")) == false) {
					yaEnvieRegid = false;
					ultimoEnvioRegid = -1;
					tokenCuentaElegida = intent
							.getStringExtra("tokenCuentaElegida");
					db.grabarconfig("tokenCuentaElegida",
							tokenCuentaElegida);
				}

			}

			aux = intent.getStringExtra("solicitudDeDesbloqueo");
			if (aux.equalsIgnoreCase("1")) {
			}

			intentUIservice.putExtra("solicitudDeDesbloqueo",
					solicitudDeDesbloqueo);
			intentUIservice.putExtra("cuentaElegida", cuentaElegida);
			intentUIservice.putExtra("bloqueado", bloqueado);
			intentUIservice.putExtra("motivoBloqueado", motivoBloqueado);

			intentUIservice.putExtra("almacenadas", String.valueOf(db
					.getposicionesCount()));

			sendBroadcast(intentUIservice);

		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			
				Log.d("GCM",
						"Recibo de GCmIntentService message: "
								+ intent.getStringExtra("message"));

				JSONObject jso;
				try {
					jso = new JSONObject(intent.getStringExtra("message"));

					String tipo = jso.getString("tipo");

					if (tipo.compareToIgnoreCase("desbloquear") == 0) {

						ejecutarSolicitudDeDesbloqueo();

						Toast.makeText(getBaseContext(),
								"Felicitaciones! este movil se agregó a una flota!.",
								Toast.LENGTH_LONG).show();

					}

					if (tipo.compareToIgnoreCase("forzarEnvioDeDatos") == 0) {
						guardarPosicion(String.valueOf(lat_ant),
								String.valueOf(long_ant), "-1",
								"-1", String.valueOf(acu_ant),
								"-1", "",
								String.valueOf(System.currentTimeMillis() / 1000), "0",
								"0");
						forzarEnvioDeDatos = true;
						handler2.postDelayed(runnable2, 1000);
					}
					if (tipo.compareToIgnoreCase("invitacion") == 0) {
					}
				} catch (JSONException e) {

					Log.d(TAG, "POST: catch(JSONException e):"
							+ e.getLocalizedMessage());
				}

		}
	};

	Intent intentUIservice;

	public void ejecutarSolicitudDeDesbloqueo() {
		Log.d("MAIN", "Recibo en servicio SOLICITUD DE DESBLOQUEOOOOOOOO "
				+ cuentaElegida);
		guardarPosicion("", "", "", "", "", cuentaElegida, "",
				String.valueOf(System.currentTimeMillis() / 1000), "10", "2");
		bloqueado = "0";
		objetosPorPost = 0;
		solicitudDeDesbloqueo = "0";
		estoyValidandoCliente = 1;
		handler3.postDelayed(runnable3, 1000);
	}

	// ================================================================================
	// AsyncTask clase para registrarse en GCM
	// ================================================================================
	class RegisterBackground extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String msg = "";
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				regid = gcm.register(SENDER_ID);
				tengoRegid = true;
				msg = "Dvice registered, registration ID=" + regid;
				Log.d("GCM", msg);

				if (bloqueado.equalsIgnoreCase("0") && debug) {
					guardarPosicion("", "", "", "", "", regid, "",
							String.valueOf(System.currentTimeMillis() / 1000), "4", "2");
					guardarPosicion("", "", "", "", "", regid, "",
							String.valueOf(System.currentTimeMillis() / 1000), "4", "3");
					objetosPorPost = 0;
				}
				sendRegistrationIdToBackend();
				storeRegistrationId(context, regid);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
				ultimoRefrescoRegid = -1L;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.d("GCM", msg);
		}

		private void sendRegistrationIdToBackend() {
			new postAsync().execute(cuentaElegida, minumero, miimei, regid);
		}

		private void storeRegistrationId(Context context, String regId) {
			final SharedPreferences prefs = getGCMPreferences(context);
			int appVersion = getAppVersion(context);
			Log.i(TAG, "Saving regId on app version " + appVersion);
			Log.d("GCM", "Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.commit();
		}
	}
}
