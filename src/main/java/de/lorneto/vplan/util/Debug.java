package de.lorneto.vplan.util;

import android.content.Context;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug logging helper.
 * 
 */
public class Debug {
	private static final boolean DO_FILE_OUTPUT = true;
	public static final boolean DO_DEBUG = false;
	public static final String FILENAME = "log.txt";
	private static final String TAG = "Main";
	
	private SimpleDateFormat mDateFormat;
	private PrintWriter mFileOutput;
	private Date mCurDate;
	
	private static Debug mInstance;
	
	/**
	 * Unchecked, so callers such as the broadcast receivers need not catch it.
	 */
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
	}
	
	public static void initialise(Context context) throws DebugException {
	}
	
	/**
	 * Does nothing when no instance exists.
	 */
	public static void close() {
		if (mInstance != null) {
			// Logged before flushing so this last message can still reach the file.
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
		// Same as d(s, null): a message with no throwable.
		d(s, null);
	}
	
	public static void d(String s, Throwable t) {
	}
	
	public static String formatTimestamp(long ms) {
		return "";
	}
}
