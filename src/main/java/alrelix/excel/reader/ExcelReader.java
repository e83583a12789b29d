/*
 * Maps rows of .xls or .xlsx sheets onto new instances of a given class, one per row after the
 * first. Column names come either from the caller or from the first row of each sheet, and each
 * name matching a field declared directly on the class is written through a setter named after it.
 * Every read overload opens the workbook via initWorkbook, picks one sheet or all sheets, and
 * passes each to readDataList. readDataList converts cells with readValue using the field's
 * declared type and looks setters up once per column, reusing them for later rows of the same
 * sheet.
 */
package alrelix.excel.reader;

import alrelix.excel.exception.ExcelException;
import alrelix.util.ClassUtil;
import alrelix.util.FileUtil;
import alrelix.util.NullUtil;
import alrelix.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.MethodInvoker;

public class ExcelReader {
	/**
	 * Compared case-insensitively with the file extension to choose the workbook format.
	 */
	public static final String XLS = "xls";
	public static final String XLSX = "xlsx";

	public <T> List<T> read(Class<T> dataClass, String filePath){
		return read(dataClass, filePath, new String[0]);
	}
	
	/**
	 * Reads every sheet in workbook order and concatenates the results; with fieldNames empty,
	 * each sheet's own first row names its columns.
	 */
	public <T> List<T> read(Class<T> dataClass, String filePath, String[] fieldNames){
		List<T> objList = new ArrayList<T>();
		Workbook workbook = initWorkbook(filePath);
		int sheetTotalNum = workbook.getNumberOfSheets();
		for (int sheetIndex = 0; sheetIndex < sheetTotalNum; sheetIndex++) {
			objList.addAll(readDataList(dataClass, workbook.getSheetAt(sheetIndex), fieldNames));
		}
		return objList;
	}
	
	public <T> List<T> read(Class<T> dataClass, String filePath, String sheetName){
		return read(dataClass, filePath, sheetName, new String[0]);
	}
	
	/**
	 * Throws DSOEXL005 rather than returning an empty list when no sheet has that name.
	 */
	public <T> List<T> read(Class<T> dataClass, String filePath, String sheetName, String[] fieldNames){
		Workbook workbook = initWorkbook(filePath);
		Sheet sheet = workbook.getSheet(sheetName);
		if( sheet == null ) throw new ExcelException("DSOEXL005","Sheet " + sheetName + " does not exist.");
		return readDataList(dataClass, sheet, fieldNames);
	}
	
	public <T> List<T> read(Class<T> dataClass, String filePath, int sheetIndex){
		return read(dataClass, filePath, sheetIndex, new String[0]);
	}
	
	public <T> List<T> read(Class<T> dataClass, String filePath, int sheetIndex, String[] fieldNames){
		Workbook workbook = initWorkbook(filePath);
		return readDataList(dataClass, workbook.getSheetAt(sheetIndex), fieldNames);
	}
	
	private <T> List<T> readDataList(Class<T> dataClass, Sheet sheet, String[] fieldNames){
		List<T> objList = new ArrayList<T>();
		Map<String, Class<?>> cacheFieldMap = getFieldMap(dataClass);
		// A sheet with no physical rows gives an empty list before any header is read.
		int rows = sheet.getPhysicalNumberOfRows();
		if(rows == 0) return objList;
		// Row 0 is skipped by the loop below even when the caller supplies names, so it is never
		// read as data.
		List<String> fieldNameList = NullUtil.isNone(fieldNames) ? readFieldNames(sheet.getRow(0)) : Arrays.asList(fieldNames);
		MethodInvoker[] invoker = null; 
		// Empty rows in between are not counted as physical rows, so iterate up to the last row index
		int lastRowNum = sheet.getLastRowNum();
		for (int rowIndex = 1; rowIndex <= lastRowNum; rowIndex++) {
			Row row = sheet.getRow(rowIndex);
			// An object is created for every row index, so a missing row still adds an instance
			// with no fields set.
			T object = (T) ClassUtil.getInstance(dataClass);
			if(row==null){
				objList.add(object);
				continue;
			}
			// Cells right of the last name are ignored, and a missing cell leaves its field unset.
			int length = fieldNameList.size();
			for (int cellIndex = 0; cellIndex < length; cellIndex++) {
				Cell cell = row.getCell(cellIndex);
				if( cell != null ){
					String fieldName = fieldNameList.get(cellIndex);
					if( cacheFieldMap.containsKey(fieldName) ){
						Object value = readValue(cell, cacheFieldMap.get(fieldName));
						try {
							// invoker is local to one sheet, so reading several sheets resolves
							// the setters again for each sheet.
							if(invoker==null){
								invoker = new MethodInvoker[length];
							}
							// prepare() resolves the setter from the first value's type in this
							// column; later rows reuse that method with new values.
							if(invoker[cellIndex]==null){
								invoker[cellIndex] = new MethodInvoker();
								invoker[cellIndex].setTargetMethod("set" + StringUtil.toUpperCaseFirstLetter(fieldName));
								invoker[cellIndex].setTargetObject(object);
								invoker[cellIndex].setArguments(new Object[]{value});
								invoker[cellIndex].prepare();
								invoker[cellIndex].invoke();
							}else{
								invoker[cellIndex].setTargetObject(object);
								invoker[cellIndex].setArguments(new Object[]{value});
								invoker[cellIndex].invoke();
							}
						} catch(NoSuchMethodException e){
							throw new ExcelException("DSOEXL006", "Excel cell type is different from VO property type.(" + fieldName + ")", e);
						} catch (IllegalArgumentException e) {
							throw new ExcelException("DSOEXL006", "Excel cell type is different from VO property type.(" + fieldName + ")", e);
						}catch (Exception e) {
							throw new ExcelException("DSOEXL007","Exception while converting excel to " + dataClass, e);
						}
					}
				}
			}
			objList.add(object);
		}
		return objList;
	}

