/*
 * Deletes only the first path given to execute, on AsyncTask's background thread, and passes
 * File.delete's result to the callback in onPostExecute; a null callback simply drops it.
 */
package com.elvovex.sholawat_merdu_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
	{
	public interface DeleteCallback
		{
		void onComplete(boolean deleted);
		}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
		{
		this.callback = callback;
		}

	@Override
	protected Boolean doInBackground(String... paths)
		{
		return new File(paths[0]).delete();
		}

	@Override
	protected void onPostExecute(Boolean deleted)
		{
		if (callback != null)
			callback.onComplete(deleted);
		}
	}
