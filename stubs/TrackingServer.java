// Stand-in for the tracking server that commands the gateway, needing only the JDK:
//   java stubs/TrackingServer.java PORT EMAIL PASSWORD SMS_FILE
// It logs in the one user it was started with and hands out each line of SMS_FILE
// (a number, a tab, the message) once, reading the file anew at each poll.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class TrackingServer {
	private static final Set<String> hashes = new HashSet<>();
	private static int handedOut;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			String answer = "{\"status\":0,\"items\":[]}";
			if (exchange.getRequestURI().getPath().equals("/api/login")) {
				Map<String, String> fields = fields(body);
				answer = "{\"status\":0}";
				if (args[1].equals(fields.get("email")) && args[2].equals(fields.get("password"))) {
					String hash = UUID.randomUUID().toString();
					hashes.add(hash);
					answer = "{\"status\":1,\"user_api_hash\":\"" + hash + "\"}";
				}
			} else if (hashes.contains(fields(exchange.getRequestURI().getRawQuery()).get("user_api_hash"))) {
				List<String> lines = Files.readAllLines(Path.of(args[3]));
				StringJoiner items = new StringJoiner(",");
				for (; handedOut < lines.size(); handedOut++) {
					String[] sms = lines.get(handedOut).split("\t", 2);
					if (sms.length == 2) {
						items.add("{\"phone\":" + json(sms[0]) + ",\"message\":" + json(sms[1]) + "}");
					}
				}
				answer = "{\"status\":1,\"items\":[" + items + "]}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	private static Map<String, String> fields(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String json(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}
}
