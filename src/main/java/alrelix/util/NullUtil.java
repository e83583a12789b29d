/*
 * Checks for null or empty text, arrays and collections. Only the text check also counts
 * whitespace-only content as empty, because it trims first.
 */
package alrelix.util;

import java.util.Collection;

public class NullUtil {
	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isNone(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNone(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNone(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean notNone(String str) {
		return !isNone(str);
	}
}
