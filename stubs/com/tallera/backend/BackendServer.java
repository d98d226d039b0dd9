/*
 * A stand-in for the app's backend server, for running and testing the app on this machine.
 * It answers the HTTP calls the app makes (content updates, push registration, ratings, remote
 * values, availability, login, form uploads and submits, orders and remote files), keeps its state
 * in memory and seeds it from the JSON files in its data dir:
 *   backend.json  {"version", "engine", "users", "catalog", "ratings"}
 *   content/      the files an update delivers (flat, with list.tallera)
 *   files/        the files served to FileLoader's rem:// paths
 * Start: java -cp <classes>:<json-simple jar> com.tallera.backend.BackendServer <port> <data dir>
 */
package com.tallera.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ixmevik.miscandroid.SHA1Simple;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class BackendServer {

	/** The salt the app's RegistrationTask and CRating.RateTask sign with. */
	private static final String SALT = "SALT_PLACEHOLDER";

	public static final String PATH_UPDATE = "/update/";
	public static final String PATH_PACKAGE = "/package";
	public static final String PATH_PUSH = "/push";
	public static final String PATH_RATINGS = "/ratings";
	public static final String PATH_RATE = "/rate/";
	public static final String PATH_VALUE = "/value";
	public static final String PATH_AVAILABILITY = "/availability";
	public static final String PATH_LOGIN = "/login";
	public static final String PATH_UPLOAD = "/upload";
	public static final String PATH_FORM = "/form";
	public static final String PATH_ORDER = "/order";
	public static final String PATH_FILES = "/files/";

	private final HttpServer server;
	private final File filesDir;

	private final long contentVersion;
	private final long engine;
	private final byte[] contentZip;
	private final JSONArray users;
	private final JSONObject catalog;

	private final Map<String, Long> deliveredVersions = new HashMap<>();
	private final Map<String, Set<String>> pushTokens = new HashMap<>();
	private final Map<String, List<Float>> votes = new HashMap<>();
	private final Map<String, Long> stock = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<JSONObject> submissions = new ArrayList<>();
	private int valueRequests = 0;

	private interface Route {
		void serve(HttpExchange exchange) throws Exception;
	}

	public BackendServer(int port, File dataDir) throws Exception {
		JSONObject backend = (JSONObject) new JSONParser().parse(
				new InputStreamReader(Files.newInputStream(new File(dataDir, "backend.json").toPath()), StandardCharsets.UTF_8));
		contentVersion = ((Number) backend.get("version")).longValue();
		engine = backend.containsKey("engine") ? ((Number) backend.get("engine")).longValue() : 1;
		users = (JSONArray) backend.get("users");
		catalog = (JSONObject) backend.get("catalog");
		for (Object id : catalog.keySet()) {
			stock.put((String) id, ((Number) ((JSONObject) catalog.get(id)).get("quantity")).longValue());
		}
		JSONObject ratings = (JSONObject) backend.get("ratings");
		if (ratings != null) {
			for (Object id : ratings.keySet()) {
				List<Float> list = new ArrayList<>();
				for (Object vote : (JSONArray) ratings.get(id)) {
					list.add(((Number) vote).floatValue());
				}
				votes.put((String) id, list);
			}
		}
		contentZip = zip(new File(dataDir, "content"));
		filesDir = new File(dataDir, "files");

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("GET", PATH_UPDATE, this::update);
		route("GET", PATH_PACKAGE, this::downloadPackage);
		route("POST", PATH_PUSH, this::push);
		route("GET", PATH_RATINGS, this::ratings);
		route("POST", PATH_RATE, this::rate);
		route("GET", PATH_VALUE, this::remoteValue);
		route("GET", PATH_AVAILABILITY, this::availability);
		route("POST", PATH_LOGIN, this::login);
		route("POST", PATH_UPLOAD, this::upload);
		route("POST", PATH_FORM, this::form);
		route("POST", PATH_ORDER, this::order);
		route("POST", PATH_FILES, this::file);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The server's address with a path, e.g. url("/ratings"). */
	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public synchronized List<Float> getVotes(String componentId) {
		return new ArrayList<>(votes.getOrDefault(componentId, new ArrayList<>()));
	}

	public synchronized Set<String> getPushTokens(String lang) {
		return new HashSet<>(pushTokens.getOrDefault(lang, new HashSet<>()));
	}

	public synchronized List<JSONObject> getSubmissions() {
		return new ArrayList<>(submissions);
	}

	public synchronized long getStock(String itemId) {
		return stock.get(itemId);
	}

	// ---- endpoints

	/** GET /update/<app engine>?uuid=..: 304 when the uuid has this content, else the package info. */
	private void update(HttpExchange exchange) throws Exception {
		long appEngine = Long.parseLong(exchange.getRequestURI().getPath().substring(PATH_UPDATE.length()));
		String uuid = query(exchange).getOrDefault("uuid", "");
		Long delivered = deliveredVersions.get(uuid);
		if (delivered != null && delivered >= contentVersion) {
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		JSONObject json = new JSONObject();
		json.put("url", url(PATH_PACKAGE + "?uuid=" + URLEncoder.encode(uuid, "UTF-8")));
		json.put("size", (long) contentZip.length);
		if (appEngine < engine) {
			json.put("engine", engine);
		}
		json(exchange, 200, json);
	}

	/** GET /package?uuid=..: the content zip; marks the content delivered to that uuid. */
	private void downloadPackage(HttpExchange exchange) throws Exception {
		deliveredVersions.put(query(exchange).getOrDefault("uuid", ""), contentVersion);
		send(exchange, 200, "application/zip", contentZip);
	}

	/** POST /push?platform&lang&sign, body = token. */
	private void push(HttpExchange exchange) throws Exception {
		Map<String, String> query = query(exchange);
		String token = new String(body(exchange), StandardCharsets.UTF_8).trim();
		if (!SHA1Simple.SHA1(SALT + query.get("platform") + token).equals(query.get("sign"))) {
			json(exchange, 403, error("bad sign"));
			return;
		}
		pushTokens.computeIfAbsent(query.get("lang"), lang -> new HashSet<>()).add(token);
		json(exchange, 200, new JSONObject());
	}

	/** GET /ratings: {component id: average}. */
	private void ratings(HttpExchange exchange) throws Exception {
		JSONObject json = new JSONObject();
		for (String id : votes.keySet()) {
			if (!votes.get(id).isEmpty()) {
				json.put(id, average(votes.get(id)));
			}
		}
		json(exchange, 200, json);
	}

	/** POST /rate/<component id>?sign=<millis>, form body value, prev (optional), hash. */
	private void rate(HttpExchange exchange) throws Exception {
		String id = exchange.getRequestURI().getPath().substring(PATH_RATE.length());
		String sign = query(exchange).get("sign");
		Map<String, String> form = parse(new String(body(exchange), StandardCharsets.UTF_8));
		String value = form.get("value");
		if (!SHA1Simple.SHA1(SALT + id + value + sign).equals(form.get("hash"))) {
			json(exchange, 403, error("bad hash"));
			return;
		}
		List<Float> list = votes.computeIfAbsent(id, key -> new ArrayList<>());
		if (form.containsKey("prev")) {
			list.remove(Float.valueOf(form.get("prev")));
		}
		list.add(Float.valueOf(value));
		JSONObject json = new JSONObject();
		json.put("average", average(list));
		json.put("votes", (long) list.size());
		json(exchange, 200, json);
	}

	/** GET /value?lang=..: values computed per request. */
	private void remoteValue(HttpExchange exchange) throws Exception {
		valueRequests++;
		JSONObject json = new JSONObject();
		json.put("time", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()));
		json.put("count", String.valueOf(valueRequests));
		json.put("lang", query(exchange).get("lang"));
		json(exchange, 200, json);
	}

	/** GET /availability?item=<id>&lang=..: {"quantity", "text"} from the stock. */
	private void availability(HttpExchange exchange) throws Exception {
		String item = query(exchange).get("item");
		JSONObject json = new JSONObject();
		if (!stock.containsKey(item)) {
			json.put("text", "Unknown item " + item);
			json(exchange, 404, json);
			return;
		}
		long quantity = stock.get(item);
		json.put("quantity", quantity);
		json.put("text", quantity > 0 ? quantity + " in stock" : "Sold out");
		json(exchange, 200, json);
	}

	/** POST /login, {"login","password"} or {"code"}. */
	private void login(HttpExchange exchange) throws Exception {
		JSONObject request = jsonBody(exchange);
		JSONObject symbols = new JSONObject();
		boolean result = false;
		for (Object entry : users) {
			JSONObject user = (JSONObject) entry;
			boolean match = request.containsKey("code")
					? request.get("code").equals(user.get("code"))
					: user.containsKey("login") && user.get("login").equals(request.get("login"))
							&& user.get("password").equals(request.get("password"));
			if (match) {
				result = true;
				symbols.putAll((JSONObject) user.get("set_symbols"));
				break;
			}
		}
		JSONObject json = new JSONObject();
		json.put("result", result);
		json.put("set_symbols", symbols);
		json(exchange, 200, json);
	}

	/** POST /upload, body = the file (chunked). */
	private void upload(HttpExchange exchange) throws Exception {
		byte[] data = body(exchange);
		JSONObject json = new JSONObject();
		if (data.length == 0) {
			json.put("success", false);
			json.put("message", "Empty upload");
		} else {
			String id = "upload-" + (uploads.size() + 1);
			uploads.put(id, data);
			json.put("success", true);
			json.put("id", id);
		}
		json(exchange, 200, json);
	}

	/** POST /form, {"form_id","lang","values":[{"input_id","input_value"}]}. */
	private void form(HttpExchange exchange) throws Exception {
		JSONObject request = jsonBody(exchange);
		submissions.add(request);
		Map<String, String> values = new HashMap<>();
		for (Object entry : (JSONArray) request.get("values")) {
			JSONObject value = (JSONObject) entry;
			values.put((String) value.get("input_id"), String.valueOf(value.get("input_value")));
		}
		JSONObject json = new JSONObject();
		json.put("dialog", values.containsKey("name")
				? "Thank you, " + values.get("name")
				: "Thank you, received " + values.size() + (values.size() == 1 ? " value" : " values"));
		JSONObject symbol = new JSONObject();
		symbol.put("key", "last_form");
		symbol.put("value", request.get("form_id"));
		JSONArray symbols = new JSONArray();
		symbols.add(symbol);
		json.put("set_symbols", symbols);
		if (values.containsKey("next_page")) {
			json.put("page", values.get("next_page"));
		}
		if ("true".equals(values.get("clear"))) {
			json.put("clear", true);
		}
		json(exchange, 200, json);
	}

	/** POST /order, the order JSON of the app's cart SubmitTask. */
	private void order(HttpExchange exchange) throws Exception {
		JSONObject request = jsonBody(exchange);
		String currency = (String) request.get("currency");
		Map<String, Long> counts = new HashMap<>();
		double total = 0;
		String error = currency == null ? "No currency given" : null;
		for (Object entry : (JSONArray) request.get("items")) {
			if (error != null) {
				break;
			}
			JSONObject item = (JSONObject) entry;
			String id = (String) item.get("item_id");
			long count = ((Number) item.get("item_count")).longValue();
			JSONObject catalogItem = (JSONObject) catalog.get(id);
			if (catalogItem == null) {
				error = "Unknown item " + id;
				break;
			}
			Number price = (Number) ((JSONObject) catalogItem.get("price")).get(currency);
			Number tax = (Number) ((JSONObject) catalogItem.get("tax")).get(currency);
			if (price == null) {
				error = "No price for " + id + " in " + currency;
				break;
			}
			counts.merge(id, count, Long::sum);
			if (counts.get(id) > stock.get(id)) {
				error = "Only " + stock.get(id) + " of " + id + " in stock";
				break;
			}
			total += (price.doubleValue() + (tax != null ? tax.doubleValue() : 0)) * count;
		}
		JSONObject json = new JSONObject();
		if (error != null) {
			json.put("result", false);
			json.put("message", error);
		} else {
			for (String id : counts.keySet()) {
				stock.put(id, stock.get(id) - counts.get(id));
			}
			json.put("result", true);
			json.put("message", String.format(Locale.ROOT, "Order accepted, total %.2f %s", total, currency));
		}
		json(exchange, 200, json);
	}

	/** POST /files/<name>?lang&size, body = the app's symbols: the file from files/, 404 when missing. */
	private void file(HttpExchange exchange) throws Exception {
		File file = new File(filesDir, new File(exchange.getRequestURI().getPath().substring(PATH_FILES.length())).getName());
		if (!file.isFile()) {
			json(exchange, 404, error("No such file"));
			return;
		}
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	// ---- helpers

	/** Registers a route; requests are served one at a time, a wrong method gets 405, a failure 400. */
	private void route(String method, String path, Route route) {
		server.createContext(path, exchange -> {
			try {
				synchronized (this) {
					if (!method.equals(exchange.getRequestMethod())) {
						json(exchange, 405, error("Use " + method));
					} else {
						route.serve(exchange);
					}
				}
			} catch (Exception e) {
				json(exchange, 400, error(String.valueOf(e)));
			} finally {
				exchange.close();
			}
		});
	}

	private static JSONObject error(String message) {
		JSONObject json = new JSONObject();
		json.put("error", message);
		return json;
	}

	private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		exchange.getResponseBody().write(data);
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	private static JSONObject jsonBody(HttpExchange exchange) throws Exception {
		return (JSONObject) new JSONParser().parse(new String(body(exchange), StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange exchange) {
		return parse(exchange.getRequestURI().getRawQuery());
	}

	/** Parses a=1&b=2 (URL encoded) into a map. */
	private static Map<String, String> parse(String encoded) {
		Map<String, String> map = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static double average(List<Float> list) {
		double sum = 0;
		for (float vote : list) {
			sum += vote;
		}
		return sum / list.size();
	}

	/** A flat zip of the folder's files. */
	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[] names = dir.list();
			Arrays.sort(names);
			for (String name : names) {
				File file = new File(dir, name);
				if (file.isFile()) {
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(file.toPath()));
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/backend-data");
		BackendServer backend = new BackendServer(port, dataDir);
		backend.start();
		System.out.println("Backend on " + backend.url("/") + " with data from " + dataDir.getAbsolutePath());
	}
}
