/*
 * Copies a file's bytes in 8 KB blocks and reports any failure as a message string instead of
 * throwing.
 */
package com.meltelix.commonutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	/**
	 * Returns null when copied, else the reason it was not.
	 */
	public static String fileCopy(File from, File to, boolean overwrite) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Checked before any stream is opened, so a refused copy leaves the target untouched.
			if (!overwrite && to.exists()) {
				return "Could not copy " + from + " to " + to + " : " + to + " exists";
			}
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Closed here so that a close error is returned as a failed copy; setting it to null
			// keeps the finally block from closing it twice.
			out.close();
			out = null;
			return null;
		} catch (Exception e) {
			return "Could not copy " + from + " to " + to + " : " + e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// the result is already decided
			}
		}
	}
}
