/*
 * Static helpers for deleting a file or an empty directory and for renaming a path.
 */
package com.zm.push.local;

import java.io.File;

public class ZFileUtil {
	
	/**
	 * Returns false when the path is missing or is a directory with entries; otherwise returns the
	 * result of File.delete.
	 */
	public static boolean Delete(String path) {
		
		File file = new File(path);
		
		if (file.exists()) {
			if (file.isDirectory()) {
				String pathlist[] = file.list();
				if (pathlist.length > 0)
					return false;
			}
			return file.delete();
		}
		return false;
	}
	
	public static void Rename(String oldpath, String newpath) {
		File oldfile = new File(oldpath);
		File newfile = new File(newpath);
		oldfile.renameTo(newfile);
	}
}
