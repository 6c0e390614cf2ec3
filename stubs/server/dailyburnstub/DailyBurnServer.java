/*
 * Stand-in for the DailyBurn web service, which can't be had here. It serves the few calls that
 * DailyBurnApi makes, over HTTPS on 127.0.0.1:443, with the entries held in memory. The sign-in is a plain OAuth 1.0a exchange: tokens are checked, signatures are not.
 * Run it alone with: java dailyburnstub.DailyBurnServer <username> [metric:yyyy-mm-dd:value ...]
 */
package dailyburnstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DailyBurnServer {
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final String username;
	// metric id, logged-on, value, unit
	private final List<String[]> entries = new ArrayList<String[]>();
	// request token -> secret, callback, verifier
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	private final Set<String> accessTokens = new HashSet<String>();
	private int counter = 0;
	private HttpsServer https;

	public DailyBurnServer(String username) {
		this.username = username;
	}

	/**
	 * Seeds an entry, as if the user had logged it on DailyBurn.
	 */
	public synchronized void addEntry(int metricId, String loggedOn, String value) {
		entries.add(new String[] { metricId + "", loggedOn, value, "" });
	}

	/**
	 * The entries held: metric id, logged-on, value, unit.
	 */
	public synchronized List<String[]> entries() {
		return new ArrayList<String[]>(entries);
	}

	public void start() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("keystore", "target/tls/dailyburn.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher m = HEADER_PARAM.matcher(authorization);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		String token = params.get("oauth_token");

		// Under OAuth 1.0a the consumer key names a registered client, but this stub issues a
		// request token whatever oauth_consumer_key holds, or without one.
		if (path.equals("/api/oauth/request_token")) {
			String newToken = newId("request");
			String secret = newId("secret");
			requestTokens.put(newToken, new String[] { secret, params.get("oauth_callback"), null });
			answer(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + secret
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/api/oauth/authorize") && requestTokens.containsKey(token)) {
			String[] request = requestTokens.get(token);
			request[2] = newId("verifier");
			// A callback of oob asks OAuth 1.0a to show the verifier to the user, but the stub
			// always redirects to the stored callback, so oob yields a Location starting with oob
			// and a missing callback one starting with null.
			exchange.getResponseHeaders().set("Location", request[1] + "?oauth_token=" + token
					+ "&oauth_verifier=" + request[2]);
			answer(exchange, 302, "");
		} else if (path.equals("/api/oauth/access_token")) {
			String[] request = requestTokens.get(token);
			if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
				answer(exchange, 401, "Invalid verifier");
				return;
			}
			requestTokens.remove(token);
			String newToken = newId("access");
			accessTokens.add(newToken);
			answer(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + newId("secret"));
		} else if (!accessTokens.contains(token)) {
			answer(exchange, 401, "Unauthorized");
		} else if (path.equals("/api/users/current.xml")) {
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user><username>" + username
					+ "</username></user>");
		} else if (path.equals("/api/body_log_entries.xml") && exchange.getRequestMethod().equals("POST")) {
			String metric = params.get("body_log_entry[body_metric_identifier]");
			entries.add(new String[] { metric.equals("body_weight") ? "8" : metric,
					params.get("body_log_entry[logged_on]"), params.get("body_log_entry[value]"),
					params.get("body_log_entry[unit]") });
			answer(exchange, 200, "");
		} else if (path.equals("/api/body_log_entries.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<body-log-entries>\n");
			for (String[] e : entries) {
				xml.append("<body-log-entry><body-metric-id>" + e[0] + "</body-metric-id><logged-on>" + e[1]
						+ "</logged-on><value>" + e[2] + "</value><unit>" + e[3] + "</unit></body-log-entry>\n");
			}
			answer(exchange, 200, xml.append("</body-log-entries>").toString());
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	private String newId(String kind) {
		return kind + (++counter);
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		DailyBurnServer server = new DailyBurnServer(args[0]);
		for (int i = 1; i < args.length; i++) {
			String[] entry = args[i].split(":");
			server.addEntry(Integer.parseInt(entry[0]), entry[1], entry[2]);
		}
		server.start();
		System.out.println("DailyBurn stand-in for " + args[0]
				+ " on https://127.0.0.1:443");
	}
}
