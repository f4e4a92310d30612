// Stand-in for the national ranking server that the game reaches at its fixed URL
// http://www.ranking.example/ez/nstower2/ranking.cgi. The emulator JVM is pointed at it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). Records are kept in memory only.
// Start: java stubs/RankingServer.java [port]   (default port 8080)
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankingServer {
	static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

	static final class Record {
		final String name, hw;
		final int score;
		final long time;

		Record(String name, int score, String hw, long time) {
			this.name = name;
			this.score = score;
			this.hw = hw;
			this.time = time;
		}
	}

	private final List<Record> records = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ez/nstower2/ranking.cgi", new RankingServer()::handle);
		server.start();
		System.out.println("ranking server stand-in on 127.0.0.1:" + port);
	}

	/** Parameters from the query string and, for a POST, the body (the game sends them unencoded). */
	static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> parameters = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return parameters;
	}

	/** The records of the past 7 days, highest score first. */
	private List<Record> pastWeek(long now) {
		List<Record> week = new ArrayList<>();
		for (Record record : records) {
			if (now - record.time < WEEK_MS) week.add(record);
		}
		week.sort((a, b) -> b.score - a.score);
		return week;
	}

	/** 1 + the number of records in the list with a higher score. */
	private static int rank(List<Record> week, int score) {
		int rank = 1;
		for (Record record : week) {
			if (record.score > score) ++rank;
		}
		return rank;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = parameters(exchange);
		String command = parameters.get("command");
		long now = System.currentTimeMillis();
		if ("rec".equals(command) && parameters.containsKey("name") && parameters.getOrDefault("score", "").matches("\\d{1,9}")) {
			int score = Integer.parseInt(parameters.get("score"));
			records.add(new Record(parameters.get("name"), score, parameters.getOrDefault("hw", ""), now));
			respond(exchange, 200, "text/plain", String.valueOf(rank(pastWeek(now), score)));
		} else if ("iindex".equals(command)) {
			List<Record> week = pastWeek(now);
			StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>NSTower ranking</title></head>"
					+ "<body><h1>NSTower ranking (past 7 days)</h1><table><tr><th>rank</th><th>name</th><th>floors</th></tr>\n");
			for (Record record : week) {
				page.append("<tr><td>").append(rank(week, record.score)).append("</td><td>").append(escape(record.name))
						.append("</td><td>").append(record.score).append("F</td></tr>\n");
			}
			respond(exchange, 200, "text/html; charset=UTF-8", page.append("</table></body></html>\n").toString());
		} else {
			respond(exchange, 400, "text/plain", "bad request");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
