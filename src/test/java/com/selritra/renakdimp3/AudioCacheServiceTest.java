/*
 * Tests the audio cache service as a started and bound service. They check that the binder gives
 * the very service that was started and that the notification channel WorkerService posts to
 * exists. They also check that the item setters act on the current map and that status changes are
 * broadcast.
 */
package com.selritra.renakdimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting and binding, and reading and setting items.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	
	private static final String ONE = "http://127.0.0.1/one.mp3";
	
	@Rule public final ServiceRunner android = new ServiceRunner();
	
	
	@Test public void startAndBindGiveTheRunningService()
	{
		assertSame(android.controller.get(), android.service);
		NotificationManager notificationManager = (NotificationManager)
			android.application.getSystemService(Context.NOTIFICATION_SERVICE);
		// "audio_cache" is the channel on which WorkerService builds its save notification.
		assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
	}
	
	
	@Test public void itemsAreSetInTheCurrentMapAndStatusChangesBroadcast() throws Exception
	{
		android.service.setItemStatus(ONE, CacheItem.Status.QUEUED);
		android.service.setItemFlag(ONE, true);
		android.service.setItemProgress(ONE, 40);
		
		// The STATUS extra holds the enum name and the FILE extra holds the URI.
		Intent change = android.await(
			"com.selritra.renakdimp3.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.selritra.renakdimp3.extra.STATUS"));
		assertEquals(ONE, change.getStringExtra("com.selritra.renakdimp3.extra.FILE"));
		// Any setter lists the URI, so the item is available, and the flag makes it cached.
		assertTrue(android.service.isAvailable(ONE));
		assertTrue(android.service.isCached(ONE));
		assertEquals(40, android.service.getItem(ONE).progress);
		// The file path keeps the extension of the URI's last path segment.
		assertTrue(android.service.getFilePath(ONE).endsWith(".mp3"));
		
		String other = "http://127.0.0.1/other.mp3";
		// An unknown URI is neither available nor cached, and it gives an empty item that is
		// READY.
		assertFalse(android.service.isAvailable(other));
		assertFalse(android.service.isCached(other));
		assertEquals(CacheItem.Status.READY, android.service.getItem(other).status);
	}
	
	
}
