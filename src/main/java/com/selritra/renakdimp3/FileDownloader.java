/*
 * Runs one HTTP download per request on WorkerService's background thread. It checks the response
 * code and MIME type, streams the body into a .part file with periodic progress broadcasts, and
 * renames that file to the target once the body is complete. Every IOException, including the
 * interruption that onDestroy causes, deletes the .part file and returns ERROR.
 */
package com.selritra.renakdimp3;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one transfer at a time. The bytes go to TO_PATH +
 * ".part", which is renamed to TO_PATH once complete. Every broadcast carries the extras it
 * received, FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME among them: DOWNLOADING when the response
 * is accepted, PROGRESS as bytes arrive, then DOWNLOADED or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends WorkerService
{
	
	/**
	 * How many bytes arrive between two PROGRESS broadcasts.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;
	
	
	public FileDownloader()
	{
		super("com.selritra.renakdimp3.FileDownloader.broadcast.CANCELLED", false);
	}
	
	
	@Override Intent work(Intent request)
	{
		File target = new File(request.getStringExtra(
			"com.selritra.renakdimp3.extra.TO_PATH"));
		// With OVERWRITE unset, an existing target counts as done at once: DOWNLOADED is returned
		// with no connection made and no DOWNLOADING or PROGRESS sent.
		if (!request.getBooleanExtra("com.selritra.renakdimp3.extra.OVERWRITE", false) &&
			target.exists())
		{
			return reply("com.selritra.renakdimp3.FileDownloader.broadcast.DOWNLOADED",
				request);
		}
		
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(request.getStringExtra(
				"com.selritra.renakdimp3.extra.FROM_URI")).openConnection();
			String accept = request.getStringExtra(
				"com.selritra.renakdimp3.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			
			int code = connection.getResponseCode();
			// Any code but 200 is an error, 204 and 206 included; the message then reads, for
			// example, "HTTP 404 Not Found".
			if (code != HttpURLConnection.HTTP_OK)
			{
				return error(request, "HTTP " + code + " " +
					connection.getResponseMessage());
			}
			// The MIME type without its parameters, such as "; charset=utf-8"
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(
				"com.selritra.renakdimp3.extra.UNACCEPTABLE_MIME_TYPES");
			// The type is lower-cased before the lookup, so the list's entries must be lower case
			// to match: "Audio/MPEG; charset=x" is checked as "audio/mpeg". A missing Content-Type
			// or a missing list lets the body through.
			if (type != null && unacceptable != null && unacceptable.contains(
				type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				return error(request, "Unacceptable content type " + type);
			}
			
			send(reply("com.selritra.renakdimp3.FileDownloader.broadcast.DOWNLOADING",
				request));
			// An unknown length of -1 becomes 0, which no byte count equals after the first read,
			// so PROGRESS is then sent only every PROGRESS_STEP bytes.
			long totalBytes = Math.max(connection.getContentLengthLong(), 0);
			long progressBytes = 0;
			long reportedBytes = 0;
			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					// Set when the service is destroyed
					if (Thread.interrupted())
					{
						throw new InterruptedIOException();
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// Sent on the first read that brings the unreported bytes to 65536 or more,
					// and on the read that reaches the total. For a 150000-byte body read in full
					// 8192-byte buffers, that is after 65536, 131072 and 150000 bytes.
					if (progressBytes - reportedBytes >= PROGRESS_STEP ||
						progressBytes == totalBytes)
					{
						reportedBytes = progressBytes;
						send(reply(
							"com.selritra.renakdimp3.FileDownloader.broadcast.PROGRESS",
							request)
							.putExtra("com.selritra.renakdimp3.extra.PROGRESS_BYTES",
								progressBytes)
							.putExtra("com.selritra.renakdimp3.extra.TOTAL_BYTES",
								totalBytes));
					}
				}
			}
			// Reached only after both streams are closed, so every byte is written out before the
			// rename.
			if (!part.renameTo(target))
			{
				throw new IOException("Unable to rename " + part + " to " + target);
			}
			return reply("com.selritra.renakdimp3.FileDownloader.broadcast.DOWNLOADED",
				request);
		}
		catch (IOException e)
		{
			// When onDestroy caused the InterruptedIOException, it has already removed the request
			// and sent CANCELLED, so WorkerService drops this ERROR.
			part.delete();
			return error(request, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every return path, the early error returns included.
				connection.disconnect();
			}
		}
	}
	
	
	private Intent error(Intent request, String message)
	{
		return reply("com.selritra.renakdimp3.FileDownloader.broadcast.ERROR", request)
			.putExtra("com.selritra.renakdimp3.extra.ERROR_MESSAGE", message);
	}
	
	
}
