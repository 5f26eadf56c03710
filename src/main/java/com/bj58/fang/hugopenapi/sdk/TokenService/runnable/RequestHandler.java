/*
 * Serves one client connection: it reads a single string and, when it has the form
 * token|clientId|clientSecret, asks TokenProvider for a token and writes back a JSON string with
 * status 200, or status 500 when no token was obtained. Other requests get no reply and the
 * connection is closed.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService.runnable;

import com.bj58.fang.hugopenapi.sdk.TokenService.provider.TokenProvider;
import com.bj58.fang.hugopenapi.sdk.TokenService.util.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandler implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(RequestHandler.class);
	private long saveTime = 0L;
	/**
	 * A new handler is built for each connection, so this map starts empty for every request.
	 */
	private Map<String, String> tokenMap = new HashMap<String,String>();
	public RequestHandler(Socket socket, long time) {
		this.socket = socket;
		this.saveTime = time;
	}

	private Socket socket = null;

	@Override
	public void run() {
		// Closing client at the end of the block closes the socket on every path, including
		// malformed requests that get no reply.
		try (Socket client = socket) {
			System.out.println("handle to client");

			DataInputStream ins = new DataInputStream(socket.getInputStream());
			// readUTF reads a two-byte length followed by modified UTF-8, so the client must send
			// with writeUTF.
			String line = ins.readUTF();
			// the request carries the client secret, so it is not echoed
			System.out.println("read from client");
			String clientId, clientSecret;
			// request format: token|clientId|clientSecret
			if (line.startsWith("token")) {
				// Example: "token|abc|xyz" gives three parts; "token|abc|" gives two because split
				// drops trailing empty strings, so it gets no reply.
				String[] lines = line.split("\\|");
				if (lines.length == 3) {
					clientId = lines[1];
					clientSecret = lines[2];
					DataOutputStream outs = new DataOutputStream(socket.getOutputStream());
					try {
						String token = null,data = null;
						// Plain concatenation, so id "ab" with secret "c" and id "a" with secret
						// "bc" produce the same key.
						String key = clientId + clientSecret;
						token= tokenMap.get(key);
						if ( token == null) {
							// The class lock makes provider calls from all pool threads run one at
							// a time; the map is read again inside it.
							synchronized(RequestHandler.class){
								token= tokenMap.get(key);
								if (token == null && StringUtils.isEmptyString(token)) {
									try {
										// A provider failure is swallowed here and leaves token
										// null, which produces the status 500 reply.
										token = TokenProvider.getInstance().getToken(clientId, clientSecret, saveTime);
										tokenMap.put(key, token);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						if (token != null) {
							// Example: token abc gives {"data":"abc", "status":200}.
							data = String.format("{\"data\":\"%s\", \"status\":%s}", token,200);
						}else {
							data = "{\"data\":\"error\", \"status\":500}";
						}

						outs.writeUTF(data);
						outs.flush();
						// the response carries the token, so it is not echoed
						System.out.println("write to client:ok");
						logger.info(String.format("write to client:%s token", socket.getInetAddress()));
						 outs.close();

					} catch (Exception e) {
						e.printStackTrace();
						logger.error(e.getMessage());
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}
}
