// Stand-in for Facebook's servers, which can't be reached from here: one small HTTP server on
// 127.0.0.1 that serves the login dialog, the Graph calls, the FQL queries and session end. Users
// and friendships come from a data file (users.txt beside this one); tokens and posts stay in memory.
package facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookServer implements HttpHandler {

	/**
	 * Handles only SELECT, FROM and WHERE with "=" and "IN" conditions joined by AND; Facebook's
	 * FQL also accepted OR, ORDER BY and LIMIT, which this parser does not treat as such.
	 */
	private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*");
	private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(\\w+)\\s*(?:=\\s*(.+?)|\\s+IN\\s*\\((.+)\\))\\s*");

	// FQL tables: user (uid, name, email, pic_square), friend (uid1, uid2), stream (the posts)
	private final List<Map<String, Object>> users = new ArrayList<>();
	private final List<Map<String, Object>> friends = new ArrayList<>();
	private final List<Map<String, Object>> posts = new ArrayList<>();
	// live token -> user id, app id
	private final Map<String, String[]> tokens = new HashMap<>();
	private final HttpServer server;

	public FacebookServer(String usersFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(usersFile))) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			String[] fields = line.split("\\|", -1);
			users.add(row("uid", fields[0], "name", fields[1], "email", fields[2], "pic_square", "http://graph.facebook.com/" + fields[0] + "/picture"));
			for (String friend : fields[3].split(",")) {
				if (!friend.isEmpty()) {
					friends.add(row("uid1", fields[0], "uid2", friend));
					friends.add(row("uid1", friend, "uid2", fields[0]));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
		String path = exchange.getRequestURI().getPath().substring(1);
		String[] token = tokens.get(params.get("access_token"));
		if (path.equals("dialog/oauth")) {
			dialog(exchange, params);
		} else if (path.equals("method/auth.expireSession")) {
			send(exchange, 200, String.valueOf(tokens.remove(params.get("access_token")) != null));
		} else if (path.equals("method/fql.query")) {
			try {
				if (token == null)
					throw new IllegalStateException("Invalid OAuth 2.0 Access Token");
				send(exchange, 200, new JSONArray(select(params.get("query"), token[0])).toString());
			} catch (RuntimeException e) {
				send(exchange, 400, new JSONObject(row("error_code", token == null ? 190 : 601, "error_msg", e.getMessage())).toString());
			}
		} else if (token == null) {
			error(exchange, "Invalid OAuth access token.");
		} else if (path.equals("me/feed") && exchange.getRequestMethod().equals("POST")) {
			Map<String, Object> attachment = row("name", params.get("name"), "href", params.get("link"), "caption", params.get("caption"), "description", params.get("description"));
			if (params.containsKey("picture"))
				attachment.put("media", List.of(row("type", "image", "src", params.get("picture"))));
			String id = token[0] + "_" + (posts.size() + 1);
			posts.add(row("post_id", id, "source_id", token[0], "app_id", token[1], "message", params.get("message"), "attachment", attachment));
			send(exchange, 200, new JSONObject(row("id", id)).toString());
		} else if (path.equals(token[1])) {
			send(exchange, 200, new JSONObject(row("id", token[1])).toString());
		} else {
			Map<String, Object> user = user("uid", path.equals("me") ? token[0] : path);
			if (user == null)
				error(exchange, "Unsupported get request.");
			else
				send(exchange, 200, new JSONObject(row("id", user.get("uid"), "name", user.get("name"))).toString());
		}
	}

	/**
	 * The sign-in page; an email of a known user or cancel=1 sends the browser back to redirect_uri.
	 */
	private void dialog(HttpExchange exchange, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		Map<String, Object> user = user("email", params.get("email"));
		if (params.containsKey("cancel")) {
			redirect = redirect + "?error=access_denied&error_reason=user_denied";
		} else if (user != null) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, new String[] { (String) user.get("uid"), params.get("client_id") });
			redirect = redirect + "#access_token=" + token + "&expires_in=0";
		} else {
			StringBuilder page = new StringBuilder("<html><body><form action=\"/dialog/oauth\">");
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (!param.getKey().equals("email"))
					page.append("<input type=\"hidden\" name=\"" + param.getKey() + "\" value=\"" + param.getValue() + "\">");
			}
			if (params.containsKey("email"))
				page.append("<p>No account has the email " + params.get("email") + ".</p>");
			page.append("Email <input name=\"email\"> <button>Log in</button> <button name=\"cancel\" value=\"1\">Cancel</button></form></body></html>");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			send(exchange, 200, page.toString());
			return;
		}
		exchange.getResponseHeaders().set("Location", redirect);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	/**
	 * Evaluates SELECT columns FROM table WHERE conditions, the conditions joined by "and", each
	 * "column = value" or "column IN (SELECT ...)"; me() is the token's user.
	 */
	private List<Map<String, Object>> select(String query, String me) {
		Matcher statement = SELECT.matcher(query);
		if (!statement.matches())
			throw new IllegalArgumentException("Parser error: cannot read " + query);
		List<Predicate<Map<String, Object>>> conditions = new ArrayList<>();
		for (String condition : statement.group(3) == null ? new String[0] : statement.group(3).split("(?i)\\s+and\\s+(?![^(]*\\))")) {
			Matcher parts = CONDITION.matcher(condition);
			if (!parts.matches())
				throw new IllegalArgumentException("Parser error: cannot read " + condition);
			Set<String> values = new HashSet<>();
			if (parts.group(2) != null) {
				String value = parts.group(2);
				values.add(value.equals("me()") ? me : value.replaceAll("^(['\"])(.*)\\1$", "$2"));
			} else {
				for (Map<String, Object> row : select(parts.group(3), me))
					values.add(String.valueOf(row.values().iterator().next()));
			}
			String column = parts.group(1);
			conditions.add(row -> values.contains(String.valueOf(row.get(column))));
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> row : table(statement.group(2))) {
			if (conditions.stream().allMatch(condition -> condition.test(row))) {
				Map<String, Object> selected = new LinkedHashMap<>();
				for (String column : statement.group(1).split(","))
					selected.put(column.trim(), row.get(column.trim()));
				result.add(selected);
			}
		}
		return result;
	}

	private List<Map<String, Object>> table(String name) {
		switch (name) {
		case "user":
			return users;
		case "friend":
			return friends;
		case "stream":
			return posts;
		default:
			throw new IllegalArgumentException("Unknown table " + name);
		}
	}

	private Map<String, Object> user(String column, String value) {
		for (Map<String, Object> user : users) {
			if (user.get(column).equals(value))
				return user;
		}
		return null;
	}

	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return row;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
		}
		return params;
	}

	private static void error(HttpExchange exchange, String message) throws IOException {
		send(exchange, 400, new JSONObject(row("error", row("message", message, "type", "OAuthException"))).toString());
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
