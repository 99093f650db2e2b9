package com.meltelix.commonutil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with one of the given endings.
 */
public class FilenamesFilter implements FilenameFilter {
	private final String[] endings;

	public FilenamesFilter(String[] endings) {
		this.endings = endings;
	}

	@Override
	public boolean accept(File dir, String name) {
		for (String ending : endings) {
			if (name.endsWith(ending)) {
				return true;
			}
		}
		return false;
	}
}
