package alrelix.util;

import alrelix.excel.exception.ExcelException;

import org.springframework.util.ReflectionUtils;

public class ClassUtil {
	/**
	 * A new instance through the class's no-argument constructor.
	 */
	public static Object getInstance(Class<?> clazz) {
		try {
			return ReflectionUtils.accessibleConstructor(clazz).newInstance();
		} catch (Exception e) {
			throw new ExcelException(e);
		}
	}
}
