/*
 * Stand-in for the operator's customer area, which can't be reached from here: a small HTTP server
 * on 127.0.0.1 that answers "<base>soglie" from its data file (linee.tsv beside it).
 * GET: the thresholds of the line that the data file marks as the mobile network's (the stand-in
 * sees no network). POST with the form fields username and password: that account's thresholds,
 * 401 for wrong or empty ones. The answer is a JSON array of {"filter","title","desc","value"}.
 * Start: java stubs/AreaClienti.java [data file] [port]; the base address is then
 * http://127.0.0.1:<port>/133/
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class AreaClienti {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? args[0] : "stubs/linee.tsv", args.length > 1 ? Integer.parseInt(args[1]) : 8133);
		System.out.println("Area clienti: http://127.0.0.1:" + server.getAddress().getPort() + "/133/");
	}

	/** Starts the stand-in on the given port (0: any free one) and returns it running. */
	public static HttpServer start(final String dataFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/133/soglie", exchange -> {
			List<String[]> rows = new ArrayList<>();
			for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
				if (!line.startsWith("#") && !line.trim().isEmpty())
					rows.add(line.split("\t"));
			String user = null;
			if (exchange.getRequestMethod().equals("POST")) {
				Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String username = "", password = "";
				for (String field : (scanner.hasNext() ? scanner.next() : "").split("&")) {
					String[] pair = field.split("=", 2);
					String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
					if (pair[0].equals("username")) username = value;
					if (pair[0].equals("password")) password = value;
				}
				for (String[] row : rows)
					if (row[0].equals("linea") && row[1].equals(username) && row[2].equals(password) && !password.isEmpty())
						user = username;
			} else {
				for (String[] row : rows)
					if (row[0].equals("linea") && row[3].equals("rete"))
						user = row[1];
			}
			if (user == null) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			StringBuilder json = new StringBuilder("[");
			for (String[] row : rows) {
				if (!row[0].equals("soglia") || !row[1].equals(user))
					continue;
				if (json.length() > 1)
					json.append(',');
				json.append("{\"filter\":").append(quote(row[2])).append(",\"title\":").append(quote(row[3]))
						.append(",\"desc\":").append(quote(row[4])).append(",\"value\":").append(quote(row[5])).append('}');
			}
			byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
