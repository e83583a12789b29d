package alrelix.excel.writer;

import alrelix.excel.exception.ExcelException;
import alrelix.util.FileUtil;
import alrelix.util.NullUtil;
import alrelix.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.util.MethodInvoker;
import org.springframework.util.ReflectionUtils;

/**
 * <pre>
 * 1. 개요 : 입력된 리스트의 객체를 엑셀로 생성해주는 클래스
 * 2. 처리내용 :
 *    1) createSheet : 입력된 리스트의 객체를 시트를 생성한다.
 *    2) write : 엑셀파일을 생성한다.
 */
public class ExcelWriter {
	protected Workbook workbook;//apache poi의 엑셀
	protected String[] titles = null;//엑셀에서 만들 타이틀을 관리하는 String배열

	protected CellStyle titleCellStyle;//타이틀용 셀스타일
	protected CellStyle valueCellStyle;//데이타용 셀스타일
	
	protected CellStyle defaultTitleCellStyle;//기본 타이틀용 셀스타일
	protected CellStyle defaultValueCellStyle;//기본 데이터용 셀스타일
	
	protected String excelType;//엑셀의 타입 xls or xlsx
	protected boolean isAutoCellSize = false;//셀사이즈를 정할지의 여부

	public static final short DEFAULT_FONT_HEIGHT = 12;//타이틀 폰트의 기본 포인트 크기
	public static final String BACKUP_FILE_DATE_FORMAT = "yyyyMMddHHmmssSSS";//백업하는 파일이름에 들어가는 시간 형식

	public static final String XLS = "xls";//excel의 확장자
	public static final String XLSX = "xlsx";//excel의 확장자
	
	private ExcelFilter excelFilter;//excel에 들어가는 colum을 filtering하는 필터. 필터가 없으면 VO전체
	
	private Font font = null;//엑셀 폰트
	
	/**
	 * <pre>
	 * 1. 개요 : default 생성자
	 * 2. 처리내용 :excelType을 파라미터 없는 생성자먼저 만들고 이를 활용 xls로 default 생성자를 만듬 
	 */
	public ExcelWriter() {
		this(XLS);
	}
	
	/**
	 * <pre>
	 * 1. 개요 : excel type을 설정해주는 생성자
	 * 2. 처리내용 :
	 * @param excelType
	 */
	public ExcelWriter(String excelType) {
		this(excelType, null);
	}
	
	/**
	 * <pre>
	 * 1. 개요 : ExcelFilter을 설정해주는 생성자
	 * 2. 처리내용 :
	 * @param excelFilter
	 */
	public ExcelWriter(ExcelFilter excelFilter) {
		this(XLS, excelFilter);
	}
	
	/**
	 * <pre>
	 * 1. 개요 : excel type을 과 ExcelFilter을 설정해주는 생성자
	 * 2. 처리내용 :
	 * @param excelType
	 * @param excelFilter
	 */
	public ExcelWriter(String excelType, ExcelFilter excelFilter) {
		if (XLS.equalsIgnoreCase(excelType)) { //excel type이 xls이면 HSSFWorkbook를 써서 워크북을 설정해준다.
			this.workbook = new HSSFWorkbook();
		} else if (XLSX.equalsIgnoreCase(excelType)) { //excel type이 xlsx이면 SXSSFWorkbook를 써서 워크북을 설정해준다.
			this.workbook = new SXSSFWorkbook();
		} else {//excel type이 xls 또는 xlsx가 아닌 경우 예외처리
			throw new ExcelException("DSOEXL012", "Unsupported excel type. Choose ExcelWriter.XLS or ExcelWriter.XLSX "); 
		}
		
		this.excelType = excelType.toLowerCase();//excelType을 소문자로 가진다.
		this.excelFilter = excelFilter;//excelFilter을 가진다.
		initStyle();//타이틀, 데이터의 스타일을 정하기 위해 호출하는 메소드
	}
	
	/**
	 * <pre>
	 * 1. 개요 : 타이틀, 데이터 셀의 스타일을 초기화한다.
	 * 2. 처리내용 : font와 border를 정해준다.
	 */
	protected void initStyle() {
		this.defaultTitleCellStyle = createDefaultTitleCellStyle();
		this.defaultValueCellStyle = createDefaultValueCellStyle();
	}
	
	/**
	 * <pre>
	 * 1. 개요 : 엑셀의 sheet를 생성하는 메소드
	 * 2. 처리내용 :
	 * @param inputList
	 */
	public void createSheet(List<?> inputList) {
		createSheet(inputList, null);
	}
	
