/*
 * Writes tagged Android log lines that name the SDK code which called them, gated by a
 * process-wide static level. initLogLevel sets that level from the installed packages and a
 * release flag; until it runs, the level is 1. Every output method prints only at level 3, so
 * levels 1 and 2 both keep the log silent. Each method finds its caller by scanning the given
 * thread's stack for the first frame inside the SDK package that is not Logger itself, then
 * shortens that class name to its simple name.
 */
package com.igaworks.displayad.common.util;

import android.content.Context;
import android.util.Log;

public class Logger {

	private static String TAG = "IgaworksDisplayAd";
	/**
	 * Takes the value 1 by default or in non-release builds, 2 in release builds, and 3 when
	 * detectDebugApp finds its package.
	 */
	private static int logLevel = 1;

	public static void initLogLevel(Context applicationContext, boolean isRelease) {

        detectDebugApp(applicationContext, isRelease);
    }

	/**
	 * The reported spot comes from thread t's current stack, while the listed frames come from the
	 * exception's own trace. The output therefore shows both where the exception was logged and
	 * where it was thrown.
	 */
	public static void logException(Thread t, Exception e) {

		if (logLevel >= 3) {

			String stackTraceActivityName = null;
			String stackTraceMethodName = null;
			int stackTraceLine = 0;

			// Takes the first frame whose class name contains "com.igaworks." and is not Logger's.
			// If none match, the name, method and line stay null, null and 0.
			for (StackTraceElement ste : t.getStackTrace()) {
				if (!ste.getClassName().contains(Logger.class.getName())) {
					if(ste.getClassName().contains("com.igaworks.")){
						stackTraceActivityName = ste.getClassName();
						stackTraceMethodName = ste.getMethodName();
						stackTraceLine = ste.getLineNumber();
						break;
					}
				}
			}

			try {
				// Keeps the text after the last dot, so "a.b.AdapterUtil" becomes "AdapterUtil".
				// When no frame matched, the name is null, the resulting exception is swallowed,
				// and the line prints "null".
				stackTraceActivityName = stackTraceActivityName.substring(stackTraceActivityName.lastIndexOf(".") + 1);
			} catch (Exception indexE) {}

			Log.e(TAG, "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			StackTraceElement[] sts = e.getStackTrace();
			Log.e(TAG, "Exception Log");
			Log.e(TAG, "Excepption Spot :\n\t" + stackTraceActivityName + "." + stackTraceMethodName + " ( Line : " + stackTraceLine + " )");
			Log.e(TAG, "Exception Message : \n\t" + e.getMessage());
			Log.e(TAG, "StackTraceElement : ");

			String pkgnm = "";
			// Prints every frame of the exception, platform frames included, with no package
			// filter.
			for (StackTraceElement ste : sts) {
				pkgnm = ste.getClassName();
				Log.e(TAG, "\t(Method : " + ste.getMethodName() + " , Line : " + ste.getLineNumber() + " ) - " + pkgnm);
			}
			Log.e(TAG, "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
		}
	}

	/**
	 * content must not be null, because content.equals is called on it before anything is printed.
	 */
	public static void logError(Thread t, String content) {

		if (logLevel >= 3) {
			
			String stackTraceActivityName = null;
			String stackTraceMethodName = null;
			int stackTraceLine = 0;

			for (StackTraceElement ste : t.getStackTrace()) {
				if (!ste.getClassName().contains(Logger.class.getName())) {
					if(ste.getClassName().contains("com.igaworks.")){
						stackTraceActivityName = ste.getClassName();
						stackTraceMethodName = ste.getMethodName();
						stackTraceLine = ste.getLineNumber();
						break;
					}
				}
			}

			
			try {
				stackTraceActivityName = stackTraceActivityName.substring(stackTraceActivityName.lastIndexOf(".") + 1);
			} catch (Exception indexE) {}
			
			// The long dash divider is printed as is, without the caller suffix appended to
			// ordinary messages.
			if(content.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")){
				Log.e(TAG, "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			}else{
				// Output has the form: message ( SimpleClass.method():line ).
				Log.e(TAG, content + " ( " + stackTraceActivityName + "." + stackTraceMethodName + "():" + stackTraceLine + " )");
			}

		}
	}
	
	/**
	 * Matches exactly the only level at which the log methods print anything.
	 */
	public static boolean isDebugEnabled(){
		return logLevel == 3;
	}

	// Debug logging is turned on when the debug companion app is installed
	private static void detectDebugApp(Context appContext, boolean isRelease) {

		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, so
			// control falls to the catch, where the release flag decides between levels 2 and 1.
			appContext.getPackageManager().getApplicationInfo("com.igaworks.adpopcorn.debug", 0);
			logLevel = 3;
		} catch (Exception e) {
			if (isRelease) {
				logLevel = 2;
			} else {
				logLevel = 1;
			}
		}
    }
	
	/**
	 * Uses the same caller lookup and divider rule as logError, but writes at warning priority.
	 */
	public static void logWarning(Thread t, String content) {
	
		if (logLevel >= 3) {
			
			String stackTraceActivityName = null;
			String stackTraceMethodName = null;
			int stackTraceLine = 0;

			for (StackTraceElement ste : t.getStackTrace()) {
				if (!ste.getClassName().contains(Logger.class.getName())) {					
					if(ste.getClassName().contains("com.igaworks.")){
						stackTraceActivityName = ste.getClassName();
						stackTraceMethodName = ste.getMethodName();
						stackTraceLine = ste.getLineNumber();
						break;
					}
				}
			}

			
			try {
				stackTraceActivityName = stackTraceActivityName.substring(stackTraceActivityName.lastIndexOf(".") + 1);
			} catch (Exception indexE) {}
			
			if(content.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")){
				Log.w(TAG, "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			}else{
				Log.w(TAG, content + " ( " + stackTraceActivityName + "." + stackTraceMethodName + "():" + stackTraceLine + " )");
			}

		}
		
	}

	/**
	 * Uses the same caller lookup and divider rule as logError, but writes at debug priority.
	 */
	public static void logDebug(Thread t, String content) {

		if (logLevel >= 3) {
			
			String stackTraceActivityName = null;
			String stackTraceMethodName = null;
			int stackTraceLine = 0;

			for (StackTraceElement ste : t.getStackTrace()) {
				if (!ste.getClassName().contains(Logger.class.getName())) {					
					if(ste.getClassName().contains("com.igaworks.")){
						stackTraceActivityName = ste.getClassName();
						stackTraceMethodName = ste.getMethodName();
						stackTraceLine = ste.getLineNumber();
						break;
					}
				}
			}

			
			try {
				stackTraceActivityName = stackTraceActivityName.substring(stackTraceActivityName.lastIndexOf(".") + 1);
			} catch (Exception indexE) {}
			
			if(content.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")){
				Log.d(TAG, "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			}else{
				Log.d(TAG, content + " ( " + stackTraceActivityName + "." + stackTraceMethodName + "():" + stackTraceLine + " )");
			}

		}
	}
	
	/**
	 * Uses the same caller lookup and divider rule as logError, but writes at info priority;
	 * AdapterUtil uses it to report whether each adapter loaded.
	 */
	public static void logInfo(Thread t, String content) {

		if (logLevel >= 3) {
			
			String stackTraceActivityName = null;
			String stackTraceMethodName = null;
			int stackTraceLine = 0;

			for (StackTraceElement ste : t.getStackTrace()) {
				if (!ste.getClassName().contains(Logger.class.getName())) {					
					if(ste.getClassName().contains("com.igaworks.")){
						stackTraceActivityName = ste.getClassName();
						stackTraceMethodName = ste.getMethodName();
						stackTraceLine = ste.getLineNumber();
						break;
					}
				}
			}

			
			try {
				stackTraceActivityName = stackTraceActivityName.substring(stackTraceActivityName.lastIndexOf(".") + 1);
			} catch (Exception indexE) {}
			
			if(content.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")){
				Log.i(TAG, "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			}else{
				Log.i(TAG, content + " ( " + stackTraceActivityName + "." + stackTraceMethodName + "():" + stackTraceLine + " )");
			}

		}
	}

}
