// Stand-in for Facebook's Graph server: HTTPS on loopback, with a certificate for graph.localhost
// made at start by the JDK's keytool, which this JVM's HTTPS connections then trust. It runs no
// FQL: a request that carries an access token gets 200 and {"id":"1","data":[{...}]}, the id of
// its one user and the one object holding the method, the path and every parameter received (a
// file part as its byte count); one without gets 400 and a Graph error. A batch gets each of its
// requests answered so, in a list. Every request is kept in requests. Whoever starts it
// points the SDK here with Settings.setFacebookDomain("localhost:" + port()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer {

	private static final char[] PASSWORD = "graph-stand-in".toCharArray();
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final HttpsServer server;

	public GraphServer() throws Exception {
		File store = new File(Files.createTempDirectory("graph").toFile(), "graph.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "graph", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=graph.localhost",
				"-ext", "SAN=dns:graph.localhost", "-validity", "7", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		store.delete();
		store.getParentFile().delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::answer);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) {
		try {
			JSONObject got = new JSONObject().put("method", exchange.getRequestMethod())
					.put("path", exchange.getRequestURI().getPath());
			Http.parse(exchange.getRequestURI().getRawQuery(), got);
			InputStream in = new ByteArrayInputStream(exchange.getRequestBody().readAllBytes());
			// The SDK marks even an empty GET body as gzip.
			boolean gzip = in.available() > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
			String body = Http.read(gzip ? new GZIPInputStream(in) : in);
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
					int end = part.indexOf("\r\n\r\n");
					Matcher name = NAME.matcher(end < 0 ? "" : part.substring(0, end));
					if (name.find()) {
						String value = part.substring(end + 4, part.length() - 2);
						got.put(name.group(1), part.substring(0, end).contains("filename=") ? (Object) value.length()
								: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
					}
				}
			} else {
				Http.parse(body, got);
			}
			requests.add(got);
			if (got.has("batch")) {
				JSONArray batch = new JSONArray(got.getString("batch"));
				JSONArray answers = new JSONArray();
				for (int i = 0; i < batch.length(); i++) {
					String[] url = batch.getJSONObject(i).getString("relative_url").split("\\?", 2);
					JSONObject one = new JSONObject().put("method", batch.getJSONObject(i).getString("method")).put("path", "/" + url[0]);
					Http.parse(url.length > 1 ? url[1] : null, one);
					requests.add(one);
					answers.put(answer(one));
				}
				Http.reply(exchange, 200, answers.toString());
			} else {
				JSONObject answer = answer(got);
				Http.reply(exchange, answer.getInt("code"), answer.getString("body"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	/** The status code and JSON body for a request, in a batch answer's form. */
	private static JSONObject answer(JSONObject got) throws Exception {
		if (got.optString("access_token").isEmpty()) {
			return new JSONObject().put("code", 400).put("body", new JSONObject().put("error", new JSONObject()
					.put("message", "An active access token must be used to query information about the current user.")
					.put("type", "OAuthException").put("code", 2500)).toString());
		}
		return new JSONObject().put("code", 200).put("body", new JSONObject().put("id", "1").put("data", new JSONArray().put(got)).toString());
	}
}
