/*
 * Keeps one process-wide logger that appends timestamped lines, plus stack traces when given, to
 * the private file log.txt, and mirrors them to Logcat only when DO_DEBUG is true. initialise must
 * run before messages reach the file; calls to d before that go to Logcat alone, and only if
 * DO_DEBUG is on. Every timestamp reuses the instance's date formatter and Date object.
 */
package de.lorneto.vplan.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug logging helper.
 * 
 */
public class Debug {
	/**
	 * When false, the file is never opened and d writes to Logcat alone.
	 */
	private static final boolean DO_FILE_OUTPUT = true;
	public static final boolean DO_DEBUG = false;
	public static final String FILENAME = "log.txt";
	private static final String TAG = "Main";
	
	private SimpleDateFormat mDateFormat;
	private PrintWriter mFileOutput;
	private Date mCurDate;
	
	/**
	 * Created once by initialise; later calls, even with another Context, keep this first
	 * instance.
	 */
	private static Debug mInstance;
	
	public static class DebugException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public DebugException() {
			super();
		}
		public DebugException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	private Debug(Context context) throws DebugException {
		mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
		mCurDate = new Date();
		if (DO_FILE_OUTPUT) {
			try {
				// MODE_APPEND keeps lines from earlier runs; the autoflush argument true flushes
				// on each println.
				mFileOutput = new PrintWriter(context.openFileOutput(FILENAME, Context.MODE_APPEND), true);
			} catch (IOException e) {
				throw new DebugException("Could not open " + FILENAME, e);
			}
		}
	}
	
	/**
	 * Does nothing once the instance exists, so callers can invoke it before each use.
	 */
	public static void initialise(Context context) throws DebugException {
		if (mInstance == null) {
			mInstance = new Debug(context);
		}
	}
	
	public static void close() {
		if (mInstance != null) {
			// Logged before closing so that this message still reaches the file.
			d("Debug manually closed.");
			mInstance.mFileOutput.flush();
			mInstance.mFileOutput.close();
		}
	}
	
	/**
	 * Evil programmer shortcut, don't use always!
	 * 
	 * @param s the message.
	 */
	public static void d(String s) {
		d(s, null);
	}
	
	public static void d(String s, Throwable t) {
		if (DO_DEBUG) {
			Log.d(TAG, s, t);
		}
		// Skips file output until initialise has created the writer.
		if (mInstance != null && mInstance.mFileOutput != null) {
			mInstance.mFileOutput.println(formatTimestamp(System.currentTimeMillis()) + ": " + s);
			if (t != null) {
				t.printStackTrace(mInstance.mFileOutput);
			}
		}
	}
	
	public static String formatTimestamp(long ms) {
		// Reuses the shared Date and formatter instead of allocating new ones; this requires
		// initialise to have run.
		mInstance.mCurDate.setTime(ms);
		return mInstance.mDateFormat.format(mInstance.mCurDate);
	}
}
