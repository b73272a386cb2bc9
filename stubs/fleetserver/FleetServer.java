// Stand-in for the fleet server that the app calls (www.fleet-server.example and
// www.sample-host.example, which stubs/hosts maps to 127.0.0.1). It serves HTTPS on 127.0.0.1:443
// with the keystore that the build makes (the javax.net.ssl.trustStore that the app's JVM trusts),
// prints a line for each thing it receives and keeps it in memory. Run on its own, its arguments
// are the fleet's accounts (README).
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetServer {
	/** The position rows of the batches it received, as the app sent them. */
	public final List<JSONObject> rows = new CopyOnWriteArrayList<JSONObject>();
	/** The push registrations: cuentaGmail, celular, imei and registrogcm. */
	public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<Map<String, String>>();
	/** The single positions, by the names of their query. */
	public final List<Map<String, String>> positions = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<String> fleet;
	private final HttpsServer server;

	private FleetServer(List<String> fleet) throws Exception {
		this.fleet = fleet;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/app/usuarios/apiclientes/recibirJsonDeCliente/", this::batch);
		server.createContext("/mox/gcmpost.php", this::registration);
		server.createContext("/mox/mox.php", this::position);
	}

	public static FleetServer start(String... fleetAccounts) throws Exception {
		FleetServer s = new FleetServer(Arrays.asList(fleetAccounts));
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start(args);
		System.out.println("fleet server on https://127.0.0.1:443, fleet " + Arrays.toString(args));
	}

	/** [[rows],{imei,fecha,lat,lng,Almacenadas,Cuenta}] → [[stored ids],[bloqueado, motivoBloqueado]]. */
	private void batch(HttpExchange exchange) throws IOException {
		try {
			JSONArray body = new JSONArray(read(exchange));
			JSONArray batch = body.getJSONArray(0);
			JSONArray ids = new JSONArray();
			for (int i = 0; i < batch.length(); i++) {
				rows.add(batch.getJSONObject(i));
				ids.put(batch.getJSONObject(i).get("id"));
			}
			String cuenta = body.getJSONObject(1).optString("Cuenta");
			boolean inFleet = fleet.contains(cuenta);
			String answer = new JSONArray().put(ids).put(new JSONArray().put(inFleet ? "0" : "1")
					.put(inFleet ? "" : "La cuenta " + cuenta + " no pertenece a ninguna flota")).toString();
			System.out.println("fleet server: " + batch.length() + " rows from " + cuenta + " -> " + answer);
			answer(exchange, answer);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void registration(HttpExchange exchange) throws IOException {
		Map<String, String> fields = fields(read(exchange));
		registrations.add(fields);
		System.out.println("fleet server: registration " + fields);
		String regid = fields.get("registrogcm");
		answer(exchange, regid == null || regid.isEmpty() ? "ERROR" : "OK");
	}

	private void position(HttpExchange exchange) throws IOException {
		Map<String, String> fields = fields(exchange.getRequestURI().getRawQuery());
		positions.add(fields);
		System.out.println("fleet server: position " + fields);
		answer(exchange, "{\"1\":\"OK\",\"2\":" + positions.size() + "}");
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The fields of a form body or a query: name=value pairs joined by '&'. */
	private static Map<String, String> fields(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
