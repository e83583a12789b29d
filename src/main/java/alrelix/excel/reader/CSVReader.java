/*
 * Turns a delimited text file into a list of objects of a given class. The first line supplies
 * column names, and each later line becomes one new instance whose fields are set by calling
 * setters named after those columns. Columns are matched by position, and only names equal to a
 * field declared directly on the class are used. Splitting is regex based and skips separators
 * inside double quotes. The separator can be changed through its setter, which rebuilds the regex,
 * so it must be set before read.
 */
package alrelix.excel.reader;

import alrelix.excel.exception.ExcelException;
import alrelix.util.ClassUtil;
import alrelix.util.FileUtil;
import alrelix.util.NullUtil;
import alrelix.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.MethodInvoker;

public class CSVReader {
	/**
	 * Lookahead that succeeds only when an even number of double quotes remains to the end of the
	 * line, so a separator inside a quoted field is not matched.
	 */
	private static final String CSV_REG = "(?=([^\\\"]*\"[^\"]*\")*(?![^\"]*\"))";
	private static final String RM_TRIPLE_DOUBLE_QUOTE = "\"\"\"";
	private String separator = ",";
	/**
	 * Kept in step with separator by setSeparator; the separator is used as raw regex text, so
	 * characters such as | or . act as regex syntax.
	 */
	private String separatorReg = separator + CSV_REG;
	
	public <T> List<T> read(Class<T> dataClass, String filePath){
		if(!FileUtil.existValidFile(filePath)){
			throw new ExcelException("DSOEXL001", filePath + " does not exist or is not file.");
		}
		List<T> objList = new ArrayList<T>();
		FileReader reader = null;
		BufferedReader bufferedReader = null;
		Set<String> cacheFieldSet = getFieldSet(dataClass);
		try{
			reader = new FileReader(filePath);
			bufferedReader = new BufferedReader(reader);
			List<String> fieldNames = readFieldNames(bufferedReader);
			// A missing or blank header line yields an empty list.
			if(fieldNames == null) return objList;
			MethodInvoker[] invoker = null;
			// Create data
			while(bufferedReader.ready()){
				String line = bufferedReader.readLine();
				T object = null;
				// A blank line still adds an entry, null, so list positions follow the file's data
				// lines.
				if(NullUtil.notNone(line)){
					List<String> dataList = split(line.trim());
					object = (T) ClassUtil.getInstance(dataClass);
					// Values beyond the header and names beyond the values are both ignored; with
					// 3 names and 5 values, only the first 3 are set.
					int size = Math.min(dataList.size(), fieldNames.size());
					for(int inx=0; inx<size ;inx++){
						String fieldName = fieldNames.get(inx);
						if(cacheFieldSet.contains(fieldName)){
							try {
								if(invoker==null){
									invoker = new MethodInvoker[fieldNames.size()];
								}
								// Each column's MethodInvoker is prepared once, on the first row
								// that sets it, then reused with a new target and argument; every
								// argument is a String, so the setter must accept a String.
								if(invoker[inx]==null){
									invoker[inx] = new MethodInvoker();
									invoker[inx].setTargetMethod("set" + StringUtil.toUpperCaseFirstLetter(fieldName));
									invoker[inx].setTargetObject(object);
									invoker[inx].setArguments(new Object[]{dataList.get(inx)});
									invoker[inx].prepare();
									invoker[inx].invoke();
								}else{
									invoker[inx].setTargetObject(object);
									invoker[inx].setArguments(new Object[]{dataList.get(inx)});
									invoker[inx].invoke();
								}			
							} catch (Exception e) {
								throw new ExcelException("DSOEXL004","Exception while converting csv to " + dataClass, e);
							}
						}
					}
				}
				objList.add(object);
			}
		}catch(Exception ex){
			throw new ExcelException(ex);
		}finally{
			try {
				if(bufferedReader != null){
					bufferedReader.close();
				}
			} catch (IOException ex) {
				throw new ExcelException(ex);
			}
		}
		return objList;
	}
	
	private List<String> readFieldNames(BufferedReader bufferedReader) throws IOException{
		String line = bufferedReader.readLine();
		if(NullUtil.isNone(line)) return null;
		return split(line.trim());
	}
	
	private <T> Set<String> getFieldSet(Class<T> dataClass){
		Set<String> cacheFieldSet = new HashSet<String>();
		Field[] fields = dataClass.getDeclaredFields();
		for (Field field: fields) {
			if(!field.isSynthetic()){
				cacheFieldSet.add(field.getName());
			}
		}
		return cacheFieldSet;
	}
	
	private List<String> split(String str){
		List<String> list = new ArrayList<String>();
		Pattern pattern = Pattern.compile(separatorReg);
		int start = 0;
		Matcher matcher = pattern.matcher(str);
		while(matcher.find()){
			String matched = str.substring(start, matcher.start());
			start = matcher.end();
			// Removes every run of three double quotes from the field before trimming.
			matched = matched.replaceAll(RM_TRIPLE_DOUBLE_QUOTE, "");
			list.add(matched.trim());
		}
		list.add(str.substring(start).trim());
		return list;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
		this.separatorReg = this.separator + CSV_REG;
	}
	
}
