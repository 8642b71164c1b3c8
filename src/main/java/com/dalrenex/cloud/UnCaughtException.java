package com.dalrenex.cloud;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the default handler that was in place when
 * this one was created.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mPrevious;

	public UnCaughtException(Context context) {
		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("UnCaughtException", "Uncaught exception in thread " + thread.getName(), ex);
		if (mPrevious != null)
			mPrevious.uncaughtException(thread, ex);
	}
}
