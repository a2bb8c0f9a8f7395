/*
 * Reads CSV files, recursively through a directory, and hands each parsed row to a subclass
 * through abstract hooks: onProcessFileStart, then processHeader for the first non-comment line,
 * processDetail for each later line, and onProcessFileEnd. All state is static, including the
 * current line, its index, the error counts and the logging flag, so every subclass and instance
 * shares it, and hooks can read line and iLine for messages. handleError either throws or, with
 * isIgnoreErrors set, counts the error; processFile then adds the per-file count to totalErrors
 * and resets it.
 */
package com.syvitra.framework.service.util;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.FileUtil;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base class for reading metadata from CSV files.
 *
 */
public abstract class CSVUtil {

	public static final String COMMENT = "//";

	public static final char COMMA = ',';

	public static boolean IS_TO_CANONICAL = false;

	public static boolean isIgnoreErrors = false; // default false = don't ignore errors

	/**
	 * Errors counted for the current file; reset to zero after each file only when isIgnoreErrors
	 * is set.
	 */
	public static int nErrors = 0;

	public static int totalErrors = 0;

	public static int iLine;

	public static String line;

	public static boolean IS_LOG;

	private static final String FQCN = CSVUtil.class.getName();

	public void process(File directory) {
		
		// Refreshed on each call so that the static handleError logs according to the subclass now
		// running.
		IS_LOG = isLog();
		if (directory == null) 
			return;
		
		// Subdirectories are walked depth-first, and the .DS_Store entry is skipped.
		for (File file: directory.listFiles()) {

			if (file.isDirectory()) {

				process(file);

			} else if (file.getName().equals(".DS_Store")) {
				
				continue;
			
			} else {
	
				processFile(file);		
			}
		}
	}
	
	public void processFile(File file) {

		MessageController.log(
				FQCN, 
				1002L, 
				"", 
				10); 
		
		MessageController.log(
				FQCN, 
				1002L, 
				"FILE: " + file.getName(), 
				10); 
		
		BufferedReader in = FileUtil.getReader(file);
		try {

			boolean isHeader = true;

			int nColumns = -1;

			// Returning false skips the file; the finally block still closes the reader.
			if (!onProcessFileStart(file)) {

				return;
			}

			// Starts at -1 so the first line read is numbered 0; comment lines are counted too.
			iLine = -1;

			while ((line = FileUtil.readLine(in)) != null) {

				iLine ++;

				if (isLog()) {

					MessageController.log(
							FQCN, 
							1000L, 
							"Line " + iLine + ": " + line, 
							10); 
				}

				if (line.startsWith(COMMENT)) {
					continue;
				}

				String[] columns = getColumns(line);

				// The first non-comment line is the header, and its column count is the one every
				// later line must match.
				if (isHeader) {

					isHeader=false;

					nColumns = columns.length;

					processHeader(columns, nColumns);

				} else if (columns.length!=nColumns) {

					// A line with the wrong column count aborts the file even when isIgnoreErrors
					// is set, because it does not go through handleError.
					throw new IllegalArgumentException(
							"ERROR Line " + iLine + 
							" Number of columns " + columns.length + " != " + 
							nColumns);

				} else {

					processDetail(columns);
				}
			}

			onProcessFileEnd();

			if (isIgnoreErrors) {

				MessageController.log(
						FQCN, 
						1003L, 
						"", 
						10); 
				
				MessageController.log(
						FQCN, 
						1003L, 
						"NUMBER OF " + getTopicName() + " ERRORS = " + nErrors, 
						10); 
				
				totalErrors += nErrors;
				nErrors = 0;
			}
			
		} finally {
			
			FileUtil.close(in);
		}
	}

	protected abstract String getTopicName();

	protected abstract boolean onProcessFileStart(File file);

	protected abstract void processHeader(String[] columns, int nColumns);

	protected abstract void processDetail(String[] columns);

	protected abstract void onProcessFileEnd();

	protected abstract boolean isLog();

	/**
	 * Splits on commas, except inside a quoted column. A quote opens a column only at its very
	 * start and closes it only just before a comma or at the line end; any other quote is kept as
	 * text. Each column is trimmed. For example, a,"b,c",d gives a, b,c and d, and an empty line
	 * gives one empty column.
	 */
	public static String[] getColumns(String line) {

		List<String> columns = new ArrayList<String>();

		char[] chars = line.toCharArray();

		StringBuilder currentColumn = new StringBuilder();

		boolean columnContainsComma = false;

		for (int i = 0; i < chars.length; i++) {

			char currentChar = chars[i];

			if (!columnContainsComma && (currentChar == COMMA)) {
				columns.add(currentColumn.toString().trim());
				currentColumn = new StringBuilder();
			} else if (currentChar == '"'
					&& ((currentColumn.length() == 0 && !columnContainsComma) 
							|| (columnContainsComma 
									&& ((i + 1 < chars.length && chars[i + 1] == COMMA) 
											|| i + 1 == chars.length)))) {
				// opening or closing quote of a quoted column
				columnContainsComma = !columnContainsComma;
			} else {
				currentColumn.append(currentChar);
			}
		}

		columns.add(currentColumn.toString().trim());

		return columns.toArray(new String[] {});
	}

	/**
	 * Get value at ith column.
	 * 
	 * @param columns
	 *            Array of strings parsed from a line in a record;
	 * @param i
	 *            0-based index into columns[], or -1 for an absent column.
	 * @return "" for an absent or empty column, otherwise the column value,
	 *         converted to its canonical name if IS_TO_CANONICAL is set.
	 */
	public static String getColumn(String[] columns, int i) {
		return getColumn(columns, i, IS_TO_CANONICAL);
	}

	/**
	 * Same as the two-argument form, except the caller chooses whether to apply the canonical
	 * conversion instead of IS_TO_CANONICAL.
	 */
	public static String getColumn(String[] columns, int i, boolean isToCanonical) {

		if (i==-1) {

			return "";
		}

		if (columns[i].isEmpty()) {

			return "";

		} else {

			return isToCanonical ?
					PathNameUtil.getCanonicalName(columns[i]) : 
						columns[i];
		}
	}
	
	/**
	 * With isIgnoreErrors off, the message is thrown at once and stops the file; otherwise it is
	 * logged when IS_LOG is set and counted in nErrors.
	 */
	public static void handleError(String e) {

		if (!isIgnoreErrors) {

			throw new IllegalArgumentException("ERROR " + e);
		}
		
		if (IS_LOG) {

			MessageController.log(
					FQCN, 
					1003L, 
					"ERROR " + e, 
					22); 
		}
		
		nErrors++;
	}
}