	/**
	 * <pre>
	 * 1. 개요 : 지정한 이름으로 엑셀의 sheet를 생성하는 메소드
	 * 2. 처리내용 :
	 * @param inputList 받은 리스트
	 * @param sheetName 지정한 엑셀 sheet이름
	 */
	public <T> void createSheet( List<?> inputList, String sheetName ) {
		Sheet sheet = NullUtil.notNone(sheetName) ? workbook.createSheet(sheetName) : workbook.createSheet();//sheetName이 있으면 그 이름으로, 없으면 기본 이름으로 sheet 생성
		if (NullUtil.isNone(inputList)) {//받은 리스트가 비어있으면 끝
			return;
		}
		
		Class<?> dataClass = inputList.get(0).getClass();//리스트의 첫번째 VO의 class
		String[] fieldNames = getFieldName(dataClass);//리스트의 첫번째 VO의 field를 String인 배열로 가담
		int fieldSize = fieldNames.length;//VO의 field 개수 설정
		int [] maxLength = new int[fieldSize]; 
		List<String> titleList = new ArrayList<String>();//엑셀에 들어가는 cell의 title를 모아두는 리스트 
		String[] titles = this.titles;//VO에서 만든 title은 이 sheet에만 쓴다.
		
		if (this.titles == null) { //직접 설정 안해주면 VO이름을 기본 title로 설정
			// 콜롬(타이틀) 필터링
			if(excelFilter != null) {
				//excel에 해당 title을 사용하게 되면 title List에 추가한다.
				for(String fieldName:fieldNames) {
					if(excelFilter.accept(fieldName)) {
						titleList.add(fieldName);
					}
				}
				
				titles = new String[titleList.size()];

				titleList.toArray(titles);
				fieldNames = titles;
				fieldSize = fieldNames.length;
			} else {
				titles = fieldNames;
			}
		} else {
			if (this.titles.length != fieldNames.length) {//title이 직접 설정되는 경우, VO의 field과 title의 개수가 일치하지 않는 경우 예외처리
				throw new ExcelException("DSOEXL013", "The number of excel titles and vo parameters should be same."); 
			}
		}
		
		//각 타이틀의 길이를 재서 최대값 보관
		for(int i=0;i<titles.length;i++) {
			maxLength[i] = titles[i].getBytes().length;
		}
		createTitle(titles, sheet);//타이틀을 만듬
		
		MethodInvoker[] invoker = null;
		int rowSize = inputList.size();//입력 받을 리스트의 개수
		
		for (int rowIndex = 0; rowIndex < rowSize; rowIndex++) {//리스트의 개수만큼 반복
			Row valueRow = sheet.createRow(rowIndex + 1);
			
			for (int columnIndex = 0; columnIndex < fieldSize; columnIndex++) { //Field의 개수만큼 반복
				Cell cell = valueRow.createCell(columnIndex);
				cell.setCellStyle(getValueCellStyle());
				Object value = null;
				
				try {
					if (invoker == null) { invoker = new MethodInvoker[fieldSize]; }
					
					if (invoker[columnIndex] == null) {//처음들어가는 데이터인 경우
						invoker[columnIndex] = new MethodInvoker();

						invoker[columnIndex].setTargetMethod((ReflectionUtils.findMethod(dataClass, "get" + StringUtil.toUpperCaseFirstLetter(fieldNames[columnIndex])) == null ? "is" : "get") + StringUtil.toUpperCaseFirstLetter(fieldNames[columnIndex]) );//해당 VO의 값을 읽는 getter메소드명을 지정(get이 없으면 boolean의 is)
						invoker[columnIndex].setTargetObject(inputList.get(rowIndex));//해당객체를 지정
						invoker[columnIndex].prepare();//메소드가 제대로 동작하는지 체크
						value = invoker[columnIndex].invoke();//메소드 호출
					} else {// invoker가 이미 만들어지면, setTargetObject만 바꾸고 실행한다.
						invoker[columnIndex].setTargetObject(inputList.get(rowIndex));
						value = invoker[columnIndex].invoke();
					}
				} catch (Exception e) {//예외처리
					throw new ExcelException("DSOEXL014", "Exception while converting " + inputList.get(0).getClass() + "to csv", e);
				}

				int valueLength = 0;//value가 null이면 길이는 0
				try {
					if (value != null) {
						valueLength = value.toString().getBytes("EUC-KR").length;//value의 길이를 재서 셀의 길이를 재기 위해
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				maxLength[columnIndex] = Math.max(maxLength[columnIndex], valueLength);//최대 길이 보관
				
				setCellValue(cell, value);//셀의 value집어넣음
			}
		}
		
		if(isAutoCellSize) {//셀 사이즈를 정해주는 경우임. 타이틀과 값 중 제일 긴 길이로 정함(최대 255자).
			for (int i = 0; i < fieldSize; i++) {
				sheet.setColumnWidth(i, Math.min(maxLength[i], 255) * 256);
	        }
		}
	}
	
	/**
	 * <pre>
	 * 1. 개요 : 엑셀파일을 생성하는 메서드
	 * 2. 처리내용 : 파일이 이미 존재할때는 이전 파일을 백업하고 새로운 파일을 생성한다.
	 * @param filePath 엑셀파일이 생성될 위치
	 * @return File 생성된 엑셀파일
	 */
	public File write(String filePath) {
		return write(filePath, false);
	}
	
	/**
	 * <pre>
	 * 1. 개요 : 엑셀파일을 생성하는 메서드
	 * 2. 처리내용 :
	 * @param excelfilePath 파일 경로
	 * @param overwrite 백업처리없이 무조건 덮어 쓸지의 여부
	 * @return File 생성된 엑셀파일
	 */
	public File write(String excelfilePath, boolean overwrite) {
		String filePath = excelfilePath;
		File outputFile;
		if (NullUtil.isNone(filePath)) {//null일때 예외처리
			throw new ExcelException("DSOEXL015", "Excel path should be defined"); 
		}
		
		if (! filePath.toLowerCase().endsWith(excelType)) {//경로가 excelType으로 끝나지 않으면 "." + excelType을 확장자로 붙인다.
			filePath += "." + excelType;
		}
		
		outputFile = new File(filePath);
		File resultFile = null;
		
		if (overwrite || ! outputFile.exists()) {
			resultFile = new File(outputFile.getAbsolutePath());
		} else {
			// 백업한다.
			resultFile = FileUtil.getBackupFile(outputFile, BACKUP_FILE_DATE_FORMAT);
		}
		
		FileOutputStream fileOutputStream = null;//파일생성
		
		try {
			fileOutputStream = new FileOutputStream(resultFile);
			workbook.write(fileOutputStream);
		} catch (FileNotFoundException fnfe) {//예외처리
			throw new ExcelException(fnfe);
		} catch (IOException ioe) {//예외처리
			throw new ExcelException(ioe);
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ioe) {//예외처리
					throw new ExcelException(ioe);
				}
				
				if (excelType.equals(XLSX)) {//XLSX(SXSSF)인 경우 임시파일을 정리함
					((SXSSFWorkbook) workbook).dispose();
				}
			}
		}
		
		return resultFile;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : default 엑셀 타이틀 셀의 스타일을 생성하는 메서드
	 * 2. 처리내용 : font와 테두리를 세팅
	 * @return cellStyle
	 */
	protected CellStyle createDefaultTitleCellStyle() {
		CellStyle cellStyle = workbook.createCellStyle();
		Font font = workbook.createFont();
		
		font.setBold(true);
		font.setFontHeightInPoints(DEFAULT_FONT_HEIGHT);
		
		cellStyle.setAlignment(HorizontalAlignment.LEFT);//왼정렬
		cellStyle.setBorderBottom(BorderStyle.THIN);//셀 아래줄
		cellStyle.setBorderLeft(BorderStyle.THIN);//셀 왼쪽 줄
		cellStyle.setBorderRight(BorderStyle.THIN);//셀 오른쪽 줄
		cellStyle.setBorderTop(BorderStyle.THIN);//셀 윗쪽 줄
		
		cellStyle.setFont(font);//폰트 지정
		
		return cellStyle;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : default 엑셀 데이터 셀의 스타일을 생성하는 메서드
	 * 2. 처리내용 : 테두리를 세팅
	 * @return cellStyle
	 */
	protected CellStyle createDefaultValueCellStyle() {
		CellStyle cellStyle = workbook.createCellStyle();
		
		cellStyle.setAlignment(HorizontalAlignment.LEFT);//왼정렬
	
		cellStyle.setBorderBottom(BorderStyle.THIN);//셀 아래줄
		cellStyle.setBorderLeft(BorderStyle.THIN);//셀 왼쪽 줄
		cellStyle.setBorderRight(BorderStyle.THIN);//셀 오른쪽 줄
		cellStyle.setBorderTop(BorderStyle.THIN);//셀 윗쪽 줄
		
		return cellStyle;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : VO의 필드이름을 받는 메소드
	 * 2. 처리내용 :
	 * @param dataClass VO의 Class
	 * @return VO의 field명 배열
	 */
    public String[] getFieldName(Class<?> dataClass) {
        Field[] fields = dataClass.getDeclaredFields();
        List<String> fieldNameList = new ArrayList<String>();
        int length = fields.length;
        String fieldName;
        
        for (int columnIndex = 0; columnIndex < length; columnIndex++) {
            fieldName = fields[columnIndex].getName();
            if (! fields[columnIndex].isSynthetic() && ! fieldName.startsWith("$")) {
                fieldNameList.add(fieldName);
            }
        }
        return fieldNameList.toArray(new String[fieldNameList.size()]);
    }      
    
	/**
	 * <pre>
	 * 1. 개요 : excel에 title을 만드는 메서드
	 * 2. 처리내용 :
	 * @param titleStrs title명 배열
	 * @param sheet excel의 sheet
	 */
	public void createTitle(String[] titleStrs, Sheet sheet) {
		Row keyrow = sheet.createRow(0);//0번째 row에 타이틀이 있어야함
		for (int columnIndex = 0; columnIndex < titleStrs.length; columnIndex++) {
			Cell cell = keyrow.createCell(columnIndex);
			cell.setCellStyle(getTitleCellStyle());
			cell.setCellValue(titleStrs[columnIndex]);
		}
	}
	
	/**
	 * <pre>
	 * 1. 개요 : excel에 셀의 길이를 정해주는 메서드
	 * 2. 처리내용 : 
	 * @param sheet excel의 sheet
	 * @param size 크기를 맞출 컬럼 수
	 */
	public void autoCellSize(Sheet sheet, int size) {
		if (!isAutoCellSize) { return; }
		
		for (int columnIndex = 0; columnIndex < size; columnIndex++) {
			if (sheet instanceof SXSSFSheet) {
				((SXSSFSheet)sheet).trackColumnForAutoSizing(columnIndex);
			}
			sheet.autoSizeColumn(columnIndex);
			sheet.setColumnWidth(columnIndex, Math.min(sheet.getColumnWidth(columnIndex) + 512, 255 * 256));//최대 255자
		}
	}
	
	/**
	 * <pre>
	 * 1. 개요 : cell에 value를 정해주는 메서드
	 * 2. 처리내용 : 
	 * @param cell 엑셀 cell
	 * @param data 데이터
	 */
	public void setCellValue(Cell cell, Object data) {
		if (data instanceof Number) {
			Number number = (Number) data;
			cell.setCellValue(number.doubleValue());
			cell.setCellType(CellType.NUMERIC);
		} else if (data instanceof String) {
			String stringData = (String) data;
			
			if (stringData.startsWith("=")) {
				cell.setCellFormula(stringData.substring(1));
				cell.setCellType(CellType.FORMULA);
			} else {
				cell.setCellValue(stringData);				
				cell.setCellType(CellType.STRING);
			}
		} else if (data instanceof Boolean) {
			cell.setCellValue((Boolean) data);
			cell.setCellType(CellType.BOOLEAN);
		} else if (data == null) {
			cell.setCellValue("");				
			cell.setCellType(CellType.BLANK);
		} else {
			cell.setCellValue(data.toString());
			cell.setCellType(CellType.STRING);
		}	
	}
	
	public Workbook getWorkbook() {
		return workbook;
	}
	
	public void setTitles(String[] titles) {
    	this.titles = titles;
    }
	
	/**
	 * 1.타이틀 스타일,값필드 스타일은 한개씩 가진다.
	 * 2.타이틀 스타일,값 스타일이 지정되지 않았다면 default 스타일을 사용한다.  
	 * */

	/**
	 * <pre>
	 * 1. 개요 : default title cell의 style을 바꾸는 메서드
	 * 2. 처리내용 :
	 * @param style title칸에 적용하는 스타일
	 */
	
	public void setTitleCellStyle(CellStyle style){
		this.titleCellStyle = style;
	}
	
	public void setValueCellStyle(CellStyle style){
		this.valueCellStyle = style;
	}
	
	protected CellStyle getTitleCellStyle(){
		if(titleCellStyle == null){
			titleCellStyle = defaultTitleCellStyle;
		}
		return titleCellStyle;
	}
	
	public CellStyle getValueCellStyle(){
		if(valueCellStyle == null){
			valueCellStyle = defaultValueCellStyle;
		}
		return valueCellStyle;
	}

	public boolean isAutoCellSize() {
		return isAutoCellSize;
	}

	public void setAutoCellSize(boolean isAutoCellSize) {
		this.isAutoCellSize = isAutoCellSize;
	}
}
