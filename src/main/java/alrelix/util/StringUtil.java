package alrelix.util;

public class StringUtil {
	/**
	 * "name" gives "Name", as used to build getter and setter names.
	 */
	public static String toUpperCaseFirstLetter(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}
}