	private List<String> readFieldNames(Row row){
		List<String> fieldNameList = new ArrayList<String>();
		// A missing cell or empty text leaves its column unnamed (""), so later names keep their
		// columns. Any non-text header cell, blank ones included, throws DSOEXL008.
		for( Cell cell : row ){
			while( fieldNameList.size() < cell.getColumnIndex() ) fieldNameList.add("");
			if( cell.getCellType() == CellType.STRING ){
				String fieldName = cell.getStringCellValue();
				if( fieldName != null && !"".equals(fieldName) ){
					fieldNameList.add(fieldName);
				}
			} else{
				throw new ExcelException("DSOEXL008", "First column in excel should be String type.");
			}
		}
		return fieldNameList;
	}
	
	private Object readValue(Cell cell, Class<?> type){
		Object value = null;
		switch(cell.getCellType()){
			// Returns the formula text itself, not its computed result.
			case FORMULA:
				value = cell.getCellFormula();
				break;
			case NUMERIC:
				// Date-formatted numbers become java.util.Date whatever the field type.
				if(DateUtil.isCellDateFormatted(cell)){
					value = cell.getDateCellValue();
					break;
				}
				// For String fields the cell's displayed text is used, so 1234.5 formatted as 0.00
				// gives "1234.50".
				if(type != null && String.class.getName().equals(type.getName())){
					DataFormatter dataFormatter = new DataFormatter();
					value = dataFormatter.formatCellValue(cell);
					break;
				}
				double valueDouble = cell.getNumericCellValue();
				// The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3; field
				// types other than int or float, such as long, receive a Double.
				if("int".equals(type.getName()) || Integer.class.getName().equals(type.getName()) ){
					value = (int)valueDouble;
				}else if("float".equals(type.getName()) || Float.class.getName().equals(type.getName())){
					value = (float)valueDouble;
				}else{
					value = valueDouble;
				}
				break;
			case BOOLEAN:
				value = cell.getBooleanCellValue();
				break;
			case STRING:
				value = cell.getStringCellValue();
				break;
			case BLANK:
				value = "";
				break;
			case ERROR:
				// The POI error code is boxed as a Byte.
				value = new Byte(cell.getErrorCellValue());
				break;
			default:
				value = "";
				break;
		}
		return value;
	}
	
	/**
	 * Validates the path, then chooses HSSF for xls and XSSF for xlsx by extension; any other
	 * extension throws DSOEXL002. The stream is closed in finally once the workbook has been built
	 * from it.
	 */
	private Workbook initWorkbook(String filePath){
		if(!FileUtil.existValidFile(filePath)){
			throw new ExcelException("DSOEXL001", filePath + " does not exist or is not file.");
		}
		Workbook workbook = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(filePath);
			String extension = FileUtil.getExtension(filePath);
			if( extension.equalsIgnoreCase(XLS) ){
				workbook = new HSSFWorkbook(fileInputStream);
			}else if( extension.equalsIgnoreCase(XLSX) ){
				workbook = new XSSFWorkbook(fileInputStream);
			}else{
				throw new ExcelException("DSOEXL002", filePath + " file is not excel (.xls or .xlsx)");
			}
		} catch (FileNotFoundException fx) {
			throw new ExcelException("DSOEXL003", filePath + " excel file cannot found.", fx);
		} catch (IOException ioe){
			throw new ExcelException(ioe);
		} finally {
			try {
				if( fileInputStream != null ){
					fileInputStream.close();
				}
			} catch (IOException ioe) {
				throw new ExcelException(ioe);
			}
		}
		return workbook;
	}
	
	/**
	 * Only fields declared on the class itself count; inherited and synthetic fields are left out,
	 * so columns naming them are skipped.
	 */
	private Map<String, Class<?>> getFieldMap(Class<?> dataClass){
		Map<String, Class<?>> cacheFieldMap = new HashMap<String, Class<?>>();
		Field[] fields = dataClass.getDeclaredFields();
		for (Field field: fields) {
			if(!field.isSynthetic()){
				cacheFieldMap.put(field.getName(), field.getType());
			}
		}
		return cacheFieldMap;
	}
}
