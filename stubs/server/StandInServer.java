/*
 * Stand-in for the offerwall server and the ENS (purchase log) server, which can't be had here.
 * One file on the JDK's HttpServer, started with `java stubs/server/StandInServer.java`; it listens
 * on localhost:18080, the port of the app's fenreren_fc_uri and ens_base_url settings, and takes
 * its games, packages and notices from data.json beside it. Members, installed games, downloads
 * and rewards are kept in memory. Each request that records something is printed as one line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public class StandInServer {
	static final int PORT = 18080;
	static final int NOTICES_PER_PAGE = 5;

	static Map<String, Object> data;
	static final Map<String, String> members = new HashMap<>();        // deviceUuid -> mbrSeq
	static final Map<String, String> installed = new HashMap<>();      // mbrSeq -> installedPkg
	static final Map<String, List<String>> downloads = new HashMap<>(); // mbrSeq -> gameSeqs
	static final Set<String> rewarded = new HashSet<>();               // mbrSeq + "/" + gameSeq

	public static void main(String[] args) throws Exception {
		data = (Map<String, Object>) new Json(Files.readString(Path.of("stubs/server/data.json"))).value();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("listening on http://localhost:" + PORT + "/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			if (path.startsWith("/upload/game/")) {
				reply(exchange, 200, "image/png", placeholderPng(path));
			} else {
				String body = answer(path, params);
				if (body == null)
					reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					reply(exchange, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static synchronized String answer(String path, Map<String, String> params) {
		String mbrSeq = params.getOrDefault("mbrSeq", "");
		switch (path) {
		case "/user/checkIn.do": {
			String seq = members.computeIfAbsent(params.getOrDefault("deviceUuid", ""), k -> String.valueOf(members.size() + 1));
			record("checkIn deviceUuid=" + params.get("deviceUuid") + " seq=" + seq);
			return Json.write(Map.of("seq", seq));
		}
		case "/game/pkgList.do":
			return Json.write(Map.of("pkgList", data.get("pkgList")));
		case "/game/addInstalledGame.do":
			installed.put(mbrSeq, params.getOrDefault("installedPkg", ""));
			record("addInstalledGame mbrSeq=" + mbrSeq + " installedPkg=" + params.get("installedPkg"));
			return Json.write(Map.of("result", "ok"));
		case "/game/gameDown.do":
			downloads.computeIfAbsent(mbrSeq, k -> new ArrayList<>()).add(params.getOrDefault("gameSeq", ""));
			record("gameDown mbrSeq=" + mbrSeq + " gameSeq=" + params.get("gameSeq"));
			return Json.write(Map.of("result", "ok"));
		case "/game/gameList.do": {
			List<Object> games = new ArrayList<>();
			for (Map<String, Object> game : games()) {
				Map<String, Object> row = new LinkedHashMap<>(game);
				row.put("dlSeq", downloaded(mbrSeq, game) ? "1" : "0");
				games.add(row);
			}
			List<Object> notices = (List<Object>) data.get("notices");
			int page = Integer.parseInt(params.getOrDefault("pg", "1"));
			int from = Math.min(notices.size(), (page - 1) * NOTICES_PER_PAGE);
			Map<String, Object> bbsList = new LinkedHashMap<>();
			bbsList.put("list", notices.subList(from, Math.min(notices.size(), from + NOTICES_PER_PAGE)));
			bbsList.put("totalSize", notices.size());
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("gameList", games);
			reply.put("bbsList", bbsList);
			return Json.write(reply);
		}
		case "/game/heartRecv.do": {
			List<Object> games = new ArrayList<>(), hearts = new ArrayList<>();
			for (Map<String, Object> game : games()) {
				if (!downloaded(mbrSeq, game))
					continue;
				games.add(game);
				if (rewarded.add(mbrSeq + "/" + game.get("gameSeq"))) {
					Map<String, Object> heart = new LinkedHashMap<>();
					heart.put("itemSeq", game.get("itemSeq"));
					heart.put("itemNm", game.get("itemNm"));
					heart.put("gameNm", game.get("gameNm"));
					heart.put("pkg", game.get("pkg"));
					hearts.add(heart);
				}
			}
			record("heartRecv mbrSeq=" + mbrSeq + " rewards=" + hearts.size());
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("gameList", games);
			reply.put("heartList", hearts);
			return Json.write(reply);
		}
		case "/purchase_log.asp":
			record("purchase_log " + new java.util.TreeMap<>(params));
			return "OK";
		default:
			return null;
		}
	}

	static List<Map<String, Object>> games() {
		return (List<Map<String, Object>>) data.get("games");
	}

	static boolean downloaded(String mbrSeq, Map<String, Object> game) {
		return downloads.getOrDefault(mbrSeq, List.of()).contains(game.get("gameSeq"));
	}

	static void record(String line) {
		System.out.println(line);
	}

	static Map<String, String> params(String encoded) {
		Map<String, String> params = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty())
			return params;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	// A game's image: one solid square, its colour taken from the file name.
	static byte[] placeholderPng(String path) throws IOException {
		BufferedImage image = new BufferedImage(56, 56, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.7f, 0.8f));
		g.fillRect(0, 0, 56, 56);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Just enough JSON for data.json and the replies: objects, arrays, strings and plain numbers. */
	static class Json {
		private final String text;
		private int pos;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skipSpace();
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				while (next() != '}') {
					String key = (String) value();
					next();
					map.put(key, value());
				}
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				while (next() != ']')
					list.add(value());
				return list;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (pos++; text.charAt(pos) != '"'; pos++) {
					char ch = text.charAt(pos);
					if (ch == '\\') {
						ch = text.charAt(++pos);
						if (ch == 'n')
							ch = '\n';
						else if (ch == 'u') {
							ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
							pos += 4;
						}
					}
					sb.append(ch);
				}
				pos++;
				return sb.toString();
			}
			int start = pos;
			while (pos < text.length() && "-0123456789.".indexOf(text.charAt(pos)) >= 0)
				pos++;
			return Integer.valueOf(text.substring(start, pos));
		}

		// Skips white space and one separator; returns the character after them without taking a
		// closing bracket past it.
		private char next() {
			skipSpace();
			char c = text.charAt(pos);
			if (c == ',' || c == ':') {
				pos++;
				skipSpace();
				c = text.charAt(pos);
			}
			if (c == '}' || c == ']') {
				pos++;
			}
			return c;
		}

		private void skipSpace() {
			while (Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		static String write(Object value) {
			StringBuilder sb = new StringBuilder();
			if (value instanceof Map) {
				sb.append('{');
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
					sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				return sb.append('}').toString();
			}
			if (value instanceof List) {
				sb.append('[');
				for (Object item : (List<?>) value)
					sb.append(sb.length() > 1 ? "," : "").append(write(item));
				return sb.append(']').toString();
			}
			if (value instanceof String) {
				sb.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\')
						sb.append('\\').append(c);
					else if (c == '\n')
						sb.append("\\n");
					else
						sb.append(c);
				}
				return sb.append('"').toString();
			}
			return String.valueOf(value);
		}
	}
}
