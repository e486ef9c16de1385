/*
 * Tests AudioCacheService's download path end to end against an HttpServer on this machine, with
 * the ServiceRunner rule standing in for Android. Each test asks the service for a URI, then runs
 * started services and the main looper until an expected broadcast or item status appears. The
 * server's handler picks body, type and status from the request path. Responses under /slow block
 * on the release latch, so a transfer stays open mid-stream until a test or stopServing counts it
 * down. Checks cover the cached file's bytes, the broadcasts the rule recorded, and foreground
 * state through Robolectric shadows.
 */
package com.selritra.renakdimp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads from an HTTP server on this machine, relayed by AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	
	/**
	 * Served as audio/mpeg under a path that ends in .mp3; longer than one PROGRESS step. Other
	 * paths give a page; /missing... answers 404 and /slow... waits after 1000 bytes for release.
	 */
	private static final byte[] AUDIO = new byte[100 * 1024];
	
	@Rule public final ServiceRunner android = new ServiceRunner();
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	
	
	@Before public void serve() throws Exception
	{
		// A fixed seed refills the shared array with the same bytes before every test, so the byte
		// comparisons have a known payload.
		new Random(3).nextBytes(AUDIO);
		// Port 0 lets the system choose a free port; base is built from the port actually bound
		// once the server starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// Any path ending in .mp3 gets the full 102400-byte array, so /missing.mp3 also sends
			// audio; other paths get a short page typed text/html.
			byte[] body = (path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes());
			exchange.getResponseHeaders().set("Content-Type",
				path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			// The status depends on the prefix alone, so /missing.mp3 answers 404 while still
			// claiming audio/mpeg and the full length.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200,
				body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				int sent = 0;
				// The first 1000 bytes are flushed so the client already has headers and data,
				// then the handler blocks until release; the rest is written from offset sent.
				if (path.startsWith("/slow"))
				{
					sent = 1000;
					out.write(body, 0, sent);
					out.flush();
					release.await();
				}
				out.write(body, sent, body.length - sent);
			}
			catch (InterruptedException e)
			{
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	
	@After public void stopServing()
	{
		// Counting down first unblocks any /slow handler still waiting, so stop is not left with a
		// stuck exchange.
		release.countDown();
		server.stop(0);
	}
	
	
	@Test public void aDownloadIsCachedAndAutoplayedThenFoundInTheCacheUnlessOverwritten() throws Exception
	{
		String uri = base + "/one.mp3";
		android.service.setCurrentFile("download", false);
		// When AUTOPLAY is set the service is expected to send this intent, which shows up as the
		// first broadcast in the application's shadow.
		PendingIntent play = PendingIntent.getBroadcast(android.application, 0,
			new Intent("com.selritra.renakdimp3.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		android.send("com.selritra.renakdimp3.AudioCache.action.DOWNLOAD",
			"com.selritra.renakdimp3.extra.FROM_URI", uri,
			"com.selritra.renakdimp3.extra.AUTOPLAY", true,
			"com.selritra.renakdimp3.extra.AUTOPLAY_INTENT", play);
		
		Intent downloaded = android.await(
			"com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADED");
		assertNotNull(android.received(
			"com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADING"));
		String path = downloaded.getStringExtra("com.selritra.renakdimp3.extra.TO_PATH");
		assertEquals(android.service.getFilePath(uri), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		Intent progress = android.received(
			"com.selritra.renakdimp3.FileDownloader.broadcast.PROGRESS");
		// The first recorded PROGRESS reports 65536 of 102400 bytes, so the payload needs more
		// than one 64 KiB step and TOTAL_BYTES carries the full length.
		assertEquals(64 * 1024,
			progress.getLongExtra("com.selritra.renakdimp3.extra.PROGRESS_BYTES", 0));
		assertEquals(AUDIO.length,
			progress.getLongExtra("com.selritra.renakdimp3.extra.TOTAL_BYTES", 0));
		assertTrue(android.service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, android.service.getItem(uri).status);
		assertEquals("com.selritra.renakdimp3.test.PLAY",
			shadowOf(android.application).getBroadcastIntents().get(0).getAction());
		// The last download ended: the cache is saved
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.SAVED");
		
		// Found in the cache: nothing is fetched and the service stays out of the foreground
		android.send("com.selritra.renakdimp3.AudioCache.action.DOWNLOAD",
			"com.selritra.renakdimp3.extra.FROM_URI", uri);
		// The item is already cached, so this request is expected to answer from the cache and
		// stop the foreground.
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		assertTrue(shadowOf(android.service).isForegroundStopped());
		
		// OVERWRITE fetches it again, and the cache is saved again
		Files.write(new File(path).toPath(), new byte[0]);
		// The cached file was just emptied, and old broadcasts are cleared so the next await sees
		// only a new SAVED; the byte comparison then passes only if OVERWRITE fetched the file
		// again.
		android.broadcasts.clear();
		android.send("com.selritra.renakdimp3.AudioCache.action.DOWNLOAD",
			"com.selritra.renakdimp3.extra.FROM_URI", uri,
			"com.selritra.renakdimp3.extra.OVERWRITE", true);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.SAVED");
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
	}
	
	
	@Test public void aMissingFileOrAPageGivesAnErrorWithItsMessage() throws Exception
	{
		// Switching to this cache file is expected to broadcast ERROR; it is awaited and cleared
		// so only the download errors are collected below.
		android.service.setCurrentFile("download-errors", false);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.ERROR");
		android.broadcasts.clear();
		String missing = base + "/missing.mp3";
		String page = base + "/page.html";
		android.service.downloadItem(missing);
		android.service.downloadItem(page);
		
		// Both statuses are polled together as the two downloads may finish in either order.
		android.runUntil(() -> android.service.getItem(missing).status == CacheItem.Status.ERROR
			&& android.service.getItem(page).status == CacheItem.Status.ERROR);
		String messages = "";
		for (Intent broadcast : android.broadcasts)
		{
			if (broadcast.getAction().equals(
				"com.selritra.renakdimp3.AudioCache.broadcast.ERROR"))
			{
				// Each ERROR carries its message in FILE; joining them lets both texts be found
				// whatever the order: 404 from the missing file, text/html from the page's type.
				messages += broadcast.getStringExtra("com.selritra.renakdimp3.extra.FILE");
			}
		}
		assertTrue(messages, messages.contains("404"));
		assertTrue(messages, messages.contains("text/html"));
		// The rejected page must leave no partial file behind.
		assertFalse(new File(android.service.getFilePath(page) + ".part").exists());
	}
	
	
	@Test public void destroyingTheDownloaderCancelsItsTransfer() throws Exception
	{
		String uri = base + "/slow.mp3";
		// The server holds this transfer after 1000 bytes, so it is still running when DOWNLOADING
		// arrives.
		android.service.downloadItem(uri);
		android.await("com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADING");
		
		// The FileDownloader controller exists here because await ran runUntil, which created it
		// from the started intent.
		android.running.get(FileDownloader.class.getName()).destroy();
		android.runUntil(() ->
			android.service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertTrue(shadowOf(android.service).isForegroundStopped());
		// Releasing the server lets the cancelled transfer end, after which the partial file is
		// expected to be removed and no final file to appear.
		release.countDown();
		File part = new File(android.service.getFilePath(uri) + ".part");
		android.runUntil(() -> !part.exists());
		assertFalse(new File(android.service.getFilePath(uri)).exists());
	}
	
	
	@Test public void aDownloadStartedElsewhereLeavesTheOwnOneInTheForeground() throws Exception
	{
		String own = base + "/slow.mp3";
		String other = base + "/other.mp3";
		android.service.setCurrentFile("download-shared", false);
		// The item is marked READY first, so a download started outside the service has an item to
		// complete.
		android.service.setItemStatus(other, CacheItem.Status.READY);
		// Started directly, bypassing AudioCacheService; Robolectric only records it, and runUntil
		// delivers it to the shared FileDownloader.
		android.application.startService(new Intent(android.application, FileDownloader.class)
			.putExtra("com.selritra.renakdimp3.extra.FROM_URI", other)
			.putExtra("com.selritra.renakdimp3.extra.TO_PATH",
				android.service.getFilePath(other)));
		android.service.downloadItem(own);
		
		Intent downloaded = android.await(
			"com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADED");
		// The slow own download is still blocked, so the first DOWNLOADED must be for the other
		// URI.
		assertEquals(other, downloaded.getStringExtra("com.selritra.renakdimp3.extra.FROM_URI"));
		assertFalse(shadowOf(android.service).isForegroundStopped());
		release.countDown();
		// Once released, the own download finishes and only then may the foreground stop.
		android.runUntil(() -> shadowOf(android.service).isForegroundStopped());
		assertTrue(android.service.isCached(own));
	}
	
	
	@Test public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
	{
		String uri = base + "/two.mp3";
		android.service.setCurrentFile("download-first", false);
		android.service.downloadItem(uri);
		// The current file changes while the download is in flight, so the result must still land
		// in the first file.
		android.service.setCurrentFile("download-second", false);
		
		Intent downloaded = android.await(
			"com.selritra.renakdimp3.AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra("com.selritra.renakdimp3.extra.FROM_URI"));
		// Reads the first cache file from disk to show the item was recorded there with its path.
		AudioCacheMap first = new AudioCacheMap(null);
		first.read(android.application.getFileStreamPath("download-first"));
		assertTrue(first.isCached(uri));
		assertEquals(first.getFilePath(uri), first.getItem(uri).path);
	}
	
	
}
