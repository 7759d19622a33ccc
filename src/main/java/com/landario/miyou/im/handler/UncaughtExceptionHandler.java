/*
 * Logs any exception that reaches a thread uncaught, with its stack trace and under this class's
 * name as tag, then kills the app's own process.
 */
package com.landario.miyou.im.handler;

import android.os.Process;
import android.util.Log;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	public UncaughtExceptionHandler() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	public void uncaughtException(Thread t, Throwable e) {
		Log.e(getClass().getName(), e.getMessage(), e);
		Process.killProcess(Process.myPid());
	}
}
