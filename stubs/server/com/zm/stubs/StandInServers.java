// Stand-in for the servers that the code names, run in-process on this machine (stubs/hosts points
// their names at 127.0.0.1 and 127.0.0.2): the order server over HTTPS and the MM report server on
// port 8989, the push tag server and a plain file host on port 8099. The order server's key is the
// one that the build makes and the JVM is set to trust (pom.xml). It keeps every request body it is
// sent. A test's own call to delayNextOrder makes the next order answer come late.
package com.zm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class StandInServers {
	/** Bodies received, per path. */
	private static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
	/** Files served on port 8099, per path. */
	public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	private static boolean sStarted = false;
	private static int sOrders = 0;
	private static volatile long sOrderDelay = 0;

	public static synchronized void start() throws Exception {
		if (sStarted) {
			return;
		}
		HttpsServer order = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8989), 0);
		order.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		order.createContext("/order/OrderReq", ex -> {
			String request = body(ex);
			long delay = sOrderDelay;
			sOrderDelay = 0;
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(ex, order(request));
		});
		order.start();
		HttpServer report = HttpServer.create(new InetSocketAddress("127.0.0.2", 8989), 0);
		report.createContext("/imorder/sdkcb", ex -> {
			body(ex);
			answer(ex, "ok");
		});
		report.start();
		HttpServer push = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
		push.createContext("/pushapp/gettag", ex -> answer(ex, tags(body(ex))));
		push.createContext("/", ex -> {
			byte[] file = FILES.get(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
			if (file != null) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(file);
				}
			}
			ex.close();
		});
		push.start();
		sStarted = true;
	}

	/** The next order answer waits this long. */
	public static void delayNextOrder(long millis) {
		sOrderDelay = millis;
	}

	public static List<String> received(String path) {
		return RECEIVED.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
	}

	private static String body(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received(ex.getRequestURI().getPath()).add(body);
		return body;
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Code 1 with an order id made from the request, or code 0 without a positive fee. */
	private static synchronized String order(String request) {
		try {
			org.json.JSONObject req = new org.json.JSONObject(request);
			if (req.optInt("fee") <= 0) {
				return "{\"code\":0}";
			}
			String id = req.optInt("appid") + "-" + req.optInt("uid") + "-" + req.optInt("chargeseq") + "-" + (++sOrders);
			return new org.json.JSONObject().put("code", 1).put("orderid", id)
					.put("notiurl", "https://order.example:8989/order/notify").toString();
		} catch (org.json.JSONException e) {
			return "{\"code\":0}";
		}
	}

	/** Tags made from the user id and the version that the request carries. */
	private static String tags(String request) {
		try {
			org.json.JSONObject req = new org.json.JSONObject(request);
			return new org.json.JSONObject().put("tags", new org.json.JSONArray()
					.put("user" + req.optInt("userid")).put("ver" + req.optString("version"))).toString();
		} catch (org.json.JSONException e) {
			return "{\"tags\":[]}";
		}
	}
}
