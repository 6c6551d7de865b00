/*
 * Stand-in for the UCON REST backend, which cannot be had: a small server on the JDK's
 * com.sun.net.httpserver. Every call is a POST of a JSON object to /dalrator/<group>/<action>
 * (the older /remotehub/ prefix works too) and is answered
 * {"status": {"code": 0, "cause": "success"}, "entity": ...}; a refused call gets a code other
 * than 0. What the app creates is kept in named collections, seeded from backend-seed.json, and
 * listed back from them; the server gives what it creates its id. A city is covered when a
 * set-top box remote index names its code. IR binaries are served by GET at
 * /rbc/ykir_<protocol>_<remote> from the files in rbc/ beside the seed, and the help page and the
 * WeChat users' pictures from web/. It also stands in for the app distribution service that the
 * update check asks (app/check_update, the newest release in app_releases). A UCON center is
 * registered by registerDevice, which the device stand-in calls when the center comes online.
 * The app reaches it as api.remotehub.example, which the hosts file in stubs/ maps to this
 * machine; the server listens on the address that file gives.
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
import java.util.UUID;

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
		mEndpoints.put("remote/create_remote_instance", body -> create("remote_instances", "id", required(body, "rsn")));
		mEndpoints.put("remote/list_remotes", body -> list("remotes", "remoteInstanceId", body.get("remote_instance_id")));
		mEndpoints.put("remote/list_remote_indexes", this::listRemoteIndexes);
		mEndpoints.put("remote/list_categories", body -> all("categories"));
		mEndpoints.put("remote/list_brands", body -> list("brands", "categoryId", body.get("category_id")));
		mEndpoints.put("remote/list_popular_brands", body -> {
			JsonArray popular = new JsonArray();
			for (JsonElement brand : list("brands", "categoryId", body.get("category_id"))) {
				if (brand.getAsJsonObject().get("popular").getAsBoolean()) {
					popular.add(brand);
				}
			}
			return popular;
		});
		mEndpoints.put("city/list_provinces", body -> all("provinces"));
		mEndpoints.put("city/list_cities", body -> list("cities", "provinceCode", body.get("province_code")));
		mEndpoints.put("city/list_covered_cities", body -> {
			JsonArray covered = new JsonArray();
			for (JsonObject city : collection("cities")) {
				if (!list("remote_indexes", "cityCode", city.get("code")).isEmpty()) {
					covered.add(city);
				}
			}
			return covered;
		});
		mEndpoints.put("remote/create_remote", body -> {
			find("remote_instances", "id", body.get("remoteInstanceId"));
			return create("remotes", "remoteId", body);
		});
		mEndpoints.put("remote/update_remote", body -> replace("remotes", "remoteId", body));
		mEndpoints.put("remote/rename_remote_instance", body -> {
			JsonObject ucon = find("remote_instances", "id", body.get("id"));
			ucon.add("name", required(body, "name").get("name"));
			return ucon;
		});
		mEndpoints.put("remote/reset_remote_instance", body -> {
			JsonObject ucon = find("remote_instances", "id", body.get("id"));
			collection("remotes").removeIf(remote -> ucon.get("id").equals(remote.get("remoteInstanceId")));
			return ucon;
		});
		mEndpoints.put("app/check_update", body -> collection("app_releases").get(0));
		mEndpoints.put("remote/get_remote_info", body -> find("remote_indexes", "id",
				find("remotes", "remoteId", body.get("remote_id")).get("remoteIndexId")));
		mEndpoints.put("device/get_device_instance", body -> find("devices", "pdsn", body.get("pdsn")));
		mEndpoints.put("device/update_device_instance", body -> {
			JsonObject device = find("devices", "pdsn", body.get("pdsn"));
			for (String field : new String[] {"name", "mobileId", "userId", "userName"}) {
				device.add(field, body.get(field));
			}
			return device;
		});
		mEndpoints.put("device/list_device_instances", body -> {
			JsonArray devices = list("devices", "mobileId", body.get("mobile_id"));
			int size = body.get("size").getAsInt();
			JsonArray page = new JsonArray();
			for (int i = body.get("page").getAsInt() * size; i < devices.size() && page.size() < size; i++) {
				page.add(devices.get(i));
			}
			return page;
		});
		mEndpoints.put("version/get_latest_version", body -> {
			for (JsonObject version : collection("versions")) {
				if (body.entrySet().stream().allMatch(e -> e.getValue().equals(version.get(e.getKey())))) {
					return version;
				}
			}
			throw new Refused("no version for " + body);
		});
		mEndpoints.put("subscription/create_subscription", body -> {
			find("devices", "pdsn", body.get("device_pdsn"));
			return create("subscriptions", "id", body);
		});
		mEndpoints.put("subscription/update_subscription", body -> replace("subscriptions", "id", body));
		mEndpoints.put("subscription/delete_subscription", body -> {
			collection("subscriptions").remove(find("subscriptions", "id", body.get("id")));
			return null;
		});
		mEndpoints.put("subscription/list_subscriptions", body -> list("subscriptions", "mobile_id", body.get("mobile_id")));
		mEndpoints.put("user/weixin_access_token", body -> {
			JsonObject user = find("weixin_users", "code", body.get("code"));
			JsonObject token = new JsonObject();
			token.add("openId", user.get("openId"));
			token.addProperty("accessToken", UUID.randomUUID().toString());
			token.addProperty("refreshToken", UUID.randomUUID().toString());
			collection("weixin_tokens").add(token);
			return token;
		});
		mEndpoints.put("user/weixin_refresh_token", body -> {
			JsonObject token = find("weixin_tokens", "refreshToken", body.get("refresh_token"));
			token.addProperty("accessToken", UUID.randomUUID().toString());
			return token;
		});
		mEndpoints.put("user/weixin_get_user_info", body -> {
			JsonObject token = find("weixin_tokens", "accessToken", body.get("access_token"));
			if (!token.get("openId").equals(body.get("open_id"))) {
				throw new Refused("the token is not the user's");
			}
			JsonObject user = find("weixin_users", "openId", body.get("open_id")).deepCopy();
			user.remove("code");
			return user;
		});
		mEndpoints.put("user/get_weixin_share_wording", body -> {
			JsonObject wording = collection("share_wordings").get(0).deepCopy();
			JsonElement nickname = body.get("nickname");
			boolean named = nickname != null && nickname.isJsonPrimitive() && !nickname.getAsString().isEmpty();
			wording.addProperty("title", wording.get("title").getAsString()
					.replace("{nickname}", named ? nickname.getAsString() : "A friend"));
			return wording;
		});
	}

	/**
	 * A UCON center online under this PDSN with its WLAN and BLE firmware versions, as the backend
	 * learns it from the center itself. Registering it again keeps its id, name and owner.
	 */
	public synchronized void registerDevice(String pdsn, String version, String comVersion) {
		JsonObject device = null;
		for (JsonObject item : collection("devices")) {
			if (item.get("pdsn").getAsString().equals(pdsn)) {
				device = item;
			}
		}
		if (device == null) {
			device = new JsonObject();
			device.addProperty("pdsn", pdsn);
			device.addProperty("id", nextId("devices", "id"));
			collection("devices").add(device);
		}
		device.addProperty("version", version);
		device.addProperty("comVersion", comVersion);
	}

	public synchronized BackendServer start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		mServer.createContext("/", this::serve);
		mServer.createContext("/rbc/", this::serveFile);
		mServer.createContext("/web/", this::serveFile);
		mServer.start();
		return this;
	}

	/** Not under the lock, which a request being served may wait for while the server stops. */
	public void stop() {
		HttpServer server;
		synchronized (this) {
			server = mServer;
			mServer = null;
		}
		if (server != null) {
			server.stop(0);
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

	/** Adds the body under the next free id. */
	synchronized JsonObject create(String name, String idField, JsonObject body) {
		body.addProperty(idField, nextId(name, idField));
		collection(name).add(body);
		return body;
	}

	private int nextId(String name, String idField) {
		int max = 0;
		for (JsonObject item : collection(name)) {
			max = Math.max(max, item.get(idField).getAsInt());
		}
		return max + 1;
	}

	/** Puts the body in the place of the item with the same id. */
	synchronized JsonObject replace(String name, String idField, JsonObject body) throws Refused {
		List<JsonObject> items = collection(name);
		items.set(items.indexOf(find(name, idField, body.get(idField))), body);
		return body;
	}

	/** The first item whose field equals the value. */
	synchronized JsonObject find(String name, String field, JsonElement value) throws Refused {
		if (value != null && !value.isJsonNull()) {
			for (JsonObject item : collection(name)) {
				if (value.equals(item.get(field))) {
					return item;
				}
			}
		}
		throw new Refused("no " + name + " with " + field + " " + value);
	}

	static JsonObject required(JsonObject body, String field) throws Refused {
		if (!body.has(field) || body.get(field).isJsonNull()) {
			throw new Refused(field + " is missing");
		}
		return body;
	}

	/** A category's remote indexes for the brand, or for the city where the category is 3 (set-top boxes). */
	private JsonArray listRemoteIndexes(JsonObject body) {
		int category = body.get("category_id").getAsInt();
		JsonArray result = new JsonArray();
		for (JsonObject index : collection("remote_indexes")) {
			if (!Objects.equals(index.get("categoryId"), body.get("category_id"))) {
				continue;
			}
			if (category == 3 ? Objects.equals(index.get("cityCode"), body.get("city_code"))
					: Objects.equals(index.get("brandId"), body.get("brand_id"))) {
				result.add(index);
			}
		}
		return result;
	}

	/** All items kept under the name. */
	synchronized JsonArray all(String name) {
		JsonArray result = new JsonArray();
		for (JsonObject item : collection(name)) {
			result.add(item);
		}
		return result;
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

	/** The IR binaries under rbc/ and the web pages and pictures under web/, beside the seed. */
	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		InputStream in = name.matches("rbc/ykir_\\w+|web/[\\w/-]+\\.(html|png)") ? BackendServer.class.getClassLoader().getResourceAsStream(name) : null;
		if (in == null) {
			respond(exchange, 404, "text/plain", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		respond(exchange, 200, name.endsWith(".html") ? "text/html" : name.endsWith(".png") ? "image/png" : "application/octet-stream", readAll(in));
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
