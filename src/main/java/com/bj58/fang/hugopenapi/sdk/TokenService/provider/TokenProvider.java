/*
 * Fetches OAuth2 client-credentials access tokens by form-encoded POST and caches each one in
 * memory, keyed by client id and secret, for a caller-given time. The endpoint URL comes from the
 * system property token.url, read on each fetch, with a localhost default. getToken is
 * synchronized, so the token and time maps are checked and updated together.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bj58.fang.hugopenapi.sdk.TokenService.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class TokenProvider {
	private static TokenProvider provider = new TokenProvider();
	private Map<String, String> tokenMap = new HashMap<String, String>();
	private Map<String, Long> timeMap = new HashMap<String, Long>();

	private TokenProvider() {
	}

	public static TokenProvider getInstance() {
		return provider;
	}

	/**
	 * saveTime is in milliseconds: fetched at 1000 with saveTime 600000, a call at 5000 sees 4000
	 * < 600000 and gets the cached token; saveTime 0 or less always fetches again.
	 */
	public synchronized String getToken(String clientId, String clientSecret, long saveTime) throws Exception {
		// The secret is part of the key, so a different secret for the same id misses the cache
		// and is sent to the endpoint.
		String key = clientId + "|" + clientSecret;
		long now = System.currentTimeMillis();
		if (tokenMap.containsKey(key) && now - timeMap.get(key) < saveTime) {
			return tokenMap.get(key);
		}
		String body = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8")
				+ "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("token.url", "http://localhost:16779/token")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Both failure paths throw before the maps are written, so an earlier cached entry for
		// this key stays as it was.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("token endpoint answered " + conn.getResponseCode() + " for client " + clientId);
		}
		String token = JSON.parseObject(conn.getInputStream(), JSONObject.class).getString("access_token");
		if (StringUtils.isEmptyString(token)) {
			throw new IOException("no access_token for client " + clientId);
		}
		tokenMap.put(key, token);
		timeMap.put(key, now);
		return token;
	}
}
