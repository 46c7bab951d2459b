/*
 * Static helpers the plugins share: path splitting, archive names, fixed-width padding, byte
 * copies of files, an e-mail intent with attachments and a lenient boolean parse. None of them
 * keeps state, and errors from file operations are left to the caller.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * File, path and mail helpers of the plugins.
 */
public final class FileUtils {

	/** The app's folder suffix between "/tracerplus" and "/data/…": none, so all data sits under /tracerplus. */
	public static String getAppDirectory(Context context) {
		return "";
	}

	/** Where an imported file goes when archived: beside it, its name stamped with the time, e.g. S01_data_20240131_120000.txt. */
	public static String getArchivePath(String path) {
		int dot = path.lastIndexOf('.');
		// A dot in a folder name, or no dot at all, means no extension: /a.b/c gets the stamp at
		// the end, as /a.b/c_stamp.
		if (dot <= path.lastIndexOf('/'))
			dot = path.length();
		// Local time, formatted in the US locale so the digits are the same on any phone.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return path.substring(0, dot) + "_" + stamp + path.substring(dot);
	}

	/** value (null as "") cut to width, or padded on the right with pad up to width. */
	public static String padString(String value, int width, String pad) {
		StringBuilder text = new StringBuilder(value == null ? "" : value);
		// A pad longer than one char can overshoot, and the substring trims to width: ("ab", 5,
		// "xy") gives abxyx.
		while (text.length() < width)
			text.append(pad);
		return text.substring(0, width);
	}

	/** The folder of a file path, without a trailing slash. */
	public static String getDirectory(String path) {
		// A bare name with no folder part gives null.
		return new File(path).getParent();
	}

	/** The file-name part of a path. */
	public static String resolvePath(String path) {
		return new File(path).getName();
	}

	/** Copies the file src to destDir + destName, creating destDir (which ends with "/") when missing. */
	public static void copyFile(String src, String destDir, String destName) throws Exception {
		// The mkdirs result is not checked; if the folder cannot be made, opening the output
		// throws instead.
		new File(destDir).mkdirs();
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(destDir + destName);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Saves a stored blob as dir + name; a blob holds the path of its file, as export and no-table reports take it. */
	public static void saveToFile(String blob, String dir, String name) throws Exception {
		copyFile(blob, dir, name);
	}

	/**
	 * Starts an e-mail to the comma or semicolon separated recipients, with the files of paths (may be
	 * null) attached.
	 */
	public static void sendEmail(Context context, String to, String subject, String body, Vector paths) {
		ArrayList<Uri> files = new ArrayList<Uri>();
		// A null or empty paths list sends the mail without attachments; elements are cast to
		// String.
		if (paths != null)
			for (Object path : paths)
				files.add(Uri.fromFile(new File((String) path)));
		// One attachment goes as a single stream extra; several go as a list under the same key
		// with the multiple-send action.
		Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		// Splits on commas or semicolons and drops the spaces around them: "a ; b , c" gives a, b
		// and c.
		intent.putExtra(Intent.EXTRA_EMAIL, to.split("\\s*[,;]\\s*"));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (files.size() == 1)
			intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
		else if (files.size() > 1)
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		context.startActivity(intent);
	}

	/** "true" or "false" in any case; anything else, null included, gives defaultValue. */
	public static Boolean parseBoolean(String text, boolean defaultValue) {
		if ("true".equalsIgnoreCase(text))
			return true;
		if ("false".equalsIgnoreCase(text))
			return false;
		return defaultValue;
	}
}
