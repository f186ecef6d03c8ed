package net.talvalor.android.lifovebible.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes the folder and everything below it. Returns true when it is gone, also when it was
	 * not there.
	 */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		dir.delete();
		return !dir.exists();
	}
}
