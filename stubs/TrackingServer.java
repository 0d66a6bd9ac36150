// Stand-in for the tracking server: java stubs/TrackingServer.java PORT EMAIL PASSWORD SMS_FILE
// logs in that one user and hands out each line of SMS_FILE (an SMS event as JSON) once.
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
			String answer = "{\"status\":0}";
			if (exchange.getRequestURI().getPath().equals("/api/login")) {
				Map<String, String> fields = fields(body);
				if (args[1].equals(fields.get("email")) && args[2].equals(fields.get("password"))) {
					String hash = UUID.randomUUID().toString();
					hashes.add(hash);
					answer = "{\"status\":1,\"user_api_hash\":\"" + hash + "\"}";
				}
			} else if (hashes.contains(fields(exchange.getRequestURI().getRawQuery()).get("user_api_hash"))) {
				List<String> lines = Files.readAllLines(Path.of(args[3]));
				answer = "{\"status\":1,\"items\":[" + String.join(",", lines.subList(handedOut, lines.size())) + "]}";
				handedOut = lines.size();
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
		for (String pair : form.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
