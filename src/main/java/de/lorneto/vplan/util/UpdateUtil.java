package de.lorneto.vplan.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;

public class UpdateUtil {
	private static final String FILE = "update.note";
	
	/**
	 * True when the note file is missing, unreadable or empty, or when its first line differs from the
	 * current versionName after trimming; only writeNewVersionName makes it return false.
	 */
	public static boolean isFirstRunAfterUpdate(Context context) {
		boolean showUpgradeMsg = true;
		String[] files = context.fileList();
		if (files.length == 0 || !Arrays.asList(files).contains(FILE)) {
			// We probably are the first time running after installation.
		} else {
			String curVersion = null;
			try {
				curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException ex) {
				// The running app's own package must be installed, so this is treated as an
				// impossible state rather than a first run.
				throw new IllegalStateException("Couldn't find my own package.");
			}
			
			String savedVersion = null;
			try {
				FileInputStream fs = context.openFileInput(FILE);
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(fs));
				savedVersion = reader.readLine();
				reader.close();
			} catch (Exception ex) {
				// Seems like we are running for the first time.
				return showUpgradeMsg;
			}
			
			showUpgradeMsg = savedVersion == null || !curVersion.trim().equals(savedVersion.trim());
		}
		return showUpgradeMsg;
	}
	
	/**
	 * Stores versionName; MODE_PRIVATE replaces the previous note.
	 */
	public static void writeNewVersionName(Context context) {
		String curVersion = null;
		try {
			curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			throw new IllegalStateException("Couldn't find my own package.");
		}
		
		FileOutputStream fos;
		// A failed write is ignored, so the next isFirstRunAfterUpdate call reports an update
		// again.
		try {
			fos = context.openFileOutput(FILE, Context.MODE_PRIVATE);
			PrintWriter out = new PrintWriter(fos);
			out.println(curVersion);
			out.close();
		} catch (IOException ex) {
			// Gracefully ignore.
		}
	}
}
