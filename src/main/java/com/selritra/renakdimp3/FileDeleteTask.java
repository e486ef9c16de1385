/*
 * Deletes the given paths on AsyncTask's background thread and passes one overall result to the
 * callback on the main thread.
 */
package com.selritra.renakdimp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether every
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}
	
	
	private final DeleteCallback callback;
	
	
	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	
	@Override protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path counts as gone if delete succeeded or it no longer exists, so an already
			// missing file is a success. A folder that still holds files fails and makes the whole
			// result false, though the remaining paths are still tried.
			if (!file.delete() && file.exists())
			{
				success = false;
			}
		}
		return success;
	}
	
	
	@Override protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
	
	
}
