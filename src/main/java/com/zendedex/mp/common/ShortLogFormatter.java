/*
 * A java.util.logging formatter that prints each record as one line: timestamp, logger name,
 * level, thread ID, then the message. The stack trace follows when a throwable is attached.
 */
package com.zendedex.mp.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class ShortLogFormatter extends Formatter {

    /**
     * The indices follow toArray's argument order: {0} logger, {1} level, {2} thread ID, {3} the
     * record time as a Date, {4} the message. getMessage returns the raw pattern, so any record
     * parameters are not substituted.
     */
    private static final MessageFormat messageFormat =
            new MessageFormat("{3,date,yyyy-MM-dd HH:mm:ss.SSS} {0} {1} {2}: {4}\n");

    @Override
    public String format(LogRecord record) {
        Throwable throwable = record.getThrown();
        boolean hasThrowable = (throwable != null);

        // Only an initial capacity, made larger when a stack trace will be appended.
        StringBuffer sb = new StringBuffer(hasThrowable ? 2000 : 400);
        messageFormat.format(
                toArray(
                        record.getLoggerName(),
                        record.getLevel(),
                        record.getThreadID(),
                        new Date(record.getMillis()),
                        record.getMessage()),
                sb, null);

        if (hasThrowable) {
            try {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
                //Gulp
            }
        }
        return sb.toString();
    }

    private Object[] toArray(Object... params) {
        // Varargs already arrive as an array, so the arguments are returned as is.
        return params;
    }

}
