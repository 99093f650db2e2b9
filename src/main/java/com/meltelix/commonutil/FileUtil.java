package com.meltelix.commonutil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
	/**
	 * Returns null when copied, else the reason it was not.
	 */
	public static String fileCopy(File from, File to, boolean overwrite) {
		try {
			if (overwrite) {
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(from.toPath(), to.toPath());
			}
			return null;
		} catch (Exception e) {
			return "Could not copy " + from + " to " + to + " : " + e;
		}
	}
}
