/*
 * Stand-in for the vendor's licensing service and updates site, for trying the clients on this machine.
 * It is not the vendor's server: like a licence server that cannot vouch for anyone, it refuses every
 * POST (activate, ping, serial, license type, /licensing/ping, /licensing/licenseType) with 403 and never
 * answers an activation, a serial or a license type. GET /NAME serves the file NAME from a folder, such
 * as the update descriptor updates.properties.
 *
 * Run: java stubs/VendorServer.java PORT [FOLDER]   (FOLDER defaults to stubs; listens on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VendorServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod())) {
				exchange.getRequestBody().readAllBytes();
				String refusal = "{\"Detail\":{\"message\":[\"Refused by the stand-in vendor server: " + path + "\"]}}";
				answer(exchange, 403, "application/json; charset=UTF-8", refusal.getBytes(StandardCharsets.UTF_8));
				return;
			}
			File file = new File(folder, new File(path).getName());
			if (file.isFile()) {
				answer(exchange, 200, "text/plain; charset=UTF-8", Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, "text/plain; charset=UTF-8", ("No " + path).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("Stand-in vendor server on http://127.0.0.1:" + port + ", serving " + folder);
	}

	private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
