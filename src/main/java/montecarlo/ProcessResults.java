/*
 * Summarizes a directory of .pth runs. For each run it reads the matching _summary.txt and takes
 * the minimum, maximum, average and standard deviation listed under a given header. It then writes
 * one CSV file and one HTML file per header into the folder of the first run. main collects the
 * paths, processOutputData builds numbered rows through an OutputRowFormat and adds a closing ALL
 * row, and the two writers fill classpath templates by replacing placeholders.
 */
package montecarlo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import thunderheadeng.util.theUtil;

public class ProcessResults {

	private static interface OutputRowFormat {
		public String format(String id, double min, double max, double avg, double stddev);
	}

	/**
	 * The columns are id;min;max;avg-stddev;avg+stddev;avg;stddev, so avg 10 and stddev 2 give a
	 * band of 8.00;12.00.
	 */
	private static final OutputRowFormat DATA_CSV = (id, min, max, avg, stddev) ->
		String.format("%s;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f%n",
				id, min, max, avg - stddev, avg + stddev, avg, stddev);

	/**
	 * The values go in the order max, band low, band high, min, so avg and stddev appear only
	 * through the band, and every row ends with a comma.
	 */
	private static final OutputRowFormat DATA_HTML = (id, min, max, avg, stddev) ->
		String.format("%n\t\t\t\t\t['%s', %.2f, %.2f, %.2f, %.2f],",
				id, max, avg - stddev, avg + stddev, min);

