/*
 * Stand-in for the CMS server (DalrezoApi.CMS_DOMAIN) and the external API host
 * (ExternalAPISender.EXTERNAL_API_DOMAIN), which can't be had here. It serves the calls listed in
 * shared/cms-api.md from the data folder stubs/cms/data on 127.0.0.1, for tests and the host.
 * Not the real service: a few channels and contents, tokens and passcode grants kept in memory.
 */
package standin.cms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CmsStandIn {
	/** Status codes the app knows (BaseActivity.apiError): 1510 "system error". */
	public static final int STATUS_NOT_FOUND = 1510;
	private static final String[] CMS_INTERNAL = {"passcode", "detail", "theme", "alert", "open_at", "url", "channel_id"};

	private final File dataDir;
	private final File logDir;
	private HttpServer server;
	private String base;

	private final Map<String, String> tokenByUuid = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> grantsByToken = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> taps = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> views = new ConcurrentHashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final AtomicInteger logCount = new AtomicInteger();

	public CmsStandIn(File dataDir, File logDir) {
		this.dataDir = dataDir;
		this.logDir = logDir;
	}

	/** Data folder: system property cms.data, else stubs/cms/data under the working directory. */
	public static File defaultDataDir() {
		return new File(System.getProperty("cms.data", "stubs/cms/data"));
	}

	/** Listens on 127.0.0.1:port (0 = a free port) and returns this. */
	public CmsStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cms-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return this;
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	/** "http://127.0.0.1:PORT", the value for the app's dalrezo.cms and zalsatia.api settings. */
	public String baseUrl() {
		return base;
	}

	/** Points the app at this stand-in (read by DalrezoApi and ExternalAPISender). */
	public void pointAppHere() {
		System.setProperty("dalrezo.cms", base);
		System.setProperty("zalsatia.api", base);
	}

	/** Forgets tokens, passcode grants, counts and the request record. */
	public void reset() {
		tokenByUuid.clear();
		grantsByToken.clear();
		taps.clear();
		views.clear();
		requests.clear();
	}

	/** Each request seen, as "METHOD path?query". */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public int taps(String uuid) {
		AtomicInteger n = taps.get(uuid);
		return n == null ? 0 : n.get();
	}

	public int views(String movieId) {
		AtomicInteger n = views.get(movieId);
		return n == null ? 0 : n.get();
	}

	public File logDir() {
		return logDir;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		String method = ex.getRequestMethod();
		requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
		Map<String, String> q = query(rawQuery);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (path.startsWith("/img/")) {
				image(ex, path.substring(5));
				return;
			}
			if (path.startsWith("/movie/")) {
				movie(ex, path);
				return;
			}
			switch (path) {
				case "/api/v1/app/init":
					init(ex, body);
					return;
				case "/login":
					login(ex, body);
					return;
				case "/tap":
					count(ex, taps, json(body).get("id"));
					return;
				case "/view":
					count(ex, views, json(body).get("id"));
					return;
			}
			String token = token(ex);
			if (token == null) {
				send(ex, 401, "{\"status\":{\"code\":1410,\"message\":\"UNAUTHORIZED\"}}");
				return;
			}
			switch (path) {
				case "/api/v1/app/channel/list":
					send(ex, 200, page(items("channels.json", token), q).toString());
					return;
				case "/api/v1/app/content/list":
					send(ex, 200, page(contents(token, q), q).toString());
					return;
				case "/api/v1/app/content/detail":
				case "/api/v1/app/content/detail/":
					contentDetail(ex, token, q.get("id"));
					return;
				case "/api/v1/app/channel/detail":
				case "/api/v1/app/channel/detail/":
					channelDetail(ex, token, q.get("id"));
					return;
				case "/api/v1/app/passcode":
					passcode(ex, token, q);
					return;
				case "/api/v1/app/log/upload":
					Files.createDirectories(logDir.toPath());
					Files.writeString(new File(logDir, "log-" + logCount.incrementAndGet() + ".txt").toPath(), body);
					send(ex, 200, status(0, "OK").toString());
					return;
			}
			send(ex, 404, "NOT_FOUND");
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "ERROR");
		}
	}

	private void init(HttpExchange ex, String body) throws IOException {
		JsonObject device = json(body).getAsJsonObject("deviceinfo");
		JsonElement uuid = device == null ? null : device.get("uuid");
		if (uuid == null || uuid.isJsonNull() || uuid.getAsString().isEmpty()) {
			send(ex, 400, "BAD_REQUEST");
			return;
		}
		String token = tokenByUuid.computeIfAbsent(uuid.getAsString(), u -> "tok-" + Integer.toHexString(u.hashCode()) + "-" + (tokenByUuid.size() + 1));
		grantsByToken.computeIfAbsent(token, t -> ConcurrentHashMap.newKeySet());
		JsonObject res = status(0, "OK");
		JsonObject result = new JsonObject();
		result.addProperty("access_token", token);
		res.add("result", result);
		send(ex, 200, res.toString());
	}

	private void login(HttpExchange ex, String body) throws IOException {
		JsonObject req = json(body);
		for (JsonElement e : load("accounts.json")) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("email").getAsString().equals(string(req, "email"))
					&& a.get("password").getAsString().equals(string(req, "password"))) {
				send(ex, 200, status(0, "OK").toString());
				return;
			}
		}
		send(ex, 401, "UNAUTHORIZED");
	}

	private void count(HttpExchange ex, Map<String, AtomicInteger> counts, JsonElement id) throws IOException {
		if (id == null || id.isJsonNull()) {
			send(ex, 400, "BAD_REQUEST");
			return;
		}
		int n = counts.computeIfAbsent(id.getAsString(), k -> new AtomicInteger()).incrementAndGet();
		JsonObject res = status(0, "OK");
		res.addProperty("count", n);
		send(ex, 200, res.toString());
	}

	private void contentDetail(HttpExchange ex, String token, String id) throws IOException {
		JsonObject item = find("contents.json", id);
		if (item == null) {
			send(ex, 200, status(STATUS_NOT_FOUND, "content not found").toString());
			return;
		}
		JsonObject detail = new JsonObject();
		detail.add("info", servedContent(item, token));
		detail.addProperty("url", fill(item.get("url").getAsString()));
		detail.addProperty("alert", item.get("alert").getAsString());
		JsonObject res = status(0, "OK");
		res.add("detail", detail);
		send(ex, 200, res.toString());
	}

	private void channelDetail(HttpExchange ex, String token, String id) throws IOException {
		JsonObject item = find("channels.json", id);
		if (item == null) {
			send(ex, 200, status(STATUS_NOT_FOUND, "channel not found").toString());
			return;
		}
		JsonObject info = served(item, "channel", token);
		info.addProperty("open_at", item.get("open_at").getAsString());
		JsonObject detail = new JsonObject();
		detail.add("info", info);
		detail.addProperty("detail", fill(item.get("detail").getAsString()));
		detail.addProperty("theme", item.get("theme").getAsString());
		detail.addProperty("alert", item.get("alert").getAsString());
		JsonObject res = status(0, "OK");
		res.add("detail", detail);
		send(ex, 200, res.toString());
	}

	/** Approval: the passcode must equal the locked item's; then the item is assigned to the token. */
	private void passcode(HttpExchange ex, String token, Map<String, String> q) throws IOException {
		String kind = q.get("kind");
		JsonObject item = find("channel".equals(kind) ? "channels.json" : "contents.json", q.get("id"));
		if (item == null || !item.has("passcode") || !item.get("passcode").getAsString().equals(q.get("p"))) {
			send(ex, 401, "UNAUTHORIZED");
			return;
		}
		grantsByToken.computeIfAbsent(token, t -> ConcurrentHashMap.newKeySet()).add(kind + ":" + q.get("id"));
		send(ex, 200, status(0, "OK").toString());
	}

	private JsonArray contents(String token, Map<String, String> q) {
		JsonArray all = load("contents.json");
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : all) {
			JsonObject c = e.getAsJsonObject();
			if (q.containsKey("channelid") && !q.get("channelid").equals(c.get("channel_id").getAsString())) continue;
			if (q.containsKey("c_supply") && !q.get("c_supply").equals(c.get("supply").getAsString())) continue;
			list.add(c);
		}
		String order = q.get("order");
		if (order != null) {
			String[] o = order.trim().split("\\s+");
			boolean desc = o.length > 1 && o[1].equalsIgnoreCase("desc");
			String key = o[0].startsWith("c_") ? o[0].substring(2) : o[0];
			list.sort((a, b) -> {
				int r = Integer.compare(Integer.parseInt(a.get(key).getAsString()), Integer.parseInt(b.get(key).getAsString()));
				return desc ? -r : r;
			});
		}
		JsonArray res = new JsonArray();
		for (JsonObject c : list) res.add(servedContent(c, token));
		return res;
	}

	/** A content as served, with its "main_channel" made from the channel it names. */
	private JsonObject servedContent(JsonObject c, String token) {
		JsonObject s = served(c, "content", token);
		JsonObject ch = find("channels.json", c.get("channel_id").getAsString());
		if (ch != null) {
			JsonObject main = new JsonObject();
			main.addProperty("channel_id", ch.get("id").getAsString());
			main.addProperty("name", ch.get("title").getAsString());
			main.addProperty("description", ch.get("description").getAsString());
			main.addProperty("explain", "");
			main.addProperty("icon_url", fill(ch.get("icon").getAsString()));
			s.add("main_channel", main);
		}
		return s;
	}

	private JsonArray items(String file, String token) {
		JsonArray res = new JsonArray();
		for (JsonElement e : load(file)) res.add(served(e.getAsJsonObject(), "channel", token));
		return res;
	}

	private static JsonObject page(JsonArray items, Map<String, String> q) {
		int start = parse(q.get("start"), 0);
		int count = parse(q.get("count"), 20);
		JsonArray list = new JsonArray();
		for (int i = Math.max(start, 0); i < items.size() && list.size() < count; i++) list.add(items.get(i));
		JsonObject res = status(0, "OK");
		res.addProperty("total", items.size());
		res.add("list", list);
		return res;
	}

	/** The item as the app gets it: internal keys dropped, {BASE} filled, authinfo completed. */
	private JsonObject served(JsonObject item, String kind, String token) {
		JsonObject s = JsonParser.parseString(fill(item.toString())).getAsJsonObject();
		for (String k : CMS_INTERNAL) s.remove(k);
		if (item.get("authinfo") == null || item.get("authinfo").isJsonNull()) {
			s.add("authinfo", JsonNull.INSTANCE);
		} else {
			String id = item.get("id").getAsString();
			JsonObject auth = s.getAsJsonObject("authinfo");
			Set<String> grants = grantsByToken.getOrDefault(token, new HashSet<>());
			auth.addProperty("assigned", grants.contains(kind + ":" + id));
			auth.addProperty("url", base + "/api/v1/app/passcode?kind=" + kind + "&id=" + id + "&p=%PASSCODE%");
		}
		return s;
	}

	private JsonObject find(String file, String id) {
		for (JsonElement e : load(file)) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
		}
		return null;
	}

	private JsonArray load(String file) {
		try {
			return JsonParser.parseString(Files.readString(new File(dataDir, file).toPath())).getAsJsonArray();
		} catch (IOException e) {
			throw new IllegalStateException("CMS stand-in data missing: " + new File(dataDir, file), e);
		}
	}

	private String fill(String s) {
		return s.replace("{BASE}", base);
	}

	private void image(HttpExchange ex, String name) throws IOException {
		File f = new File(new File(dataDir, "img"), name);
		if (name.contains("/") || name.contains("..") || !f.isFile()) {
			send(ex, 404, "NOT_FOUND");
			return;
		}
		sendBytes(ex, "image/png", Files.readAllBytes(f.toPath()));
	}

	/**
	 * The movie file a content's "url" names: for a content with a "duration" (seconds), a small
	 * MP4 container whose movie header (mvhd) gives that length and holds no frames; for an HLS
	 * url, a live playlist (no end, no segments yet).
	 */
	private void movie(HttpExchange ex, String path) throws IOException {
		for (JsonElement e : load("contents.json")) {
			JsonObject c = e.getAsJsonObject();
			if (!fill(c.get("url").getAsString()).equals(base + path)) continue;
			if (path.endsWith(".m3u8")) {
				long sequence = System.currentTimeMillis() / 2000;
				sendBytes(ex, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
						+ "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!c.has("duration")) break;
			byte[] mp4 = mp4(Long.parseLong(c.get("duration").getAsString()) * 1000);
			if (path.endsWith(".wsdcf")) {
				String id = c.get("id").getAsString();
				sendBytes(ex, "application/vnd.oma.drm.dcf", dcf("cid:" + id + "@cms-stand-in",
						"Content-Name: " + id + "\r\nRights-Issuer: " + base + "/rights?cid=" + id + "\r\n", mp4));
			} else {
				sendBytes(ex, "video/mp4", mp4);
			}
			return;
		}
		send(ex, 404, "NOT_FOUND");
	}

	/**
	 * An MP4 file of ftyp and moov, the moov holding its mvhd (timescale 1000) and one video
	 * track's header (tkhd: 1920 x 960, a 360 frame), and no samples.
	 */
	static byte[] mp4(long durationMs) {
		ByteBuffer b = ByteBuffer.allocate(24 + 216);
		b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
		b.putInt(216).put("moov".getBytes(StandardCharsets.US_ASCII));
		b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0);
		b.putInt(1000).putInt((int) durationMs).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
		unityMatrix(b);
		b.put(new byte[24]).putInt(2);
		b.putInt(100).put("trak".getBytes(StandardCharsets.US_ASCII));
		b.putInt(92).put("tkhd".getBytes(StandardCharsets.US_ASCII)).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0);
		b.putInt((int) durationMs).put(new byte[16]);
		unityMatrix(b);
		b.putInt(1920 << 16).putInt(960 << 16);
		return b.array();
	}

	/**
	 * A DRM-protected file (OMA DCF) holding content it does not decrypt here: version, content
	 * type and URI, then the header lines (for the stand-in's movies, its rights issuer is this
	 * stand-in's /rights page), the IV and the payload, padded to whole blocks. No key is made: no
	 * rights are ever granted for it.
	 */
	public static byte[] dcf(String contentUri, String headers, byte[] content) {
		byte[] type = "video/mp4".getBytes(StandardCharsets.UTF_8);
		byte[] uri = contentUri.getBytes(StandardCharsets.UTF_8);
		byte[] meta = headers.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(type.length);
		out.write(uri.length);
		out.writeBytes(type);
		out.writeBytes(uri);
		varLong(out, meta.length);
		varLong(out, content.length);
		out.writeBytes(meta);
		out.writeBytes(new byte[16 + (content.length + 16) / 16 * 16]); // the IV, then the payload as blocks
		return out.toByteArray();
	}

	private static void varLong(ByteArrayOutputStream out, long v) {
		int shift = 63;
		while (shift > 0 && (v >>> shift) == 0) shift -= 7;
		for (; shift > 0; shift -= 7) out.write((int) (0x80 | ((v >>> shift) & 0x7f)));
		out.write((int) (v & 0x7f));
	}

	private static void unityMatrix(ByteBuffer b) {
		for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(m);
	}

	private static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(200, head ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) out.write(bytes);
		}
	}

	/** The token of "Authorization: Bearer T" when this stand-in issued it, else null. */
	private String token(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) return null;
		String token = auth.substring(7).trim();
		return tokenByUuid.containsValue(token) ? token : null;
	}

	private static JsonObject status(int code, String message) {
		JsonObject status = new JsonObject();
		status.addProperty("code", code);
		status.addProperty("message", message);
		JsonObject res = new JsonObject();
		res.add("status", status);
		return res;
	}

	private static JsonObject json(String body) {
		try {
			JsonElement e = JsonParser.parseString(body);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static String string(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int parse(String s, int dflt) {
		try {
			return s == null ? dflt : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs the stand-in alone: java standin.cms.CmsStandIn [port] (0 or none: a free port). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		CmsStandIn cms = new CmsStandIn(defaultDataDir(), new File("target/cms-logs")).start(port);
		System.out.println("CMS stand-in on " + cms.baseUrl());
	}
}
