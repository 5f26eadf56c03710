// Stand-in for the platform's OAuth2 token endpoint: java stubs/TokenServer.java [port] [clientId:clientSecret ...]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TokenServer {
	private static Map<String, String> clients = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			clients.put(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length >= 1 ? Integer.parseInt(args[0]) : 16779), 0);
		server.createContext("/token", TokenServer::token);
		server.start();
		System.out.println("token endpoint at port:" + server.getAddress().getPort());
	}

	private static void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		String secret = clients.get(form.get("client_id"));
		boolean valid = "client_credentials".equals(form.get("grant_type")) && secret != null && secret.equals(form.get("client_secret"));
		// Successful replies carry only access_token, without the token_type an OAuth2 token
		// response includes.
		byte[] body = (valid ? "{\"access_token\":\"" + UUID.randomUUID() + "\"}" : "{\"error\":\"invalid_client\"}").getBytes("UTF-8");
		exchange.sendResponseHeaders(valid ? 200 : 401, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
