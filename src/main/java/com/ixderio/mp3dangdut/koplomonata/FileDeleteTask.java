/*
 * Runs File.delete off the UI thread on the first path given to execute, then hands the boolean
 * result to DeleteCallback from onPostExecute on the UI thread.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and reports whether it went to the callback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only paths[0] is used; extra paths are ignored.
		return Boolean.valueOf(new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		this.callback.onDeleteFinished(deleted.booleanValue());
	}
}
