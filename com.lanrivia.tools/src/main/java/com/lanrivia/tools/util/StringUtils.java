/*
 * Provides static string helpers: a stack trace rendered into a String, and format overloads that
 * box one or two primitive or Object arguments into an Object array and pass it to
 * MessageFormat.format. Placeholders are {0} and {1}, and MessageFormat's rules apply, so a single
 * quote starts quoted text and numbers are formatted for the default locale.
 */
package com.lanrivia.tools.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

/**
 * Utility class for common string methods
 * 
 */
public class StringUtils
{
	
	static public String getStackTrace(Throwable ex)
	{
		// A null throwable gives an empty string instead of an exception.
		if(ex == null)
			return "";
		// 1000 is only the starting capacity; the writer grows to fit longer traces.
		final StringWriter stringWriter = new StringWriter( 1000 );
		ex.printStackTrace( new PrintWriter( stringWriter ) );
		return stringWriter.toString();
	}
	
	
	static public String format(String message, Object[] values)
	{
		return MessageFormat.format(message,values);
	}
	
	
	static public String format(String message, Object value1)
	{
		Object[] values = { value1 };
		return MessageFormat.format(message,values);
	}


	static public String format(String message, Object value1, Object value2)
	{
		Object[] values = { value1, value2 };
		return MessageFormat.format(message,values);
	}


	static public String format(String message, long value1)
	{
		// Boxing is needed because MessageFormat takes Objects; a Long is formatted as a number,
		// so format("{0} files", 1234L) gives 1,234 files in an English locale.
		Object[] values = { new Long(value1)};
		return MessageFormat.format(message,values);
	}


	static public String format(String message, long value1, long value2)
	{
		Object[] values = { new Long(value1), new Long(value2)};
		return MessageFormat.format(message,values);
	}


	static public String format(String message, double value1)
	{
		Object[] values = { new Double(value1)};
		return MessageFormat.format(message,values);
	}


	static public String format(String message, double value1, double value2)
	{
		Object[] values = { new Double(value1), new Double(value2)};
		return MessageFormat.format(message,values);
	}


	static public String format(String message, boolean value1)
	{
		// A Boolean is formatted with its toString, giving true or false.
		Object[] values = { new Boolean(value1)};
		return MessageFormat.format(message,values);
	}


	static public String format(String message, boolean value1, boolean value2)
	{
		Object[] values = { new Boolean(value1), new Boolean(value2)};
		return MessageFormat.format(message,values);
	}

}
