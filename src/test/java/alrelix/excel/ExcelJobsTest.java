/*
 * Runs every reader and writer against files inside a per-test temporary folder. Input .xls files
 * are built directly with POI and CSV input is written as plain text. The tests then check the
 * bean fields that come back and the code carried by each ExcelException. The nested beans differ
 * in which getters and setters they expose, and that decides which properties get written and
 * which get filled on reading.
 */
package alrelix.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import alrelix.excel.exception.ExcelException;
import alrelix.excel.reader.CSVReader;
import alrelix.excel.reader.ExcelReader;
import alrelix.excel.writer.CSVWriter;
import alrelix.excel.writer.ExcelWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ExcelJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Person {
		private String name;
		private int age;
		private boolean active;
		private String formula;
		private String note;
		/**
		 * There is a getter but no setter, so writers output this property but readers cannot fill
		 * it; after a read it keeps "hidden".
		 */
		private String secret = "hidden";

		public Person() {}
		/**
		 * This constructor sets active to true and formula to "=1+1", so the writers' handling of
		 * a leading = can be checked.
		 */
		Person(String name, int age) { this.name = name; this.age = age; this.active = true; this.formula = "=1+1"; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public String getFormula() { return formula; }
		public void setFormula(String formula) { this.formula = formula; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
		public String getSecret() { return secret; }
	}

	public static class City {
		private String name;
		private double size;

		public City() {}
		City(String name, double size) { this.name = name; this.size = size; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public double getSize() { return size; }
		public void setSize(double size) { this.size = size; }
	}

	/**
	 * Place and Reading have only setters and the implicit no-argument constructor, which is all
	 * that reading into them requires.
	 */
	public static class Place {
		private String name;
		private String city;

		public void setName(String name) { this.name = name; }
		public void setCity(String city) { this.city = city; }
	}

	public static class Reading {
		private int count;
		private float ratio;
		private Double amount;
		private String code;
		private Date day;
		private boolean ok;
		private String text;

		public void setCount(int count) { this.count = count; }
		public void setRatio(float ratio) { this.ratio = ratio; }
		public void setAmount(Double amount) { this.amount = amount; }
		public void setCode(String code) { this.code = code; }
		public void setDay(Date day) { this.day = day; }
		public void setOk(boolean ok) { this.ok = ok; }
		public void setText(String text) { this.text = text; }
	}

	/**
	 * The TemporaryFolder rule creates this folder before each test and deletes it afterwards.
	 */
	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** An .xls file with one sheet "data", a row for each array; a Date cell gets a date format. */
	private String xls(String name, Object[]... rows) throws Exception {
		// HSSFWorkbook writes the binary .xls format; try-with-resources closes both the workbook
		// and the stream.
		try (Workbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(path(name))) {
			Sheet sheet = workbook.createSheet("data");
			CellStyle dateStyle = workbook.createCellStyle();
			dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					Cell cell = row.createCell(c);
					Object value = rows[r][c];
					// Every number is stored as a double, so 42 becomes a 42.0 cell, and the
					// reader still yields "42" for a String field.
					if (value instanceof Number) cell.setCellValue(((Number) value).doubleValue());
					else if (value instanceof Boolean) cell.setCellValue((Boolean) value);
					else if (value instanceof Date) { cell.setCellValue((Date) value); cell.setCellStyle(dateStyle); }
					else cell.setCellValue((String) value);
				}
			}
			workbook.write(out);
		}
		return path(name);
	}

	private void assertCode(String code, ThrowingRunnable call) {
		// assertThrows returns the thrown exception, so its code can be compared.
		assertEquals(code, assertThrows(ExcelException.class, call).getCode());
	}

	@Test
	public void j1ReadsCsvIntoBeans() throws Exception {
		// The header column "unknown" has no matching setter and is skipped. The blank line
		// between rows still yields an element, which is null, so three rows come back.
		Files.writeString(new File(path("in.csv")).toPath(), "name|city|unknown\r\nKim|Seoul|x\r\n\r\nLee|Busan|y\r\n");
		CSVReader reader = new CSVReader();
		reader.setSeparator("\\|");

		List<Place> places = reader.read(Place.class, path("in.csv"));

		assertEquals(3, places.size());
		assertEquals("Kim", places.get(0).name);
		assertEquals("Seoul", places.get(0).city);
		assertNull(places.get(1));
		assertEquals("Busan", places.get(2).city);
	}

	@Test
	public void j2ReadsExcelCellsAsFieldTypes() throws Exception {
		// Integer division cuts the time down to a whole UTC day: 1700000000000 / 86400000 =
		// 19675, and 19675 * 86400000 = 1699920000000.
		Date day = new Date(1700000000000L / 86400000L * 86400000L);
		// An empty header cell leaves its column unread; later names keep their columns.
		String file = xls("in.xls", new Object[] {"count", "ratio", "", "amount", "code", "day", "ok", "text"},
				new Object[] {3.9, 0.5, "unread", 2.25, 42, day, true, "hi"});

		Reading reading = new ExcelReader().read(Reading.class, file).get(0);
		// The 3.9 cell becomes 3 in an int field, so the value is truncated, not rounded.
		assertEquals(3, reading.count);
		assertEquals(0.5f, reading.ratio, 0f);
		assertEquals(Double.valueOf(2.25), reading.amount);
		assertEquals("42", reading.code);
		assertEquals(day, reading.day);
		assertEquals(true, reading.ok);
		assertEquals("hi", reading.text);

		// Field names in place of the header map the columns by position.
		List<Reading> byIndex = new ExcelReader().read(Reading.class, file, 0, new String[] {"text", "code"});
		// Element 0 holds the data row, so the first sheet row is still skipped as a header even
		// when names are supplied.
		assertEquals("3.9", byIndex.get(0).text);
		assertEquals("0.5", byIndex.get(0).code);
	}

	@Test
	public void j3WritesBeansToCsv() throws Exception {
		Person kim = new Person("Kim", 30);
		kim.setNote("say \"hi\"; bye");
		// Uses ";" as separator and "\n" as line end; the filter leaves out secret.
		File file = new CSVWriter(";", "\n", name -> !name.equals("secret")).write(Arrays.asList(kim), path("out.csv"));

		// The note contains both a quote and the separator, so it is wrapped in quotes with each
		// inner quote doubled. The formula text is written unchanged.
		assertEquals("name;age;active;formula;note\nKim;30;true;=1+1;\"say \"\"hi\"\"; bye\"\n", Files.readString(file.toPath()));
	}

	@Test
	public void j4WritesSheetsOfTwoBeansAndReadsThemBack() {
		ExcelWriter writer = new ExcelWriter(ExcelWriter.XLSX, name -> !name.equals("secret"));
		writer.setAutoCellSize(true);
		Person kim = new Person("Kim", 30);
		kim.setNote("x".repeat(300));// wider than a column may be
		writer.createSheet(Arrays.asList(kim, new Person("Lee", 41)), "people");
		writer.createSheet(Arrays.asList(new City("Seoul", 605.2)), "cities");
		writer.autoCellSize(writer.getWorkbook().getSheet("people"), 5);
		// No extension is given, so the XLSX type supplies .xlsx.
		File file = writer.write(path("out"));
		assertEquals("out.xlsx", file.getName());

		List<Person> people = new ExcelReader().read(Person.class, file.getPath(), "people");
		assertEquals(2, people.size());
		Person lee = people.get(1);
		assertEquals("Lee", lee.name);
		assertEquals(41, lee.age);
		assertEquals(true, lee.active);
		// The "=1+1" value comes back as "1+1", without its leading =.
		assertEquals("1+1", lee.formula);
		// A null note is read back as an empty string, not null.
		assertEquals("", lee.note);
		assertEquals("hidden", lee.secret);

		City seoul = new ExcelReader().read(City.class, file.getPath(), "cities").get(0);
		assertEquals("Seoul", seoul.name);
		assertEquals(605.2, seoul.size, 0);
	}

	@Test
	public void j5KeepsThePreviousFile() throws Exception {
		List<Person> people = Arrays.asList(new Person("Kim", 30));
		File target = new File(path("keep.csv"));
		Files.writeString(target.toPath(), "old");

		File written = new CSVWriter().write(people, target.getPath());
		// The returned file is the absolute form of the target path, which now holds the new
		// content.
		assertEquals(target.getAbsoluteFile(), written);
		// With the defaults, the separator is a comma, lines end in \r\n, all six properties are
		// written, and the null note becomes an empty field.
		assertEquals("name,age,active,formula,note,secret\r\nKim,30,true,=1+1,,hidden\r\n", Files.readString(target.toPath()));
		// The old file was moved to keep_ plus 17 digits of timestamp, still ending in .csv.
		File[] backups = tmp.getRoot().listFiles((dir, name) -> name.matches("keep_\\d{17}\\.csv"));
		assertEquals(1, backups.length);
		assertEquals("old", Files.readString(backups[0].toPath()));

		// Writing again with true leaves the count of keep_ files at one, so this call adds no
		// second backup.
		new CSVWriter().write(people, target.getPath(), true);
		assertEquals(1, tmp.getRoot().listFiles((dir, name) -> name.startsWith("keep_")).length);

		Files.writeString(new File(path("keep.xls")).toPath(), "old xls");
		ExcelWriter writer = new ExcelWriter();
		writer.createSheet(people);
		writer.write(path("keep.xls"));
		File[] xlsBackups = tmp.getRoot().listFiles((dir, name) -> name.matches("keep_\\d{17}\\.xls"));
		assertEquals("old xls", Files.readString(xlsBackups[0].toPath()));
		// The file keeps its .xls name, the earlier content sits in its own backup, and reading by
		// field name maps column 0 to name.
		assertEquals("Kim", new ExcelReader().read(Person.class, path("keep.xls"), new String[] {"name"}).get(0).name);
	}

	@Test
	public void readersFailWithTheirCodes() throws Exception {
		assertCode("DSOEXL001", () -> new CSVReader().read(Place.class, path("missing.csv")));
		assertCode("DSOEXL001", () -> new ExcelReader().read(Place.class, path("missing.xls")));
		Files.writeString(new File(path("text.txt")).toPath(), "name");
		// The file exists but its .txt extension is rejected with a different code than a missing
		// file.
		assertCode("DSOEXL002", () -> new ExcelReader().read(Place.class, path("text.txt")));
		String people = xls("people.xls", new Object[] {"name", "age"}, new Object[] {"Kim", "thirty"});
		assertCode("DSOEXL005", () -> new ExcelReader().read(Person.class, people, "nope"));
		// The age cell holds the text "thirty", which cannot go into the int field.
		assertCode("DSOEXL006", () -> new ExcelReader().read(Person.class, people));
		String numbers = xls("numbers.xls", new Object[] {1, 2}, new Object[] {3, 4});
		// The header row holds numbers rather than names.
		assertCode("DSOEXL008", () -> new ExcelReader().read(Person.class, numbers));
		// A CSV value goes in as a String, so an int setter fails, and the code reaches the caller.
		Files.writeString(new File(path("age.csv")).toPath(), "age\n30\n");
		assertCode("DSOEXL004", () -> new CSVReader().read(Person.class, path("age.csv")));
	}

	@Test
	public void writersFailWithTheirCodes() {
		List<Person> people = Arrays.asList(new Person("Kim", 30));
		// Each of these fails in a different way: an empty bean list, a null path, an unknown
		// workbook type, one title for six properties, and a null write path.
		assertCode("DSOEXL009", () -> new CSVWriter().write(Collections.emptyList(), path("out.csv")));
		assertCode("DSOEXL010", () -> new CSVWriter().write(people, null));
		assertCode("DSOEXL012", () -> new ExcelWriter("csv"));
		ExcelWriter writer = new ExcelWriter();
		writer.setTitles(new String[] {"Name"});
		assertCode("DSOEXL013", () -> writer.createSheet(people));
		assertCode("DSOEXL015", () -> new ExcelWriter().write(null));
		// Titles given with setTitles serve every sheet.
		writer.setTitles(new String[] {"A", "B", "C", "D", "E", "F"});
		writer.createSheet(people, "one");
		writer.createSheet(people, "two");
		// Sheet "two" also gets the six titles, so cell 5 of its header row reads "F".
		assertEquals("F", writer.getWorkbook().getSheet("two").getRow(0).getCell(5).getStringCellValue());
	}
}
