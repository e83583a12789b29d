/*
 * Writes two Person beans to a CSV file and reads them back as Person objects, then does the same
 * with an XLSX workbook holding one sheet named "people". Each write returns the File it produced,
 * and that file's path is passed to the matching reader.
 */
import alrelix.excel.reader.CSVReader;
import alrelix.excel.reader.ExcelReader;
import alrelix.excel.writer.CSVWriter;
import alrelix.excel.writer.ExcelWriter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Example {
	public static class Person {
		private String name;
		private String city;

		public Person() {}
		public Person(String name, String city) { this.name = name; this.city = city; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
		public String toString() { return name + " from " + city; }
	}

	public static void main(String[] args) {
		List<Person> people = Arrays.asList(new Person("Kim", "Seoul"), new Person("Lee", "Busan"));

		// The true flag matters on a rerun: without it, an existing target/people.csv is first
		// moved aside to a timestamped copy.
		File csv = new CSVWriter().write(people, "target/people.csv", true);
		System.out.println(csv + ": " + new CSVReader().read(Person.class, csv.getPath()));

		ExcelWriter writer = new ExcelWriter(ExcelWriter.XLSX);
		writer.createSheet(people, "people");
		// The path has no extension, so the writer adds the one for its XLSX type, as in
		// target/people.xlsx.
		File xlsx = writer.write("target/people", true);
		System.out.println(xlsx + ": " + new ExcelReader().read(Person.class, xlsx.getPath(), "people"));
	}
}
