package alrelix.util;

import alrelix.excel.exception.ExcelException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {
	/**
	 * True only for a path that names an existing regular file.
	 */
	public static boolean existValidFile(String path) {
		return NullUtil.notNone(path) && new File(path).isFile();
	}

	/**
	 * The text after the last dot of the file name, empty where there is none.
	 */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * Moves the existing file aside to a name in the same folder that carries the current time in
	 * datePattern (out.csv becomes out_20261217143000123.csv) and returns the file at the original
	 * path, where the new content goes.
	 */
	public static File getBackupFile(File file, String datePattern) {
		File original = file.getAbsoluteFile();
		String name = original.getName();
		int dot = name.lastIndexOf('.');
		String stamp = "_" + new SimpleDateFormat(datePattern).format(new Date());
		String backupName = dot < 0 ? name + stamp : name.substring(0, dot) + stamp + name.substring(dot);
		try {
			Files.move(original.toPath(), new File(original.getParentFile(), backupName).toPath());
		} catch (IOException e) {
			throw new ExcelException(e);
		}
		return original;
	}
}
