/*
 * Stand-in for the UCON REST backend, which cannot be had: a small server on the JDK's
 * com.sun.net.httpserver. Every call is a POST of a JSON object to /dalrator/<group>/<action>
 * (the older /remotehub/ prefix works too) and is answered
 * {"status": {"code": 0, "cause": "success"}, "entity": ...}; a refused call gets a code other
 * than 0. What the app creates is kept in named collections, seeded from backend-seed.json, and
 * listed back from them. The app reaches it as api.remotehub.example, which the hosts file in
 * stubs/ maps to this machine; the server listens on the address that file gives.
 */
package com.dalrator.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BackendServer {
	public static final String HOST = "api.remotehub.example";
	public static final int PORT = 8200;

	/** An endpoint: takes the request body, gives the entity or throws Refused. */
	interface Endpoint {
		JsonElement handle(JsonObject body) throws Refused;
	}

	static class Refused extends Exception {
		Refused(String cause) {
			super(cause);
		}
	}

	private final Map<String, List<JsonObject>> mCollections = new HashMap<String, List<JsonObject>>();
	private final Map<String, Endpoint> mEndpoints = new HashMap<String, Endpoint>();
	private HttpServer mServer;

	public BackendServer() {
		seed();
		mEndpoints.put("mobile/update_mobile", body -> upsert("mobiles", "mobileID", body));
		mEndpoints.put("user/bind_mobile_to_user", body -> upsert("user_mobiles", "mobile_id", body));
		mEndpoints.put("remote/list_remote_instances", body -> list("remote_instances", "mobileId", body.get("mobile_id")));
	}

	public synchronized BackendServer start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		mServer.createContext("/", this::serve);
		mServer.start();
		return this;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** What is kept under the name, e.g. "mobiles". */
	public synchronized List<JsonObject> collection(String name) {
		return mCollections.computeIfAbsent(name, k -> new ArrayList<JsonObject>());
	}

	private void seed() {
		InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("backend-seed.json");
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			for (JsonElement item : e.getValue().getAsJsonArray()) {
				collection(e.getKey()).add(item.getAsJsonObject());
			}
		}
	}

	/** Replaces the item whose key equals the body's, or adds the body. */
	synchronized JsonObject upsert(String name, String key, JsonObject body) throws Refused {
		if (!body.has(key) || body.get(key).isJsonNull()) {
			throw new Refused(key + " is missing");
		}
		List<JsonObject> items = collection(name);
		items.removeIf(item -> Objects.equals(item.get(key), body.get(key)));
		items.add(body);
		return body;
	}

	/** The items whose field equals the value. */
	synchronized JsonArray list(String name, String field, JsonElement value) {
		JsonArray result = new JsonArray();
		for (JsonObject item : collection(name)) {
			if (Objects.equals(item.get(field), value)) {
				result.add(item);
			}
		}
		return result;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/", 3);
		Endpoint endpoint = parts.length == 3 ? mEndpoints.get(parts[2]) : null;
		if (endpoint == null) {
			respond(exchange, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject answer = new JsonObject();
		JsonObject status = new JsonObject();
		try {
			String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			JsonElement entity;
			synchronized (this) {
				entity = endpoint.handle(body);
			}
			status.addProperty("code", 0);
			status.addProperty("cause", "success");
			answer.add("entity", entity);
		} catch (Refused | RuntimeException e) {
			status.addProperty("code", 1);
			status.addProperty("cause", String.valueOf(e.getMessage()));
		}
		answer.add("status", status);
		respond(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void respond(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}
}
