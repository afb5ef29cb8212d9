package de.lorneto.vplan.plan.io;

import android.content.Context;

import de.lorneto.vplan.plan.Plan;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for the app's private file storage.
 */
public class IO {

	public final static String SERIALIZED_PLAN = "plan.ser";

	/**
	 * The name must match a file in the app's private directory exactly.
	 */
	public static boolean fileExists(String filename, Context context) {
		List<String> files = Arrays.asList(context.fileList());
		return files.contains(filename);
	}

	/**
	 * Loads a plan object from a file.
	 * @param filename the filename the plan is stored at
	 * @param context a Context to read the file
	 * @return the plan, if found
	 * @throws SerializationException if IO errors occur
	 */
	public static Plan loadPlan(String filename, Context context) {
		// Every failure becomes an unchecked SerializationException, which callers must catch.
		Plan p;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			ObjectInputStream in = new ObjectInputStream(fis);
			p = (Plan) in.readObject();
			in.close();
		} catch (IOException e) {
			throw new SerializationException("IO Error while deserializing.", e);
		} catch (ClassNotFoundException e) {
			throw new SerializationException("Class not found while deserializing.", e);
		} catch (ClassCastException e) {
			// Thrown when the stored object is not a Plan.
			throw new SerializationException("Serialized object was not a plan.", e);
		} finally {
			close(fis);
		}
		return p;
	}

	/**
	 * Saves a plan to a file.
	 * @param plan the plan to save there
	 * @param filename the filename to store under
	 * @param context a valid Context to access files
	 */
	public static void savePlan(Plan plan, String filename, Context context) {		
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(plan);
			out.close();	
		} catch (FileNotFoundException e) {
			throw new SerializationException("File not found while deserializing: " + filename, e);
		} catch (IOException e) {
			// Also covers a plan graph that holds a non-serializable object. The partial file goes.
			close(fos);
			context.deleteFile(filename);
			throw new SerializationException("Serialization failed due to an IO error.",e);
		}
	}

	private static void close(Closeable stream) {
		try {
			if (stream != null) stream.close();
		} catch (IOException e) {
			// Nothing is left to release.
		}
	}

}
