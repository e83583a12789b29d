package alrelix.excel.writer;

import alrelix.excel.exception.ExcelException;
import alrelix.util.FileUtil;
import alrelix.util.NullUtil;
import alrelix.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.MethodInvoker;
import org.springframework.util.ReflectionUtils;

/**
 * <pre>
 * 1. 개요 : 입력된 리스트의 객체를 csv파일로 생성해주는 클래스
 * 2. 처리내용 :
 *    1) write : 입력된 리스트의 객체를 csv파일로 생성
 */
public class CSVWriter {
	public static final String BACKUP_FILE_DATE_FORMAT = "yyyyMMddHHmmssSSS";
	
	private String lineSeparator = "\r\n";
	private String separator = ",";
	
	private ExcelFilter excelFilter;
	

	/**
	 * <pre>
	 * 1. 개요 : default 생성자
	 * 2. 처리내용 :
	 */
	public CSVWriter() {
	}
	
	/**
	 * <pre>
	 * 1. 개요 : separator 지정의 생성자
	 * 2. 처리내용 :
	 * @param separator
	 */
	public CSVWriter(String separator) {
		this.separator = separator;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : ExcelFilter를 지정하는 생성자
	 * 2. 처리내용 :
	 * @param excelFilter
	 */
	public CSVWriter(ExcelFilter excelFilter)  {
		this.excelFilter = excelFilter;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : separator와 ExcelFilter를 지정하는 생성자
	 * 2. 처리내용 :
	 * @param separator
	 * @param excelFilter
	 */
	public CSVWriter(String separator, ExcelFilter excelFilter) {
		this.separator = separator;
		this.excelFilter = excelFilter;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : separator와 lineSeparator를 지정하는 생성자
	 * 2. 처리내용 :
	 * @param separator
	 * @param lineSeparator
	 */
	public CSVWriter(String separator, String lineSeparator) {
		this.separator = separator;
		this.lineSeparator = lineSeparator;
	}

	/**
	 * <pre>
	 * 1. 개요 : separator와 lineSeparator, ExcelFilter를 지정하는 생성자
	 * 2. 처리내용 :
	 * @param separator
	 * @param lineSeparator
	 * @param excelFilter
	 */
	public CSVWriter(String separator, String lineSeparator, ExcelFilter excelFilter) {
		this.separator = separator;
		this.lineSeparator = lineSeparator;
		this.excelFilter = excelFilter;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : csv파일을 생성하는 메서드
	 * 2. 처리내용 : 파일이 이미 존재할때 overwrite=false일때는 이전 파일을 백업하고 새로운 파일을 생성한다.
	 * @param inputList 입력 데이터 리스트
	 * @param newFilePath 생성하고자 하는 파일의 경로
	 * @return 생성된 파일
	 */
	public File write(List<?> inputList, String newFilePath) {
		return write(inputList, newFilePath, false);
	}
	
	/**
	 * <pre>
	 * 1. 개요 : csv파일을 생성하는 메서드
	 * 2. 처리내용 : overwrite=true일때는 이전 파일과 상관없이 덮어 씌운다.
	 * @param inputList
	 * @param newFilePath
	 * @param overwrite
	 * @return 생성된 파일
	 */
	public File write(List<?> inputList, String newFilePath, boolean overwrite) {
		if (NullUtil.isNone(inputList)) {
			throw new ExcelException("DSOEXL009", "Data should be not empty.");
		}
		
		if (NullUtil.isNone(newFilePath)) {
			throw new ExcelException("DSOEXL010", "CSV path should be defined.");
		}
		
		Writer writer = null;
		File outputFile = null;
		
		try {
			outputFile = createNewFile(newFilePath, overwrite);
			writer = new FileWriter(outputFile);
			
			Class<?> dataClass = inputList.get(0).getClass();
			// 필드명 리스트를 얻어온다.
			String[] fieldNames = getFieldName(dataClass);
			
			// excelFilter가 있으면 필터를 통과한 필드명만 남긴다.
			if(excelFilter != null) {
				// Field(Column) Filter링을 할 경우
				List<String> fieldList = new ArrayList<String>();
				for(String fieldName:fieldNames) {
					// excelFilter에서 해당필드명을 사용하게 되면 필드명 List에 추가한다.
					if(excelFilter.accept(fieldName)) {
						fieldList.add(fieldName);
					}
				}
				fieldNames = new String[fieldList.size()];
				
				fieldList.toArray(fieldNames);
			}
			
			// filter처리 이후의 필드명으로 헤더를 쓴다.
			writeFieldName(fieldNames, writer);

			MethodInvoker[] invoker = null;
			int rowSize = inputList.size();
			for (int rowIndex = 0; rowIndex < rowSize; rowIndex++) {
				int length = fieldNames.length;
				for (int columnIndex = 0; columnIndex < length; columnIndex++) {
					Object value = null;
										
					try {
						if (invoker == null) { invoker = new MethodInvoker[length]; }
						
						if (invoker[columnIndex] == null) {
							invoker[columnIndex] = new MethodInvoker();
							// 해당 객체의 필드값을 읽는 Getter메서드명을 지정한다. get이 없으면 boolean의 is Getter이다.
							invoker[columnIndex].setTargetMethod((ReflectionUtils.findMethod(dataClass, "get" + StringUtil.toUpperCaseFirstLetter(fieldNames[columnIndex])) == null ? "is" : "get") + StringUtil.toUpperCaseFirstLetter(fieldNames[columnIndex]) );
							// 해당 객체를 지정한다.
							invoker[columnIndex].setTargetObject(inputList.get(rowIndex));
							// 메서드를 제대로 동작하는지 체크한다.
							invoker[columnIndex].prepare();
							// 메서드 호출
							value = invoker[columnIndex].invoke();
						// invoker가 이미 만들어지면, setTargetObject만 바꾸고 실행한다.
						} else {
							// 해당객체만 지정하여 준다.
							invoker[columnIndex].setTargetObject(inputList.get(rowIndex));
							// 메서드 호출
							value = invoker[columnIndex].invoke();
						}
					} catch (Exception e) {
						throw new ExcelException("DSOEXL011", "Exception while converting " + inputList.get(0).getClass() + "to csv", e);
					}

					writer.write(getCell(value));
					writer.write(columnIndex == length - 1 ? lineSeparator : separator);
				}
			}
		} catch (IOException ioe) {
			throw new ExcelException(ioe);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ioe) {
					throw new ExcelException(ioe);
				}
			}
		}
		return outputFile;
	}
	
	private File createNewFile(String newFilePath, boolean overwrite) throws IOException {
		File newFile = new File(newFilePath);
		File resultFile = null;
		
		if (overwrite || ! newFile.exists()) {
			resultFile = new File(newFile.getAbsolutePath());
		} else {
			// 기존 파일이 있으면 날짜 형식을 붙인 백업용 파일을 얻는다.
			resultFile = FileUtil.getBackupFile(newFile, BACKUP_FILE_DATE_FORMAT);
		}
		
		resultFile.createNewFile();
		return resultFile;
	}
	
    protected String[] getAndWriteFieldNames(Class<?> dataClass, Writer writer) throws IOException {
        Field[] fields = dataClass.getDeclaredFields();
        List<String> fieldNameList = new ArrayList<String>();
        int length = fields.length;
        
        for (int columnIndex = 0; columnIndex < length; columnIndex++) {
            if (!fields[columnIndex].isSynthetic()) {
                String fieldName = fields[columnIndex].getName();
                fieldNameList.add(fieldName);
                writer.write(getCell(fieldName));
                writer.write(columnIndex == length - 1 ? lineSeparator : separator);
            }
        }
        return fieldNameList.toArray(new String[fieldNameList.size()]);
    }    
    
    public String[] getFieldName(Class<?> dataClass) {
        Field[] fields = dataClass.getDeclaredFields();
        List<String> fieldNameList = new ArrayList<String>();
        int length = fields.length;
        
        for (int columnIndex = 0; columnIndex < length; columnIndex++) {
            if (!fields[columnIndex].isSynthetic()) {
                fieldNameList.add(fields[columnIndex].getName());
            }
        }
        return fieldNameList.toArray(new String[fieldNameList.size()]);
    }      
	
	private void writeFieldName(String[] fieldNames, Writer writer) throws IOException {
		int length = fieldNames.length;
		for (int columnIndex = 0; columnIndex < length; columnIndex++) {
			String fieldName = fieldNames[columnIndex];
			writer.write(getCell(fieldName));
			writer.write(columnIndex == length - 1 ? lineSeparator : separator);
		}
	}

	private String getCell(Object cellValue) {
		String cellString = null;
		
		if (cellValue == null) {
			cellString = "";
		} else if (cellValue instanceof String) {
			cellString = ((String) cellValue).replaceAll("\"", "\"\"").trim();
			// separator, 따옴표, 줄바꿈이 있으면 따옴표로 감싼다.
			if (cellString.contains(separator) || cellString.contains("\"") || cellString.contains("\n") || cellString.contains("\r")) {
				cellString = "\"" + cellString + "\"";
			}
		} else {
			cellString = cellValue.toString();
		}
		
		return cellString;
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
