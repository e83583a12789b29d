/*
 * Decides for each field name whether the CSV and Excel writers keep that column; true keeps it.
 */
package alrelix.excel.writer;

public interface ExcelFilter {
	boolean accept(String columnName);
}
