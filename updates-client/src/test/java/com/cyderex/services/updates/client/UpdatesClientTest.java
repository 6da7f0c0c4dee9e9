/*
 * Tests the updates client and UpdatesStatus. The client fetches a properties-style descriptor
 * from the first of several URLs that answers, directly or through a proxy. UpdatesStatus compares
 * the current version with the descriptor's major and minor entries. A local HTTP server serves
 * the descriptor and records the paths asked, and closed ports stand in for URLs that do not
 * answer. The status tests build UpdatesStatus straight from a string, with no network.
 */
package com.cyderex.services.updates.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UpdatesClientTest {

	/**
	 * Major 2.0 and minor 1.6, where versions below 1.2 get the not-updatable message for the
	 * minor update.
	 */
	private static final String DESCRIPTOR = "major.version=2.0\nmajor.message=Version 2 is out\n"
			+ "minor.version=1.6\nminor.message=Update to 1.6\n"
			+ "minor.minUpdatable.version=1.2\nminor.notUpdatable.message=Reinstall to get 1.6\n";

	private HttpServer server;

	/**
	 * Closed URLs never reach the server, so they add no entry.
	 */
	private final List<String> paths = new ArrayList<>();

	/** Serves DESCRIPTOR at /updates.properties on 127.0.0.1, 404 elsewhere, and records the paths asked. */
	private String serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().toString());
			// serve and status encode the descriptor with the same charset.
			byte[] bytes = DESCRIPTOR.getBytes(Charsets.ISO_8859_1);
			boolean found = exchange.getRequestURI().getPath().equals("/updates.properties");
			// A length of -1 tells HttpServer the 404 has no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
			if (found) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The port is released on leaving the try, so connecting to this URL is refused unless
	 * something else has taken the port.
	 */
	private static String closedUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/updates.properties";
		}
	}

	/**
	 * Reads the descriptor from memory for the given current version, with no network.
	 */
	private static UpdatesStatus status(String version, String descriptor) throws IOException {
		return new UpdatesStatus(version, new ByteArrayInputStream(descriptor.getBytes(Charsets.ISO_8859_1)));
	}

	@Test
	void readsTheFirstUrlThatAnswers() throws Exception {
		String url = serve();
		UpdatesStatus status = UpdatesClient.newBuilder().version("1.5")
				.urls(Arrays.asList(closedUrl(), url + "/missing.properties", url + "/updates.properties")).build().getStatus();
		assertEquals(Optional.of("2.0"), status.getMajorVersion());
		assertEquals(Optional.of("Version 2 is out"), status.getMajorMessage());
		assertEquals(Optional.of("1.6"), status.getMinorVersion());
		assertEquals(Optional.of("Update to 1.6"), status.getMinorMessage());
		assertEquals(Arrays.asList("/missing.properties", "/updates.properties"), paths);
	}

	@Test
	void noUrlAnsweringGivesNoUpdates() throws Exception {
		String url = serve();
		// When no URL answers, the result is the shared NO_UPDATES instance itself, not an equal
		// copy.
		assertSame(UpdatesStatus.NO_UPDATES, UpdatesClient.newBuilder().version("1.5")
				.urls(Arrays.asList(closedUrl(), url + "/missing.properties")).build().getStatus());
	}

	@Test
	void goesThroughAProxy() throws Exception {
		serve();
		String target = closedUrl();
		// The target is closed, so reading the descriptor proves the request went through the
		// proxy. The proxy records the absolute target URL as the path.
		UpdatesStatus status = UpdatesClient.newBuilder().version("1.5").urls(Arrays.asList(target))
				.proxy("127.0.0.1", server.getAddress().getPort()).proxyCredentials("proxyuser", "proxypass")
				.build().getStatus();
		assertEquals(Optional.of("1.6"), status.getMinorVersion());
		assertEquals(Arrays.asList(target), paths);
	}

	@Test
	void notUpdatableMessageBelowTheMinimumUpdatableVersion() throws Exception {
		// 1.1 is below the minimum of 1.2, so the minor message is the not-updatable one. 1.2
		// itself gets the normal message, so the minimum is inclusive.
		UpdatesStatus status = status("1.1", DESCRIPTOR);
		assertEquals(Optional.of("1.6"), status.getMinorVersion());
		assertEquals(Optional.of("Reinstall to get 1.6"), status.getMinorMessage());
		assertEquals(Optional.of("Update to 1.6"), status("1.2", DESCRIPTOR).getMinorMessage());
	}

	@Test
	void comparesVersionsPartByPart() throws Exception {
		// Parts compare as numbers. 1.10 is above 1.9.2 because 10 > 9, and 1.9.10 is above 1.9.2
		// because 10 > 2, though neither holds as a string comparison.
		UpdatesStatus status = status("1.9.2", "major.version=1.10\nminor.version=1.9.10\n");
		assertEquals(Optional.of("1.10"), status.getMajorVersion());
		assertEquals(Optional.of("1.9.10"), status.getMinorVersion());
		// An equal major version does not count as an update.
		assertFalse(status("1.9", "major.version=1.9\nminor.version=1.8.9\n").getMajorVersion().isPresent());
		// At 2.0, major is equal and minor 1.6 is lower, so both entries and their messages are
		// absent.
		UpdatesStatus nothingHigher = status("2.0", DESCRIPTOR);
		assertEquals(Optional.absent(), nothingHigher.getMajorVersion());
		assertEquals(Optional.absent(), nothingHigher.getMajorMessage());
		assertEquals(Optional.absent(), nothingHigher.getMinorVersion());
		assertEquals(Optional.absent(), nothingHigher.getMinorMessage());
	}
}
