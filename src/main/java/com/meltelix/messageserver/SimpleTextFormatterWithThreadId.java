/*
 * Formats log records as single lines for java.util.logging handlers, with the stack trace of any
 * thrown exception appended after the line.
 */
package com.meltelix.messageserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, thread id, logger and message, then any stack trace.
 */
public class SimpleTextFormatterWithThreadId extends Formatter {
	/**
	 * One shared SimpleDateFormat, which is not thread safe, so format is synchronized.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(sdf.format(new Date(record.getMillis()))).append(' ');
		// This is the LogRecord's numeric thread id, not the thread name.
		sb.append(record.getLevel()).append(" [").append(record.getThreadID()).append("] ");
		sb.append(record.getLoggerName()).append(" - ").append(formatMessage(record));
		sb.append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
