package alrelix.excel.exception;

/**
 * Every failure of the readers and writers. The code (DSOEXL001 to DSOEXL015) tells one failure
 * from another; a wrapped ExcelException passes its code on.
 */
public class ExcelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String code;

	public ExcelException(String code, String message) {
		this(code, message, null);
	}

	public ExcelException(String code, String message, Throwable cause) {
		super("[" + code + "] " + message, cause);
		this.code = code;
	}

	public ExcelException(Throwable cause) {
		super(cause);
		this.code = cause instanceof ExcelException ? ((ExcelException) cause).getCode() : null;
	}

	public String getCode() {
		return code;
	}
}