	public static void main(String[] args) throws Exception
	{
		try {
			// A missing argument throws ArrayIndexOutOfBoundsException, which the catch below only
			// prints.
			File root = new File(args[0]); //TODO: May want to autodetect this.
			// listFiles returns null only when root cannot be listed. A folder with no matches
			// gives an empty array, and processing goes on with just the ALL row.
			File[] files = root.listFiles((dir, name) -> {
				return name.endsWith(".pth");
			});
			List<Path> outputFiles = new ArrayList<>();
			if(files == null) {
				throw new NullPointerException("No .pth files exist in root directory.");
			}
			for(File file : files) {
				outputFiles.add(Paths.get(file.getAbsolutePath()));
			}

			//TODO: rather than hard coding this, find every header common to every model (for both modes below)
			processNonItemizedDataCSV(outputFiles, Arrays.asList("Completion Times for All Occupants (s)", "Travel Distances for All Occupants (m)"));
			processNonItemizedDataHTML(outputFiles, Arrays.asList("Completion Times for All Occupants (s)", "Travel Distances for All Occupants (m)"), Arrays.asList("Time (s)", "Distance (m)"));
			// processItemizedData has an empty body, so these headers produce no files.
			processItemizedData(outputFiles, Arrays.asList("Completion Times by Behavior (s)", "Completion Times by Profile (s)", "Movement Distance by Behavior (m)", "Movement Distance by Profile (m)"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each run counts equally, whatever its occupant count. An empty list gives 0/0, which is NaN.
	 */
	private static double getAverageOfAverages(List<Double> averages)
	{
		int length = averages.size();
		return averages.stream().mapToDouble(d -> d).sum() / length;
	}

	/**
	 * Root mean square of the per-run deviations: 3 and 4 give sqrt((9+16)/2), about 3.54.
	 */
	private static double getAverageStdDev(List<Double> stddevs)
	{
		int length = stddevs.size();
		return Math.sqrt(stddevs.stream().mapToDouble(d -> d * d).sum() / length);
	}

	public static OutputData processOutputData(OutputRowFormat format, String header, List<Path> outputFiles) throws Exception {
		StringBuilder data = new StringBuilder();
		File outputFolder = null;
		int i = 1;
		// all_max starts at 0, so negative maxima never lower it. If no run parses, the ALL row
		// reports Double.MAX_VALUE as its minimum.
		double all_min = Double.MAX_VALUE;
		double all_max = 0;
		List<Double> averages = new ArrayList<>();
		List<Double> stddevs = new ArrayList<>();
		for(Path fp : outputFiles) {
			// The output folder comes from the first path even if that run fails to parse.
			if(outputFolder == null)
				outputFolder = fp.getParent().toFile();
			try {
				NonItemizedResult nir = parseNonItemizedData(fp, header);
				all_min = Math.min(all_min, nir.min);
				all_max = Math.max(all_max, nir.max);
				averages.add(nir.avg);
				stddevs.add(nir.stddev);
				String dataRow = format.format(String.valueOf(i), nir.min, nir.max, nir.avg, nir.stddev); //i is passed as a string, not int
				data.append(dataRow);
				i++;
			} catch(Exception e) {
				e.printStackTrace();
				// stop at the first unreadable result, keeping the rows gathered so far
				break;
			}

		}
		// The ALL row is appended after the loop, so it also closes output cut short by the break.
		data.append(format.format("ALL", all_min, all_max, getAverageOfAverages(averages), getAverageStdDev(stddevs)));
		return new OutputData(outputFolder, data);
	}

	public static void processNonItemizedDataCSV(List<Path> outputFiles, List<String> headers) throws Exception {
		for(String header : headers) {
			OutputData output = processOutputData(DATA_CSV, header, outputFiles);
			String template = loadTemplate("non-itemized-result.csv.template");
			template = template.replace("{DATA}", output.data.toString());
			// The header text itself becomes the file name.
			String fn = new File(output.folder, header + ".csv").getPath();
			Files.write(Paths.get(fn), template.getBytes());
		}
	}

	public static void processNonItemizedDataHTML(List<Path> outputFiles, List<String> headers, List<String> v_axis_labels) throws Exception
	{
		for(int i = 0; i < headers.size(); i++) {
			OutputData output = processOutputData(DATA_HTML, headers.get(i), outputFiles);
			String template = loadTemplate("non-itemized-result.html.template");
			template = template.replace("{DATA}", output.data.toString());
			template = template.replace("{TITLE}", headers.get(i));
			template = template.replace("{H_AXIS_TITLE}", "Case");
			template = template.replace("{V_AXIS_TITLE}", v_axis_labels.get(i));
			String fn = new File(output.folder, headers.get(i) + ".html").getPath();
			Files.write(Paths.get(fn), template.getBytes());
		}
	}

	private static String loadTemplate(String fn) throws Exception
	{
		StringBuilder data = new StringBuilder();
		// The template is resolved relative to CreateCases's package, and a missing resource
		// yields a null stream.
		InputStream instrm = CreateCases.class.getResourceAsStream(fn);
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))) {
			// Lines are rejoined with \n, whatever endings the template uses.
			for(String line = reader.readLine(); line != null; line = reader.readLine())
				data.append(line).append("\n");
		}
		return data.toString();
	}

	private static NonItemizedResult parseNonItemizedData(Path fn, String header) throws Exception //TODO: Need to look at what types of exceptions are thrown by reader.readLine()
	{
		// Every ".pth" occurrence in the full path string is replaced, not just the extension.
		String summaryFn = fn.toString().replace(".pth", "_summary.txt");
		// If the header never appears, readLine returns null and startsWith throws.
		// processOutputData then catches this and stops collecting rows.
		try(BufferedReader reader = new BufferedReader(new FileReader(summaryFn))) {

			//Advance reader past the headers
			while(! reader.readLine().startsWith(header)) {
			}

			// The four lines after the header are read as min, max, avg and stddev in that order,
			// each taking the second whitespace-separated token, so "label 12.5" gives 12.5.
			return new NonItemizedResult(fn.getFileName().toString(),
					theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
					theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
					theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
					theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]));
		}
	}

	//Nothing needs to be done regarding itemized data at the moment
	//TODO: sort and display by components in HTML
	public static void processItemizedData(List<Path> outputFiles, List<String> headers)
	{

	}

	/**
	 * Pairs the folder where files are written with the formatted rows, ALL row included.
	 */
	public static class OutputData {
		public final File folder;
		public final StringBuilder data;

		public OutputData(File folder, StringBuilder data) {
			super();
			this.folder = folder;
			this.data = data;
		}

	}

	/**
	 * fn holds the .pth file name; the writers here use only the four statistics.
	 */
	public static class NonItemizedResult {
		public final double min;
		public final double max;
		public final double avg;
		public final double stddev;
		public final String fn;

		public NonItemizedResult(String fn, double min, double max, double avg, double stddev) {
			super();
			this.fn = fn;
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.stddev = stddev;
		}
	}
}
