/*
 * Runs TheActivity's static file download against a local HTTP server and records every path the
 * server is asked for. The server sends a fixed body for paths under /levels/ and 404 for any
 * other. Downloads run on AsyncTask's serial executor. So finishDownload queues an empty task
 * behind them, waits for it, then idles the main looper so the result reaches the engine log. The
 * tests check where files land under the external files folder, which targets are refused before
 * any request, and what result and URL the engine receives.
 */
package com.alrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.alrilin.base.ActivityBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
	private HttpServer server;
	private final List<String> served = new ArrayList<String>();
	private String host;
	private File files;

	@Before
	public void startServerAndGame() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			served.add(exchange.getRequestURI().getPath());
			byte[] body = "level data".getBytes(StandardCharsets.UTF_8);
			boolean found = exchange.getRequestURI().getPath().startsWith("/levels/");
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
		Launcher.deliverObb(60506178L);
		// A delivered OBB makes the game screen start; only the launched activity's external files
		// folder is kept.
		files = Launcher.launch().getExternalFilesDir(null);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Waits for the running download's background work, then lets its result reach the UI thread. */
	private static void finishDownload() throws Exception {
		// An empty task on the serial executor runs only after every task queued before it. Its
		// completion therefore means the download's background work has ended. The 10 second bound
		// keeps a stuck download from hanging the run.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		Launcher.idle();
	}

	@Test
	public void downloadFetchesIntoFilesDirAndReportsToEngine() throws Exception {
		assertTrue(TheActivity.downloadFile(host + "/levels/1.dat", "levels/1.dat"));
		// A second download while one runs is expected to be refused with false and never
		// requested, so the engine hears of only the first.
		assertFalse(TheActivity.downloadFile(host + "/levels/2.dat", "levels/2.dat"));
		finishDownload();
		assertEquals("level data", new String(Files.readAllBytes(new File(files, "levels/1.dat").toPath()),
				StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("nativeDownloadResult 1 http://" + host + "/levels/1.dat"),
				Launcher.engine("nativeDownloadResult"));
	}

	@Test
	public void downloadRulesAndFailures() throws Exception {
		// A null target name is expected to save the file as download.bin.
		assertTrue(TheActivity.downloadFile(host + "/levels/3.dat", null));
		finishDownload();
		assertTrue(new File(files, "download.bin").isFile());

		// No listener: the file is still fetched, and the next download is taken.
		assertTrue(ActivityBase.downloadFile(Launcher.controller.get(), host + "/levels/5.dat", "quiet.dat", null));
		finishDownload();
		assertTrue(new File(files, "quiet.dat").isFile());

		// A name that climbs out with ".." is expected to be refused without a request and
		// reported as result 0.
		assertTrue(TheActivity.downloadFile(host + "/levels/4.dat", "../escape.dat"));
		finishDownload();
		assertFalse(new File(files.getParentFile(), "escape.dat").exists());

		// A 404 gives result 0 even though the request was made.
		assertTrue(TheActivity.downloadFile("http://" + host + "/missing.dat", "missing.dat"));
		finishDownload();

		// A secure URL keeps its scheme (the refused name keeps it off this plain HTTP server).
		assertTrue(TheActivity.downloadFile("https://" + host + "/levels/6.dat", "../secure.dat"));
		finishDownload();
		// Neither refused name reached the server; only these three paths were requested.
		assertEquals(Arrays.asList("/levels/3.dat", "/levels/5.dat", "/missing.dat"), served);
		assertEquals(Arrays.asList("nativeDownloadResult 1 http://" + host + "/levels/3.dat",
				"nativeDownloadResult 0 http://" + host + "/levels/4.dat",
				"nativeDownloadResult 0 http://" + host + "/missing.dat",
				"nativeDownloadResult 0 https://" + host + "/levels/6.dat"), Launcher.engine("nativeDownloadResult"));
	}
}
