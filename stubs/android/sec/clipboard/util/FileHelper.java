/*
 * Stand-in for the device's clipboard framework: the file operations that the services use, on real files.
 */
package android.sec.clipboard.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileHelper {
	private static final FileHelper sInstance = new FileHelper();

	public static FileHelper getInstance() {
		return sInstance;
	}

	/** Whether the file exists as a plain file. */
	public boolean checkFile(File file) {
		return file != null && file.isFile();
	}

	/** Creates the folder and its parents when missing. */
	public boolean makeDir(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Copies the bytes of src to dest; false on any I/O failure. */
	public boolean fileCopy(File src, File dest) {
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean delete(File file) {
		return file.delete();
	}
}
