/*
 * Runs a TCP token server: main takes an optional port and storage duration from the arguments,
 * sets them on the shared singleton, and service() accepts connections in an endless loop. Each
 * accepted socket goes to a pool of 30 threads as a RequestHandler carrying the storage duration.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService;

import com.bj58.fang.hugopenapi.sdk.TokenService.provider.TokenProvider;
import com.bj58.fang.hugopenapi.sdk.TokenService.runnable.RequestHandler;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestService {
	private static Logger logger = LoggerFactory.getLogger(TokenProvider.class);
	private static RequestService instance = new RequestService();
	/**
	 * At most 30 connections are handled at once; further ones wait in the pool's queue.
	 */
	private ExecutorService executors = Executors.newFixedThreadPool(30);
	private int port = 0;
	private long saveTime = 0L;

	/**
	 * Every call overwrites port and saveTime on the one shared instance, so the last caller's
	 * values are used.
	 */
	public static RequestService getInstance(int port, long saveTime) {
		instance.port = port;
		instance.saveTime = saveTime;
		return instance;
	}

	public void service() {
		ServerSocket server;
		try {
			server = new ServerSocket(port);
			// The catch sits outside the loop, so a failed bind or accept ends the service.
			while (true) {
				System.out.println("wait at port:" + port);
				Socket socket = server.accept();
				System.out.println("recevied !");
				executors.execute(new RequestHandler(socket, saveTime));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("token service error! mes:" + e.getMessage());
		}

	}

	/**
	 * 入口参数args[0]启动端口，args[1]token存储时长
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Kept when args[0] is absent or not a number.
		int port = 16778;
		if (args != null && args.length >= 1) {
			try {
				port = Integer.valueOf(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long saveTime = 7776000000L;
		if (args != null && args.length >= 2) {
			try {
				saveTime = Long.valueOf(args[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		getInstance(port, saveTime).service();
	}
}
