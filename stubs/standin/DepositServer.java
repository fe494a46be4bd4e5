// Stand-in for the game's deposit server, on loopback at the address of the url_deposit string.
// POST <url>prepare (item_id) answers {"payload":<new random token>}; POST <url>deposit
// (purchase_data, signature) answers {"status":0} when the purchase's developerPayload is a token
// it issued and not yet used, {"status":1} when that token was already used, {"status":2} otherwise.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class DepositServer {

	private final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> used = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;

	public DepositServer(String url) throws IOException {
		URL address = new URL(url);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), address.getPort()), 0);
		server.createContext(address.getPath() + "prepare", exchange -> {
			String token = UUID.randomUUID().toString();
			issued.add(token);
			Http.reply(exchange, 200, "{\"payload\":\"" + token + "\"}");
		});
		server.createContext(address.getPath() + "deposit", exchange -> {
			int status = 2;
			try {
				JSONObject form = new JSONObject();
				Http.parse(Http.read(exchange.getRequestBody()), form);
				String payload = new JSONObject(form.getString("purchase_data")).optString("developerPayload");
				if (used.contains(payload)) {
					status = 1;
				} else if (issued.remove(payload)) {
					used.add(payload);
					status = 0;
				}
			} catch (Exception e) {
				System.out.println("[deposit server] bad request: " + e);
			}
			Http.reply(exchange, 200, "{\"status\":" + status + "}");
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
